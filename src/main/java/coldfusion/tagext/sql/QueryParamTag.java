/*
 * Turns one cfqueryparam into bound statement parameters of the enclosing cfquery: doStartTag
 * finds the ancestor QueryTag, checks cfsqltype and separator, and builds a list of values. A NULL
 * flag gives a single null, a list gives one trimmed value per token, and otherwise the value is
 * used as is. Each value is converted by parameter() and passed to the query with addParam, in the
 * same order as the "?" marks written to the page output. The query therefore binds the parameters
 * by position against those marks.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.sql.Parameter;
import coldfusion.sql.imq.rttExpr;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.ParentTagNotFoundException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfqueryparam: a value of the enclosing cfquery's SQL, bound as a parameter of the statement.
 * It writes "?" into the SQL (with list, one "?" per list element, comma separated) and hands
 * the value, converted to the Java type of its cfsqltype, to the query.
 */
public class QueryParamTag extends GenericTag {

    private Object value;
    private String cfsqltype = "CF_SQL_CHAR";
    /**
     * -1 turns the length check in parameter() off, and 0 rejects any non-empty value.
     */
    private int maxlength = -1;
    private int scale = -1;
    private boolean isNull;
    private boolean list;
    private String separator = ",";

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCfsqltype(String type) {
        this.cfsqltype = type;
    }

    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** Whether the value is SQL NULL (the value is then ignored). */
    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    /** Whether the value is a list, each element a parameter of its own. */
    public void setList(boolean list) {
        this.list = list;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public int doStartTag() throws JspException {
        QueryTag query = (QueryTag) findAncestorWithClass(this, QueryTag.class);
        if (query == null) {
            throw new ParentTagNotFoundException("CFQUERY", "CFQUERYPARAM");
        }
        int type = rttExpr.getSqlType(cfsqltype);
        // A type name that getSqlType maps to Types.OTHER is refused before any parameter is
        // added.
        if (cfsqltype == null || type == Types.OTHER) {
            throw new InvalidAttributeValueException(this, "cfsqltype");
        }
        if (list && (separator == null || separator.length() == 0)) {
            throw new InvalidAttributeValueException(this, "separator");
        }

        List values = new ArrayList();
        // The null flag takes precedence over list, so a NULL list still yields exactly one "?".
        if (isNull) {
            values.add(null);
        } else if (list) {
            // StringTokenizer treats each character of separator as a delimiter and skips empty
            // tokens, so "a,,b" gives "a" and "b", and "a;b" with separator ",;" also gives two.
            StringTokenizer st = new StringTokenizer(Cast._String(value), separator);
            while (st.hasMoreTokens()) {
                values.add(st.nextToken().trim());
            }
            // An empty or all-separator value gives no tokens, so one empty string is added to
            // keep one "?" in the SQL.
            if (values.isEmpty()) {
                values.add("");
            }
        } else {
            values.add(value);
        }

        StringBuffer marks = new StringBuffer();
        // Three values give "?,?,?" and three addParam calls, with the marks and the parameters
        // kept in step.
        for (int i = 0; i < values.size(); i++) {
            query.addParam(parameter(values.get(i), type));
            marks.append(i == 0 ? "?" : ",?");
        }
        try {
            JspWriter w = pageContext.getOut();
            w.print(marks.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return Tag.SKIP_BODY;
    }

    private Parameter parameter(Object v, int type) {
        if (v == null) {
            return new Parameter(null, type, scale, true);
        }
        // The check uses the string form of the value, so 12345 with maxlength 4 fails as "12345";
        // byte arrays are not measured.
        if (maxlength >= 0 && !(v instanceof byte[])) {
            String s = Cast._String(v);
            if (s.length() > maxlength) {
                throw new InvalidDataException(s, cfsqltype, maxlength);
            }
        }
        try {
            return new Parameter(Parameter.getMappingValue(v, type), type, scale, false);
        } catch (SQLException e) {
            // A value that cannot be converted to the type's Java value surfaces as
            // InvalidDataException, with the SQLException kept as its cause.
            throw new InvalidDataException(String.valueOf(v), cfsqltype, maxlength, e);
        }
    }

    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    /**
     * Restores every attribute to its field default so that a reused tag instance starts clean.
     */
    public void release() {
        value = null;
        cfsqltype = "CF_SQL_CHAR";
        maxlength = -1;
        scale = -1;
        isNull = false;
        list = false;
        separator = ",";
        super.release();
    }

    /** A value longer than maxlength, or one that could not be read. */
    public static class InvalidDataException extends ApplicationException {
        public String value;
        public String cfsqltype;
        public int maxlength;

        public InvalidDataException(String value, String cfsqltype, int maxlength) {
            this.value = value;
            this.cfsqltype = cfsqltype;
            this.maxlength = maxlength;
        }

        public InvalidDataException(String value, String cfsqltype, int maxlength, Throwable cause) {
            super(cause);
            this.value = value;
            this.cfsqltype = cfsqltype;
            this.maxlength = maxlength;
        }
    }
}
