package coldfusion.sql;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Keeps the server's registered data sources and hands out their javax.sql.DataSource. A data
 * source is registered from its settings (init, with the stored password still encrypted) or
 * directly (setDatasource, with the password in clear).
 */
public abstract class DataSourceManager {

    protected DataSourceManager() {
    }

    /** The names of the registered data sources. */
    public abstract List getNames() throws Exception;

    /** The data sources the application server binds in JNDI, by name. */
    public abstract Map getJ2eeDataSources() throws Exception;

    public abstract boolean exists(String dsn);

    public abstract String getJdbcClass(String dsn);

    public abstract String getJdbcUrl(String dsn);

    public abstract String getJdbcUsername(String dsn);

    public abstract String getJdbcPassword(String dsn);

    public abstract String getDescription(String dsn);

    /** Connection timeout in seconds, or -1 for an unknown data source. */
    public abstract int getTimeout(String dsn);

    /** Seconds between two passes of the idle-connection skimmer, or -1. */
    public abstract int getInterval(String dsn);

    public abstract boolean isPooled(String dsn);

    /** Registers a data source, in place of one of the same name. */
    public abstract void setDatasource(String dsn, String className, String description, String username,
            String password, String url, boolean pooling, int timeout, int interval, Map extraData);

    public abstract void removeDatasource(String dsn);

    /** The DataSource of a registered or JNDI-bound data source, or null. */
    public abstract DataSource getDataSource(String dsn);

    /**
     * Registers a data source from its stored settings: name, class, description, username,
     * password (encrypted with cryptor), url, pooling, timeout, interval and urlmap.
     */
    public abstract void init(Map settings, TwoFishCryptor cryptor);
}
