package coldfusion.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Client variables kept in a data source: the storage of an application whose clientstorage
 * names a data source of the server. Each client of each application has a row of the table
 * CDATA (cfid, app, data, lvisit): the client's "CFID:CFTOKEN", the application name, the
 * variables in the text form of java.util.Properties and the time of the last write. The table
 * is made in the data source when it is first needed.
 */
public final class DataSourceClientStore {

    public static final String TABLE = "CDATA";

    private static final String CREATE = "create table " + TABLE
            + " (cfid varchar(64) not null, app varchar(64) not null, data text, lvisit timestamp, primary key (cfid, app))";

    private DataSourceClientStore() {
    }

    /** Whether a client storage setting names a data source of the server. */
    public static boolean isDataSource(String storage) {
        DataSourceService service = ServiceFactory.getDataSourceService();
        return storage != null && service != null && service.getDatasource(storage) != null;
    }

    /** The stored variables of the client, or null when none are stored. */
    public static Properties read(String dsn, String app, String cfid, String cftoken) {
        try {
            Connection con = connection(dsn);
            try {
                PreparedStatement ps = con.prepareStatement("select data from " + TABLE + " where cfid = ? and app = ?");
                try {
                    ps.setString(1, key(cfid, cftoken));
                    ps.setString(2, app(app));
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) {
                        return null;
                    }
                    Properties p = new Properties();
                    String data = rs.getString(1);
                    if (data != null) {
                        p.load(new StringReader(data));
                    }
                    return p;
                } finally {
                    ps.close();
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw failure(dsn, e);
        } catch (IOException e) {
            throw failure(dsn, e);
        }
    }

    /** Stores the client's variables in place of those stored before. */
    public static void write(String dsn, String app, String cfid, String cftoken, Properties p) {
        try {
            StringWriter data = new StringWriter();
            p.store(data, null);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Connection con = connection(dsn);
            try {
                PreparedStatement ps = con.prepareStatement("update " + TABLE + " set data = ?, lvisit = ? where cfid = ? and app = ?");
                int n;
                try {
                    ps.setString(1, data.toString());
                    ps.setTimestamp(2, now);
                    ps.setString(3, key(cfid, cftoken));
                    ps.setString(4, app(app));
                    n = ps.executeUpdate();
                } finally {
                    ps.close();
                }
                if (n == 0) {
                    ps = con.prepareStatement("insert into " + TABLE + " (cfid, app, data, lvisit) values (?, ?, ?, ?)");
                    try {
                        ps.setString(1, key(cfid, cftoken));
                        ps.setString(2, app(app));
                        ps.setString(3, data.toString());
                        ps.setTimestamp(4, now);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw failure(dsn, e);
        } catch (IOException e) {
            throw failure(dsn, e);
        }
    }

    /** Deletes what is stored for the client. */
    public static void delete(String dsn, String app, String cfid, String cftoken) {
        try {
            Connection con = connection(dsn);
            try {
                PreparedStatement ps = con.prepareStatement("delete from " + TABLE + " where cfid = ? and app = ?");
                try {
                    ps.setString(1, key(cfid, cftoken));
                    ps.setString(2, app(app));
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw failure(dsn, e);
        }
    }

    /** A connection of the data source, its table made first if it has none. */
    private static Connection connection(String dsn) throws SQLException {
        DataSourceService service = ServiceFactory.getDataSourceService();
        DataSource ds = service instanceof DataSourceServiceImpl ? ((DataSourceServiceImpl) service).lookupDataSource(dsn)
                : (DataSource) service.getDatasource(dsn);
        if (ds == null) {
            throw new SQLException("Data source " + dsn + " could not be found.", "08001");
        }
        Connection con = ds.getConnection();
        try {
            if (DatabaseMetaDataUtil.findTable(con.getMetaData(), con.getCatalog(), null, TABLE) == null) {
                Statement st = con.createStatement();
                try {
                    st.executeUpdate(CREATE);
                } catch (SQLException e) {
                    // another request may have made it meanwhile
                    if (DatabaseMetaDataUtil.findTable(con.getMetaData(), con.getCatalog(), null, TABLE) == null) {
                        throw e;
                    }
                } finally {
                    st.close();
                }
            }
            return con;
        } catch (SQLException e) {
            con.close();
            throw e;
        }
    }

    private static String key(String cfid, String cftoken) {
        return cfid + ":" + cftoken;
    }

    private static String app(String app) {
        return app == null ? "" : app.toLowerCase(Locale.ENGLISH);
    }

    private static DatabaseException failure(String dsn, Exception e) {
        return new ClientStorageException(dsn, e);
    }

    /** The client variables could not be read from or written to their data source. */
    public static class ClientStorageException extends DatabaseException {
        public String datasource;

        ClientStorageException(String datasource, Throwable cause) {
            super(cause);
            this.datasource = datasource;
        }
    }
}
