/*
 * Describes the columns of an in-memory query table through the JDBC ResultSetMetaData interface,
 * using labels plus optional arrays of declared types, type names, case flags and per-column
 * driver details. Each per-column getter first checks the 1-based column, then answers from
 * declared data when it is present. Otherwise it falls back to defaults, or to a type worked out
 * by scanning the values of an attached imqTable. Inferred types are cached per column, and the
 * cache is dropped whenever labels, declared types, columns or the attached table change. The
 * table and cache are transient, so a deserialized or copied instance reports JAVA_OBJECT for
 * undeclared columns until setTable attaches a table again.
 */
package coldfusion.sql;

import coldfusion.sql.imq.imqTable;
import coldfusion.sql.imq.rttExpr;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column names and types of a query. Columns are 1-based, as in JDBC.
 * <p>A column's type is "known" when it was declared (by a JDBC result, a QueryNew type list,
 * a subclass filling column_type, or addColumnType). For the other columns the type reported
 * is inferred from the values of the attached table, and resetTypes drops what was inferred.
 */
public class QueryTableMetaData implements ResultSetMetaData, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Marks a column_type entry whose type was not declared. */
    private static final int UNKNOWN_TYPE = Integer.MIN_VALUE;

    protected int column_count;
    protected String[] column_label;
    /**
     * Declared JDBC types by index; a null array means no column is declared, and an UNKNOWN_TYPE
     * entry or an index past the array's end means that column is not.
     */
    protected int[] column_type;
    /**
     * Case-sensitivity flags; when the array is null or too short, isCaseSensitive derives the
     * answer from the column's type instead.
     */
    protected boolean[] column_case;
    protected String[] column_type_names;

    /** What a JDBC result told about each column besides name and type; null when not from JDBC. */
    private ColumnInfo[] column_info;

    /** The table whose values give the inferred types, and what was inferred so far. */
    private transient imqTable table;
    /**
     * One slot per column, filled lazily by inferType; UNKNOWN_TYPE marks a slot not yet computed.
     */
    private transient int[] inferred_type;

    public QueryTableMetaData()
    {
        column_count = 0;
        column_label = new String[0];
    }

    /** Metadata for the named columns, none of whose types is known. */
    public QueryTableMetaData(String[] labels)
    {
        // The array is kept as given, not copied, and column_type stays null, so every column's
        // type is inferred.
        setColumnLabel(labels);
    }

    /** Metadata for the named columns with declared types. */
    public QueryTableMetaData(String[] labels, String[] typeNames, int[] types)
    {
        // All three arrays are stored without copying; a types entry equal to UNKNOWN_TYPE still
        // counts as undeclared.
        setColumnLabel(labels);
        setColumnType(types);
        setColumnTypeNames(typeNames);
    }

    /** A copy of what a JDBC result reports. */
    public QueryTableMetaData(ResultSetMetaData md) throws SQLException
    {
        int n = md.getColumnCount();
        column_count = n;
        column_label = new String[n];
        column_type = new int[n];
        column_type_names = new String[n];
        column_case = new boolean[n];
        column_info = new ColumnInfo[n];
        for (int i = 0; i < n; i++)
        {
            int c = i + 1;
            String label = md.getColumnLabel(c);
            // Drivers may return an empty label, in which case the underlying column name is used;
            // getColumnName still reports that name separately.
            if (label == null || label.length() == 0)
                label = md.getColumnName(c);
            column_label[i] = label;
            column_type[i] = md.getColumnType(c);
            column_type_names[i] = md.getColumnTypeName(c);
            column_case[i] = md.isCaseSensitive(c);
            ColumnInfo info = new ColumnInfo();
            info.name = md.getColumnName(c);
            // Defaults are set before the try block because a driver exception stops reading at
            // the first unsupported property, and every later property keeps these defaults or
            // Java's zero, false and null values.
            info.searchable = true;
            info.nullable = ResultSetMetaData.columnNullableUnknown;
            info.writable = true;
            try
            {
                info.autoIncrement = md.isAutoIncrement(c);
                info.searchable = md.isSearchable(c);
                info.currency = md.isCurrency(c);
                info.nullable = md.isNullable(c);
                info.signed = md.isSigned(c);
                info.displaySize = md.getColumnDisplaySize(c);
                info.precision = md.getPrecision(c);
                info.scale = md.getScale(c);
                info.schema = md.getSchemaName(c);
                info.table = md.getTableName(c);
                info.catalog = md.getCatalogName(c);
                info.readOnly = md.isReadOnly(c);
                info.writable = md.isWritable(c);
                info.definitelyWritable = md.isDefinitelyWritable(c);
                info.className = md.getColumnClassName(c);
            }
            catch (SQLException ex)
            {
                // Some drivers do not report every property; what was read is kept.
            }
            column_info[i] = info;
        }
    }

    /** A copy that does not share its arrays with this one. */
    public QueryTableMetaData copy()
    {
        // The new instance gets no table and no inferred cache, so its undeclared columns report
        // JAVA_OBJECT until setTable is called on it.
        QueryTableMetaData md = new QueryTableMetaData();
        md.column_count = column_count;
        md.column_label = column_label == null ? null : column_label.clone();
        md.column_type = column_type == null ? null : column_type.clone();
        md.column_case = column_case == null ? null : column_case.clone();
        md.column_type_names = column_type_names == null ? null : column_type_names.clone();
        // Cloning the array is shallow, so the ColumnInfo entries are shared; this class never
        // changes them after the JDBC constructor fills them.
        md.column_info = column_info == null ? null : column_info.clone();
        return md;
    }

    /** Attaches the table whose values give the types of columns not declared. */
    void setTable(imqTable table)
    {
        // Reattaching the same table keeps the cache, while a different table, including null,
        // drops it; changes to the same table's values are only picked up after resetTypes.
        if (this.table != table)
        {
            this.table = table;
            inferred_type = null;
        }
    }

    public String[] getColumnLabels()
    {
        return column_label;
    }

    public void setColumnLabel(String[] labels)
    {
        // A null array becomes an empty one, so column_count is 0 and every per-column range check
        // fails.
        column_label = (labels == null) ? new String[0] : labels;
        column_count = column_label.length;
        inferred_type = null;
    }

    public void setColumnType(int[] types)
    {
        column_type = types;
        // Which columns count as declared may change with the new array, so cached inferences are
        // dropped.
        inferred_type = null;
    }

    public void setColumnCase(boolean[] cases)
    {
        column_case = cases;
    }

    public void setColumnTypeNames(String[] names)
    {
        column_type_names = names;
    }

    /** Appends a column whose type is not known. */
    public void addColumn(String label)
    {
        int n = column_count + 1;
        column_label = growLabels(column_label, n);
        column_label[n - 1] = label;
        // When no types were ever declared, the array stays null, which already means unknown for
        // every column; otherwise the new slot is marked UNKNOWN_TYPE so that its type is
        // inferred.
        if (column_type != null)
        {
            column_type = growTypes(column_type, n);
            column_type[n - 1] = UNKNOWN_TYPE;
        }
        if (column_type_names != null)
            column_type_names = growLabels(column_type_names, n);
        // The grown case array gives the new column false, so isCaseSensitive reports false for it
        // rather than deriving the answer from its type.
        if (column_case != null)
        {
            boolean[] c = new boolean[n];
            System.arraycopy(column_case, 0, c, 0, Math.min(column_case.length, n));
            column_case = c;
        }
        // The new column's ColumnInfo slot is null, so its driver-detail getters fall back to
        // their defaults.
        if (column_info != null)
        {
            ColumnInfo[] ci = new ColumnInfo[n];
            System.arraycopy(column_info, 0, ci, 0, Math.min(column_info.length, n));
            column_info = ci;
        }
        column_count = n;
        inferred_type = null;
    }

    /** Declares the type of the last column. */
    public void addColumnType(int sqlType)
    {
        // With no columns there is no last column to type, so the call is ignored.
        if (column_count == 0)
            return;
        int last = column_count - 1;
        if (column_type == null)
        {
            // Earlier columns are filled with UNKNOWN_TYPE so that declaring the last one does not
            // make the others look declared; with 3 columns the array becomes [UNKNOWN, UNKNOWN,
            // sqlType].
            column_type = new int[column_count];
            java.util.Arrays.fill(column_type, UNKNOWN_TYPE);
        }
        else if (column_type.length < column_count)
        {
            // A types array shorter than the column count, as setColumnType or a null-typed
            // addColumn history can leave, is padded with UNKNOWN_TYPE up to the count.
            int old = column_type.length;
            column_type = growTypes(column_type, column_count);
            java.util.Arrays.fill(column_type, old, column_count, UNKNOWN_TYPE);
        }
        column_type[last] = sqlType;
        if (column_type_names == null || column_type_names.length < column_count)
            column_type_names = growLabels(column_type_names, column_count);
        // The stored name comes from rttExpr.getSqlTypeName, and getColumnTypeName returns it
        // while this column stays declared.
        column_type_names[last] = rttExpr.getSqlTypeName(sqlType);
        inferred_type = null;
    }

    /** Whether the column's type was declared rather than inferred. */
    public boolean isTypeKnown(int column)
    {
        int i = column - 1;
        // Both bounds are checked because column_type may be shorter or longer than column_count
        // after setColumnType or setColumnLabel replaces one array without the other.
        return column_type != null && i >= 0 && i < column_type.length && i < column_count
                && column_type[i] != UNKNOWN_TYPE;
    }

    /** Forgets the types inferred from the values, so they are worked out again. */
    public void resetTypes()
    {
        // Needed when the attached table's values change but the table object stays the same,
        // since setTable only clears the cache for a different table.
        inferred_type = null;
    }

    private static String[] growLabels(String[] a, int n)
    {
        String[] b = new String[n];
        if (a != null)
            System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    private static int[] growTypes(int[] a, int n)
    {
        int[] b = new int[n];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, n));
        return b;
    }

    private void check(int column)
    {
        // Throws IndexOutOfBoundsException rather than SQLException, and each per-column getter
        // below calls it first.
        if (column < 1 || column > column_count)
            throw new IndexOutOfBoundsException("Column " + column + " is out of range 1 to " + column_count + ".");
    }

    private ColumnInfo info(int column)
    {
        // Returns null both when no JDBC data exists and when the column was appended later,
        // letting callers apply their defaults.
        return (column_info != null && column - 1 < column_info.length) ? column_info[column - 1] : null;
    }

    private int inferType(int column)
    {
        int[] cache = inferred_type;
        // The cache is rebuilt when it is absent or when the column count has changed since it was
        // made, so an index past its end is never read.
        if (cache == null || cache.length != column_count)
        {
            cache = new int[column_count];
            java.util.Arrays.fill(cache, UNKNOWN_TYPE);
            inferred_type = cache;
        }
        // Each column is scanned at most once until the cache is dropped.
        if (cache[column - 1] == UNKNOWN_TYPE)
            cache[column - 1] = typeOfValues(column);
        return cache[column - 1];
    }

    /** One type for all non-null values of the column; mixed values give OBJECT or VARCHAR. */
    private int typeOfValues(int column)
    {
        imqTable t = table;
        // Without a table, or when the table has fewer columns, nothing can be inferred and
        // JAVA_OBJECT is reported.
        if (t == null || column > t.getColumnCount())
            return Types.JAVA_OBJECT;
        int type = UNKNOWN_TYPE;
        boolean anyString = false;
        int rows = t.getRowCount();
        for (int r = 1; r <= rows; r++)
        {
            Object v = t.getField(r, column);
            if (v == null)
                continue;
            int vt = typeOfValue(v);
            anyString |= (vt == Types.VARCHAR);
            // Nulls are skipped; the first non-null value sets the type and later disagreeing
            // values widen it.
            if (type == UNKNOWN_TYPE)
                type = vt;
            else if (type != vt)
            {
                // Two numeric types merge into DOUBLE, so Integer then Long gives DOUBLE; any
                // other mismatch gives JAVA_OBJECT, which then stays JAVA_OBJECT because it is not
                // numeric.
                if (isNumeric(type) && isNumeric(vt))
                    type = Types.DOUBLE;
                else
                    type = Types.JAVA_OBJECT;
            }
        }
        // A column of only nulls, or a table with no rows, gives no evidence and reports
        // JAVA_OBJECT.
        if (type == UNKNOWN_TYPE)
            return Types.JAVA_OBJECT;
        // A mix that contains any string reports VARCHAR: 1, "a", 2 gives INTEGER, then
        // JAVA_OBJECT, then VARCHAR here.
        if (type == Types.JAVA_OBJECT && anyString)
            return Types.VARCHAR;
        return type;
    }

    private static int typeOfValue(Object v)
    {
        // Order matters here: java.sql.Date and java.sql.Time extend java.util.Date and must be
        // tested before it, and Float must be tested before the general Number case; Timestamp,
        // also a java.util.Date, lands on TIMESTAMP.
        if (v instanceof String || v instanceof Character)
            return Types.VARCHAR;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return Types.INTEGER;
        if (v instanceof Long)
            return Types.BIGINT;
        if (v instanceof java.math.BigDecimal || v instanceof java.math.BigInteger)
            return Types.DECIMAL;
        if (v instanceof Float)
            return Types.REAL;
        // Numbers not matched above, such as Double, become DOUBLE.
        if (v instanceof Number)
            return Types.DOUBLE;
        if (v instanceof Boolean)
            return Types.BIT;
        if (v instanceof java.sql.Date)
            return Types.DATE;
        if (v instanceof java.sql.Time)
            return Types.TIME;
        if (v instanceof java.util.Date)
            return Types.TIMESTAMP;
        if (v instanceof byte[])
            return Types.BINARY;
        return Types.JAVA_OBJECT;
    }

    private static boolean isNumeric(int type)
    {
        // Decides whether typeOfValues merges two types into DOUBLE, and gives the default for
        // isSigned.
        switch (type)
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    private static boolean isCharacter(int type)
    {
        // Used only to default isCaseSensitive when no case flag is stored.
        switch (type)
        {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    // ResultSetMetaData

    public int getColumnCount()
    {
        return column_count;
    }

    public String getColumnLabel(int column)
    {
        check(column);
        return column_label[column - 1];
    }

    public String getColumnName(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // A non-empty driver column name wins over the label, which may be an alias; otherwise the
        // label serves as the name.
        return (info != null && info.name != null && info.name.length() > 0) ? info.name : column_label[column - 1];
    }

    public int getColumnType(int column)
    {
        check(column);
        // Declared types are returned as stored; the others come from the cached inference over
        // the table's values.
        return isTypeKnown(column) ? column_type[column - 1] : inferType(column);
    }

    public String getColumnTypeName(int column)
    {
        check(column);
        // A stored type name is used only for a declared column, because addColumn grows the names
        // array with nulls and inferred types have no stored name.
        if (isTypeKnown(column) && column_type_names != null && column - 1 < column_type_names.length
                && column_type_names[column - 1] != null)
            return column_type_names[column - 1];
        return rttExpr.getSqlTypeName(getColumnType(column));
    }

    public boolean isCaseSensitive(int column)
    {
        check(column);
        if (column_case != null && column - 1 < column_case.length)
            return column_case[column - 1];
        // With no stored flag, a VARCHAR column reports true and a DOUBLE column reports false.
        return isCharacter(getColumnType(column));
    }

    public boolean isAutoIncrement(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null && info.autoIncrement;
    }

    public boolean isSearchable(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // Without driver details a column counts as searchable and writable, matching the defaults
        // the JDBC constructor sets before reading.
        return info == null || info.searchable;
    }

    public boolean isCurrency(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null && info.currency;
    }

    public int isNullable(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // Without driver details every column reports columnNullable, whereas a JDBC column whose
        // driver threw before isNullable keeps columnNullableUnknown.
        return info != null ? info.nullable : ResultSetMetaData.columnNullable;
    }

    public boolean isSigned(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // Without driver details, only numeric types count as signed.
        return info != null ? info.signed : isNumeric(getColumnType(column));
    }

    public int getColumnDisplaySize(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // A driver-reported size wins; otherwise each call scans for the longest String.valueOf of
        // any non-null value, so 7, "abc" and 12345 give 5, and no table gives 0.
        if (info != null)
            return info.displaySize;
        int size = 0;
        imqTable t = table;
        if (t != null && column <= t.getColumnCount())
        {
            for (int r = 1; r <= t.getRowCount(); r++)
            {
                Object v = t.getField(r, column);
                if (v != null)
                    size = Math.max(size, String.valueOf(v).length());
            }
        }
        return size;
    }

    public int getPrecision(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null ? info.precision : 0;
    }

    public int getScale(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null ? info.scale : 0;
    }

    public String getSchemaName(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // A missing schema, table or catalog name is reported as an empty string rather than null.
        return (info != null && info.schema != null) ? info.schema : "";
    }

    public String getTableName(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return (info != null && info.table != null) ? info.table : "";
    }

    public String getCatalogName(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return (info != null && info.catalog != null) ? info.catalog : "";
    }

    public boolean isReadOnly(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null && info.readOnly;
    }

    public boolean isWritable(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info == null || info.writable;
    }

    public boolean isDefinitelyWritable(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        return info != null && info.definitelyWritable;
    }

    public String getColumnClassName(int column)
    {
        check(column);
        ColumnInfo info = info(column);
        // The driver's class name is used only while the type stays declared; otherwise the class
        // is derived from the reported type so that it agrees with getColumnType.
        if (info != null && info.className != null && isTypeKnown(column))
            return info.className;
        switch (getColumnType(column))
        {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return "java.lang.String";
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.REAL:
                return "java.lang.Float";
            case Types.FLOAT: case Types.DOUBLE:
                return "java.lang.Double";
            case Types.DECIMAL: case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.BIT: case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                // "[B" is the JVM class name of byte[].
                return "[B";
            default:
                return "java.lang.Object";
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped, since it wraps no delegate.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    /** What a JDBC result reports about a column besides its label and type. */
    private static class ColumnInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * The driver's underlying column name, kept apart from the label; filled only by the JDBC
         * constructor, as are the fields below.
         */
        String name;
        boolean autoIncrement;
        boolean searchable;
        boolean currency;
        /**
         * Holds the driver's isNullable code, or columnNullableUnknown if reading stopped before
         * it.
         */
        int nullable;
        boolean signed;
        int displaySize;
        int precision;
        int scale;
        String schema;
        String table;
        String catalog;
        boolean readOnly;
        boolean writable;
        boolean definitelyWritable;
        String className;
    }
}
