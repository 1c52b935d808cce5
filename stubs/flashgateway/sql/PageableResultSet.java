// Stand-in for the Flash Remoting gateway API (not available from a registry): a result set served page by page,
// kept in the session under its id.
package flashgateway.sql;

import java.util.List;

public interface PageableResultSet {
    String getID();

    int getPageSize();

    int getRowCount();

    String[] getColumnNames();

    /** Rows from a 1-based index, each an Object[] of the column values. */
    List getRecords(int startIndex, int count);
}
