package coldfusion.filter;

import coldfusion.log.CFLogs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives back, when a request ends, the database connections the request still holds. The SQL
 * code registers each connection it keeps open across tags (register) and unregisters it when it
 * hands it back itself. A connection left in a transaction is committed when the request ended
 * normally and rolled back when it failed; every connection then goes back to auto-commit and is
 * closed, which returns a pooled connection to its pool.
 */
public class DatasourceFilter extends FusionFilter {

    private static final ThreadLocal held = new ThreadLocal();

    public DatasourceFilter(FusionFilter next) {
        super(next);
    }

    /**
     * Makes conn one the current request gives back when it ends.
     */
    public static void register(Connection conn) {
        if (conn == null) {
            return;
        }
        List list = (List) held.get();
        if (list == null) {
            list = new ArrayList();
            held.set(list);
        }
        if (!list.contains(conn)) {
            list.add(conn);
        }
    }

    /**
     * The caller gives conn back itself.
     */
    public static void unregister(Connection conn) {
        List list = (List) held.get();
        if (list != null) {
            list.remove(conn);
        }
    }

    /**
     * The connections the current request holds.
     */
    public static List getConnections() {
        List list = (List) held.get();
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    public void invoke(FusionContext context) throws Throwable {
        // a nested chain (a component call made within a request) leaves the connections to the
        // request that opened them
        List outer = (List) held.get();
        held.remove();
        boolean failed = true;
        try {
            next.invoke(context);
            failed = false;
        } finally {
            try {
                releaseAll(!failed);
            } finally {
                if (outer != null) {
                    held.set(outer);
                }
            }
        }
    }

    /**
     * Commits (or rolls back) and closes every connection the current request holds.
     */
    public static void releaseAll(boolean commit) {
        List list = (List) held.get();
        held.remove();
        if (list == null) {
            return;
        }
        RuntimeException error = null;
        for (int i = 0; i < list.size(); i++) {
            try {
                release((Connection) list.get(i), commit);
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    private static void release(Connection conn, boolean commit) {
        try {
            if (conn.isClosed()) {
                return;
            }
            if (!conn.getAutoCommit()) {
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            CFLogs.SERVER_LOG.error("Unable to end the transaction of a connection at the end of the request", e);
            if (commit) {
                try {
                    conn.rollback();
                } catch (SQLException e2) {
                    CFLogs.SERVER_LOG.error("Unable to roll back a connection at the end of the request", e2);
                }
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e2) {
                    CFLogs.SERVER_LOG.error("Unable to reset auto-commit of a connection at the end of the request", e2);
                }
                throw new RuntimeException(e);
            }
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                CFLogs.SERVER_LOG.error("Unable to close a connection at the end of the request", e);
            }
        }
    }
}
