package coldfusion.tagext.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.DatabaseMetaDataUtil;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.MissingAttributeException;

import java.security.Permission;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfinsert: inserts a row into a table from the form fields of the request. The fields are
 * those named by formfields, else all of FORM.FIELDNAMES; each that is a column of the table
 * is inserted (an empty value as NULL), its value bound as a parameter of the column's type.
 * cfupdate (UpdateTag) builds on it.
 */
public class InsertTag extends QueryTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfinsert");

    protected Permission getPermission() {
        return tp;
    }

    private static final String debugDisplayName = "CFINSERT";

    protected String getDebugDisplayName() {
        return debugDisplayName;
    }

    protected String table_name;
    protected String table_owner;
    protected String table_qualifier;
    protected String formfields;

    /** The column list of the INSERT. */
    protected String columns;
    /** The values part: "?,?" for an insert; "col=?,col=?" for an update. */
    protected String values;
    /** The form fields whose values are bound, in order. */
    protected Enumeration fields_enum;
    /** The columns of the table, as DatabaseMetaData.getColumns gives them. */
    protected QueryTable table_info;

    public void setTablename(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new InvalidAttributeValueException(this, "tablename");
        }
        table_name = name.trim();
    }

    public void setTableowner(String owner) {
        table_owner = owner == null || owner.trim().length() == 0 ? null : owner.trim();
    }

    public void setTablequalifier(String qualifier) {
        table_qualifier = qualifier == null || qualifier.trim().length() == 0 ? null : qualifier.trim();
    }

    /** The form fields to insert, a comma list; all form fields when not given. */
    public void setFormfields(String value) {
        formfields = value;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        if (table_name == null) {
            throw new MissingAttributeException("tablename");
        }
        prepare();
        return Tag.SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        try {
            retrieveDatabaseMetaData();
            setColumnList();
            setSql();
            convertSqlType();
            executeStatement();
        } catch (RequestTimedOutException ex) {
            throw setRequestTimedOutTagName(ex);
        } catch (SQLException ex) {
            throw new DatabaseQueryException(ex, impl, datasource);
        }
        onTagEnd();
        return Tag.EVAL_PAGE;
    }

    /**
     * Finds the table (its name as the database keeps it) and reads its columns into
     * table_info.
     */
    protected void retrieveDatabaseMetaData() throws SQLException {
        Connection con = impl.getConnection();
        DatabaseMetaData meta = con.getMetaData();
        String[] found = DatabaseMetaDataUtil.findTable(meta, table_qualifier, table_owner, table_name);
        if (found == null) {
            throw new SQLException("Table " + table_name + " was not found in data source " + datasource + ".", "42S02");
        }
        if (table_owner != null) {
            table_owner = found[0];
        }
        table_name = found[1];
        ResultSet rs = meta.getColumns(table_qualifier, found[0], table_name, "%");
        try {
            table_info = new QueryTable(rs);
        } finally {
            rs.close();
        }
    }

    /** The fields of the form, from FORM.FIELDNAMES, as a comma list. */
    protected String getFieldsEnum() {
        Object names = pageContext.findAttribute("FORM.FIELDNAMES");
        return names == null ? "" : Cast._String(names);
    }

    /** Whether the field names a column of the table. */
    protected boolean validateGivenFormfields(String field) throws SQLException {
        try {
            while (table_info.next()) {
                if (field.equalsIgnoreCase(table_info.getString("COLUMN_NAME"))) {
                    return true;
                }
            }
            return false;
        } finally {
            table_info.close();
        }
    }

    /**
     * Whether a field that is no column of the table is a field of the form: naming such a
     * field in formfields is an error, while a name that is neither is left out.
     */
    protected boolean invalidFieldNameCheck(String field) {
        return pageContext.findAttribute("FORM." + field) != null;
    }

    /** The comma list without the field (matched without regard to case). */
    protected String stripInvalidStringFrFormfields(String list, String field) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String f = st.nextToken();
            if (f.trim().equalsIgnoreCase(field.trim())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(f);
        }
        return sb.toString();
    }

    /** Picks the form fields that are columns: the column list, the values and fields_enum. */
    protected void setColumnList() throws SQLException {
        boolean given = formfields != null && formfields.trim().length() > 0;
        String list = given ? formfields : getFieldsEnum();
        StringBuffer cols = new StringBuffer();
        StringBuffer vals = new StringBuffer();
        StringBuffer used = new StringBuffer();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String field = st.nextToken().trim();
            if (field.length() == 0) {
                continue;
            }
            if (!validateGivenFormfields(field)) {
                if (given && invalidFieldNameCheck(field)) {
                    throw new InvalidColumnNameException(this, field, table_name);
                }
                continue;
            }
            if (cols.length() > 0) {
                cols.append(',');
                vals.append(',');
                used.append(',');
            }
            cols.append(field);
            vals.append('?');
            used.append(field);
        }
        if (cols.length() == 0) {
            throw new NoColumnsException(this, table_name);
        }
        columns = cols.toString();
        values = vals.toString();
        fields_enum = new StringTokenizer(used.toString(), ",");
    }

    protected void setSql() {
        impl.setSql("insert into "
                + (table_qualifier == null || table_qualifier.length() == 0 ? "" : table_qualifier + ".")
                + (table_owner == null || table_owner.length() == 0 ? "" : table_owner + ".")
                + table_name + " (" + columns + ") values (" + values + ")");
    }

    /** Binds the value of each field, in the order of the column list. */
    protected void convertSqlType() throws SQLException {
        while (fields_enum.hasMoreElements()) {
            setInParam(((String) fields_enum.nextElement()).trim());
        }
    }

    /**
     * Binds FORM.column as the column's type. An empty value is NULL; date and time values
     * become the java.sql types, and yes/no, true/false of a bit column booleans.
     */
    protected void setInParam(String col_name) throws SQLException {
        try {
            while (table_info.next()) {
                if (!col_name.equalsIgnoreCase(table_info.getString("COLUMN_NAME"))) {
                    continue;
                }
                int sqltype = table_info.getInt("DATA_TYPE");
                Object param = pageContext.findAttribute("FORM." + col_name);
                if (param != null && param.toString().length() == 0) {
                    param = null;
                }
                if (param != null && (sqltype == java.sql.Types.TIME || sqltype == java.sql.Types.TIMESTAMP
                        || sqltype == java.sql.Types.DATE)) {
                    param = processSpecialSqlTypes(param, sqltype);
                } else if (param != null && (sqltype == java.sql.Types.BIT || sqltype == java.sql.Types.BOOLEAN)) {
                    param = substituteForBoolean(param, sqltype);
                }
                impl.setInParam(param, sqltype, -1, null, col_name);
                return;
            }
        } finally {
            table_info.close();
        }
    }

    /** A yes/no, true/false or number value of a bit column as a Boolean; other values as they are. */
    protected Object substituteForBoolean(Object param, int sqltype) {
        if (param instanceof Boolean) {
            return param;
        }
        try {
            return Cast._boolean(param) ? Boolean.TRUE : Boolean.FALSE;
        } catch (RuntimeException e) {
            // not a boolean: the database tells
            return param;
        }
    }

    public void release() {
        table_name = null;
        table_owner = null;
        table_qualifier = null;
        formfields = null;
        columns = null;
        values = null;
        fields_enum = null;
        table_info = null;
        super.release();
    }

    /** A field named in formfields is a form field but no column of the table. */
    public static class InvalidColumnNameException extends DatabaseException {
        public String column;
        public String table;
        private final InsertTag tag;

        public InvalidColumnNameException(InsertTag tag, String column, String table) {
            this.tag = tag;
            this.column = column;
            this.table = table;
        }
    }

    /** None of the fields is a column of the table. */
    public static class NoColumnsException extends DatabaseException {
        public String table;
        private final InsertTag tag;

        public NoColumnsException(InsertTag tag, String table) {
            this.tag = tag;
            this.table = table;
        }
    }
}
