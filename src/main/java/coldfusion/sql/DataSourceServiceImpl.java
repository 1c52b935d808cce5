package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * The data source service: the data sources of the settings file (neo-datasource.xml in the lib
 * directory), registered with a DataSourceManager, and the query cache.
 * <p>
 * The file is a WDDX array whose first element is a structure of the data sources by name, each
 * a structure of the settings DataSourceDef reads. Passwords are stored encrypted with a
 * TwoFishCryptor whose seed is kept in seed.properties beside the file (made when first needed).
 * A password written into the file in clear is encrypted when the file is loaded; the file keeps
 * it as written until the service next stores its settings. The file is watched: a change is
 * loaded within a few seconds.
 */
public class DataSourceServiceImpl extends ServiceBase implements DataSourceService {

    public static final String CONFIG_FILE = "neo-datasource.xml";
    public static final String SEED_FILE = "seed.properties";

    /** Results the query cache keeps at most. */
    private static final int MAX_CACHED_QUERIES = 100;

    private final File configFile;
    private final File seedFile;
    private final DataSourceManager manager;
    private TwoFishCryptor cryptor;

    // lower-case name -> CFDataSource, in file order
    private Map datasources = new LinkedHashMap();

    // the query cache, least recently used first
    private final LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);
    private long cacheHits;
    private long cacheMisses;

    /** The service of the settings file, with a PoolManSqlExecutive for the pools. */
    public DataSourceServiceImpl(File configFile) {
        this(configFile, new PoolManSqlExecutive());
    }

    public DataSourceServiceImpl(File configFile, DataSourceManager manager) {
        this.configFile = configFile;
        File dir = configFile.getAbsoluteFile().getParentFile();
        this.seedFile = new File(dir, SEED_FILE);
        this.manager = manager;
        setEnableWatch(true);
        setWatchFile(configFile);
    }

    /** Creates and starts the service of the settings file in the lib directory. */
    public static DataSourceServiceImpl startIn(String libDir) throws ServiceException {
        DataSourceServiceImpl service = new DataSourceServiceImpl(new File(libDir, CONFIG_FILE));
        service.start();
        return service;
    }

    // ---- settings ----

    public void load() throws ServiceException {
        Object o = deserialize(configFile);
        Map entries = null;
        if (o instanceof List && !((List) o).isEmpty() && ((List) o).get(0) instanceof Map) {
            entries = (Map) ((List) o).get(0);
        } else if (o instanceof Map) {
            entries = (Map) o;
        } else if (o != null && !(o instanceof List)) {
            throw new ServiceException("The settings file " + configFile + " does not hold the data sources.");
        }

        Map loaded = new LinkedHashMap();
        if (entries != null) {
            for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (!(e.getValue() instanceof Map)) {
                    continue;
                }
                ConfigMap settings = new ConfigMap();
                settings.putAll((Map) e.getValue());
                if (settings.get("name") == null) {
                    settings.put("name", String.valueOf(e.getKey()));
                }
                DataSourceDef def = new DataSourceDef(settings);
                String pwd = def.getPassword();
                if (pwd != null && pwd.length() > 0 && !getCryptor().isEncrypted(pwd)) {
                    def = def.withPassword(getCryptor().encrypt(pwd));
                }
                loaded.put(key(def.getName()), def);
            }
        }

        synchronized (this) {
            for (Iterator it = datasources.keySet().iterator(); it.hasNext();) {
                Object name = it.next();
                if (!loaded.containsKey(name)) {
                    manager.removeDatasource(((CFDataSource) datasources.get(name)).getName());
                }
            }
            Map now = new LinkedHashMap();
            for (Iterator it = loaded.values().iterator(); it.hasNext();) {
                DataSourceDef def = (DataSourceDef) it.next();
                try {
                    register(def);
                    now.put(key(def.getName()), new CFDataSource(def, manager));
                } catch (RuntimeException ex) {
                    CFLogs.SERVER_LOG.error("Data source " + def.getName() + " could not be set up: " + ex, ex);
                }
            }
            datasources = now;
            purgeQueryCache();
        }
        super.load();
    }

    public void store() throws ServiceException {
        ConfigMap all = new ConfigMap();
        synchronized (this) {
            for (Iterator it = datasources.values().iterator(); it.hasNext();) {
                CFDataSource ds = (CFDataSource) it.next();
                all.put(ds.getName(), ds.getDataSourceDef().getSettings());
            }
        }
        Vector v = new Vector();
        v.add(all);
        serialize(v, configFile);
        super.store();
    }

    public void stop() throws ServiceException {
        synchronized (this) {
            for (Iterator it = datasources.values().iterator(); it.hasNext();) {
                manager.removeDatasource(((CFDataSource) it.next()).getName());
            }
            datasources = new LinkedHashMap();
            purgeQueryCache();
        }
        super.stop();
    }

    private void register(DataSourceDef def) {
        manager.init(def.toManagerSettings(), getCryptor());
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
    }

    // ---- the key of the stored passwords ----

    private synchronized TwoFishCryptor getCryptor() {
        if (cryptor == null) {
            cryptor = new TwoFishCryptor(readOrMakeSeed());
        }
        return cryptor;
    }

    private String readOrMakeSeed() {
        Properties p = new Properties();
        if (seedFile.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(seedFile);
                p.load(in);
            } catch (IOException e) {
                throw new ServiceRuntimeException("Unable to read the data source key file " + seedFile + ": " + e, e);
            } finally {
                close(in);
            }
            String seed = p.getProperty("seed");
            if (seed != null && seed.trim().length() > 0) {
                return seed.trim();
            }
        }
        String seed = TwoFishCryptor.generateSeed();
        p.setProperty("seed", seed);
        OutputStream out = null;
        try {
            File dir = seedFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(seedFile);
            p.store(out, "Key of the stored data source passwords");
        } catch (IOException e) {
            CFLogs.SERVER_LOG.warn("Unable to write the data source key file " + seedFile
                    + "; passwords encrypted now cannot be read after a restart: " + e);
        } finally {
            close(out);
        }
        return seed;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing was left to write
            }
        }
    }

    // ---- data sources ----

    /** The data source of that name (a CFDataSource), or null. */
    public Object getDatasource(String name) {
        synchronized (this) {
            return datasources.get(key(name));
        }
    }

    /** The data sources by name. */
    public synchronized Map getDatasources() {
        Map m = new LinkedHashMap();
        for (Iterator it = datasources.values().iterator(); it.hasNext();) {
            CFDataSource ds = (CFDataSource) it.next();
            m.put(ds.getName(), ds);
        }
        return m;
    }

    public synchronized List getNames() {
        List names = new ArrayList();
        for (Iterator it = datasources.values().iterator(); it.hasNext();) {
            names.add(((CFDataSource) it.next()).getName());
        }
        return names;
    }

    /**
     * The DataSource of that name: a data source of this service, else one the manager finds
     * (such as a JNDI data source of the application server); null when there is none.
     */
    public DataSource lookupDataSource(String name) {
        Object ds = getDatasource(name);
        if (ds instanceof DataSource) {
            return (DataSource) ds;
        }
        return manager.getDataSource(name);
    }

    /**
     * Adds or replaces a data source and writes the settings file. The settings are those of
     * DataSourceDef, with the password in clear.
     */
    public void setDatasource(Map settings) throws ServiceException {
        ConfigMap m = new ConfigMap();
        m.putAll(settings);
        if (m.get("name") == null || String.valueOf(m.get("name")).trim().length() == 0) {
            throw new ServiceException("A data source needs a name.");
        }
        Object pwd = m.get("password");
        if (pwd != null) {
            m.put("password", getCryptor().encrypt(String.valueOf(pwd)));
        }
        DataSourceDef def = new DataSourceDef(m);
        synchronized (this) {
            register(def);
            datasources.put(key(def.getName()), new CFDataSource(def, manager));
            purgeQueryCache();
        }
        store();
    }

    /** Removes a data source and writes the settings file; an unknown name is a no-op. */
    public void removeDatasource(String name) throws ServiceException {
        boolean removed;
        synchronized (this) {
            CFDataSource ds = (CFDataSource) datasources.remove(key(name));
            removed = ds != null;
            if (removed) {
                manager.removeDatasource(ds.getName());
                purgeQueryCache();
            }
        }
        if (removed) {
            store();
        }
    }

    // ---- query cache ----

    /**
     * The cached query of that key, if it was read from the database at or after notBefore
     * (milliseconds); an older one is dropped. Counts a hit or a miss.
     */
    public CachedQuery getCachedQuery(String key, long notBefore) {
        synchronized (cache) {
            CachedQuery q = (CachedQuery) cache.get(key);
            if (q != null && q.getCreationTime() < notBefore) {
                cache.remove(key);
                q = null;
            }
            if (q == null) {
                cacheMisses++;
                return null;
            }
            cacheHits++;
            q.hit();
            return q;
        }
    }

    /** Keeps a query result; the least recently used one goes when the cache is full. */
    public void addCachedQuery(CachedQuery q) {
        synchronized (cache) {
            cache.put(q.getKey(), q);
            while (cache.size() > MAX_CACHED_QUERIES) {
                Iterator it = cache.keySet().iterator();
                it.next();
                it.remove();
            }
        }
    }

    public void purgeQueryCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public List getCachedQueries() {
        synchronized (cache) {
            return new ArrayList(cache.values());
        }
    }

    public double getCacheHitRatio() {
        synchronized (cache) {
            long all = cacheHits + cacheMisses;
            return all == 0 ? 0.0 : (double) cacheHits / all;
        }
    }
}
