/*
 * Keeps a query's rows in memory and serves them through the JDBC RowSet interface, on top of the
 * imqTable storage it extends. Rows come in through populate, which copies another query or a JDBC
 * result set, or through execute, which opens a connection, binds the stored parameters, runs the
 * command and then calls populate. Reads go through getObject, which every typed getter calls and
 * which sets wasNull; the cursor methods all go through moveTo. Changes to an existing row wait in
 * pendingValues and pendingSet until updateRow writes them, and the insert row waits in
 * insertValues until insertRow appends it. Any cursor move drops pending changes. Registered
 * listeners hear of cursor moves, row changes and whole-table reloads.
 */
package coldfusion.sql;

import coldfusion.runtime.ExpressionException;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * The query object: an in-memory table that is also a scrollable, updatable RowSet.
 * <p>Rows and columns are 1-based for getField/setField, findColumn (0 for a missing column)
 * and the cursor; getRow(int) of imqTable takes a 0-based index. The cursor is 0 before the
 * first row and getRowCount()+1 after the last.
 * <p>The data lives in memory, so close() only puts the cursor back before the first row and
 * the table stays readable. Cursor moves and reads by column do not throw SQLException; a
 * missing column or a cursor off the rows throws the unchecked exceptions below.
 */
public class QueryTable extends imqTable implements RowSet
{
    private static final long serialVersionUID = 1L;

    /**
     * Column labels and types for getMetaData. It is null after setMetaData(null), and metaData()
     * then builds a new one from the column names, so code in this class reads it through
     * metaData() or checks it for null first.
     */
    protected QueryTableMetaData meta;

    /** The cursor: 0 before the first row, 1 to row_count on a row, row_count+1 after the last. */
    protected int current_row;

    /**
     * Whether the last getObject read a null cell. The numeric and boolean getters turn null into
     * 0 or false, so callers need this flag to tell a stored zero from a null, and nullOr depends
     * on it.
     */
    private boolean wasNull;
    /**
     * Filled from the result set's warnings by execute. Being transient, it is not serialized, and
     * it is cleared only by clearWarnings or replaced by the next execute.
     */
    private transient SQLWarning warnings;

    // Pending changes of the current row (updateXxx before updateRow) and the insert row.
    private transient Object[] pendingValues;
    /**
     * Marks which pendingValues cells updateObject has set. The flag is needed because a pending
     * null is a real change, so a null in pendingValues cannot by itself mean "not set". Both
     * arrays are null when nothing is pending.
     */
    private transient boolean[] pendingSet;
    /**
     * The insert row's cells. moveToInsertRow creates it as col_count nulls, so any column not
     * updated is appended as null by insertRow.
     */
    private transient Object[] insertValues;
    /**
     * While true, getObject and updateObject use insertValues instead of the row at current_row.
     * current_row is left untouched, so moveToCurrentRow returns the cursor to where it was.
     */
    private transient boolean onInsertRow;

    // RowSet properties
    private String command;
    /**
     * The JDBC URL that openConnection uses when no data source name is set.
     */
    private String url;
    /**
     * A JNDI name; when set and not empty it takes precedence over url in openConnection.
     */
    private String dataSourceName;
    private String username;
    /**
     * Transient, so a serialized and restored table has no password and needs it set again before
     * execute.
     */
    private transient String password;
    /**
     * Applied in execute only when the connection's own level differs from it; the setter does not
     * validate the value.
     */
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Passed to the connection by execute. The getObject overloads that take a map ignore both
     * their argument and this field.
     */
    private transient Map<String, Class<?>> typeMap;
    /**
     * Like maxRows and queryTimeout below, execute applies it to the statement only when it is
     * greater than zero, so 0 leaves the driver's default.
     */
    private int maxFieldSize;
    /**
     * Besides the statement limit, execute also passes this to populate, which stops copying at
     * this many rows when it is positive.
     */
    private int maxRows;
    private int queryTimeout;
    /**
     * Set on every statement by execute, true or false, unlike the numeric settings that are
     * skipped at zero.
     */
    private boolean escapeProcessing = true;
    /**
     * Blocks updateObject (and so every updateXxx), moveToInsertRow and deleteRow. setConcurrency
     * also sets it, but setReadOnly leaves concurrency as it was.
     */
    private boolean readOnly;
    /**
     * Only stored and reported by getType; the cursor methods move in both directions whatever it
     * holds.
     */
    private int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
    private int concurrency = ResultSet.CONCUR_UPDATABLE;
    /**
     * Stored and reported only; reading always walks the rows in table order.
     */
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Handed to the statement by execute when positive; the table itself reads no differently.
     */
    private int fetchSize;
    /**
     * Keyed by parameter index in a TreeMap so execute binds them in ascending index order;
     * setting the same index again replaces the earlier binder.
     */
    private transient TreeMap<Integer, Binder> params;
    /**
     * A LinkedHashMap so execute binds named parameters in the order they were first set; having
     * any entry makes execute prepare a call instead of a plain statement.
     */
    private transient LinkedHashMap<String, NamedBinder> namedParams;
    /**
     * Created on the first addRowSetListener; transient, so listeners are not serialized.
     */
    private transient List<RowSetListener> listeners;

    /**
     * Starts with the imqTable default contents and metadata that has no column names passed in.
     */
    public QueryTable()
    {
        super();
        meta = new QueryTableMetaData();
    }

    /** A table of rowCount empty rows with the named columns, of types not known. */
    public QueryTable(int rowCount, String[] columnNames)
    {
        // The imqTable constructor is given the names; the metadata then takes them back through
        // getColumnNames so both hold the same list.
        super(rowCount, columnNames);
        meta = new QueryTableMetaData(getColumnNames());
    }

    /** A table of rowCount empty rows with the named columns of the given types. */
    public QueryTable(int rowCount, String[] columnNames, String[] typeNames, int[] types)
    {
        // The type arrays are cloned so later changes to the caller's arrays do not reach the
        // metadata; a null array is passed on as null.
        super(rowCount, columnNames);
        meta = new QueryTableMetaData(getColumnNames(),
                typeNames == null ? null : typeNames.clone(),
                types == null ? null : types.clone());
    }

    /** A copy of all rows of a result set, read from its current position on. */
    public QueryTable(ResultSet rs) throws SQLException
    {
        // populate replaces whatever the default constructor set up and leaves the cursor before
        // the first row.
        super();
        populate(rs, 0);
    }

    /** A copy of at most maxRows rows of a result set; 0 or less copies all. */
    public QueryTable(ResultSet rs, int maxRows) throws SQLException, IllegalAccessException
    {
        // A maxRows of 3 on a ten-row result copies rows 1 to 3 and leaves the rest unread in the
        // result set.
        super();
        populate(rs, maxRows);
    }

    /** A shallow copy: shares rows, columns and metadata, with its own cursor. */
    private QueryTable(QueryTable shared, boolean shallow)
    {
        // imqTable's copy constructor does the sharing of rows and columns; pending changes, the
        // insert row, parameters and listeners are not carried over and start empty.
        super(shared);
        meta = shared.meta;
        // The copy starts at the same position, after which moving either cursor leaves the other
        // where it was.
        current_row = shared.current_row;
    }

    /**
     * Replaces the contents with the rows of a result set. Another query is copied cell by cell
     * without moving its cursor; a JDBC result is read from its current position.
     */
    protected void populate(ResultSet rs, int limit) throws SQLException
    {
        // The old rows, cursor and pending changes are dropped before reading, since none of them
        // belongs to the new contents.
        rows = new Vector();
        row_count = 0;
        current_row = 0;
        clearPending();
        // Another in-memory query is read through its storage rather than its cursor, so its
        // position and pending changes are untouched.
        if (rs instanceof imqTable)
        {
            imqTable src = (imqTable) rs;
            col_names = src.getColumnNames();
            col_count = col_names.length;
            ResultSetMetaData md = rs.getMetaData();
            // A QueryTableMetaData is copied so that later type resets on this table do not change
            // the source's metadata; any other metadata yields only the names.
            meta = (md instanceof QueryTableMetaData) ? ((QueryTableMetaData) md).copy()
                    : new QueryTableMetaData(col_names);
            // The limit only shortens the copy: a source of 10 rows with limit 4 copies 4, while
            // limit 0 or limit 20 copies all 10.
            int n = src.getRowCount();
            if (limit > 0 && limit < n)
                n = limit;
            ensureCapacity(n);
            // Each row's cell array is cloned, so setting a cell here does not change the source
            // row; the cell objects themselves are shared.
            for (int i = 0; i < n; i++)
                addRow(src.getRow(i).getData().clone());
        }
        else
        {
            // Column names are the result set's labels, so a column renamed with AS in the SQL
            // appears under its new name.
            meta = new QueryTableMetaData(rs.getMetaData());
            col_names = meta.getColumnLabels().clone();
            col_count = col_names.length;
            int n = 0;
            // The limit is tested before rs.next, so no row beyond the limit is fetched: with
            // limit 2, the third next is never called and the result set stays on row 2.
            while ((limit <= 0 || n < limit) && rs.next())
            {
                Object[] cells = new Object[col_count];
                // Cells are read by 1-based JDBC column number while the cell array is 0-based.
                for (int j = 0; j < col_count; j++)
                    cells[j] = readValue(rs, j + 1);
                addRow(cells);
                n++;
            }
        }
        // Lets imqTable react to the new contents and, through the override below, has the
        // metadata recompute its column types.
        onDataChanged();
    }

    /** Large objects are read out so that the table does not depend on the connection. */
    private static Object readValue(ResultSet rs, int column) throws SQLException
    {
        // Large objects are read out whole from position 1 to their length while the result set is
        // still open, so the copied cell is a String or byte[] that outlives the connection.
        Object v = rs.getObject(column);
        if (v instanceof Clob)
        {
            Clob clob = (Clob) v;
            v = clob.getSubString(1, (int) clob.length());
        }
        else if (v instanceof Blob)
        {
            Blob blob = (Blob) v;
            v = blob.getBytes(1, (int) blob.length());
        }
        return v;
    }

    /** A table sharing this one's rows and metadata, with a cursor of its own. */
    public QueryTable getShallowCopy()
    {
        // The boolean only selects the private copy constructor; its value is not used.
        return new QueryTable(this, true);
    }

    /** The cursor as it stands: 0 before the first row, getRowCount()+1 after the last. */
    public int getCurrentRow()
    {
        // Unlike getRow, this also returns 0 before the first row and getRowCount()+1 after the
        // last, so a QueryColumn can test the range itself.
        return current_row;
    }

    /** The column names in order. */
    public String[] getColumnList()
    {
        return getColumnNames();
    }

    /** The column of the given name, or null when there is none. */
    public QueryColumn getColumn(String name)
    {
        // findColumn answers 0 for a missing name; here that becomes null, whereas
        // getObject(String) throws ColumnNotFoundException.
        int index = findColumn(name);
        return index == 0 ? null : new QueryColumn(this, index);
    }

    public void setMetaData(QueryTableMetaData md)
    {
        // When the new metadata has a different number of columns, the table's names are replaced
        // by its labels; with the same count the table keeps its own names and the metadata labels
        // may differ from them.
        if (md != null && md.getColumnCount() != col_count)
            super.setColumnNames(md.getColumnLabels().clone());
        meta = md;
        // Column types in the newly set metadata are reset through onDataChanged, as after any
        // load.
        onDataChanged();
    }

    public void setColumnNames(String[] names)
    {
        // After renaming, metadata with a different column count is rebuilt from the names and
        // loses its types; with the same count only the labels change and the types stay.
        super.setColumnNames(names);
        if (meta == null || meta.getColumnCount() != col_count)
            meta = new QueryTableMetaData(getColumnNames());
        else
            meta.setColumnLabel(getColumnNames());
    }

    public int addColumn(String name, List values)
    {
        // A result of 0 means imqTable did not add the column, and then the metadata is left
        // alone.
        int index = super.addColumn(name, values);
        if (index != 0)
        {
            QueryTableMetaData md = metaData();
            // The column is added to the metadata only while it has fewer columns than the table,
            // which keeps the two counts equal without adding it twice.
            if (md.getColumnCount() < col_count)
                md.addColumn(name);
        }
        return index;
    }

    protected void onDataChanged()
    {
        // meta is null during construction before a constructor sets it and after
        // setMetaData(null), hence the check before resetting the types derived from the data.
        super.onDataChanged();
        if (meta != null)
            meta.resetTypes();
    }

    private QueryTableMetaData metaData()
    {
        // Built lazily when missing, then pointed at this table each time it is handed out, since
        // metadata may be shared with a shallow copy or copied in from another table.
        if (meta == null)
            meta = new QueryTableMetaData(getColumnNames());
        meta.setTable(this);
        return meta;
    }

    /** The table's metadata, a QueryTableMetaData. */
    public ResultSetMetaData getMetaData()
    {
        return metaData();
    }

    // Cursor

    private boolean onRow()
    {
        // True only for rows 1 to row_count; an empty table is never on a row.
        return current_row >= 1 && current_row <= row_count;
    }

    /**
     * Every cursor method funnels through here, so each of them clamps, drops pending changes,
     * leaves the insert row and notifies listeners, even when the position does not change.
     */
    private boolean moveTo(int row)
    {
        // Out-of-range targets are clamped rather than rejected: on 5 rows, moveTo(9) lands at 6
        // (after the last) and moveTo(-7) at 0, both returning false.
        if (row < 0)
            row = 0;
        if (row > row_count + 1)
            row = row_count + 1;
        clearPending();
        onInsertRow = false;
        current_row = row;
        notifyListeners(0);
        return onRow();
    }

    public boolean next()
    {
        // Once past the last row the cursor stays at row_count+1, so repeated next calls keep
        // returning false.
        return moveTo(current_row <= row_count ? current_row + 1 : current_row);
    }

    public boolean previous()
    {
        return moveTo(current_row > 0 ? current_row - 1 : 0);
    }

    public boolean absolute(int row)
    {
        // A negative row counts from the end: on 5 rows, absolute(-1) goes to 5, absolute(-5) to
        // 1, and absolute(-6) computes 0 and lands before the first row.
        if (row > 0)
            return moveTo(row);
        if (row < 0)
            return moveTo(row_count + row + 1);
        return moveTo(0);
    }

    public boolean relative(int n)
    {
        // relative(0) stays on the same row but still discards pending updates, because moveTo
        // always clears them.
        return moveTo(current_row + n);
    }

    public boolean first()
    {
        // On an empty table first goes to 0 and returns false instead of reaching row 1.
        return moveTo(row_count > 0 ? 1 : 0);
    }

    public boolean last()
    {
        // On an empty table row_count is 0, so last places the cursor before the first row and
        // returns false.
        return moveTo(row_count);
    }

    public void beforeFirst()
    {
        moveTo(0);
    }

    public void afterLast()
    {
        moveTo(row_count + 1);
    }

    /**
     * Both answer false on an empty table, where position 0 and position 1 coincide.
     */
    public boolean isBeforeFirst()
    {
        return row_count > 0 && current_row == 0;
    }

    public boolean isAfterLast()
    {
        return row_count > 0 && current_row > row_count;
    }

    public boolean isFirst()
    {
        return row_count > 0 && current_row == 1;
    }

    /**
     * True when no row follows the cursor: on the last row, past it, or on an empty table. Loops
     * of the form "while (!isLast())" rely on an empty table answering true.
     */
    public boolean isLast()
    {
        // With 3 rows this is true at 3 and at 4, false at 0 to 2; with 0 rows it is true at once.
        return current_row >= row_count;
    }

    /** The current row number, 0 when the cursor is not on a row. */
    public int getRow()
    {
        // Answers 0 both before the first row and after the last, as JDBC's getRow does.
        return onRow() ? current_row : 0;
    }

    /** An in-memory table holds no resources: this only puts the cursor back before the first row. */
    public void close()
    {
        // Because it goes through moveTo, closing also leaves the insert row, drops pending
        // changes and sends a cursor-moved event.
        moveTo(0);
    }

    public boolean isClosed()
    {
        // close never makes the table unreadable, so this is always false.
        return false;
    }

    // Reading

    private int column(String name)
    {
        // Turns findColumn's 0 for a missing name into the unchecked ColumnNotFoundException.
        int index = findColumn(name);
        if (index == 0)
            throw new ColumnNotFoundException(name);
        return index;
    }

    private void checkColumn(int column)
    {
        // The index is reported as text, so the exception has the same form for a bad index as for
        // a bad name.
        if (column < 1 || column > col_count)
            throw new ColumnNotFoundException(String.valueOf(column));
    }

    /** The value of a column in the current row (or in the insert row while on it). */
    public Object getObject(int column)
    {
        // The column is checked first, so a bad index throws even when the cursor is off the rows.
        checkColumn(column);
        Object v;
        // The insert row is read before the position check, so its cells can be read while
        // current_row is 0 or past the end.
        if (onInsertRow)
            v = insertValues[column - 1];
        else if (!onRow())
            throw new CursorPositionException(current_row, row_count);
        else if (pendingSet != null && pendingSet[column - 1])
            v = pendingValues[column - 1];
        else
            v = getField(current_row, column);
        // Set only after a successful read; a throwing read leaves the flag from the previous
        // call.
        wasNull = (v == null);
        return v;
    }

    public Object getObject(String name)
    {
        return getObject(column(name));
    }

    public Object getObject(int column, Map<String, Class<?>> map)
    {
        // The type map is not applied; the stored object is returned as it is.
        return getObject(column);
    }

    public Object getObject(String name, Map<String, Class<?>> map)
    {
        return getObject(column(name));
    }

    /**
     * Boxed types go through the primitive getters and then nullOr: a null cell asked for as
     * Integer gives getInt's 0 with wasNull set, so nullOr returns null instead of 0.
     */
    public <T> T getObject(int column, Class<T> cls) throws SQLException
    {
        Object v;
        if (cls == String.class)
            v = getString(column);
        else if (cls == Integer.class)
            v = nullOr(column, Integer.valueOf(getInt(column)));
        else if (cls == Long.class)
            v = nullOr(column, Long.valueOf(getLong(column)));
        else if (cls == Short.class)
            v = nullOr(column, Short.valueOf(getShort(column)));
        else if (cls == Byte.class)
            v = nullOr(column, Byte.valueOf(getByte(column)));
        else if (cls == Double.class)
            v = nullOr(column, Double.valueOf(getDouble(column)));
        else if (cls == Float.class)
            v = nullOr(column, Float.valueOf(getFloat(column)));
        else if (cls == Boolean.class)
            v = nullOr(column, Boolean.valueOf(getBoolean(column)));
        else if (cls == BigDecimal.class)
            v = getBigDecimal(column);
        else if (cls == Date.class)
            v = getDate(column);
        else if (cls == Time.class)
            v = getTime(column);
        else if (cls == Timestamp.class)
            v = getTimestamp(column);
        else if (cls == byte[].class)
            v = getBytes(column);
        else if (cls == Blob.class)
            v = getBlob(column);
        else if (cls == Clob.class)
            v = getClob(column);
        else if (cls == URL.class)
            v = getURL(column);
        else
        {
            // Any class not listed gets no conversion: the stored object must already be an
            // instance of it, or null.
            v = getObject(column);
            if (v != null && !cls.isInstance(v))
                throw new SQLException("The value of column " + column + " is not a " + cls.getName() + ".");
        }
        return cls.cast(v);
    }

    public <T> T getObject(String name, Class<T> cls) throws SQLException
    {
        return getObject(column(name), cls);
    }

    private Object nullOr(int column, Object v)
    {
        // The column argument is not consulted; the answer rests on wasNull from the getter called
        // just before, so the two calls must stay in that order.
        return wasNull ? null : v;
    }

    public boolean wasNull()
    {
        return wasNull;
    }

    public String getString(int column) throws SQLException
    {
        // A stored Clob is read out whole, bytes are decoded as UTF-8, and anything else uses its
        // toString, so a Double 1.0 comes back as "1.0".
        Object v = getObject(column);
        if (v == null)
            return null;
        if (v instanceof Clob)
        {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof byte[])
            return new String((byte[]) v, StandardCharsets.UTF_8);
        return v.toString();
    }

    public String getString(String name) throws SQLException
    {
        return getString(column(name));
    }

    public String getNString(int column) throws SQLException
    {
        return getString(column);
    }

    public String getNString(String name) throws SQLException
    {
        return getString(column(name));
    }

    public boolean getBoolean(int column) throws SQLException
    {
        // Numbers are true when not zero; text is trimmed and matched without case, so "Yes" is
        // true, "no" and "" are false, "0" is false, "2.5" is true and "maybe" throws.
        Object v = getObject(column);
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.length() == 0)
            return false;
        try
        {
            return Double.parseDouble(s) != 0;
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException("The value \"" + s + "\" of column " + column + " is not a boolean.");
        }
    }

    public boolean getBoolean(String name) throws SQLException
    {
        return getBoolean(column(name));
    }

    private BigDecimal number(int column) throws SQLException
    {
        // The shared numeric path for the byte, short, int, long and BigDecimal getters; null
        // stays null so each caller can choose its own zero.
        Object v = getObject(column);
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        // BigDecimal.valueOf goes through the double's shortest text, so 0.1 becomes 0.1 and not
        // its long binary expansion; NaN and infinities have no decimal form and are refused.
        if (v instanceof Double || v instanceof Float)
        {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new SQLException("The value " + d + " of column " + column + " is not a finite number.");
            return BigDecimal.valueOf(d);
        }
        // Other Number types such as Integer, Long or BigInteger are exact through their text.
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        try
        {
            // Anything else is trimmed text, so " 12.50 " reads as 12.50 and "abc" throws.
            return new BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException("The value \"" + v + "\" of column " + column + " is not a number.");
        }
    }

    public byte getByte(int column) throws SQLException
    {
        BigDecimal n = number(column);
        // byteValue drops the fraction and keeps only the low bits: 300 comes back as 44 and 7.9
        // as 7.
        return n == null ? 0 : n.byteValue();
    }

    public byte getByte(String name) throws SQLException
    {
        return getByte(column(name));
    }

    public short getShort(int column) throws SQLException
    {
        BigDecimal n = number(column);
        // As with getByte, the low 16 bits are kept, so 70000 comes back as 4464.
        return n == null ? 0 : n.shortValue();
    }

    public short getShort(String name) throws SQLException
    {
        return getShort(column(name));
    }

    public int getInt(int column) throws SQLException
    {
        BigDecimal n = number(column);
        // The fraction is dropped toward zero: 7.9 gives 7 and -7.9 gives -7.
        return n == null ? 0 : n.intValue();
    }

    public int getInt(String name) throws SQLException
    {
        return getInt(column(name));
    }

    public long getLong(int column) throws SQLException
    {
        BigDecimal n = number(column);
        return n == null ? 0L : n.longValue();
    }

    public long getLong(String name) throws SQLException
    {
        return getLong(column(name));
    }

    public float getFloat(int column) throws SQLException
    {
        // A stored Number converts directly; only other values such as the string "1.5" go through
        // number(), which reads the cell a second time.
        Object v = getObject(column);
        if (v instanceof Number)
            return ((Number) v).floatValue();
        BigDecimal n = number(column);
        return n == null ? 0f : n.floatValue();
    }

    public float getFloat(String name) throws SQLException
    {
        return getFloat(column(name));
    }

    public double getDouble(int column) throws SQLException
    {
        Object v = getObject(column);
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        BigDecimal n = number(column);
        return n == null ? 0d : n.doubleValue();
    }

    public double getDouble(String name) throws SQLException
    {
        return getDouble(column(name));
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        return number(column);
    }

    public BigDecimal getBigDecimal(String name) throws SQLException
    {
        return number(column(name));
    }

    /** @deprecated as in ResultSet */
    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        BigDecimal n = number(column);
        // Rounds half up: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
        return n == null ? null : n.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    /** @deprecated as in ResultSet */
    @Deprecated
    public BigDecimal getBigDecimal(String name, int scale) throws SQLException
    {
        return getBigDecimal(column(name), scale);
    }

    public byte[] getBytes(int column) throws SQLException
    {
        // Text is turned into its UTF-8 bytes; any other type, such as an Integer, throws.
        Object v = getObject(column);
        if (v == null)
            return null;
        if (v instanceof byte[])
            return (byte[]) v;
        if (v instanceof Blob)
        {
            Blob blob = (Blob) v;
            return blob.getBytes(1, (int) blob.length());
        }
        if (v instanceof String)
            return ((String) v).getBytes(StandardCharsets.UTF_8);
        throw new SQLException("The value of column " + column + " is not binary.");
    }

    public byte[] getBytes(String name) throws SQLException
    {
        return getBytes(column(name));
    }

    /**
     * The value as a point in time. Text is read in the JDBC escape forms; with a calendar, text
     * is taken as a time in the calendar's zone.
     */
    private java.util.Date dateValue(int column, Calendar cal, int kind) throws SQLException
    {
        // kind is 1 for getDate, 2 for getTime and 3 for getTimestamp; it only chooses how text is
        // parsed, and stored dates and numbers skip parsing.
        Object v = getObject(column);
        if (v == null)
            return null;
        if (v instanceof java.util.Date)
            return (java.util.Date) v;
        // A number is taken as milliseconds since the epoch.
        if (v instanceof Number)
            return new java.util.Date(((Number) v).longValue());
        String s = v.toString().trim();
        java.util.Date d;
        try
        {
            // For a timestamp, text of at most 10 characters without a colon is parsed as a date,
            // text of at most 8 characters as a time, and anything longer as a full timestamp.
            if (kind == 1 || (kind == 3 && s.length() <= 10 && s.indexOf(':') < 0))
                d = Date.valueOf(s);
            else if (kind == 2 || (kind == 3 && s.length() <= 8))
                d = Time.valueOf(s);
            else
                d = Timestamp.valueOf(s);
        }
        catch (IllegalArgumentException ex)
        {
            try
            {
                // If the chosen form fails, the full timestamp form is tried, so getDate on a
                // complete timestamp text still succeeds and keeps its time of day.
                d = Timestamp.valueOf(s);
            }
            catch (IllegalArgumentException ex2)
            {
                throw new SQLException("The value \"" + s + "\" of column " + column + " is not a date or time.");
            }
        }
        if (cal != null)
        {
            // Parsed as local time; move it to the same wall-clock time in the calendar's zone.
            long t = d.getTime();
            // The shift is the default zone's offset minus the calendar zone's offset at that
            // instant: with the default at UTC+1 and a UTC calendar it is +1 hour, so a value that
            // reads 10:00 locally becomes 10:00 UTC. It applies to stored dates and numbers too,
            // not only to text.
            long shift = java.util.TimeZone.getDefault().getOffset(t) - cal.getTimeZone().getOffset(t);
            Timestamp moved = new Timestamp(t + shift);
            // new Timestamp(long) keeps only milliseconds, so the nanoseconds of a parsed
            // timestamp are put back.
            if (d instanceof Timestamp)
                moved.setNanos(((Timestamp) d).getNanos());
            d = moved;
        }
        return d;
    }

    public Date getDate(int column) throws SQLException
    {
        return getDate(column, null);
    }

    public Date getDate(String name) throws SQLException
    {
        return getDate(column(name), null);
    }

    public Date getDate(int column, Calendar cal) throws SQLException
    {
        java.util.Date d = dateValue(column, cal, 1);
        // A Timestamp is not a java.sql.Date, so it is rebuilt from its milliseconds, keeping the
        // time of day inside the Date.
        if (d == null || d instanceof Date)
            return (Date) d;
        return new Date(d.getTime());
    }

    public Date getDate(String name, Calendar cal) throws SQLException
    {
        return getDate(column(name), cal);
    }

    public Time getTime(int column) throws SQLException
    {
        return getTime(column, null);
    }

    public Time getTime(String name) throws SQLException
    {
        return getTime(column(name), null);
    }

    public Time getTime(int column, Calendar cal) throws SQLException
    {
        java.util.Date d = dateValue(column, cal, 2);
        if (d == null || d instanceof Time)
            return (Time) d;
        return new Time(d.getTime());
    }

    public Time getTime(String name, Calendar cal) throws SQLException
    {
        return getTime(column(name), cal);
    }

    public Timestamp getTimestamp(int column) throws SQLException
    {
        return getTimestamp(column, null);
    }

    public Timestamp getTimestamp(String name) throws SQLException
    {
        return getTimestamp(column(name), null);
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException
    {
        java.util.Date d = dateValue(column, cal, 3);
        // A stored java.sql.Date or Time is not a Timestamp and is rebuilt from its milliseconds;
        // nanoseconds survive only from a Timestamp.
        if (d == null || d instanceof Timestamp)
            return (Timestamp) d;
        return new Timestamp(d.getTime());
    }

    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException
    {
        return getTimestamp(column(name), cal);
    }

    public InputStream getAsciiStream(int column) throws SQLException
    {
        String s = getString(column);
        // Encoding to US-ASCII replaces each character outside that set with '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getAsciiStream(String name) throws SQLException
    {
        return getAsciiStream(column(name));
    }

    /** @deprecated as in ResultSet; the stream holds UTF-16 big-endian code units. */
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException
    {
        String s = getString(column);
        // Two bytes per UTF-16 code unit, high byte first.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    /** @deprecated as in ResultSet */
    @Deprecated
    public InputStream getUnicodeStream(String name) throws SQLException
    {
        return getUnicodeStream(column(name));
    }

    public InputStream getBinaryStream(int column) throws SQLException
    {
        byte[] b = getBytes(column);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getBinaryStream(String name) throws SQLException
    {
        return getBinaryStream(column(name));
    }

    public Reader getCharacterStream(int column) throws SQLException
    {
        String s = getString(column);
        return s == null ? null : new StringReader(s);
    }

    public Reader getCharacterStream(String name) throws SQLException
    {
        return getCharacterStream(column(name));
    }

    public Reader getNCharacterStream(int column) throws SQLException
    {
        return getCharacterStream(column);
    }

    public Reader getNCharacterStream(String name) throws SQLException
    {
        return getCharacterStream(column(name));
    }

    public Blob getBlob(int column) throws SQLException
    {
        Object v = getObject(column);
        // A stored Blob is returned as it is; other values become a SerialBlob over the bytes
        // getBytes gives, so text is wrapped as UTF-8 and other types throw.
        if (v == null || v instanceof Blob)
            return (Blob) v;
        return new SerialBlob(getBytes(column));
    }

    public Blob getBlob(String name) throws SQLException
    {
        return getBlob(column(name));
    }

    public Clob getClob(int column) throws SQLException
    {
        Object v = getObject(column);
        if (v == null || v instanceof Clob)
            return (Clob) v;
        // A non-null value that is not a Clob is wrapped through its string form.
        return new SerialClob(getString(column).toCharArray());
    }

    public Clob getClob(String name) throws SQLException
    {
        return getClob(column(name));
    }

    private Object typed(int column, Class cls) throws SQLException
    {
        // Shared by the getters for JDBC object types that cannot be built from other values: the
        // stored object must already be of that type.
        Object v = getObject(column);
        if (v != null && !cls.isInstance(v))
            throw new SQLException("The value of column " + column + " is not a " + cls.getName() + ".");
        return v;
    }

    public NClob getNClob(int column) throws SQLException
    {
        return (NClob) typed(column, NClob.class);
    }

    public NClob getNClob(String name) throws SQLException
    {
        return getNClob(column(name));
    }

    public Array getArray(int column) throws SQLException
    {
        return (Array) typed(column, Array.class);
    }

    public Array getArray(String name) throws SQLException
    {
        return getArray(column(name));
    }

    public Ref getRef(int column) throws SQLException
    {
        return (Ref) typed(column, Ref.class);
    }

    public Ref getRef(String name) throws SQLException
    {
        return getRef(column(name));
    }

    public RowId getRowId(int column) throws SQLException
    {
        return (RowId) typed(column, RowId.class);
    }

    public RowId getRowId(String name) throws SQLException
    {
        return getRowId(column(name));
    }

    public SQLXML getSQLXML(int column) throws SQLException
    {
        return (SQLXML) typed(column, SQLXML.class);
    }

    public SQLXML getSQLXML(String name) throws SQLException
    {
        return getSQLXML(column(name));
    }

    public URL getURL(int column) throws SQLException
    {
        Object v = getObject(column);
        if (v == null || v instanceof URL)
            return (URL) v;
        try
        {
            // Text is trimmed before parsing; a malformed URL is reported as SQLException carrying
            // the parse error.
            return new URL(v.toString().trim());
        }
        catch (MalformedURLException ex)
        {
            throw new SQLException("The value \"" + v + "\" of column " + column + " is not a URL.", ex);
        }
    }

    public URL getURL(String name) throws SQLException
    {
        return getURL(column(name));
    }

    // Updating: updateXxx changes the current row once updateRow is called, or the insert row.

    public void updateObject(int column, Object value) throws SQLException
    {
        checkColumn(column);
        // Every updateXxx method ends here, so this one check makes all of them refuse a read-only
        // query.
        if (readOnly)
            throw new SQLException("The query is read-only.");
        // On the insert row the value is stored at once; there is nothing to apply until
        // insertRow.
        if (onInsertRow)
        {
            insertValues[column - 1] = value;
            return;
        }
        if (!onRow())
            throw new SQLException("The cursor is not on a row.");
        // The pending arrays are created on the first update and created again if the column count
        // changed since, for example after addColumn, which discards earlier pending values.
        if (pendingValues == null || pendingValues.length != col_count)
        {
            pendingValues = new Object[col_count];
            pendingSet = new boolean[col_count];
        }
        pendingValues[column - 1] = value;
        pendingSet[column - 1] = true;
    }

    public void updateRow() throws SQLException
    {
        // updateRow is only for existing rows; the insert row is committed with insertRow instead.
        if (onInsertRow)
            throw new SQLException("The cursor is on the insert row.");
        if (!onRow())
            throw new SQLException("The cursor is not on a row.");
        if (pendingSet != null)
        {
            // The loop is bounded by both lengths so arrays sized before a column count change
            // cannot index past the table.
            for (int i = 0; i < pendingSet.length && i < col_count; i++)
            {
                if (pendingSet[i])
                    setField(current_row, i + 1, pendingValues[i]);
            }
        }
        clearPending();
        // Listeners hear rowChanged even when nothing was pending.
        notifyListeners(1);
    }

    public void cancelRowUpdates() throws SQLException
    {
        if (onInsertRow)
            throw new SQLException("The cursor is on the insert row.");
        // Allowed off the rows as well; it only drops pending values.
        clearPending();
    }

    /** The table is the only copy of its rows, so refreshing drops the changes not yet applied. */
    public void refreshRow() throws SQLException
    {
        if (onInsertRow)
            throw new SQLException("The cursor is on the insert row.");
        if (!onRow())
            throw new SQLException("The cursor is not on a row.");
        clearPending();
    }

    public void moveToInsertRow() throws SQLException
    {
        // The insert row is entered without moving current_row; pending updates of the current row
        // are dropped.
        if (readOnly)
            throw new SQLException("The query is read-only.");
        clearPending();
        insertValues = new Object[col_count];
        onInsertRow = true;
    }

    public void moveToCurrentRow()
    {
        // Harmless when not on the insert row, and no listener is told since the cursor position
        // did not change.
        onInsertRow = false;
        insertValues = null;
    }

    /** Appends the insert row as the last row. */
    public void insertRow() throws SQLException
    {
        // The read-only check was made when entering the insert row, so this only requires being
        // on it.
        if (!onInsertRow)
            throw new SQLException("The cursor is not on the insert row.");
        // The array goes to addRow as it is, so a fresh one is made next, and the following insert
        // starts from nulls instead of sharing cells with the appended row. The cursor stays on
        // the insert row.
        addRow(insertValues);
        insertValues = new Object[col_count];
        notifyListeners(1);
    }

    /** Removes the current row; the cursor moves to the row before it. */
    public void deleteRow() throws SQLException
    {
        if (readOnly)
            throw new SQLException("The query is read-only.");
        if (onInsertRow)
            throw new SQLException("The cursor is on the insert row.");
        if (!onRow())
            throw new SQLException("The cursor is not on a row.");
        // removeRow gets the same 1-based row number that getField takes.
        removeRow(current_row);
        clearPending();
        // Stepping back one keeps next() meaningful: with 5 rows, deleting row 3 leaves the cursor
        // on 2, and next then reaches what was row 4; deleting row 1 leaves it before the first
        // row.
        current_row--;
        notifyListeners(1);
    }

    public boolean rowUpdated()
    {
        // Changes are written to the table immediately rather than marked, so none of the three
        // row-state queries ever reports true.
        return false;
    }

    public boolean rowInserted()
    {
        return false;
    }

    public boolean rowDeleted()
    {
        return false;
    }

    private void clearPending()
    {
        pendingValues = null;
        pendingSet = null;
    }

    /**
     * A negative length means read to the end. Reading stops at the length or when read returns 0
     * or -1, in chunks of up to 8192: a length of 10000 is read as up to 8192 and then up to 1808.
     * The stream is left open.
     */
    private static byte[] readBytes(InputStream in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0)
            {
                out.write(buf, 0, n);
                left -= n;
            }
            return out.toByteArray();
        }
        catch (IOException ex)
        {
            throw new SQLException("The stream could not be read.", ex);
        }
    }

    /**
     * The same reading rules as readBytes, counted in chars; the reader is left open.
     */
    private static String readChars(Reader in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            StringWriter out = new StringWriter();
            char[] buf = new char[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0)
            {
                out.write(buf, 0, n);
                left -= n;
            }
            return out.toString();
        }
        catch (IOException ex)
        {
            throw new SQLException("The reader could not be read.", ex);
        }
    }

    /**
     * Bytes above 127 are not ASCII and decode to the replacement character.
     */
    private static String ascii(InputStream in, long length) throws SQLException
    {
        byte[] b = readBytes(in, length);
        return b == null ? null : new String(b, StandardCharsets.US_ASCII);
    }

    public void updateObject(String name, Object value) throws SQLException { updateObject(column(name), value); }
    /**
     * The scale is applied only to a BigDecimal, rounding half up; other values are stored
     * unchanged.
     */
    public void updateObject(int column, Object value, int scale) throws SQLException
    {
        if (value instanceof BigDecimal)
            value = ((BigDecimal) value).setScale(scale, java.math.RoundingMode.HALF_UP);
        updateObject(column, value);
    }
    public void updateObject(String name, Object value, int scale) throws SQLException { updateObject(column(name), value, scale); }
    /**
     * A JDBCType's vendor number is a java.sql.Types code, so the value is first converted as
     * Parameter would bind it: JDBCType.INTEGER with "42" stores Integer 42, and an unconvertible
     * value throws DataTypeMismatchException.
     */
    public void updateObject(int column, Object value, SQLType sqlType) throws SQLException
    {
        updateObject(column, sqlType.getVendorTypeNumber() == null ? value
                : Parameter.getMappingValue(value, sqlType.getVendorTypeNumber().intValue()));
    }
    public void updateObject(String name, Object value, SQLType sqlType) throws SQLException { updateObject(column(name), value, sqlType); }
    /**
     * Conversion comes first and the scale second, so a NUMERIC conversion to BigDecimal is then
     * rounded to the scale.
     */
    public void updateObject(int column, Object value, SQLType sqlType, int scale) throws SQLException
    {
        Object v = (sqlType.getVendorTypeNumber() == null) ? value
                : Parameter.getMappingValue(value, sqlType.getVendorTypeNumber().intValue());
        updateObject(column, v, scale);
    }
    public void updateObject(String name, Object value, SQLType sqlType, int scale) throws SQLException { updateObject(column(name), value, sqlType, scale); }

    /**
     * A null set this way is marked pending like any other value, so updateRow writes it.
     */
    public void updateNull(int column) throws SQLException { updateObject(column, null); }
    public void updateNull(String name) throws SQLException { updateObject(column(name), null); }
    public void updateBoolean(int column, boolean x) throws SQLException { updateObject(column, Boolean.valueOf(x)); }
    public void updateBoolean(String name, boolean x) throws SQLException { updateObject(column(name), Boolean.valueOf(x)); }
    public void updateByte(int column, byte x) throws SQLException { updateObject(column, Byte.valueOf(x)); }
    public void updateByte(String name, byte x) throws SQLException { updateObject(column(name), Byte.valueOf(x)); }
    public void updateShort(int column, short x) throws SQLException { updateObject(column, Short.valueOf(x)); }
    public void updateShort(String name, short x) throws SQLException { updateObject(column(name), Short.valueOf(x)); }
    public void updateInt(int column, int x) throws SQLException { updateObject(column, Integer.valueOf(x)); }
    public void updateInt(String name, int x) throws SQLException { updateObject(column(name), Integer.valueOf(x)); }
    public void updateLong(int column, long x) throws SQLException { updateObject(column, Long.valueOf(x)); }
    public void updateLong(String name, long x) throws SQLException { updateObject(column(name), Long.valueOf(x)); }
    public void updateFloat(int column, float x) throws SQLException { updateObject(column, Float.valueOf(x)); }
    public void updateFloat(String name, float x) throws SQLException { updateObject(column(name), Float.valueOf(x)); }
    public void updateDouble(int column, double x) throws SQLException { updateObject(column, Double.valueOf(x)); }
    public void updateDouble(String name, double x) throws SQLException { updateObject(column(name), Double.valueOf(x)); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { updateObject(column, x); }
    public void updateBigDecimal(String name, BigDecimal x) throws SQLException { updateObject(column(name), x); }
    public void updateString(int column, String x) throws SQLException { updateObject(column, x); }
    public void updateString(String name, String x) throws SQLException { updateObject(column(name), x); }
    public void updateNString(int column, String x) throws SQLException { updateObject(column, x); }
    public void updateNString(String name, String x) throws SQLException { updateObject(column(name), x); }
    public void updateBytes(int column, byte[] x) throws SQLException { updateObject(column, x); }
    public void updateBytes(String name, byte[] x) throws SQLException { updateObject(column(name), x); }
    public void updateDate(int column, Date x) throws SQLException { updateObject(column, x); }
    public void updateDate(String name, Date x) throws SQLException { updateObject(column(name), x); }
    public void updateTime(int column, Time x) throws SQLException { updateObject(column, x); }
    public void updateTime(String name, Time x) throws SQLException { updateObject(column(name), x); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { updateObject(column, x); }
    public void updateTimestamp(String name, Timestamp x) throws SQLException { updateObject(column(name), x); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { updateObject(column, ascii(x, length)); }
    public void updateAsciiStream(String name, InputStream x, int length) throws SQLException { updateObject(column(name), ascii(x, length)); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { updateObject(column, ascii(x, length)); }
    public void updateAsciiStream(String name, InputStream x, long length) throws SQLException { updateObject(column(name), ascii(x, length)); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { updateObject(column, ascii(x, -1)); }
    public void updateAsciiStream(String name, InputStream x) throws SQLException { updateObject(column(name), ascii(x, -1)); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { updateObject(column, readBytes(x, length)); }
    public void updateBinaryStream(String name, InputStream x, int length) throws SQLException { updateObject(column(name), readBytes(x, length)); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { updateObject(column, readBytes(x, length)); }
    public void updateBinaryStream(String name, InputStream x, long length) throws SQLException { updateObject(column(name), readBytes(x, length)); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { updateObject(column, readBytes(x, -1)); }
    public void updateBinaryStream(String name, InputStream x) throws SQLException { updateObject(column(name), readBytes(x, -1)); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { updateObject(column, readChars(x, length)); }
    public void updateCharacterStream(String name, Reader x, int length) throws SQLException { updateObject(column(name), readChars(x, length)); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { updateObject(column, readChars(x, length)); }
    public void updateCharacterStream(String name, Reader x, long length) throws SQLException { updateObject(column(name), readChars(x, length)); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { updateObject(column, readChars(x, -1)); }
    public void updateCharacterStream(String name, Reader x) throws SQLException { updateObject(column(name), readChars(x, -1)); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { updateObject(column, readChars(x, length)); }
    public void updateNCharacterStream(String name, Reader x, long length) throws SQLException { updateObject(column(name), readChars(x, length)); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { updateObject(column, readChars(x, -1)); }
    public void updateNCharacterStream(String name, Reader x) throws SQLException { updateObject(column(name), readChars(x, -1)); }
    /**
     * The Blob is read out whole at once, so the stored bytes do not depend on the Blob's source
     * later on.
     */
    public void updateBlob(int column, Blob x) throws SQLException { updateObject(column, x == null ? null : x.getBytes(1, (int) x.length())); }
    public void updateBlob(String name, Blob x) throws SQLException { updateBlob(column(name), x); }
    public void updateBlob(int column, InputStream x, long length) throws SQLException { updateObject(column, readBytes(x, length)); }
    public void updateBlob(String name, InputStream x, long length) throws SQLException { updateObject(column(name), readBytes(x, length)); }
    public void updateBlob(int column, InputStream x) throws SQLException { updateObject(column, readBytes(x, -1)); }
    public void updateBlob(String name, InputStream x) throws SQLException { updateObject(column(name), readBytes(x, -1)); }
    /**
     * The Clob is read into a String now, as populate does with Clob cells.
     */
    public void updateClob(int column, Clob x) throws SQLException { updateObject(column, x == null ? null : x.getSubString(1, (int) x.length())); }
    public void updateClob(String name, Clob x) throws SQLException { updateClob(column(name), x); }
    public void updateClob(int column, Reader x, long length) throws SQLException { updateObject(column, readChars(x, length)); }
    public void updateClob(String name, Reader x, long length) throws SQLException { updateObject(column(name), readChars(x, length)); }
    public void updateClob(int column, Reader x) throws SQLException { updateObject(column, readChars(x, -1)); }
    public void updateClob(String name, Reader x) throws SQLException { updateObject(column(name), readChars(x, -1)); }
    /**
     * Unlike updateClob, an NClob is kept as the object; getString still reads it out because an
     * NClob is a Clob.
     */
    public void updateNClob(int column, NClob x) throws SQLException { updateObject(column, x); }
    public void updateNClob(String name, NClob x) throws SQLException { updateObject(column(name), x); }
    public void updateNClob(int column, Reader x, long length) throws SQLException { updateObject(column, readChars(x, length)); }
    public void updateNClob(String name, Reader x, long length) throws SQLException { updateObject(column(name), readChars(x, length)); }
    public void updateNClob(int column, Reader x) throws SQLException { updateObject(column, readChars(x, -1)); }
    public void updateNClob(String name, Reader x) throws SQLException { updateObject(column(name), readChars(x, -1)); }
    public void updateArray(int column, Array x) throws SQLException { updateObject(column, x); }
    public void updateArray(String name, Array x) throws SQLException { updateObject(column(name), x); }
    public void updateRef(int column, Ref x) throws SQLException { updateObject(column, x); }
    public void updateRef(String name, Ref x) throws SQLException { updateObject(column(name), x); }
    public void updateRowId(int column, RowId x) throws SQLException { updateObject(column, x); }
    public void updateRowId(String name, RowId x) throws SQLException { updateObject(column(name), x); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { updateObject(column, x); }
    public void updateSQLXML(String name, SQLXML x) throws SQLException { updateObject(column(name), x); }

    // ResultSet settings

    public SQLWarning getWarnings()
    {
        return warnings;
    }

    public void clearWarnings()
    {
        warnings = null;
    }

    /** Positioned updates by cursor name need a database cursor, which an in-memory table has not. */
    public String getCursorName() throws SQLException
    {
        // Always thrown, whatever the table holds.
        throw new SQLFeatureNotSupportedException("A query held in memory has no database cursor name.");
    }

    /** The table keeps no statement, so this is null as JDBC allows for results not made by one. */
    public Statement getStatement()
    {
        return null;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        // Only the three JDBC direction constants are accepted; anything else is rejected before
        // the field changes.
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
                && direction != ResultSet.FETCH_UNKNOWN)
            throw new SQLException("Unknown fetch direction " + direction + ".");
        fetchDirection = direction;
    }

    public int getFetchDirection()
    {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        // Zero is allowed and means no hint, since execute passes the size only when it is
        // positive.
        if (rows < 0)
            throw new SQLException("The fetch size must not be negative.");
        fetchSize = rows;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    public int getType()
    {
        return type;
    }

    public int getConcurrency()
    {
        return concurrency;
    }

    public int getHoldability()
    {
        // Fixed, since close never discards the rows.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped; it wraps nothing else.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    // RowSet properties

    public String getCommand() { return command; }
    /**
     * Parameters belong to the command they were set for, so a new command starts with none.
     */
    public void setCommand(String cmd) { command = cmd; clearParams(); }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDataSourceName() { return dataSourceName; }
    public void setDataSourceName(String name) { dataSourceName = name; }
    public String getUsername() { return username; }
    public void setUsername(String name) { username = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getTransactionIsolation() { return transactionIsolation; }
    public void setTransactionIsolation(int level) { transactionIsolation = level; }
    public Map<String, Class<?>> getTypeMap() { return typeMap; }
    public void setTypeMap(Map<String, Class<?>> map) { typeMap = map; }
    public boolean isReadOnly() { return readOnly; }
    /**
     * Does not touch concurrency, so getConcurrency can still report CONCUR_UPDATABLE while
     * updates are refused.
     */
    public void setReadOnly(boolean value) { readOnly = value; }
    public int getMaxFieldSize() { return maxFieldSize; }
    public void setMaxFieldSize(int max) { maxFieldSize = max; }
    public int getMaxRows() { return maxRows; }
    public void setMaxRows(int max) { maxRows = max; }
    public boolean getEscapeProcessing() { return escapeProcessing; }
    public void setEscapeProcessing(boolean enable) { escapeProcessing = enable; }
    public int getQueryTimeout() { return queryTimeout; }
    public void setQueryTimeout(int seconds) { queryTimeout = seconds; }

    public void setType(int type) throws SQLException
    {
        // Only the three JDBC type constants are accepted.
        if (type != ResultSet.TYPE_FORWARD_ONLY && type != ResultSet.TYPE_SCROLL_INSENSITIVE
                && type != ResultSet.TYPE_SCROLL_SENSITIVE)
            throw new SQLException("Unknown result set type " + type + ".");
        this.type = type;
    }

    public void setConcurrency(int concurrency) throws SQLException
    {
        if (concurrency != ResultSet.CONCUR_READ_ONLY && concurrency != ResultSet.CONCUR_UPDATABLE)
            throw new SQLException("Unknown concurrency " + concurrency + ".");
        this.concurrency = concurrency;
        // readOnly follows the new concurrency, so CONCUR_UPDATABLE also lifts an earlier
        // setReadOnly(true).
        readOnly = (concurrency == ResultSet.CONCUR_READ_ONLY);
    }

    public void addRowSetListener(RowSetListener listener)
    {
        // A null listener is ignored rather than stored.
        if (listener == null)
            return;
        if (listeners == null)
            listeners = new ArrayList<RowSetListener>();
        // Duplicates are kept, so a listener added twice is called twice per event;
        // removeRowSetListener removes one occurrence at a time.
        listeners.add(listener);
    }

    public void removeRowSetListener(RowSetListener listener)
    {
        if (listeners != null)
            listeners.remove(listener);
    }

    /** kind 0: cursor moved, 1: row changed, 2: whole row set changed. */
    private void notifyListeners(int kind)
    {
        // Returns before building an event when nobody listens.
        if (listeners == null || listeners.isEmpty())
            return;
        RowSetEvent event = new RowSetEvent(this);
        // The listeners are walked on a copy, so a listener that adds or removes listeners during
        // the event does not disturb the loop.
        for (Iterator<RowSetListener> it = new ArrayList<RowSetListener>(listeners).iterator(); it.hasNext();)
        {
            RowSetListener l = it.next();
            if (kind == 0)
                l.cursorMoved(event);
            else if (kind == 1)
                l.rowChanged(event);
            else
                l.rowSetChanged(event);
        }
    }

    // RowSet command parameters and execute

    private interface Binder
    {
        /**
         * A deferred setter: it holds the value given to setXxx and is applied to the statement in
         * execute, once per run.
         */
        void bind(PreparedStatement ps, int index) throws SQLException;
    }

    private interface NamedBinder
    {
        /**
         * The same for parameters set by name, which need a CallableStatement.
         */
        void bind(CallableStatement cs, String name) throws SQLException;
    }

    private void param(int index, Binder b) throws SQLException
    {
        // JDBC parameter indexes start at 1.
        if (index < 1)
            throw new SQLException("Parameter index " + index + " is not valid.");
        if (params == null)
            params = new TreeMap<Integer, Binder>();
        // A later set of the same index replaces the earlier binder.
        params.put(Integer.valueOf(index), b);
    }

    private void param(String name, NamedBinder b) throws SQLException
    {
        if (name == null || name.length() == 0)
            throw new SQLException("A parameter name is required.");
        if (namedParams == null)
            namedParams = new LinkedHashMap<String, NamedBinder>();
        namedParams.put(name, b);
    }

    private void clearParams()
    {
        // Dropping the maps is enough; execute treats null maps as no parameters.
        params = null;
        namedParams = null;
    }

    public void clearParameters()
    {
        clearParams();
    }

    /**
     * Each setter stores a lambda that captures its value now; the statement and index are
     * supplied later by execute.
     */
    public void setNull(int i, int t) throws SQLException { param(i, (ps, k) -> ps.setNull(k, t)); }
    public void setNull(String n, int t) throws SQLException { param(n, (cs, k) -> cs.setNull(k, t)); }
    public void setNull(int i, int t, String tn) throws SQLException { param(i, (ps, k) -> ps.setNull(k, t, tn)); }
    public void setNull(String n, int t, String tn) throws SQLException { param(n, (cs, k) -> cs.setNull(k, t, tn)); }
    public void setBoolean(int i, boolean x) throws SQLException { param(i, (ps, k) -> ps.setBoolean(k, x)); }
    public void setBoolean(String n, boolean x) throws SQLException { param(n, (cs, k) -> cs.setBoolean(k, x)); }
    public void setByte(int i, byte x) throws SQLException { param(i, (ps, k) -> ps.setByte(k, x)); }
    public void setByte(String n, byte x) throws SQLException { param(n, (cs, k) -> cs.setByte(k, x)); }
    public void setShort(int i, short x) throws SQLException { param(i, (ps, k) -> ps.setShort(k, x)); }
    public void setShort(String n, short x) throws SQLException { param(n, (cs, k) -> cs.setShort(k, x)); }
    public void setInt(int i, int x) throws SQLException { param(i, (ps, k) -> ps.setInt(k, x)); }
    public void setInt(String n, int x) throws SQLException { param(n, (cs, k) -> cs.setInt(k, x)); }
    public void setLong(int i, long x) throws SQLException { param(i, (ps, k) -> ps.setLong(k, x)); }
    public void setLong(String n, long x) throws SQLException { param(n, (cs, k) -> cs.setLong(k, x)); }
    public void setFloat(int i, float x) throws SQLException { param(i, (ps, k) -> ps.setFloat(k, x)); }
    public void setFloat(String n, float x) throws SQLException { param(n, (cs, k) -> cs.setFloat(k, x)); }
    public void setDouble(int i, double x) throws SQLException { param(i, (ps, k) -> ps.setDouble(k, x)); }
    public void setDouble(String n, double x) throws SQLException { param(n, (cs, k) -> cs.setDouble(k, x)); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { param(i, (ps, k) -> ps.setBigDecimal(k, x)); }
    public void setBigDecimal(String n, BigDecimal x) throws SQLException { param(n, (cs, k) -> cs.setBigDecimal(k, x)); }
    public void setString(int i, String x) throws SQLException { param(i, (ps, k) -> ps.setString(k, x)); }
    public void setString(String n, String x) throws SQLException { param(n, (cs, k) -> cs.setString(k, x)); }
    public void setNString(int i, String x) throws SQLException { param(i, (ps, k) -> ps.setNString(k, x)); }
    public void setNString(String n, String x) throws SQLException { param(n, (cs, k) -> cs.setNString(k, x)); }
    public void setBytes(int i, byte[] x) throws SQLException { param(i, (ps, k) -> ps.setBytes(k, x)); }
    public void setBytes(String n, byte[] x) throws SQLException { param(n, (cs, k) -> cs.setBytes(k, x)); }
    public void setDate(int i, Date x) throws SQLException { param(i, (ps, k) -> ps.setDate(k, x)); }
    public void setDate(String n, Date x) throws SQLException { param(n, (cs, k) -> cs.setDate(k, x)); }
    public void setDate(int i, Date x, Calendar c) throws SQLException { param(i, (ps, k) -> ps.setDate(k, x, c)); }
    public void setDate(String n, Date x, Calendar c) throws SQLException { param(n, (cs, k) -> cs.setDate(k, x, c)); }
    public void setTime(int i, Time x) throws SQLException { param(i, (ps, k) -> ps.setTime(k, x)); }
    public void setTime(String n, Time x) throws SQLException { param(n, (cs, k) -> cs.setTime(k, x)); }
    public void setTime(int i, Time x, Calendar c) throws SQLException { param(i, (ps, k) -> ps.setTime(k, x, c)); }
    public void setTime(String n, Time x, Calendar c) throws SQLException { param(n, (cs, k) -> cs.setTime(k, x, c)); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { param(i, (ps, k) -> ps.setTimestamp(k, x)); }
    public void setTimestamp(String n, Timestamp x) throws SQLException { param(n, (cs, k) -> cs.setTimestamp(k, x)); }
    public void setTimestamp(int i, Timestamp x, Calendar c) throws SQLException { param(i, (ps, k) -> ps.setTimestamp(k, x, c)); }
    public void setTimestamp(String n, Timestamp x, Calendar c) throws SQLException { param(n, (cs, k) -> cs.setTimestamp(k, x, c)); }

    // Streams are read when they are set, since execute may run more than once.
    public void setAsciiStream(int i, InputStream x, int len) throws SQLException { setString(i, ascii(x, len)); }
    /**
     * Reading the stream here lets execute bind the same text on every run.
     */
    public void setAsciiStream(String n, InputStream x, int len) throws SQLException { setString(n, ascii(x, len)); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { setString(i, ascii(x, -1)); }
    public void setAsciiStream(String n, InputStream x) throws SQLException { setString(n, ascii(x, -1)); }
    public void setBinaryStream(int i, InputStream x, int len) throws SQLException { setBytes(i, readBytes(x, len)); }
    public void setBinaryStream(String n, InputStream x, int len) throws SQLException { setBytes(n, readBytes(x, len)); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { setBytes(i, readBytes(x, -1)); }
    public void setBinaryStream(String n, InputStream x) throws SQLException { setBytes(n, readBytes(x, -1)); }
    public void setCharacterStream(int i, Reader x, int len) throws SQLException { setString(i, readChars(x, len)); }
    public void setCharacterStream(String n, Reader x, int len) throws SQLException { setString(n, readChars(x, len)); }
    public void setCharacterStream(int i, Reader x) throws SQLException { setString(i, readChars(x, -1)); }
    public void setCharacterStream(String n, Reader x) throws SQLException { setString(n, readChars(x, -1)); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { setNString(i, readChars(x, -1)); }
    public void setNCharacterStream(String n, Reader x) throws SQLException { setNString(n, readChars(x, -1)); }
    public void setNCharacterStream(int i, Reader x, long len) throws SQLException { setNString(i, readChars(x, len)); }
    public void setNCharacterStream(String n, Reader x, long len) throws SQLException { setNString(n, readChars(x, len)); }
    /**
     * Unlike the stream forms, a Blob is kept as the object and handed to the driver on each
     * execute.
     */
    public void setBlob(int i, Blob x) throws SQLException { param(i, (ps, k) -> ps.setBlob(k, x)); }
    public void setBlob(String n, Blob x) throws SQLException { param(n, (cs, k) -> cs.setBlob(k, x)); }
    public void setBlob(int i, InputStream x, long len) throws SQLException { setBytes(i, readBytes(x, len)); }
    public void setBlob(String n, InputStream x, long len) throws SQLException { setBytes(n, readBytes(x, len)); }
    public void setBlob(int i, InputStream x) throws SQLException { setBytes(i, readBytes(x, -1)); }
    public void setBlob(String n, InputStream x) throws SQLException { setBytes(n, readBytes(x, -1)); }
    public void setClob(int i, Clob x) throws SQLException { param(i, (ps, k) -> ps.setClob(k, x)); }
    public void setClob(String n, Clob x) throws SQLException { param(n, (cs, k) -> cs.setClob(k, x)); }
    public void setClob(int i, Reader x, long len) throws SQLException { setString(i, readChars(x, len)); }
    public void setClob(String n, Reader x, long len) throws SQLException { setString(n, readChars(x, len)); }
    public void setClob(int i, Reader x) throws SQLException { setString(i, readChars(x, -1)); }
    public void setClob(String n, Reader x) throws SQLException { setString(n, readChars(x, -1)); }
    public void setNClob(int i, NClob x) throws SQLException { param(i, (ps, k) -> ps.setNClob(k, x)); }
    public void setNClob(String n, NClob x) throws SQLException { param(n, (cs, k) -> cs.setNClob(k, x)); }
    public void setNClob(int i, Reader x, long len) throws SQLException { setNString(i, readChars(x, len)); }
    public void setNClob(String n, Reader x, long len) throws SQLException { setNString(n, readChars(x, len)); }
    public void setNClob(int i, Reader x) throws SQLException { setNString(i, readChars(x, -1)); }
    public void setNClob(String n, Reader x) throws SQLException { setNString(n, readChars(x, -1)); }
    /**
     * Leaves the type mapping to the driver's setObject.
     */
    public void setObject(int i, Object x) throws SQLException { param(i, (ps, k) -> ps.setObject(k, x)); }
    public void setObject(String n, Object x) throws SQLException { param(n, (cs, k) -> cs.setObject(k, x)); }
    public void setObject(int i, Object x, int t) throws SQLException { param(i, (ps, k) -> ps.setObject(k, x, t)); }
    public void setObject(String n, Object x, int t) throws SQLException { param(n, (cs, k) -> cs.setObject(k, x, t)); }
    public void setObject(int i, Object x, int t, int scale) throws SQLException { param(i, (ps, k) -> ps.setObject(k, x, t, scale)); }
    public void setObject(String n, Object x, int t, int scale) throws SQLException { param(n, (cs, k) -> cs.setObject(k, x, t, scale)); }
    public void setRef(int i, Ref x) throws SQLException { param(i, (ps, k) -> ps.setRef(k, x)); }
    public void setArray(int i, Array x) throws SQLException { param(i, (ps, k) -> ps.setArray(k, x)); }
    public void setURL(int i, URL x) throws SQLException { param(i, (ps, k) -> ps.setURL(k, x)); }
    public void setRowId(int i, RowId x) throws SQLException { param(i, (ps, k) -> ps.setRowId(k, x)); }
    public void setRowId(String n, RowId x) throws SQLException { param(n, (cs, k) -> cs.setRowId(k, x)); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { param(i, (ps, k) -> ps.setSQLXML(k, x)); }
    public void setSQLXML(String n, SQLXML x) throws SQLException { param(n, (cs, k) -> cs.setSQLXML(k, x)); }

    /**
     * Runs the command and fills the table with its result. The connection comes from the data
     * source bound under getDataSourceName() in JNDI, or else from the JDBC URL; named
     * parameters make the command run as a call.
     */
    public void execute() throws SQLException
    {
        // A blank command is refused before any connection is opened.
        if (command == null || command.trim().length() == 0)
            throw new SQLException("No command is set.");
        Connection con = openConnection();
        try
        {
            // The level is set only when it differs, sparing a call on connections already at that
            // level.
            if (con.getTransactionIsolation() != transactionIsolation)
                con.setTransactionIsolation(transactionIsolation);
            if (typeMap != null)
                con.setTypeMap(typeMap);
            boolean call = namedParams != null && !namedParams.isEmpty();
            // Named parameters need a CallableStatement, so any named parameter turns the command
            // into a call; index parameters are bound on the same statement either way.
            PreparedStatement ps = call ? con.prepareCall(command) : con.prepareStatement(command);
            try
            {
                if (maxRows > 0)
                    ps.setMaxRows(maxRows);
                if (maxFieldSize > 0)
                    ps.setMaxFieldSize(maxFieldSize);
                if (queryTimeout > 0)
                    ps.setQueryTimeout(queryTimeout);
                if (fetchSize > 0)
                    ps.setFetchSize(fetchSize);
                ps.setEscapeProcessing(escapeProcessing);
                if (params != null)
                {
                    // The TreeMap yields the index parameters in ascending order.
                    for (Map.Entry<Integer, Binder> e : params.entrySet())
                        e.getValue().bind(ps, e.getKey().intValue());
                }
                if (call)
                {
                    for (Map.Entry<String, NamedBinder> e : namedParams.entrySet())
                        e.getValue().bind((CallableStatement) ps, e.getKey());
                }
                // JDBC's executeQuery throws when the command produces no result set, so commands
                // that only update fail here.
                ResultSet rs = ps.executeQuery();
                try
                {
                    // maxRows is applied again while copying, so the table holds at most that many
                    // rows even when the driver ignores setMaxRows.
                    populate(rs, maxRows);
                    // Warnings are read before the result set is closed.
                    warnings = rs.getWarnings();
                }
                finally
                {
                    // Result set, statement and connection are closed in reverse order of opening,
                    // each in its own finally, so an exception at any step still closes all of
                    // them.
                    rs.close();
                }
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            con.close();
        }
        // Listeners are told only after a successful run, with the connection already closed.
        notifyListeners(2);
    }

    private Connection openConnection() throws SQLException
    {
        // A non-empty data source name wins over the URL; an empty one is treated as unset.
        if (dataSourceName != null && dataSourceName.length() > 0)
        {
            DataSource ds;
            try
            {
                // Each execute does a fresh JNDI lookup; a NamingException is reported as
                // SQLException with it as the cause.
                ds = (DataSource) new InitialContext().lookup(dataSourceName);
            }
            catch (NamingException ex)
            {
                throw new SQLException("The data source " + dataSourceName + " could not be found.", ex);
            }
            // A username, even an empty one, selects the credentialed call, and the password is
            // passed as it stands, null included.
            return (username != null) ? ds.getConnection(username, password) : ds.getConnection();
        }
        if (url != null && url.length() > 0)
        {
            // With no username the driver's URL-only connection is used.
            return (username != null) ? DriverManager.getConnection(url, username, password)
                    : DriverManager.getConnection(url);
        }
        throw new SQLException("Neither a data source name nor a URL is set.");
    }

    // Exceptions

    /** A column name or index that the query does not have. */
    public static class ColumnNotFoundException extends ExpressionException
    {
        /**
         * The missing name, or a bad index as text.
         */
        public String column;

        public ColumnNotFoundException(String column)
        {
            this.column = column;
        }
    }

    /** A read of a column while the cursor is before the first row or after the last. */
    public static class CursorPositionException extends ExpressionException
    {
        /**
         * The cursor position and row count at the time of the failed read: row is 0 before the
         * first row or rowcount+1 after the last.
         */
        public int row;
        public int rowcount;

        public CursorPositionException(int row, int rowcount)
        {
            this.row = row;
            this.rowcount = rowcount;
        }
    }
}
