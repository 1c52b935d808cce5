// Stand-in for the Flash Remoting gateway API (not available from a registry): a copy of a result set's rows,
// served in pages of a set size.
package flashgateway.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PagedResultSet implements PageableResultSet {
    private final String id = UUID.randomUUID().toString();
    private final int pageSize;
    private final String[] columns;
    private final List rows = new ArrayList();

    public PagedResultSet(ResultSet rs, int pageSize) throws SQLException {
        this.pageSize = pageSize;
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        columns = new String[n];
        for (int i = 0; i < n; i++) {
            columns[i] = md.getColumnLabel(i + 1);
        }
        rs.beforeFirst();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
    }

    public String getID() {
        return id;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRowCount() {
        return rows.size();
    }

    public String[] getColumnNames() {
        return columns.clone();
    }

    public List getRecords(int startIndex, int count) {
        int from = Math.max(0, startIndex - 1);
        int to = Math.min(rows.size(), from + Math.max(0, count));
        return from >= to ? new ArrayList() : new ArrayList(rows.subList(from, to));
    }
}
