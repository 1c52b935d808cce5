package coldfusion.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query result read from the database, such as the database metadata that cfdbinfo returns.
 * Built from a JDBC result set, or column by column with addRow for results put together by
 * hand.
 */
public class Table extends QueryTable
{
    private static final long serialVersionUID = 1L;

    public Table()
    {
        super();
    }

    /** An empty result with the named columns. */
    public Table(String[] columnNames)
    {
        super(0, columnNames);
    }

    /** An empty result with the named columns of the given types. */
    public Table(String[] columnNames, String[] typeNames, int[] types)
    {
        super(0, columnNames, typeNames, types);
    }

    /** All rows of a result set. */
    public Table(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    /** At most maxRows rows of a result set; 0 or less reads all. */
    public Table(ResultSet rs, int maxRows) throws SQLException
    {
        super();
        populate(rs, maxRows);
    }

    /** Appends a row; cells are in column order. */
    public void addRow(Object[] data)
    {
        super.addRow(data);
    }
}
