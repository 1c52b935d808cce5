package coldfusion.sql;

import coldfusion.filter.DatasourceFilter;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Stands for the data source a tag works with: a data source name (or a javax.sql.DataSource)
 * and the connection taken from it.
 * <p>
 * On one thread, every proxy asking for the same data source with the same credentials gets the
 * same open connection; this is how the queries of a cftransaction share its connection. A
 * connection is registered with the request (DatasourceFilter) when it is opened, so whatever is
 * still open when the request ends is finished and closed then. releaseConnection gives the
 * connection back at once unless a transaction is open on it (auto-commit off).
 */
public class DataSrcImpl {

    private static final ThreadLocal bound = new ThreadLocal();

    private Object datasrc;
    private DataSource dataSource;
    private Connection connection;
    private String connectionKey;

    protected DataSrcImpl() {
    }

    /** A new proxy, to be given its data source with setDatasrc. */
    public static DataSrcImpl getSqlProxy() {
        return new DataSrcImpl();
    }

    /** The data source name (a String) or a javax.sql.DataSource. */
    public void setDatasrc(Object ds) {
        if (ds != datasrc) {
            datasrc = ds;
            dataSource = null;
        }
    }

    public Object getDatasrc() {
        return datasrc;
    }

    /**
     * Finds the data source.
     *
     * @throws SQLException when none was given or no data source of that name is known
     */
    public void validate() throws SQLException {
        if (datasrc == null || (datasrc instanceof String && ((String) datasrc).trim().length() == 0)) {
            throw new SQLException("No data source was given.", "08001");
        }
        if (datasrc instanceof DataSource) {
            dataSource = (DataSource) datasrc;
            return;
        }
        String name = datasrc.toString().trim();
        DataSourceService service = ServiceFactory.getDataSourceService();
        if (service == null) {
            throw new SQLException("The data source service is not running; data source " + name + " cannot be used.", "08001");
        }
        DataSource ds;
        if (service instanceof DataSourceServiceImpl) {
            ds = ((DataSourceServiceImpl) service).lookupDataSource(name);
        } else {
            Object o = service.getDatasource(name);
            ds = o instanceof DataSource ? (DataSource) o : null;
        }
        if (ds == null) {
            throw new SQLException("Data source " + name + " could not be found.", "08001");
        }
        dataSource = ds;
    }

    public DataSource getDataSource() throws SQLException {
        if (dataSource == null) {
            validate();
        }
        return dataSource;
    }

    /**
     * The connection to the data source with these credentials (null for the data source's
     * own), shared on this thread with the other proxies of the same data source and credentials.
     */
    public Connection getConnection(String username, String password) throws SQLException {
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException(null);
        }
        DataSource ds = getDataSource();
        String key = key(username, password);
        Map map = boundConnections();
        Connection c = (Connection) map.get(key);
        if (c != null && !isClosed(c)) {
            connection = c;
            connectionKey = key;
            return c;
        }
        purgeClosed(map);
        if (username == null || username.length() == 0) {
            c = ds.getConnection();
        } else {
            c = ds.getConnection(username, password);
        }
        map.put(key, c);
        DatasourceFilter.register(c);
        connection = c;
        connectionKey = key;
        return c;
    }

    /**
     * Gives the connection back (closing it returns it to its pool), unless a transaction is
     * open on it; that one stays for the transaction and is finished when the request ends.
     */
    public void releaseConnection() {
        Connection c = connection;
        connection = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isClosed()) {
                unbind(c);
                return;
            }
            if (!c.getAutoCommit()) {
                return;
            }
        } catch (SQLException e) {
            // a broken connection is let go below
        }
        unbind(c);
        DatasourceFilter.unregister(c);
        try {
            c.close();
        } catch (SQLException e) {
            // closing a broken connection: nothing more to give back
        }
    }

    private void unbind(Connection c) {
        Map map = boundConnections();
        if (connectionKey != null && map.get(connectionKey) == c) {
            map.remove(connectionKey);
        }
    }

    private String key(String username, String password) {
        String ds = datasrc instanceof String ? ((String) datasrc).trim().toLowerCase(Locale.ENGLISH)
                : "#" + System.identityHashCode(datasrc);
        return ds + '\u0000' + (username == null ? "" : username) + '\u0000' + (password == null ? "" : password);
    }

    private static Map boundConnections() {
        Map map = (Map) bound.get();
        if (map == null) {
            map = new HashMap();
            bound.set(map);
        }
        return map;
    }

    private static void purgeClosed(Map map) {
        for (Iterator it = map.values().iterator(); it.hasNext();) {
            if (isClosed((Connection) it.next())) {
                it.remove();
            }
        }
    }

    private static boolean isClosed(Connection c) {
        try {
            return c.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    public String toString() {
        return String.valueOf(datasrc);
    }
}
