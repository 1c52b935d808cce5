/*
 * Implements the JDBC DataSource by handing each JDBC call to the DataSource that the data source
 * manager holds under this definition's name. getName, getDataSourceDef and toString answer from
 * the definition alone. The OEM ID is a static value shared by every instance.
 */
package coldfusion.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source configured in the server: its settings (getDataSourceDef) and its connections,
 * which come from the data source manager's pool of that name.
 */
public class CFDataSource implements DataSource {

    /**
     * Volatile, so a value set by one thread is seen by the others without locking.
     */
    private static volatile String oemId;

    private final DataSourceDef def;
    private final DataSourceManager manager;

    public CFDataSource(DataSourceDef def, DataSourceManager manager) {
        this.def = def;
        this.manager = manager;
    }

    /** The OEM ID the licence code gives the bundled drivers. */
    public static void setOEMID(String id) {
        oemId = id;
    }

    public static String getOEMID() {
        return oemId;
    }

    public String getName() {
        return def.getName();
    }

    public DataSourceDef getDataSourceDef() {
        return def;
    }

    /**
     * The manager's DataSource of this data source.
     *
     * @throws SQLException when the manager has no data source of this name
     */
    public DataSource getDataSource() throws SQLException {
        // Looked up on each call, not kept, so the result follows whatever the manager holds under
        // the name at that moment.
        DataSource ds = manager.getDataSource(def.getName());
        if (ds == null) {
            // SQLState 08001 is the standard code for a connection that could not be established.
            throw new SQLException("Data source " + def.getName() + " is not registered with the data source manager.", "08001");
        }
        return ds;
    }

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    public Connection getConnection(String username, String password) throws SQLException {
        return getDataSource().getConnection(username, password);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return getDataSource().getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        getDataSource().setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        getDataSource().setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return getDataSource().getLoginTimeout();
    }

    /**
     * The interface allows only SQLFeatureNotSupportedException here. Any other SQLException from
     * the lookup, such as an unregistered name, is wrapped with its message and cause. The
     * subclass catch comes first so such exceptions pass through unchanged.
     */
    public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        try {
            return getDataSource().getParentLogger();
        } catch (java.sql.SQLFeatureNotSupportedException e) {
            throw e;
        } catch (SQLException e) {
            throw new java.sql.SQLFeatureNotSupportedException(e.getMessage(), e);
        }
    }

    public Object unwrap(Class iface) throws SQLException {
        // This instance is returned first when it already fits. For example,
        // unwrap(DataSource.class) gives this wrapper, not the pool's DataSource.
        if (iface.isInstance(this)) {
            return this;
        }
        return getDataSource().unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // Short-circuits, so no lookup happens when this instance already matches.
        return iface.isInstance(this) || getDataSource().isWrapperFor(iface);
    }

    public String toString() {
        return def.getName();
    }
}
