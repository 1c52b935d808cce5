package coldfusion.sql.imq;

import java.io.Serializable;

/**
 * One row of an in-memory query. Columns are addressed from 0.
 */
public class Row implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Object[] data;

    /** An empty row of the given width; every cell is null. */
    public Row(int columnCount)
    {
        data = new Object[columnCount];
    }

    /** A row holding the given cells. The array is kept, not copied. */
    public Row(Object[] data)
    {
        this.data = (data == null) ? new Object[0] : data;
    }

    public Object getColumn(int column)
    {
        return data[column];
    }

    public void setColumn(int column, Object value)
    {
        if (column >= data.length)
            setColumnCount(column + 1);
        data[column] = value;
    }

    public int getColumnCount()
    {
        return data.length;
    }

    /** Widens or narrows the row; new cells are null. */
    public void setColumnCount(int count)
    {
        if (count != data.length)
        {
            Object[] newData = new Object[count];
            System.arraycopy(data, 0, newData, 0, Math.min(count, data.length));
            data = newData;
        }
    }

    /** The cells themselves, not a copy. */
    public Object[] getData()
    {
        return data;
    }

    /** A row with its own copy of the cells. */
    public Row copy()
    {
        return new Row(data.clone());
    }

    public String toString()
    {
        return java.util.Arrays.asList(data).toString();
    }
}
