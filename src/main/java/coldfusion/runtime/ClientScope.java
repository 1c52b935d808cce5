/*
 * Keeps the CLIENT variables of one client in one application and moves them between a request and
 * their storage. The static load builds a scope, fills it from the client's cookie, a data source
 * or a per-client file, counts the visit and marks the scope dirty. bind and unbind change the
 * variable table and set the same flag, and persist writes everything back only while that flag is
 * set. The six built-in names are answered from fields by resolve and refused by bind and unbind.
 * Files live in a clientstore directory, are named from the escaped application name, CFID and
 * CFTOKEN, and are replaced through a temporary file, while purge removes old ones by modification
 * time.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The CLIENT scope of one client (CFID and CFTOKEN) in one application. Client variables are
 * simple values, kept between requests in a cookie of the client ("cookie" storage), in a data
 * source of the server (a storage naming one) or in a file of the server per client (any other
 * storage). The scope also holds CFID, CFTOKEN,
 * URLTOKEN, HITCOUNT, LASTVISIT and TIMECREATED, which the page can read but not set.
 * <p>
 * The scope is read when the request connects to its application and written back, when it
 * changed, at the end of the request.
 */
public class ClientScope extends AbstractScope {

    public static final String COOKIE_STORAGE = "cookie";
    public static final String REGISTRY_STORAGE = "registry";

    /**
     * These are matched without regard to case by isBuiltin; resolve compares upper-cased names
     * with them, and getNames lists them in this order before the stored variables.
     */
    private static final String[] BUILTINS = { "CFID", "CFTOKEN", "URLTOKEN", "HITCOUNT", "LASTVISIT", "TIMECREATED" };
    /**
     * The prefix marks the stored keys that carry the hit count, last visit and creation time, so
     * those values travel with the variables but take never puts them in the variable table.
     */
    private static final String GLOBAL_PREFIX = "__cfglobal_";

    /**
     * The flag is static and is only ever set to true, so the warning about a storage with no data
     * source appears at most once while this class stays loaded, not once per request.
     */
    private static boolean warnedDatasource = false;

    private final String appName;
    private final String cfid;
    private final String cftoken;
    private final String storage;
    /**
     * The table holds only the page's own variables, keyed by the name as given.
     */
    private final FastHashtable table = new FastHashtable();

    private String urlToken = "";
    private int hitCount = 0;
    private Date lastVisit;
    private Date timeCreated;
    /**
     * The flag is set by load, bind and unbind; persist writes only while it is true, and both
     * persist and delete clear it.
     */
    private boolean dirty = false;

    public ClientScope(String appName, String cfid, String cftoken, String storage) {
        this.appName = appName == null ? "" : appName;
        this.cfid = cfid;
        this.cftoken = cftoken;
        // An absent or blank storage becomes registry storage, so the comparisons below never see
        // null; any other value is trimmed but keeps its case, and the checks against it ignore
        // case.
        this.storage = storage == null || storage.trim().length() == 0 ? REGISTRY_STORAGE : storage.trim();
        // Both dates start at the construction time, and take replaces them with the stored values
        // when the client already has data.
        Date now = new Date();
        this.timeCreated = now;
        this.lastVisit = now;
    }

    public String getAppName() {
        return appName;
    }

    public String getCfid() {
        return cfid;
    }

    public String getCftoken() {
        return cftoken;
    }

    public String getStorage() {
        return storage;
    }

    public ClientScopeKey getKey() {
        return new ClientScopeKey(appName, cfid, cftoken);
    }

    public void setUrlToken(String urlToken) {
        this.urlToken = urlToken == null ? "" : urlToken;
    }

    public boolean isCookieStorage() {
        return COOKIE_STORAGE.equalsIgnoreCase(storage);
    }

    /*
     * Storage hooks
     */

    private static boolean isBuiltin(String name) {
        for (int i = 0; i < BUILTINS.length; i++) {
            if (BUILTINS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    protected void bind(String name, Object value) {
        if (isBuiltin(name)) {
            throw new ProtectedScope.ScopeProtectedException("CLIENT", name);
        }
        // Only simple values are accepted, because toProperties later writes every value as a
        // string; a complex value throws before the table changes.
        if (!CFPage.IsSimpleValue(value)) {
            throw new ComplexClientVariableException(name);
        }
        table.put(name, value);
        dirty = true;
    }

    protected void unbind(String name) {
        if (isBuiltin(name)) {
            throw new ProtectedScope.ScopeProtectedException("CLIENT", name);
        }
        // Only an actual removal marks the scope as changed.
        if (table.remove(name) != null) {
            dirty = true;
        }
    }

    protected Object resolve(String name) {
        // Built-ins are matched on the upper-cased name, so cfid and CfId both return the CFID,
        // while other names are looked up with the name as given.
        String n = name.toUpperCase();
        if (n.equals("CFID")) {
            return cfid;
        }
        if (n.equals("CFTOKEN")) {
            return cftoken;
        }
        if (n.equals("URLTOKEN")) {
            return urlToken;
        }
        if (n.equals("HITCOUNT")) {
            return Integer.valueOf(hitCount);
        }
        if (n.equals("LASTVISIT")) {
            return lastVisit;
        }
        if (n.equals("TIMECREATED")) {
            return timeCreated;
        }
        return table.get(name);
    }

    protected Enumeration getNames() {
        Vector names = new Vector();
        for (int i = 0; i < BUILTINS.length; i++) {
            names.add(BUILTINS[i]);
        }
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            names.add(e.nextElement());
        }
        return names.elements();
    }

    /**
     * The names of the client variables, without the built-in ones.
     */
    public Enumeration getVariableNames() {
        return table.keys();
    }

    /*
     * Loading and storing
     */

    /**
     * Reads the client's variables from their storage and counts this visit.
     */
    public static ClientScope load(String appName, String cfid, String cftoken, String storage, FusionContext context) {
        ClientScope scope = new ClientScope(appName, cfid, cftoken, storage);
        // Cookie storage reads from the request's COOKIE scope, and every other storage goes
        // through readFile; a null result means nothing is stored yet.
        Properties p = scope.isCookieStorage() ? scope.readCookie(context) : scope.readFile();
        if (p != null) {
            scope.take(p);
        }
        // Every load counts one visit and marks the scope dirty, so persist writes back at least
        // the new hit count and visit time even when the page changes no variable; a first visit
        // therefore shows HITCOUNT 1.
        scope.hitCount++;
        scope.dirty = true;
        return scope;
    }

    /**
     * Whether the server keeps data for this client (in file storage).
     */
    public static boolean exists(String appName, String cfid, String cftoken) {
        // Only the file in the server's client store is checked, using the same naming as
        // storeFile; cookie storage and data sources are not consulted.
        return storeFile(appName, cfid, cftoken).isFile();
    }

    private void take(Properties p) {
        for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String k = (String) e.getKey();
            String v = (String) e.getValue();
            // Keys with the global prefix restore the fields, e.g. __cfglobal_hitcount=7 sets
            // hitCount to 7, and the two date keys hold milliseconds since the epoch. Unknown
            // global keys are dropped.
            if (k.startsWith(GLOBAL_PREFIX)) {
                String g = k.substring(GLOBAL_PREFIX.length());
                try {
                    if (g.equals("hitcount")) {
                        hitCount = Integer.parseInt(v);
                    } else if (g.equals("lastvisit")) {
                        lastVisit = new Date(Long.parseLong(v));
                    } else if (g.equals("timecreated")) {
                        timeCreated = new Date(Long.parseLong(v));
                    }
                } catch (NumberFormatException e2) {
                    // a damaged counter starts again
                }
            } else {
                // All other keys become variables with string values, whatever type they had when
                // bound.
                table.put(k, v);
            }
        }
    }

    private Properties toProperties() {
        Properties p = new Properties();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            Object v = table.get(k);
            if (v != null) {
                // Each value is stored in its string form, so a number bound as 5 comes back as
                // the string 5 on the next load.
                p.setProperty(String.valueOf(k), Cast._String(v));
            }
        }
        p.setProperty(GLOBAL_PREFIX + "hitcount", String.valueOf(hitCount));
        // The last visit is stamped with the time of writing rather than the lastVisit field, so
        // the next load reports when this request saved.
        p.setProperty(GLOBAL_PREFIX + "lastvisit", String.valueOf(System.currentTimeMillis()));
        p.setProperty(GLOBAL_PREFIX + "timecreated", String.valueOf(timeCreated.getTime()));
        return p;
    }

    /**
     * Writes the variables back to their storage when they changed in this request.
     */
    public synchronized void persist(FusionContext context) {
        if (!dirty) {
            return;
        }
        Properties p = toProperties();
        if (isCookieStorage()) {
            writeCookie(context, p);
        } else {
            writeFile(p);
        }
        // writeFile logs I/O failures instead of throwing, so the flag is cleared after any write
        // attempt.
        dirty = false;
    }

    /**
     * Deletes what the storage holds for this client.
     */
    public synchronized void delete(FusionContext context) {
        // Only the stored variables are cleared; the counters and dates in the fields keep their
        // values for the rest of the request.
        table.clear();
        if (isCookieStorage()) {
            Object cookies = context == null || context.hiddenScope == null ? null : context.hiddenScope.get("COOKIE");
            if (cookies instanceof Map) {
                ((Map) cookies).remove(cookieName());
            }
        } else if (coldfusion.sql.DataSourceClientStore.isDataSource(storage)) {
            coldfusion.sql.DataSourceClientStore.delete(storage, appName, cfid, cftoken);
        } else {
            storeFile(appName, cfid, cftoken).delete();
        }
        dirty = false;
    }

    /*
     * Cookie storage
     */

    private String cookieName() {
        // There is one cookie per application, e.g. CFCLIENT_SHOP for the application shop; the
        // name does not include CFID or CFTOKEN.
        return "CFCLIENT_" + appName.toUpperCase();
    }

    private Properties readCookie(FusionContext context) {
        Object cookies = context == null || context.hiddenScope == null ? null : context.hiddenScope.get("COOKIE");
        if (!(cookies instanceof Map)) {
            return null;
        }
        Object value = ((Map) cookies).get(cookieName());
        if (value == null || value.toString().length() == 0) {
            return null;
        }
        Properties p = new Properties();
        // The cookie holds URL-encoded name=value pairs joined by &, in the form writeCookie
        // produces, e.g. color=red&__cfglobal_hitcount=3.
        String[] pairs = value.toString().split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs with no = or with an empty name are skipped; only the first = separates the
            // name from the value.
            if (eq <= 0) {
                continue;
            }
            p.setProperty(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
        }
        return p;
    }

    private void writeCookie(FusionContext context, Properties p) {
        Object cookies = context == null || context.hiddenScope == null ? null : context.hiddenScope.get("COOKIE");
        // Without a COOKIE scope the method writes nothing and raises no error.
        if (!(cookies instanceof Map)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode((String) e.getKey())).append('=').append(encode((String) e.getValue()));
        }
        // The cookie goes into the COOKIE scope as a struct with VALUE and EXPIRES set to NEVER,
        // not as a plain string.
        Struct cookie = new Struct();
        cookie.put("VALUE", sb.toString());
        cookie.put("EXPIRES", "NEVER");
        ((Map) cookies).put(cookieName(), cookie);
    }

    private static String encode(String s) {
        try {
            // Java requires every platform to support UTF-8, so the fallback below returns the
            // text unencoded only if that guarantee is absent.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /*
     * File storage
     */

    private static File storeDirectory() {
        RuntimeService rs = ServiceFactory.getRuntimeService();
        // When no runtime service is available, the store falls back to the JVM's temporary
        // directory.
        String root = rs != null ? rs.getRootDir() : System.getProperty("java.io.tmpdir");
        return new File(root, "clientstore");
    }

    private static File storeFile(String appName, String cfid, String cftoken) {
        // Each part is escaped by safe, and the application name is lower-cased first, e.g.
        // application My App, CFID 100 and CFTOKEN ab give my~20~app_100_ab.properties.
        String name = safe(appName == null ? "" : appName.toLowerCase()) + "_" + safe(cfid) + "_" + safe(cftoken) + ".properties";
        return new File(storeDirectory(), name);
    }

    private static String safe(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters, digits and - pass through, and any other character, including _ and .,
            // becomes ~hex~, so the _ separators in storeFile never come from the parts
            // themselves.
            if (Character.isLetterOrDigit(c) || c == '-') {
                sb.append(c);
            } else {
                sb.append('~').append(Integer.toHexString(c)).append('~');
            }
        }
        return sb.toString();
    }

    private void warnIfDatasource() {
        // Registry storage is the expected file-based storage; any other name that is not a data
        // source falls back to the file store and is reported.
        if (!REGISTRY_STORAGE.equalsIgnoreCase(storage) && !warnedDatasource) {
            warnedDatasource = true;
            CFLogs.SERVER_LOG.warn("Client variables of storage \"" + storage
                    + "\" are kept in the server's client store; there is no data source of that name.");
        }
    }

    private Properties readFile() {
        // A data source serves reads on its own, without the store directory being consulted.
        if (coldfusion.sql.DataSourceClientStore.isDataSource(storage)) {
            return coldfusion.sql.DataSourceClientStore.read(storage, appName, cfid, cftoken);
        }
        warnIfDatasource();
        File f = storeFile(appName, cfid, cftoken);
        // A missing file returns null, which load treats as a client with nothing stored.
        if (!f.isFile()) {
            return null;
        }
        // Registry storage reads the registry text format, and any other storage is read as
        // java.util.Properties.
        if (REGISTRY_STORAGE.equalsIgnoreCase(storage)) {
            return readRegistry(f);
        }
        Properties p = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            p.load(in);
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error("The client variables in " + f + " could not be read: " + e);
            return null;
        } finally {
            // The stream is closed on both the success and the error path.
            close(in);
        }
        return p;
    }

    /** The registry key of the client's variables in its file ("registry" storage, RegReader's format). */
    private static final String REGISTRY_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Clients";

    private Properties readRegistry(File f) {
        Properties p = new Properties();
        try {
            coldfusion.tagext.lang.RegNode root = new coldfusion.tagext.lang.RegReader(f).load();
            // A missing root or key yields an empty Properties, so the client loads with no
            // variables.
            coldfusion.tagext.lang.RegNode key = root == null ? null : root.find(REGISTRY_KEY);
            for (Iterator it = key == null ? null : key.getEntries().entrySet().iterator(); it != null && it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Only value pairs are copied, and entries of any other kind are skipped.
                if (e.getValue() instanceof coldfusion.tagext.lang.RegNode.Pair) {
                    p.setProperty((String) e.getKey(), ((coldfusion.tagext.lang.RegNode.Pair) e.getValue()).getValue());
                }
            }
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error("The client variables in " + f + " could not be read: " + e);
            return null;
        }
        return p;
    }

    private static void writeRegistry(OutputStream out, Properties p) throws IOException {
        coldfusion.tagext.lang.RegNode root = new coldfusion.tagext.lang.RegNode(coldfusion.tagext.lang.RegNode.popLeft(REGISTRY_KEY));
        for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Every property, the global counters included, becomes a string value under the same
            // key, which is where readRegistry collects them.
            root.doSet(REGISTRY_KEY, (String) e.getKey(), (String) e.getValue(), "REG_SZ");
        }
        java.io.Writer w = new java.io.OutputStreamWriter(out); // RegReader reads with the default charset
        root.store(w);
        // The writer is flushed but not closed, because writeFile closes the underlying stream.
        w.flush();
    }

    private void writeFile(Properties p) {
        if (coldfusion.sql.DataSourceClientStore.isDataSource(storage)) {
            // A data source receives the properties directly, and no file is written.
            coldfusion.sql.DataSourceClientStore.write(storage, appName, cfid, cftoken, p);
            return;
        }
        File f = storeFile(appName, cfid, cftoken);
        File dir = f.getParentFile();
        if (!dir.isDirectory()) {
            // The result of mkdirs is not checked; if the directory still does not exist,
            // createTempFile throws an IOException, which is logged below.
            dir.mkdirs();
        }
        OutputStream out = null;
        File temp = null;
        try {
            // The new content is written and closed in a temporary file in the same directory, and
            // the target is replaced only after that.
            temp = File.createTempFile(f.getName(), ".tmp", dir);
            out = new FileOutputStream(temp);
            if (REGISTRY_STORAGE.equalsIgnoreCase(storage)) {
                writeRegistry(out, p);
            } else {
                p.store(out, "client variables");
            }
            out.close();
            out = null;
            // renameTo can fail while the target exists on some platforms, so the old file is
            // deleted and the rename is tried once more.
            if (!temp.renameTo(f)) {
                f.delete();
                if (!temp.renameTo(f)) {
                    throw new IOException("cannot replace " + f);
                }
            }
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error("The client variables could not be written to " + f + ": " + e);
        } finally {
            close(out);
            if (temp != null) {
                // After a successful rename the temporary file is gone and this delete does
                // nothing; after a failure it removes the leftover.
                temp.delete();
            }
        }
    }

    /**
     * Deletes the stored data of clients that have not visited for the given number of days.
     */
    public static int purge(long days) {
        File[] files = storeDirectory().listFiles();
        // A missing directory, or zero or negative days, deletes nothing and returns 0.
        if (files == null || days <= 0) {
            return 0;
        }
        // The cutoff is now minus the given days in milliseconds, e.g. 30 days gives 2,592,000,000
        // ms.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            // Only .properties files are considered, which includes the registry-format files
            // because storeFile names them the same way. A file counts only if its deletion
            // succeeds, and its modification time stands for the last visit because persist
            // rewrites the file on every save.
            if (files[i].getName().endsWith(".properties") && files[i].lastModified() < limit && files[i].delete()) {
                count++;
            }
        }
        return count;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already reported or nothing to lose
            }
        }
    }

    /**
     * A client variable must be a simple value.
     */
    public static class ComplexClientVariableException extends ExpressionException {
        /**
         * The field holds the name of the variable that was refused.
         */
        public String name;

        public ComplexClientVariableException(String name) {
            super();
            this.name = name;
        }
    }
}
