package coldfusion.syndication;

import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds the feed columns of a query when a feed is made from it: a column map names, for a feed
 * column, the query column holding it; without an entry the query column of the same name is
 * used.
 */
final class ColumnLookup {

    private final Map columnMap;

    ColumnLookup(Map columnMap) {
        this.columnMap = columnMap;
    }

    /** The query column holding the feed column, or 0 when the query has none. */
    int column(QueryTable q, String feedColumn) {
        String name = feedColumn;
        if (columnMap != null) {
            for (Iterator it = columnMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (feedColumn.equalsIgnoreCase(String.valueOf(e.getKey())) && e.getValue() != null) {
                    name = e.getValue().toString();
                    break;
                }
            }
        }
        return q.findColumn(name);
    }

    /** The feed column's text in the row, or null when it is absent or empty. */
    String get(QueryTable q, int row, String feedColumn) {
        int col = column(q, feedColumn);
        if (col == 0) {
            return null;
        }
        Object v = q.getField(row, col);
        if (v == null) {
            return null;
        }
        String s = v instanceof Date ? FeedDateParser.getInstance().formatW3C((Date) v) : Cast._String(v);
        return s.length() == 0 ? null : s;
    }

    /** The parts of a comma list, trimmed; none for null. */
    static String[] split(String s) {
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        String[] parts = s.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
