/*
 * Loads the server's run-time settings from a file in the lib directory and answers every setting
 * through typed getters that fall back to a default when the file leaves the setting out or holds
 * an unreadable value. load replaces the whole settings map and, under the same lock, rebuilds the
 * virtual-path mappings and the custom tag directories. It also drops the cached custom tag table
 * and SERVER scope so they are rebuilt from the new values. Template lookups check the current
 * application's mappings and then the server's, each by longest matching prefix. setSetting
 * changes one value and writes the file straight away through store.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.compiler.CustomTagTable;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletContext;

/**
 * The server's run-time settings and template resolution. The settings are a WDDX structure in
 * neo-runtime.xml in the lib directory (WEB-INF/cfusion/lib in a web application); a setting the
 * file leaves out has its default. Paths in the file may be relative to the server's root
 * directory.
 * <p>
 * The mappings map virtual paths to directories; "/" always maps to the web root unless the file
 * maps it elsewhere. The custom tag paths are the directories searched for CF_ tags and for
 * components that are not found through the mappings.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    public static final String CONFIG_FILE = "neo-runtime.xml";

    /**
     * Static so getDefaultCharset works without an instance. Each load overwrites it, so when
     * several instances load, the last one wins; volatile lets other threads see the new value
     * after load.
     */
    private static volatile String defaultCharset = "UTF-8";
    private static volatile String defaultMailCharset = "UTF-8";

    private final File configFile;
    private final String rootDir;
    private final String webRoot;

    /**
     * Replaced whole by load under the instance lock and changed in place only by setSetting under
     * that lock. setting() reads the reference without locking, so a reader sees either the old
     * map or the new one.
     */
    private Map settings = new ConfigMap();
    /**
     * Unmodifiable and rebuilt by load; it stays empty until the first load.
     */
    private Map mappings = Collections.EMPTY_MAP;
    private Map customtags = Collections.EMPTY_MAP;
    /**
     * Built from the custom tag directories on first use and set to null by load, which forces a
     * rescan. resolveTemplateName may swap in a fresh scan; volatile so that swap is seen by other
     * threads.
     */
    private volatile CustomTagTable customTagTable;

    /**
     * Built lazily by getServerScope and dropped by load so that changed product settings show up.
     */
    private Scope serverScope;
    private boolean commandLineCompile = false;

    /**
     * @param configFile the settings file
     * @param rootDir the server's root directory, the parent of lib
     * @param webRoot the directory of the web application
     */
    public RuntimeServiceImpl(File configFile, String rootDir, String webRoot) {
        this.configFile = configFile;
        // Without a root directory, it becomes the grandparent of the settings file:
        // /srv/cf/lib/neo-runtime.xml gives /srv/cf.
        this.rootDir = rootDir == null ? configFile.getAbsoluteFile().getParentFile().getParent() : rootDir;
        this.webRoot = webRoot;
        setEnableWatch(true);
        setWatchFile(configFile);
    }

    /**
     * The settings of a web application: WEB-INF/cfusion is the root directory and the
     * application's directory the web root.
     */
    public RuntimeServiceImpl(ServletContext context) {
        // For an application in /var/app this gives the settings file
        // /var/app/WEB-INF/cfusion/lib/neo-runtime.xml, the root /var/app/WEB-INF/cfusion and the
        // web root /var/app.
        this(new File(realPath(context, "/WEB-INF/cfusion") + File.separator + "lib", CONFIG_FILE),
                realPath(context, "/WEB-INF/cfusion"), realPath(context, "/"));
        AppServerUtils.setServerInfo(context.getServerInfo());
    }

    /**
     * ServletContext.getRealPath returns null when the container cannot map the path to a
     * directory on disk; failing here stops the service from building paths out of null.
     */
    private static String realPath(ServletContext context, String path) {
        String p = context.getRealPath(path);
        if (p == null) {
            throw new IllegalStateException("The web application is not in a directory; " + path + " has no real path.");
        }
        return p;
    }

    /*
     * Life cycle
     */

    public void load() throws ServiceException {
        // A null result leaves every setting at its default. A result that is not a Map throws
        // before anything is replaced, so the previously loaded settings stay in force.
        Object o = deserialize(configFile);
        Map m = new ConfigMap();
        if (o instanceof Map) {
            m.putAll((Map) o);
        } else if (o != null) {
            throw new ServiceException("The settings file " + configFile + " does not hold a structure.");
        }
        // All five fields change together under the lock, so the synchronized readers
        // (getSettings, store, getServerScope) never mix settings from one load with mappings from
        // another.
        synchronized (this) {
            settings = m;
            mappings = buildMappings((Map) m.get("mappings"));
            customtags = buildCustomTags((Map) m.get("customtags"));
            customTagTable = null;
            serverScope = null;
        }
        // The mail charset falls back to the default charset just computed, so the two lines must
        // stay in this order.
        defaultCharset = charsetSetting("defaultCharset", "UTF-8");
        defaultMailCharset = charsetSetting("defaultMailCharset", defaultCharset);
        super.load();
    }

    public void store() throws ServiceException {
        Map copy;
        synchronized (this) {
            // The snapshot is taken under the lock so that serializing, which may be slow, runs
            // outside it on a map no other thread changes.
            copy = new LinkedHashMap(settings);
        }
        serialize(copy, configFile);
        super.store();
    }

    public File getConfigFile() {
        return configFile;
    }

    /*
     * Settings access
     */

    private Object setting(String name) {
        // Reads the reference once so a concurrent load cannot switch maps between the exact
        // lookup and the case-insensitive scan.
        Map m = settings;
        Object v = m.get(name);
        if (v == null) {
            // the file may spell a name in another case
            for (Iterator it = m.keySet().iterator(); it.hasNext();) {
                Object k = it.next();
                if (name.equalsIgnoreCase(String.valueOf(k))) {
                    return m.get(k);
                }
            }
        }
        return v;
    }

    private String string(String name, String def) {
        Object v = setting(name);
        return v == null ? def : v.toString();
    }

    /**
     * Accepts a Boolean or the words true/yes/1 and false/no/0 in any case: "Yes" gives true, "0"
     * gives false, and "maybe" gives the default.
     */
    private boolean bool(String name, boolean def) {
        Object v = setting(name);
        if (v == null) {
            return def;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0")) {
            return false;
        }
        return def;
    }

    /**
     * A Number is truncated by longValue; text is parsed as a double and truncated, so "2.9" gives
     * 2, and text that does not parse gives the default.
     */
    private long number(String name, long def) {
        Object v = setting(name);
        if (v == null) {
            return def;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Charset.isSupported throws for malformed names, and that is caught here; an unsupported or
     * malformed name is logged and replaced by the default.
     */
    private String charsetSetting(String name, String def) {
        String cs = string(name, def);
        try {
            if (Charset.isSupported(cs)) {
                return cs;
            }
        } catch (RuntimeException illegalName) {
            // falls back to the default
        }
        CFLogs.SERVER_LOG.error("The character set " + cs + " of the setting " + name + " is not supported; "
                + def + " is used.");
        return def;
    }

    /**
     * Changes a setting and writes the settings file.
     */
    public void setSetting(String name, Object value) {
        // A null value removes the key, so the getter's default applies again.
        synchronized (this) {
            if (value == null) {
                settings.remove(name);
            } else {
                settings.put(name, value);
            }
        }
        // Every change rewrites the whole file. When writing fails, the error is rethrown
        // unchecked, and the in-memory change remains.
        try {
            store();
        } catch (ServiceException e) {
            throw new coldfusion.server.ServiceRuntimeException(e);
        }
    }

    public Map getSettings() {
        synchronized (this) {
            return new LinkedHashMap(settings);
        }
    }

    /**
     * A relative path is taken from the root directory and made canonical: with root /srv/cf,
     * "CustomTags" becomes /srv/cf/CustomTags.
     */
    private String resolveDir(String path) {
        if (path == null) {
            return null;
        }
        path = path.trim();
        File f = new File(path);
        if (!f.isAbsolute()) {
            f = new File(rootDir, path);
        }
        return Utils.getCanonicalPath(f.getPath());
    }

    /**
     * Keys are normalized, and an empty directory for "/" stands for the web root. "/" is added
     * for the web root when the file does not map it. LinkedHashMap keeps the file's order, which
     * decides ties in lookupMapping.
     */
    private Map buildMappings(Map configured) {
        Map m = new LinkedHashMap();
        if (configured != null) {
            for (Iterator it = configured.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String virt = normalizeVirtual(String.valueOf(e.getKey()));
                String dir = String.valueOf(e.getValue()).trim();
                m.put(virt, dir.length() == 0 && virt.equals("/") ? webRoot : resolveDir(dir));
            }
        }
        if (!m.containsKey("/") && webRoot != null) {
            m.put("/", webRoot);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Turns backslashes into slashes, adds a leading slash and strips trailing ones: "images\\"
     * gives "/images", and "" or "//" gives "/".
     */
    private static String normalizeVirtual(String virt) {
        virt = virt.trim().replace('\\', '/');
        if (!virt.startsWith("/")) {
            virt = "/" + virt;
        }
        while (virt.length() > 1 && virt.endsWith("/")) {
            virt = virt.substring(0, virt.length() - 1);
        }
        return virt;
    }

    /**
     * Without a customtags structure there is one "default" directory, rootDir/CustomTags. An
     * empty structure gives no directories at all.
     */
    private Map buildCustomTags(Map configured) {
        Map m = new LinkedHashMap();
        if (configured != null) {
            for (Iterator it = configured.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                m.put(String.valueOf(e.getKey()), resolveDir(String.valueOf(e.getValue())));
            }
        } else {
            m.put("default", resolveDir("CustomTags"));
        }
        return Collections.unmodifiableMap(m);
    }

    /*
     * Directories
     */

    public String getRootDir() {
        return rootDir;
    }

    public String getLibDir() {
        return configFile.getAbsoluteFile().getParent();
    }

    public String getWebRoot() {
        return webRoot;
    }

    /**
     * Creates the directory when it is missing, so callers can write into it at once; with root
     * /srv/cf the default is /srv/cf/tmpCache.
     */
    public String getTempCacheDirectory() {
        String dir = resolveDir(string("tempCacheDirectory", "tmpCache"));
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return dir;
    }

    /*
     * Mappings and template resolution
     */

    public Map getMappings() {
        return mappings;
    }

    public Map getCustomtags() {
        return customtags;
    }

    /**
     * The physical path of a virtual path through the longest matching mapping (the current
     * application's own mappings first), or null when none matches.
     */
    private String mapPath(String path, boolean includeRoot) {
        if (path == null) {
            return null;
        }
        // Normalizes to a rooted forward-slash path: "images\\a.cfm" becomes "/images/a.cfm".
        String p = path.replace('\\', '/');
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // A match in the application's mappings wins even over a longer server mapping.
        String found = lookupMapping(applicationMappings(), p, includeRoot);
        if (found == null) {
            found = lookupMapping(mappings, p, includeRoot);
        }
        return found;
    }

    /**
     * Null outside a request, or when the context cannot supply application mappings.
     */
    private static Map applicationMappings() {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null) {
            return null;
        }
        try {
            return fc.getApplicationCustomMappings();
        } catch (RuntimeException noApplication) {
            return null;
        }
    }

    /**
     * Matching ignores case and respects segment boundaries: "/img" matches "/img" and
     * "/img/a.cfm" but not "/images". With "/" mapped to /www and "/img" to /data/img,
     * "/img/a/b.png" picks "/img", leaving rest "a/b.png", and gives /data/img/a/b.png; "/img"
     * alone gives /data/img.
     */
    private static String lookupMapping(Map map, String p, boolean includeRoot) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        String bestVirt = null;
        String bestDir = null;
        String lower = p.toLowerCase();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String virt = normalizeVirtual(String.valueOf(e.getKey()));
            // Skipping "/" lets getRealPath ask the container about web-root paths before falling
            // back to the root mapping.
            if (!includeRoot && virt.equals("/")) {
                continue;
            }
            String v = virt.toLowerCase();
            boolean matches = virt.equals("/") || lower.equals(v) || lower.startsWith(v + "/");
            // The comparison is strict, so of two virtual paths of equal length the first in
            // iteration order is kept.
            if (matches && (bestVirt == null || virt.length() > bestVirt.length())) {
                bestVirt = virt;
                bestDir = String.valueOf(e.getValue());
            }
        }
        if (bestVirt == null) {
            return null;
        }
        String rest = bestVirt.equals("/") ? p : p.substring(bestVirt.length());
        if (rest.length() > 0 && rest.charAt(0) == '/') {
            rest = rest.substring(1);
        }
        return rest.length() == 0 ? bestDir : new File(bestDir, rest.replace('/', File.separatorChar)).getPath();
    }

    public File resolveTemplatePath(String path) {
        // a relative path is looked up beside the running page first
        FusionContext fc = FusionContext.getCurrent();
        // Only a relative path is tried beside the running page, and only when a page is running.
        if (path != null && !path.startsWith("/") && !path.startsWith("\\") && fc != null && fc.getPagePath() != null) {
            File beside = new File(new File(fc.getPagePath()).getParentFile(), path);
            if (beside.isFile()) {
                return Utils.getCanonicalFile(beside);
            }
        }
        String physical = mapPath(path, true);
        if (physical == null) {
            return null;
        }
        File f = new File(physical);
        // Applies only to rooted paths: when the mapped file does not exist, the container's own
        // real path is tried before giving up.
        if (!f.isFile() && path.startsWith("/") && fc != null && fc.getServletContext() != null) {
            // the web application may be served from more than one directory (an overlay)
            String real = fc.getServletContext().getRealPath(path);
            f = new File(real == null ? physical : real);
        }
        if (!f.isFile()) {
            return null;
        }
        return Utils.getCanonicalFile(f);
    }

    public File resolveTemplateName(String name, String extension) {
        if (name == null) {
            return null;
        }
        String n = name;
        // A dotted name becomes a rooted path: "a.b.Foo" gives "/a/b/Foo". A name with no dot
        // stays as it is.
        if (n.indexOf('.') != -1) {
            n = n.replace('.', '/');
            if (n.charAt(0) != '/') {
                n = "/" + n;
            }
        }
        String ext = extension == null ? "" : extension;
        CustomTagTable table = getCustomTagTable();
        File f = find(table, n, ext);
        // When the cache is not trusted, a miss triggers a full rescan. The fresh table replaces
        // the cached one only when it finds the template, so every miss rescans again.
        if (f == null && !isTrustedCache()) {
            // a template added since the directories were scanned
            CustomTagTable fresh = new CustomTagTable(directoryKeys(customtags));
            f = find(fresh, n, ext);
            if (f != null) {
                customTagTable = fresh;
            }
        }
        return f == null ? null : Utils.getCanonicalFile(f);
    }

    /**
     * Lowercased first. Off Windows the exact case is tried as well, because there file names
     * differ by case.
     */
    private static File find(CustomTagTable table, String name, String ext) {
        File f = table.findTemplate(name.toLowerCase() + ext);
        if (f == null && !SystemInfo.isWindows()) {
            f = table.findTemplate(name + ext);
        }
        return f;
    }

    /**
     * Concurrent first calls may each build a table; the later assignment is the one kept.
     */
    private CustomTagTable getCustomTagTable() {
        CustomTagTable t = customTagTable;
        if (t == null) {
            t = new CustomTagTable(directoryKeys(customtags));
            customTagTable = t;
        }
        return t;
    }

    /**
     * CustomTagTable is given each directory as both key and value; null entries are skipped, and
     * duplicate directories collapse to one.
     */
    private static Map directoryKeys(Map tags) {
        Map dirs = new LinkedHashMap();
        for (Iterator it = tags.values().iterator(); it.hasNext();) {
            Object d = it.next();
            if (d != null) {
                dirs.put(d.toString(), d.toString());
            }
        }
        return dirs;
    }

    /**
     * Order: non-root mappings, then the container, then the "/" mapping. "/img/x.png" resolves
     * through a "/img" mapping, and "/index.cfm" through the container.
     */
    public String getRealPath(ServletContext context, String path) {
        String physical = mapPath(path, false);
        if (physical != null) {
            return physical;
        }
        String real = context == null ? null : context.getRealPath(path);
        if (real == null) {
            real = mapPath(path, true);
        }
        return real;
    }

    /**
     * The dotted name of a template under a custom tag directory ("a/b/Foo.cfc" gives "a.b.Foo"),
     * or null when it is under none.
     */
    public String getFullTagName(ServletContext context, String canonicalPath) {
        if (canonicalPath == null) {
            return null;
        }
        String path = canonicalPath;
        String cmpPath = SystemInfo.isWindows() ? path.toLowerCase() : path;
        for (Iterator it = customtags.values().iterator(); it.hasNext();) {
            Object d = it.next();
            if (d == null) {
                continue;
            }
            String dir = d.toString();
            // The trailing separator keeps directory /ct from matching /ctx/Foo.cfm.
            if (!dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }
            String cmpDir = SystemInfo.isWindows() ? dir.toLowerCase() : dir;
            if (cmpPath.startsWith(cmpDir)) {
                String rel = path.substring(dir.length());
                int dot = rel.lastIndexOf('.');
                int sep = rel.lastIndexOf(File.separatorChar);
                // Strips the extension only when the last dot lies in the file name, so
                // "a/b.v/Foo" keeps its dot. The first directory in order that contains the path
                // decides the name.
                if (dot > sep) {
                    rel = rel.substring(0, dot);
                }
                return rel.replace(File.separatorChar, '.');
            }
        }
        return null;
    }

    /*
     * The SERVER scope
     */

    public synchronized Scope getServerScope() {
        if (serverScope == null) {
            serverScope = buildServerScope();
        }
        return serverScope;
    }

    private Scope buildServerScope() {
        LocalScope server = new LocalScope();
        // Scope type 8 marks the SERVER scope; RequestScope uses 5 for REQUEST.
        server.setScopeType(8);

        Map product = new LinkedHashMap();
        product.put("productname", string("productName", "CFML Server"));
        String version = string("productVersion", null);
        String level = string("productLevel", null);
        Object expiration = null;
        try {
            LicenseService ls = ServiceFactory.getLicenseService();
            if (version == null) {
                // Without a configured version, the license's major version is used in a comma
                // form, e.g. major 2023 gives "2023,0,0,0".
                version = ls.getMajorVersion() + ",0,0,0";
            }
            if (level == null) {
                level = ls.getEdition();
            }
            // The expiration date is only exposed for an expired or evaluation license.
            if (ls.isExpired() || ls.getEvalDays() > 0) {
                expiration = ls.getExpirationDate();
            }
        } catch (RuntimeException noLicense) {
            // A license failure does not stop the scope from being built; the fallbacks further
            // down fill in the version and level.
            CFLogs.SERVER_LOG.error("The license could not be read for the SERVER scope: " + noLicense);
        }
        product.put("productversion", version == null ? "1,0,0,0" : version);
        product.put("productlevel", level == null ? "" : level);
        product.put("appserver", AppServerUtils.getAppServerTypeName());
        product.put("rootdir", rootDir);
        product.put("updatelevel", string("updateLevel", "0"));
        product.put("installkit", string("installKit", "Web Application"));
        product.put("supportedlocales", supportedLocales());
        if (expiration != null) {
            product.put("expiration", expiration);
        }
        server.put("coldfusion", new ProtectedScope("SERVER", product));

        Map os = new LinkedHashMap();
        os.put("name", System.getProperty("os.name", ""));
        os.put("arch", System.getProperty("os.arch", ""));
        os.put("version", System.getProperty("os.version", ""));
        os.put("additionalinformation", "");
        os.put("buildnumber", "");
        server.put("os", new ProtectedScope("SERVER", os));
        return server;
    }

    /**
     * Keeps only locales with a country and no variant. The TreeSet sorts and removes duplicates,
     * and the names are joined by bare commas, e.g. "English (Canada),English (United States)".
     */
    private static String supportedLocales() {
        TreeSet names = new TreeSet();
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            if (locales[i].getCountry().length() > 0 && locales[i].getVariant().length() == 0) {
                names.add(locales[i].getDisplayLanguage(Locale.ENGLISH) + " (" + locales[i].getDisplayCountry(Locale.ENGLISH) + ")");
            }
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = names.iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    /*
     * Template cache and output
     */

    public boolean isTrustedCache() {
        return bool("trustedCache", false);
    }

    public int getTemplateCacheSize() {
        return (int) number("templateCacheSize", 1024);
    }

    /**
     * Whether whitespace is suppressed in page output.
     */
    public boolean getWhitespace() {
        return bool("whitespace", false);
    }

    /*
     * Requests
     */

    public boolean timeoutRequests() {
        return bool("timeoutRequests", true);
    }

    public long getRequestTimeoutLimit() {
        return number("requestTimeout", 60);
    }

    /** Seconds a request may wait for throttle memory. */
    public long getQueueTimeout() {
        return number("queueTimeout", 60);
    }

    /** Bytes a request body may have before the request is throttled. */
    public long getThrottleThreshold() {
        // The setting is in megabytes: the default 4 gives 4194304 bytes.
        return number("throttleThreshold", 4) * 1024 * 1024;
    }

    /** Bytes the throttled requests may hold together. */
    public long getTotalThrottleMemory() {
        // Megabytes as well: the default 200 gives 209715200 bytes.
        return number("totalThrottleMemory", 200) * 1024 * 1024;
    }

    /*
     * Applications, sessions and clients
     */

    public boolean isApplicationEnabled() {
        return bool("applicationEnabled", true);
    }

    /** Seconds an application lives unused when it does not say. */
    public long getApplicationTimeout() {
        // The default of two days is 172800 seconds.
        return number("applicationTimeout", 2L * 24 * 60 * 60);
    }

    /** The most seconds an application may ask to live unused. */
    public long getApplicationMaxTimeout() {
        return number("applicationMaxTimeout", 2L * 24 * 60 * 60);
    }

    public boolean isSessionEnabled() {
        return bool("sessionEnabled", true);
    }

    /** Seconds a session lives unused when the application does not say. */
    public long getSessionTimeout() {
        // The default of twenty minutes is 1200 seconds.
        return number("sessionTimeout", 20L * 60);
    }

    /** The most seconds a session may ask to live unused. */
    public long getSessionMaxTimeout() {
        return number("sessionMaxTimeout", 2L * 24 * 60 * 60);
    }

    /** Whether sessions are the container's (J2EE) sessions rather than CFID/CFTOKEN ones. */
    public boolean isUseJ2eeSession() {
        return bool("useJ2eeSession", false);
    }

    /** Whether CFTOKEN is a UUID rather than a random number. */
    public boolean isUUIDCftoken() {
        return bool("uuidCftoken", false);
    }

    /** Where client variables are kept when the application does not say: "cookie" or "registry". */
    public String getDefaultClientStorage() {
        return string("clientStorage", "registry");
    }

    /** Days unvisited client data is kept. */
    public long getClientPurgeDays() {
        return number("clientPurgeDays", 90);
    }

    public boolean isPerAppSettingsEnabled() {
        return bool("perAppSettings", true);
    }

    /** The scopes protected against script injection when the application does not say: a list or "none". */
    public String getScriptProtect() {
        return string("scriptProtect", "none");
    }

    /*
     * JSON, components, tags
     */

    public boolean isSecureJSON() {
        return bool("secureJSON", false);
    }

    public String getSecureJSONPrefix() {
        return string("secureJSONPrefix", "//");
    }

    public boolean isCFCTypeCheckEnabled() {
        return bool("cfcTypeCheck", false);
    }

    public boolean isAllowExtraAttributesInAttrColl() {
        return bool("allowExtraAttributesInAttrColl", false);
    }

    public boolean isServiceFactoryDisabled() {
        return bool("disableServiceFactory", false);
    }

    public boolean isEnabledFlashRemoting() {
        return bool("enableFlashRemoting", false);
    }

    public boolean isFileLockEnabled() {
        return bool("fileLock", false);
    }

    public boolean isCommandLineCompile() {
        return commandLineCompile;
    }

    /**
     * The flag is kept here for isCommandLineCompile and also passed on to the base service.
     */
    public void runAsCommandLineCompile(boolean isCommandLine) {
        commandLineCompile = isCommandLine;
        super.runAsCommandLineCompile(isCommandLine);
    }

    /** Seconds a temporary cfimage file is kept. */
    public int getCFImageExpiryTime() {
        return (int) number("cfimageExpiry", 300);
    }

    public int getNumberSimultaneousReports() {
        return (int) number("simultaneousReports", 8);
    }

    public String getCFFormScriptSrc() {
        return string("cfformScriptSrc", "");
    }

    public String getCFFormCodeBaseUrl() {
        return string("cfformCodeBaseUrl", "/CFIDE/classes/");
    }

    public static String getDefaultCharset() {
        return defaultCharset;
    }

    public static String getDefaultMailCharset() {
        return defaultMailCharset;
    }

    /*
     * Caches
     */

    /**
     * The server cache engine: 0 Ehcache, 1 JCS, 2 Redis, 3 memcached.
     */
    public int getServerCacheType() {
        // A Number is used as it is. A name matches case-insensitively to its place in the list,
        // and numeric text is parsed: "Redis" gives 2, "3" gives 3, "foo" gives 0.
        Object v = setting("serverCacheType");
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v == null ? "ehcache" : v.toString().trim().toLowerCase();
        List names = Arrays.asList(new String[] { "ehcache", "jcs", "redis", "memcached" });
        int i = names.indexOf(s);
        if (i != -1) {
            return i;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getSessionStorageIsCluster() {
        return bool("redisCluster", false);
    }

    public String getRedisCacheStorageHost() {
        return string("redisHost", "localhost");
    }

    public int getRedisCacheStoragePort() {
        return (int) number("redisPort", 6379);
    }

    /** The Redis password as stored (encrypted), or null. */
    public String getRedisCacheStoragePassword() {
        // An empty value counts as no password.
        String p = string("redisPassword", null);
        return p == null || p.length() == 0 ? null : p;
    }

    /** The memcached servers, a comma list of host:port. */
    public String getMemcachedServer() {
        return string("memcachedServer", "localhost:11211");
    }

    /*
     * The thread pool of the cloud service bus
     */

    public int getSBThreadPoolCorePoolSize() {
        return (int) number("sbCorePoolSize", 5);
    }

    public int getSBThreadPoolMaxPoolSize() {
        return (int) number("sbMaxPoolSize", 10);
    }

    public int getSBThreadPoolKeepAliveTime() {
        return (int) number("sbKeepAliveTime", 6000);
    }

    /**
     * Each pool setter writes the settings file immediately through setSetting.
     */
    public void setCorePoolSize(int size) {
        setSetting("sbCorePoolSize", Integer.valueOf(size));
    }

    public void setMaxPoolSize(int size) {
        setSetting("sbMaxPoolSize", Integer.valueOf(size));
    }

    public void setKeepAliveTime(int millis) {
        setSetting("sbKeepAliveTime", Integer.valueOf(millis));
    }

    /*
     * Helpers for callers that hold only the context
     */

    /**
     * The settings file of a web application, WEB-INF/cfusion/lib/neo-runtime.xml.
     */
    public static File getConfigFile(ServletContext context) throws IOException {
        // Same location as the ServletContext constructor builds, but reported as an IOException
        // instead.
        String root = context.getRealPath("/WEB-INF/cfusion");
        if (root == null) {
            throw new IOException("The web application is not in a directory.");
        }
        return new File(root + File.separator + "lib", CONFIG_FILE);
    }

    List getCustomTagDirectories() {
        // A copy, so callers cannot change the unmodifiable directory map through it.
        return new ArrayList(customtags.values());
    }
}
