package coldfusion.xml.rpc;

import coldfusion.sql.QueryTable;

import java.util.Arrays;

/**
 * A query as web services send it: the column names and the rows, each an array of the row's
 * values in column order.
 */
public class QueryBean implements java.io.Serializable
{
    private String[] columnList;
    private Object[][] data;

    public QueryBean()
    {
    }

    public QueryBean(String[] columnList, Object[][] data)
    {
        this.columnList = columnList;
        this.data = data;
    }

    public String[] getColumnList()
    {
        return columnList;
    }

    public void setColumnList(String[] columnList)
    {
        this.columnList = columnList;
    }

    public Object[][] getData()
    {
        return data;
    }

    public void setData(Object[][] data)
    {
        this.data = data;
    }

    /**
     * The bean of a query; the values are taken as they are.
     */
    public static QueryBean fromQuery(QueryTable query)
    {
        String[] cols = query.getColumnList();
        int rows = query.getRowCount();
        Object[][] data = new Object[rows][];
        for (int r = 0; r < rows; r++)
        {
            Object[] row = new Object[cols.length];
            for (int c = 0; c < cols.length; c++)
            {
                row[c] = query.getField(r + 1, c + 1);
            }
            data[r] = row;
        }
        return new QueryBean(cols, data);
    }

    /**
     * The query the bean holds.
     */
    public QueryTable toQuery()
    {
        String[] cols = columnList == null ? new String[0] : columnList;
        int rows = data == null ? 0 : data.length;
        QueryTable q = new QueryTable(rows, cols);
        for (int r = 0; r < rows; r++)
        {
            Object[] row = data[r];
            for (int c = 0; row != null && c < cols.length && c < row.length; c++)
            {
                q.setField(r + 1, c + 1, row[c]);
            }
        }
        return q;
    }

    public String toString()
    {
        return "QueryBean" + Arrays.asList(columnList == null ? new String[0] : columnList) + " rows="
                + (data == null ? 0 : data.length);
    }
}
