package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the cache engines, cfcache and the cache functions share: the naming of caches, the
 * string form of ids and values, application settings files, default caches and the monitoring
 * views.
 * <p>
 * A cache is named by its application name followed by its region: "myappOBJECT" is the object
 * cache of myapp, "myappusers" its region users. Without an application the name is the region
 * alone. Names longer than MAX_KEY_LENGTH are shortened by calculateKeyHash.
 */
public final class CacheTagHelper implements CachingConstants {

    /** Names longer than this are shortened with a digest. */
    public static final int MAX_KEY_LENGTH = 200;

    /** Marks a string that holds a serialized object rather than a plain string. */
    private static final String SERIALIZED_PREFIX = "__cfcacheobj:";

    private static final String[] STANDARD_REGIONS = { STR_OBJECT, STR_TEMPLATE, STR_QUERY };

    /** Regions the engines keep for themselves, never shown by monitoring. */
    private static final List<String> INTERNAL_REGIONS = Arrays.asList(new String[] { "stats_region", "dummy" });

    private CacheTagHelper() {
    }

    // ---- names

    public static boolean isStandardCacheRegion(String region) {
        if (region == null) {
            return false;
        }
        String r = region.trim();
        for (int i = 0; i < STANDARD_REGIONS.length; i++) {
            if (STANDARD_REGIONS[i].equalsIgnoreCase(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the cache holding region (or, when region is null, the standard region of
     * objectType, OBJECT when that is null too) for the application. The settings file of an
     * application's own engine does not change the name: the application name already keeps the
     * caches of two applications apart.
     */
    public static String getCacheKey2(String region, String appName, String objectType, String configFilePath) {
        String r = region;
        if (r == null || r.trim().length() == 0) {
            r = (objectType == null || objectType.trim().length() == 0) ? STR_OBJECT : objectType.trim();
            r = r.toUpperCase();
        } else if (isStandardCacheRegion(r)) {
            r = r.trim().toUpperCase();
        }
        String app = appName == null ? "" : appName.trim();
        return calculateKeyHash(app + r);
    }

    /**
     * The name itself when short enough; a longer one keeps its first part and gets the SHA-1 of
     * the whole instead of the rest. Applying it twice gives the same name.
     */
    public static String calculateKeyHash(String key) {
        if (key == null || key.length() <= MAX_KEY_LENGTH) {
            return key;
        }
        return key.substring(0, MAX_KEY_LENGTH - 41) + "_" + digest(key, "SHA-1");
    }

    private static String digest(String s, String algorithm) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16)).append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The region part of a cache name: the name without its application prefix. */
    public static String getTrimmedCacheName(String cacheName, String appName) {
        if (cacheName == null) {
            return null;
        }
        String name = cacheName;
        if (name.startsWith("{") && name.endsWith("}")) {
            name = name.substring(1, name.length() - 1);
        }
        if (appName != null && appName.length() > 0 && name.startsWith(appName) && name.length() > appName.length()) {
            name = name.substring(appName.length());
        }
        return name;
    }

    /** The application name of the current request, or null outside one. */
    public static String getCurrentApplicationName() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null) {
            return null;
        }
        String appName = context.getApplicationName();
        if (appName == null && context.cacheConfig != null) {
            appName = context.cacheConfig.applicationName;
        }
        return appName;
    }

    /**
     * A pattern for the non-exact matching of ids: the result of the id used as a pattern is
     * searched for in the result of each stored id. A "*" in the pattern stands for any text;
     * every other character that means something to a regular expression is replaced, the same
     * way on both sides, by a plain token, so it matches only itself.
     */
    public static String createMatchCriteria(String key) {
        if (key == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '*') {
                sb.append(".*");
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == ' ') {
                sb.append(c);
            } else {
                sb.append("_x").append(Integer.toHexString(c)).append('_');
            }
        }
        return sb.toString();
    }

    // ---- values as strings

    /**
     * The string form under which an id or value is stored: a string is kept as it is; anything
     * else is serialized and written in Base64 behind a marker, so that stringToObject gives it
     * back.
     */
    public static String objectToString(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String && !((String) o).startsWith(SERIALIZED_PREFIX)) {
            return (String) o;
        }
        try {
            return SERIALIZED_PREFIX + Base64.getEncoder().encodeToString(serialize(o));
        } catch (IOException e) {
            throw new CacheExceptions.CacheSerializationException(o.getClass().getName(), e.toString());
        }
    }

    /** The id or value that objectToString gave this string for. */
    public static Object stringToObject(String s) {
        if (s == null || !s.startsWith(SERIALIZED_PREFIX)) {
            return s;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(s.substring(SERIALIZED_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return s;
        }
        try {
            return deserialize(data);
        } catch (Exception e) {
            CFLogs.APPLICATION_LOG.error("A cached value could not be read back: " + e);
            throw new CacheExceptions.CacheSerializationException("(serialized)", e.toString());
        }
    }

    private static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    try {
                        return Class.forName(desc.getName(), false, cl);
                    } catch (ClassNotFoundException e) {
                        // fall back on the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * The size of the value in serialized form, in bytes. A value that cannot be serialized is
     * estimated from its string form.
     */
    public static long getSerializedSize(Object o) {
        if (o == null) {
            return 0;
        }
        CountingStream count = new CountingStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(count);
            out.writeObject(o);
            out.close();
            return count.count;
        } catch (Exception e) {
            String s = String.valueOf(o);
            return 2L * s.length();
        }
    }

    private static final class CountingStream extends OutputStream {
        long count;

        public void write(int b) {
            count++;
        }

        public void write(byte[] b, int off, int len) {
            count += len;
        }
    }

    // ---- application settings

    /**
     * The settings file named in an application's cache settings, as a full path: an absolute
     * path as it is, a path starting with "/" through the mappings, any other relative to the
     * current page's directory and then to the web root. A file found nowhere is returned as
     * given.
     */
    public static String resolveConfigFilePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        File f = new File(p);
        if (f.isAbsolute() && f.exists()) {
            return canonical(f);
        }
        RuntimeService rs = ServiceFactory.getRuntimeService();
        if (p.startsWith("/") || p.startsWith("\\")) {
            if (rs != null) {
                File r = rs.resolveTemplatePath(p);
                if (r != null && r.exists()) {
                    return canonical(r);
                }
            }
        }
        FusionContext context = FusionContext.getCurrent();
        if (context != null && context.getPagePath() != null) {
            File dir = new File(context.getPagePath()).getParentFile();
            if (dir != null) {
                File r = new File(dir, p);
                if (r.exists()) {
                    return canonical(r);
                }
            }
        }
        if (rs != null && rs.getWebRoot() != null) {
            File r = new File(rs.getWebRoot(), p);
            if (r.exists()) {
                return canonical(r);
            }
        }
        return p;
    }

    private static String canonical(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Reads an application's cache settings into config: first the file (a properties file with
     * the keys TIMETOIDLESECONDS, TIMETOLIVESECONDS, ETERNAL, MAXELEMENTSINMEMORY, METADATA,
     * MAXIDLELAZYEVICTION, MAXELEMENTSCHECK, EVICTIONCHUNKSIZE, or the attributes of the default
     * cache of an XML cache configuration), then the settings map, which wins.
     */
    public static void readApplicationLevelProperties(String configFilePath, CacheConfig config, Map settings) {
        Map props = new CaseInsensitiveHashtable();
        if (configFilePath != null && configFilePath.trim().length() > 0) {
            File file = new File(configFilePath.trim());
            if (!file.isFile()) {
                throw new CacheExceptions.CacheConfigFileException(file.getPath(), "The file does not exist.");
            }
            try {
                if (file.getName().toLowerCase().endsWith(".xml")) {
                    readXmlSettings(file, props);
                } else {
                    Properties p = new Properties();
                    InputStream in = new FileInputStream(file);
                    try {
                        p.load(in);
                    } finally {
                        in.close();
                    }
                    for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
                        Map.Entry e = (Map.Entry) it.next();
                        props.put(settingName((String) e.getKey()), ((String) e.getValue()).trim());
                    }
                }
            } catch (CacheException e) {
                throw e;
            } catch (Exception e) {
                throw new CacheExceptions.CacheConfigFileException(file.getPath(), e.toString());
            }
        }
        if (settings != null) {
            for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null && !(e.getValue() instanceof Map)) {
                    props.put(settingName(e.getKey().toString()), e.getValue());
                }
            }
        }
        applySettings(props, config);
    }

    /** The setting a key names: the last part of a dotted key, as cache.ccf files write them. */
    private static String settingName(String key) {
        String k = key.trim();
        int dot = k.lastIndexOf('.');
        if (dot >= 0) {
            k = k.substring(dot + 1);
        }
        String u = k.toUpperCase();
        if (u.equals("MAXOBJECTS") || u.equals("MAXENTRIESLOCALHEAP")) {
            return "MAXELEMENTSINMEMORY";
        }
        if (u.equals("MAXLIFE")) {
            return "TIMETOLIVESECONDS";
        }
        if (u.equals("IDLETIME")) {
            return "TIMETOIDLESECONDS";
        }
        if (u.equals("ISETERNAL")) {
            return "ETERNAL";
        }
        return u;
    }

    private static void readXmlSettings(File file, Map props) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(file);
        NodeList list = doc.getElementsByTagName("defaultCache");
        if (list.getLength() == 0) {
            list = doc.getElementsByTagName("cache");
        }
        if (list.getLength() == 0) {
            return;
        }
        NamedNodeMap attrs = ((Element) list.item(0)).getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            props.put(settingName(a.getNodeName()), a.getNodeValue().trim());
        }
    }

    private static void applySettings(Map props, CacheConfig config) {
        if (props.containsKey("TIMETOIDLESECONDS")) {
            config.setCacheIdleTime(Cast._long(props.get("TIMETOIDLESECONDS")));
        }
        if (props.containsKey("TIMETOLIVESECONDS")) {
            config.setCacheTimeSpan(Cast._long(props.get("TIMETOLIVESECONDS")));
        }
        if (props.containsKey("ETERNAL")) {
            config.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
        }
        if (props.containsKey("MAXELEMENTSINMEMORY")) {
            config.setCacheMaxElements(Cast._int(props.get("MAXELEMENTSINMEMORY")));
        }
        if (props.containsKey("METADATA")) {
            config.setCacheMetadata(Cast._boolean(props.get("METADATA")));
        }
        if (props.containsKey("MAXIDLELAZYEVICTION")) {
            config.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
        }
        if (props.containsKey("MAXELEMENTSCHECK")) {
            config.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
        }
        if (props.containsKey("EVICTIONCHUNKSIZE")) {
            config.setCacheSpoolChunkSize(Cast._int(props.get("EVICTIONCHUNKSIZE")));
        }
    }

    /**
     * Makes the OBJECT, TEMPLATE and QUERY caches of the current application (of the server when
     * there is none) in the engine, those that it does not have yet. They take the engine's
     * settings.
     */
    public static void createDefaultCache(GenericCache cache, CacheConfig config) {
        String appName = getCurrentApplicationName();
        if (appName == null && config != null) {
            appName = config.applicationName;
        }
        List<String> names = Arrays.asList(cache.getAllCacheNames());
        for (int i = 0; i < STANDARD_REGIONS.length; i++) {
            String key = getCacheKey2(null, appName, STANDARD_REGIONS[i], null);
            if (!names.contains(key) && !names.contains(key.replace(" ", "$$"))) {
                cache.createCache(null, STANDARD_REGIONS[i], null, null);
            }
        }
    }

    // ---- monitoring

    /**
     * Should the region be left out of a monitoring listing? The engines' own regions always are;
     * in an application's listing (server false), so are the regions of other applications.
     */
    public static boolean skipRegionForMonitoring(String region, String configFilePath, String appName, boolean server) {
        if (region == null || region.length() == 0) {
            return true;
        }
        String name = region;
        if (name.startsWith("{") && name.endsWith("}")) {
            name = name.substring(1, name.length() - 1);
        }
        if (INTERNAL_REGIONS.contains(name.toLowerCase())) {
            return true;
        }
        if (!server && appName != null && appName.length() > 0 && !name.startsWith(appName)) {
            return true;
        }
        return false;
    }

    /** The name a region is listed under in monitoring: its full cache name, without hash tags. */
    public static String getRegionNameForMonitoring(String region, String appName, GenericCache cache, boolean server) {
        if (region == null) {
            return null;
        }
        String name = region;
        if (name.startsWith("{") && name.endsWith("}")) {
            name = name.substring(1, name.length() - 1);
        }
        if (!server && appName != null) {
            return getTrimmedCacheName(name, appName);
        }
        return name;
    }

    /** One struct per cache of every engine in use (for the monitoring servlet). */
    public static List getAllServerCacheMetatdata() {
        return GenericCacheFactory.getAllServerCacheMetadata();
    }

    /**
     * The caches of one application: its regions with their statistics, and the objects of its
     * object cache.
     */
    public static Map getApplicationCacheMetadata(String appName) {
        Struct result = new Struct();
        GenericCache cache = null;
        Map<String, GenericCache> map = GenericCacheFactory.getCacheManagerMap();
        if (appName != null && map != null) {
            cache = map.get(appName);
        }
        if (cache == null) {
            cache = GenericCacheFactory.getServerWideCache();
        }
        result.put("APPLICATIONNAME", appName == null ? "" : appName);
        result.put("ENGINE", cache.getEngine());
        List regions = new ArrayList();
        try {
            List all = cache.getAllCacheMetadataForMonitoring(true);
            for (Iterator it = all.iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof Map) {
                    Object name = ((Map) o).get("APPLICATIONNAME");
                    if (appName == null || (name != null && name.toString().startsWith(appName))) {
                        regions.add(o);
                    }
                }
            }
        } catch (RuntimeException e) {
            CFLogs.MONITOR_LOG.error(e);
        }
        result.put("REGIONS", regions);
        if (appName != null) {
            try {
                result.put("OBJECT", cache.getObjectCacheMetadata(appName));
                result.put("TEMPLATE", cache.getTemplateCacheMetadata(appName));
            } catch (RuntimeException e) {
                CFLogs.MONITOR_LOG.error(e);
            }
        }
        return result;
    }

    /** The names of the running applications. */
    public static List getAllApplicationList() {
        List names = new ArrayList();
        Enumeration<String> e = ApplicationScopeTracker.getApplicationKeys();
        while (e != null && e.hasMoreElements()) {
            names.add(e.nextElement());
        }
        return names;
    }

    // ---- entries for the tags and functions

    /**
     * A CacheTO for an entry of the current application: region null means the standard region of
     * objectType.
     */
    public static CacheTO newCacheTO(Object id, String region, String objectType) {
        String r = (region == null || region.trim().length() == 0) ? null : region.trim();
        return new CacheTO(id, getCurrentApplicationName(), r, objectType);
    }

    /** A CFML time span (days, as CreateTimeSpan gives) in whole seconds. */
    public static long timespanToSeconds(Object span) {
        if (span == null) {
            return -1;
        }
        if (span instanceof String && ((String) span).trim().length() == 0) {
            return -1;
        }
        double days = Cast._double(span);
        return Math.round(days * 86400.0);
    }

    /** The value as the engines may keep it: the engines that store values outside the JVM need it Serializable. */
    static boolean isStorable(Object value) {
        return value == null || value instanceof Serializable;
    }
}
