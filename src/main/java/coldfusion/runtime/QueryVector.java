package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A query seen as a scope while cfoutput or cfloop walks it: each column name resolves to that
 * column (read at the query's current row), and CURRENTROW, RECORDCOUNT and COLUMNLIST resolve
 * to the cursor position, the row count and the comma-separated column names.
 * Assigning a column name writes the cell at the current row.
 */
public final class QueryVector extends Scope {

    private static final String CURRENTROW = "CURRENTROW";
    private static final String RECORDCOUNT = "RECORDCOUNT";
    private static final String COLUMNLIST = "COLUMNLIST";

    private final String name;

    private final QueryTable query;

    public QueryVector(String name, QueryTable query) {
        this.name = name;
        this.query = query;
    }

    public QueryTable getQuery() {
        return query;
    }

    public String[] getColumns() {
        String[] columns = null;
        try {
            columns = query.getColumnNames();
        } catch (Exception e) {
            // no column information: treated as no columns
        }
        return (columns == null) ? new String[0] : columns;
    }

    private int columnIndex(String column) {
        try {
            return query.findColumn(column);
        } catch (Exception e) {
            return 0;
        }
    }

    private int currentRow() {
        try {
            return query.getCurrentRow();
        } catch (Exception e) {
            return 0;
        }
    }

    private int rowCount() {
        try {
            return query.getRowCount();
        } catch (Exception e) {
            return 0;
        }
    }

    private String columnList() {
        String[] columns = getColumns();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append(columns[i]);
        }
        return list.toString();
    }

    public Object resolveName(String name) {
        if (CURRENTROW.equalsIgnoreCase(name)) {
            return new Integer(currentRow());
        }
        if (RECORDCOUNT.equalsIgnoreCase(name)) {
            return new Integer(rowCount());
        }
        if (COLUMNLIST.equalsIgnoreCase(name)) {
            return columnList();
        }
        if (columnIndex(name) > 0) {
            try {
                return query.getColumn(name);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    protected boolean containsName(String name) {
        return CURRENTROW.equalsIgnoreCase(name) || RECORDCOUNT.equalsIgnoreCase(name)
                || COLUMNLIST.equalsIgnoreCase(name) || columnIndex(name) > 0;
    }

    protected Enumeration getNames() {
        String[] columns = getColumns();
        List names = new ArrayList(columns.length + 3);
        for (int i = 0; i < columns.length; i++) {
            names.add(columns[i]);
        }
        names.add(CURRENTROW);
        names.add(RECORDCOUNT);
        names.add(COLUMNLIST);
        return Collections.enumeration(names);
    }

    protected void bindName(String name, Object value) {
        int column = columnIndex(name);
        if (column <= 0) {
            throw new QueryVectorReadOnlyException(this.name, name);
        }
        try {
            query.setField(currentRow(), column, value);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryVectorReadOnlyException(this.name, name);
        }
    }

    protected void unbindName(String name) {
        throw new QueryVectorReadOnlyException(this.name, name);
    }

    /**
     * Only the cells of existing columns can be assigned through the query; names cannot be
     * added or removed.
     */
    public static class QueryVectorReadOnlyException extends ExpressionException {
        public String queryName;
        public String key;

        public QueryVectorReadOnlyException(String queryName, String key) {
            this.queryName = queryName;
            this.key = key;
        }
    }
}
