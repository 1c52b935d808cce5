package coldfusion.sql;

import coldfusion.sql.imq.imqTable;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * One column of a query, read and written through its table.
 * <p>As a List it holds the column's values with 0-based indexes (get(0) is row 1), a NULL cell
 * as "" the way a page reads it. As a simple value it stands for the cell of the table's current
 * row: getValue, and toString for its text.
 */
public class QueryColumn extends AbstractList implements RandomAccess, Serializable
{
    private static final long serialVersionUID = 1L;

    private final imqTable table;
    private final int column;

    /** The column at a 1-based index of the table. */
    public QueryColumn(imqTable table, int column)
    {
        if (column < 1 || column > table.getColumnCount())
            throw new IndexOutOfBoundsException("Column " + column + " is out of range 1 to " + table.getColumnCount() + ".");
        this.table = table;
        this.column = column;
    }

    /** The named column of the table; the name must be one of its columns. */
    public QueryColumn(imqTable table, String name)
    {
        this(table, checkedIndex(table, name));
    }

    private static int checkedIndex(imqTable table, String name)
    {
        int index = table.findColumn(name);
        if (index == 0)
            throw new IllegalArgumentException("The query has no column " + name + ".");
        return index;
    }

    public imqTable getParentTable()
    {
        return table;
    }

    /** The 1-based column index. */
    public int getColumnIndex()
    {
        return column;
    }

    public String getName()
    {
        return table.getColumnNames()[column - 1];
    }

    /**
     * The 1-based row this column stands for: the table's current row when it has a cursor on a
     * row, otherwise row 1.
     */
    public int getCurrentRow()
    {
        int row = (table instanceof QueryTable) ? ((QueryTable) table).getCurrentRow() : 1;
        if (row < 1 || row > table.getRowCount())
            row = 1;
        return row;
    }

    /** The cell of the current row; null when the table has no rows. */
    public Object getValue()
    {
        if (table.getRowCount() == 0)
            return null;
        return table.getField(getCurrentRow(), column);
    }

    /** Sets the cell of the current row. */
    public void setValue(Object value)
    {
        table.setField(getCurrentRow(), column, value);
    }

    /** The cell of a 1-based row. */
    public Object getValueAt(int row)
    {
        return table.getField(row, column);
    }

    public Object get(int index)
    {
        if (index < 0 || index >= table.getRowCount())
            throw new IndexOutOfBoundsException("Index " + index + " is out of range for " + table.getRowCount() + " rows.");
        Object v = table.getField(index + 1, column);
        return v == null ? "" : v;
    }

    public Object set(int index, Object value)
    {
        Object old = get(index);
        table.setField(index + 1, column, value);
        return old;
    }

    public int size()
    {
        return table.getRowCount();
    }

    /** The text of the current row's cell; "" for null. */
    public String toString()
    {
        Object v = getValue();
        return v == null ? "" : v.toString();
    }
}
