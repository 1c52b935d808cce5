package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The settings of one data source, as the data source settings file keeps them: name, driver
 * (the kind of database, such as "postgresql"), class (the JDBC driver class), url, username,
 * password (encrypted), description, pooling, timeout and interval (seconds), and urlmap (host,
 * port, database, maxconnections, logintimeout). Keys match without regard to case. For a
 * known driver a missing class is its usual JDBC driver, and a missing url is made from the
 * host, port and database. Host, port and database missing from urlmap are read from the url.
 */
public class DataSourceDef {

    public static final int DEFAULT_TIMEOUT = 1200;
    public static final int DEFAULT_INTERVAL = 420;

    // driver name, JDBC subprotocol, driver class, default port
    private static final String[][] KNOWN = {
        { "postgresql", "postgresql", "org.postgresql.Driver", "5432" },
        { "mariadb", "mariadb", "org.mariadb.jdbc.Driver", "3306" },
        { "mysql", "mysql", "com.mysql.cj.jdbc.Driver", "3306" },
        { "mysql_dd", "mysql", "com.mysql.cj.jdbc.Driver", "3306" },
    };

    private final Map settings;

    /** Settings as read from the file; the map is copied. */
    public DataSourceDef(Map settings) {
        this.settings = new ConfigMap();
        if (settings != null) {
            this.settings.putAll(settings);
        }
        Map urlmap = (Map) get("urlmap", Map.class);
        ConfigMap um = new ConfigMap();
        if (urlmap != null) {
            um.putAll(urlmap);
        }
        this.settings.put("urlmap", um);
        String[] known = known(getDriver());
        if (known != null) {
            if (isBlank(getClassName())) {
                this.settings.put("class", known[2]);
            }
            if (isBlank(getUrl()) && !isBlank(string(um.get("host")))) {
                String port = isBlank(string(um.get("port"))) ? known[3] : string(um.get("port"));
                String db = string(um.get("database"));
                this.settings.put("url", "jdbc:" + known[1] + "://" + string(um.get("host")) + ":" + port + "/" + (db == null ? "" : db));
            }
        }
        parseUrl(getUrl(), um);
    }

    private static void putIf(Map m, String key, Object value) {
        if (value != null) {
            m.put(key, value);
        }
    }

    private static String[] known(String driver) {
        if (driver == null) {
            return null;
        }
        String d = driver.trim().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i][0].equals(d)) {
                return KNOWN[i];
            }
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String string(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Double && ((Double) o).doubleValue() == Math.rint(((Double) o).doubleValue())) {
            return String.valueOf(((Double) o).longValue());
        }
        return o.toString();
    }

    private Object get(String key, Class type) {
        Object o = settings.get(key);
        return type.isInstance(o) ? o : null;
    }

    /**
     * Fills host, port and database of the urlmap that are missing from a JDBC URL of the forms
     * jdbc:sub://host:port/db?..., jdbc:sub://host:port;databaseName=db and
     * jdbc:oracle:thin:@host:port:sid.
     */
    private static void parseUrl(String url, Map um) {
        if (url == null || !url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            return;
        }
        String host = null, port = null, db = null;
        int slashes = url.indexOf("//");
        int at = url.indexOf('@');
        if (slashes >= 0 && (at < 0 || slashes < at)) {
            String rest = url.substring(slashes + 2);
            int end = indexOfAny(rest, "/;?");
            String authority = end < 0 ? rest : rest.substring(0, end);
            int comma = authority.indexOf(',');
            if (comma >= 0) {
                authority = authority.substring(0, comma);
            }
            int colon = authority.lastIndexOf(':');
            if (colon >= 0 && authority.indexOf(']') < colon) {
                host = authority.substring(0, colon);
                port = authority.substring(colon + 1);
            } else {
                host = authority;
            }
            if (end >= 0 && rest.charAt(end) == '/') {
                String path = rest.substring(end + 1);
                int q = indexOfAny(path, "?;");
                db = q < 0 ? path : path.substring(0, q);
            }
            String props = end < 0 ? "" : rest.substring(end);
            String named = property(props, "databaseName");
            if (named == null) {
                named = property(props, "database");
            }
            if ((db == null || db.length() == 0) && named != null) {
                db = named;
            }
        } else if (at >= 0) {
            String[] parts = url.substring(at + 1).split(":");
            if (parts.length > 0) {
                host = parts[0];
            }
            if (parts.length > 1) {
                port = parts[1];
            }
            if (parts.length > 2) {
                db = parts[2];
            }
        }
        putMissing(um, "host", host);
        putMissing(um, "port", port);
        putMissing(um, "database", db);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static String property(String props, String name) {
        String[] parts = props.split("[;?&]");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(name)) {
                return parts[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static void putMissing(Map um, String key, String value) {
        if (value != null && value.length() > 0 && isBlank(string(um.get(key)))) {
            um.put(key, value);
        }
    }

    public String getName() {
        return string(settings.get("name"));
    }

    /** The kind of database, such as "postgresql". */
    public String getDriver() {
        return string(settings.get("driver"));
    }

    /** The JDBC driver class. */
    public String getClassName() {
        return string(settings.get("class"));
    }

    public String getUrl() {
        return string(settings.get("url"));
    }

    public String getUsername() {
        return string(settings.get("username"));
    }

    /** The password as stored: encrypted. */
    public String getPassword() {
        return string(settings.get("password"));
    }

    public String getDescription() {
        return string(settings.get("description"));
    }

    public boolean isPooling() {
        Object o = settings.get("pooling");
        return o == null || Cast._boolean(o);
    }

    public int getTimeout() {
        return intSetting(settings.get("timeout"), DEFAULT_TIMEOUT);
    }

    public int getInterval() {
        return intSetting(settings.get("interval"), DEFAULT_INTERVAL);
    }

    private static int intSetting(Object o, int dflt) {
        if (o == null || (o instanceof String && ((String) o).trim().length() == 0)) {
            return dflt;
        }
        return (int) Cast._double(o);
    }

    /** Host, port, database, maxconnections, logintimeout and the driver's own settings. */
    public Map getUrlMap() {
        return (Map) settings.get("urlmap");
    }

    public String getHost() {
        return string(getUrlMap().get("host"));
    }

    /** The port, or 0 when not known. */
    public int getPort() {
        String p = string(getUrlMap().get("port"));
        try {
            return p == null ? 0 : Integer.parseInt(p.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getDatabase() {
        return string(getUrlMap().get("database"));
    }

    /** The JDBC subprotocol of the url (such as "postgresql"), else the driver name. */
    public String getVendor() {
        String url = getUrl();
        if (url != null && url.regionMatches(true, 0, "jdbc:", 0, 5)) {
            int colon = url.indexOf(':', 5);
            if (colon > 5) {
                return url.substring(5, colon).toLowerCase(Locale.ENGLISH);
            }
        }
        return getDriver();
    }

    /** The settings as the file keeps them. */
    public Map getSettings() {
        ConfigMap m = new ConfigMap();
        for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    /** A copy with another stored (encrypted) password. */
    public DataSourceDef withPassword(String encryptedPassword) {
        Map m = getSettings();
        if (encryptedPassword == null) {
            m.remove("password");
        } else {
            m.put("password", encryptedPassword);
        }
        return new DataSourceDef(m);
    }

    /**
     * The settings in the form DataSourceManager.init takes: pooling a Boolean, timeout and
     * interval Numbers, and in urlmap maxconnections a String and logintimeout a Number.
     */
    public Map toManagerSettings() {
        ConfigMap m = new ConfigMap();
        putIf(m, "name", getName());
        putIf(m, "class", getClassName());
        putIf(m, "description", getDescription());
        putIf(m, "username", getUsername());
        m.put("password", getPassword() == null ? "" : getPassword());
        putIf(m, "url", getUrl());
        m.put("pooling", Boolean.valueOf(isPooling()));
        m.put("timeout", Integer.valueOf(getTimeout()));
        m.put("interval", Integer.valueOf(getInterval()));
        ConfigMap um = new ConfigMap();
        um.putAll(getUrlMap());
        Object max = um.get("maxconnections");
        if (max == null || string(max).trim().length() == 0) {
            um.remove("maxconnections");
        } else {
            um.put("maxconnections", String.valueOf((int) Cast._double(max)));
        }
        Object lto = um.get("logintimeout");
        if (lto == null || string(lto).trim().length() == 0) {
            um.remove("logintimeout");
        } else {
            um.put("logintimeout", Integer.valueOf((int) Cast._double(lto)));
        }
        m.put("urlmap", um);
        return m;
    }

    public String toString() {
        return "DataSourceDef[" + getName() + ", " + getDriver() + ", " + getUrl() + "]";
    }
}
