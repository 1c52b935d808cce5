package coldfusion.debug;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * The columns of the debugging event table (EventTable), one row per event. The index of a
 * column in COLUMNS is its 0-based cell in a row; CFMLDebugger names each index.
 */
public class EventTableMetaData extends QueryTableMetaData
{
    private static final long serialVersionUID = 1L;

    static final String[] COLUMNS = {
        "Type", "Category", "Name", "Template", "Parent", "Line", "StartTime", "EndTime",
        "Timestamp", "Message", "Priority", "Datasource", "Body", "RowCount", "CachedQuery",
        "Result", "Url", "Attributes", "StackTrace"
    };

    private static final int[] TYPES = {
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
        Types.BIGINT, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.VARCHAR, Types.INTEGER, Types.BIT, Types.OTHER, Types.VARCHAR, Types.OTHER,
        Types.VARCHAR
    };

    private static final String[] TYPE_NAMES = {
        "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "INTEGER", "BIGINT", "BIGINT",
        "TIMESTAMP", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "INTEGER", "BIT", "OBJECT",
        "VARCHAR", "OBJECT", "VARCHAR"
    };

    public EventTableMetaData()
    {
        // each table gets its own arrays, since the table keeps the label array as its names
        super(COLUMNS.clone(), TYPE_NAMES.clone(), TYPES.clone());
    }

    /**
     * The 0-based cell of the column with this label (any case), or -1.
     */
    public static int indexOf(String label)
    {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }
}
