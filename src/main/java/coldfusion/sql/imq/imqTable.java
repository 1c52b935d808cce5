package coldfusion.sql.imq;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An in-memory table of rows and named columns.
 * <p>Two ways of addressing: getRow(i) takes a 0-based row index and Row columns are 0-based;
 * findColumn, getField and setField use 1-based rows and columns, with findColumn giving 0 for a
 * column that is not there. Column names match without regard to case.
 */
public class imqTable implements MemoryTrackable, Serializable
{
    private static final long serialVersionUID = 1L;

    protected int col_count;
    protected String[] col_names;
    protected int row_count;

    /** The rows, each a Row. Shallow copies share this vector, and equality follows it. */
    protected Vector rows;

    private transient MemoryTrackerProxy mtProxy;

    /** Upper-case name to 1-based index, built for lookupNames; rebuilt when col_names changes. */
    private transient Map columnLookup;
    private transient String[] lookupNames;

    private transient int modCount;

    public imqTable()
    {
        rows = new Vector();
        col_names = new String[0];
        col_count = 0;
        row_count = 0;
    }

    public imqTable(String[] columnNames)
    {
        this(0, columnNames);
    }

    /** A table with rowCount empty rows. */
    public imqTable(int rowCount, String[] columnNames)
    {
        rows = new Vector(Math.max(rowCount, 10));
        col_names = (columnNames == null) ? new String[0] : columnNames.clone();
        col_count = col_names.length;
        for (int i = 0; i < rowCount; i++)
            rows.add(new Row(col_count));
        row_count = rowCount;
    }

    /** A table sharing the rows and columns of another; used for shallow copies. */
    protected imqTable(imqTable shared)
    {
        rows = shared.rows;
        col_names = shared.col_names;
        col_count = shared.col_count;
        row_count = shared.row_count;
        mtProxy = shared.mtProxy;
    }

    public int getRowCount()
    {
        return row_count;
    }

    public int getColumnCount()
    {
        return col_count;
    }

    /** The column names in order (a copy). */
    public String[] getColumnNames()
    {
        String[] names = new String[col_count];
        if (col_names != null)
            System.arraycopy(col_names, 0, names, 0, Math.min(col_count, col_names.length));
        return names;
    }

    /** Replaces the column names; rows are widened to the new column count. */
    public void setColumnNames(String[] names)
    {
        col_names = (names == null) ? new String[0] : names.clone();
        col_count = col_names.length;
        for (int i = 0; i < rows.size(); i++)
        {
            Row r = (Row) rows.get(i);
            if (r.getColumnCount() < col_count)
                r.setColumnCount(col_count);
        }
        onDataChanged();
    }

    /** The row at a 0-based index, or null when there is none. */
    public Row getRow(int index)
    {
        if (index < 0 || index >= row_count || index >= rows.size())
            return null;
        return (Row) rows.get(index);
    }

    /** The 1-based index of a column, 0 when the table has no such column. */
    public int findColumn(String name)
    {
        if (name == null)
            return 0;
        Map lookup = getColumnLookup();
        Integer index = (Integer) lookup.get(name.toUpperCase());
        return index == null ? 0 : index.intValue();
    }

    private Map getColumnLookup()
    {
        Map lookup = columnLookup;
        if (lookup == null || lookupNames != col_names)
        {
            lookup = new HashMap();
            String[] names = col_names;
            int n = (names == null) ? 0 : Math.min(col_count, names.length);
            // The first of two columns with the same name wins.
            for (int i = n - 1; i >= 0; i--)
            {
                if (names[i] != null)
                    lookup.put(names[i].toUpperCase(), Integer.valueOf(i + 1));
            }
            columnLookup = lookup;
            lookupNames = names;
        }
        return lookup;
    }

    /** The cell at a 1-based row and column. */
    public Object getField(int row, int column)
    {
        checkCell(row, column);
        Row r = (Row) rows.get(row - 1);
        return (column - 1 < r.getColumnCount()) ? r.getColumn(column - 1) : null;
    }

    /** Sets the cell at a 1-based row and column. */
    public void setField(int row, int column, Object value)
    {
        checkCell(row, column);
        Row r = (Row) rows.get(row - 1);
        Object old = (column - 1 < r.getColumnCount()) ? r.getColumn(column - 1) : null;
        r.setColumn(column - 1, value);
        if (mtProxy != null)
            mtProxy.onReplace(value, old);
        onDataChanged();
    }

    private void checkCell(int row, int column)
    {
        if (row < 1 || row > row_count)
            throw new IndexOutOfBoundsException("Row " + row + " is out of range 1 to " + row_count + ".");
        if (column < 1 || column > col_count)
            throw new IndexOutOfBoundsException("Column " + column + " is out of range 1 to " + col_count + ".");
    }

    /** Makes room for this many more rows. */
    protected void ensureCapacity(int moreRows)
    {
        rows.ensureCapacity(rows.size() + Math.max(moreRows, 0));
    }

    /**
     * Appends one row holding the given cells; a shorter array is padded with nulls to the
     * column count.
     */
    protected void addRow(Object[] data)
    {
        Object[] cells = data;
        if (cells == null)
            cells = new Object[col_count];
        else if (cells.length < col_count)
        {
            cells = new Object[col_count];
            System.arraycopy(data, 0, cells, 0, data.length);
        }
        rows.add(new Row(cells));
        row_count = rows.size();
        if (mtProxy != null)
        {
            for (int i = 0; i < cells.length; i++)
                mtProxy.onAddObject(cells[i]);
        }
        onDataChanged();
    }

    /** Removes the row at a 1-based index; the rows after it move up by one. */
    public void removeRow(int row)
    {
        if (row < 1 || row > row_count)
            throw new IndexOutOfBoundsException("Row " + row + " is out of range 1 to " + row_count + ".");
        Row r = (Row) rows.remove(row - 1);
        row_count = rows.size();
        if (mtProxy != null)
        {
            Object[] cells = r.getData();
            for (int i = 0; i < cells.length; i++)
                mtProxy.onRemoveObject(cells[i]);
        }
        onDataChanged();
    }

    /** Appends n empty rows and returns the new row count. */
    public int addRows(int n)
    {
        for (int i = 0; i < n; i++)
            rows.add(new Row(col_count));
        row_count = rows.size();
        onDataChanged();
        return row_count;
    }

    /**
     * Adds a column holding the given values from row 1 on. Rows are added when there are more
     * values than rows; rows past the values get null. Returns the new column's 1-based index, or
     * 0 when a column of that name already exists.
     */
    public int addColumn(String name, List values)
    {
        if (findColumn(name) != 0)
            return 0;
        int size = (values == null) ? 0 : values.size();
        if (size > row_count)
            addRows(size - row_count);

        String[] names = new String[col_count + 1];
        if (col_names != null)
            System.arraycopy(col_names, 0, names, 0, Math.min(col_count, col_names.length));
        names[col_count] = name;
        col_names = names;
        col_count = names.length;

        for (int i = 0; i < row_count; i++)
        {
            Row r = (Row) rows.get(i);
            r.setColumnCount(Math.max(r.getColumnCount(), col_count));
            Object value = (i < size) ? values.get(i) : null;
            r.setColumn(col_count - 1, value);
            if (mtProxy != null && value != null)
                mtProxy.onAddObject(value);
        }
        onDataChanged();
        return col_count;
    }

    /** Called after any change of cells, rows or columns; subclasses that cache derived data extend it. */
    protected void onDataChanged()
    {
        modCount++;
    }

    /** Goes up by one with every change of cells, rows or columns. */
    public int getModCount()
    {
        return modCount;
    }

    /** The cells of one 1-based column, from row 1 on. */
    public Object[] getColumnData(int column)
    {
        if (column < 1 || column > col_count)
            throw new IndexOutOfBoundsException("Column " + column + " is out of range 1 to " + col_count + ".");
        Object[] data = new Object[row_count];
        for (int i = 0; i < row_count; i++)
        {
            Row r = (Row) rows.get(i);
            data[i] = (column - 1 < r.getColumnCount()) ? r.getColumn(column - 1) : null;
        }
        return data;
    }

    // MemoryTrackable

    public int getScopeType()
    {
        return -1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy()
    {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
    {
        mtProxy = mtp;
    }

    /** Every cell, row by row. */
    public Iterator valuesIterator()
    {
        List values = new ArrayList(row_count * Math.max(col_count, 1));
        for (int i = 0; i < row_count && i < rows.size(); i++)
        {
            Object[] cells = ((Row) rows.get(i)).getData();
            for (int j = 0; j < cells.length; j++)
                values.add(cells[j]);
        }
        return values.iterator();
    }

    /** Tables are equal when they share the same rows, as a table and its shallow copies do. */
    public boolean equals(Object o)
    {
        return (o instanceof imqTable) && ((imqTable) o).rows == rows;
    }

    public int hashCode()
    {
        return System.identityHashCode(rows);
    }
}
