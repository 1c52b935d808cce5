/*
 * Adapts Ehcache to the generic cache interface. Entries live in Ehcache caches whose names are
 * built by CacheTagHelper.getCacheKey2 from region, application, object type and this engine's
 * settings-file path. Every operation first goes through getCacheManager, which lazily starts
 * either the static server-wide manager or this engine's own manager under one static lock; reset
 * shuts the manager down so the next call rebuilds it. Missing caches are usually created on the
 * fly from the manager's defaults, so most lookups make a cache instead of failing. Ids are turned
 * into strings with objectToString before any lookup and back with stringToObject when keys are
 * listed.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

/**
 * The Ehcache engine, the default one. The server's caches live in one cache manager, set up
 * from ehcache.xml in the lib directory (a day of life and of idleness and 10000 elements per
 * cache when the file is missing). An application whose cache settings name a settings file gets
 * a cache manager of its own: an Ehcache XML file sets it up; any other file (properties) gives
 * the defaults of its caches.
 */
public class GenericEhcache extends GenericCache {

    /** The settings file of the server's caches, in the lib directory. */
    public static final String CONFIG_FILE = "ehcache.xml";

    /** Ehcache's name for a cache manager whose configuration names none. */
    public static final String SERVER_MANAGER_NAME = "__DEFAULT__";

    /**
     * Static, so one lock serves every engine; it guards this engine's cacheManager and the shared
     * serverManager while they are created or shut down.
     */
    private static final Object managerLock = new Object();
    /**
     * Shared by every engine that has no settings file; null until first use and again after reset
     * by the engine holding it.
     */
    private static CacheManager serverManager;

    /**
     * Null means the engine uses the server manager; when set it also becomes part of every cache
     * key and makes isApplicationSpecificCache true.
     */
    private String configFilePath;
    private String applicationName;
    private CacheManager cacheManager;
    /**
     * Set only together with configFilePath, so it is null for server-wide engines and passed to
     * createDefaultCache as null.
     */
    private CacheConfig cacheConfig;

    static {
        // Only fills the property when it is absent, so a value given at JVM start is kept.
        if (System.getProperty("net.sf.ehcache.skipUpdateCheck") == null) {
            System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
        }
    }

    /**
     * Leaves configFilePath null, so this engine works on the server manager.
     */
    public GenericEhcache() {
    }

    /**
     * The engine of one application; without a settings file it uses the server's cache manager
     * and is not application specific.
     */
    public GenericEhcache(String filePath, String appName) {
        this.applicationName = appName;
        // A null or blank path keeps the engine server-wide; cacheConfig then stays null and no
        // file is read.
        if (filePath != null && filePath.trim().length() > 0) {
            configFilePath = CacheTagHelper.resolveConfigFilePath(filePath.trim());
            cacheConfig = new CacheConfig();
            cacheConfig.applicationName = appName;
            // Fills cacheConfig from the resolved file; createApplicationManager and createCache
            // later copy its idle time, time span, eternal flag and element limit into cache
            // settings.
            CacheTagHelper.readApplicationLevelProperties(configFilePath, cacheConfig, null);
        }
    }

    // ---- the cache manager

    /** The cache manager of this engine, started (again, after a reset) when needed. */
    public CacheManager getCacheManager() {
        synchronized (managerLock) {
            // A manager shut down elsewhere reports a status other than alive and is replaced
            // rather than returned.
            if (cacheManager != null && cacheManager.getStatus() == Status.STATUS_ALIVE) {
                return cacheManager;
            }
            cacheManager = (configFilePath == null) ? getServerManager() : createApplicationManager();
        }
        // Runs outside the lock and only after a manager was just obtained; if it calls back into
        // this engine, getCacheManager returns early because the manager is now alive.
        CacheTagHelper.createDefaultCache(this, cacheConfig);
        return cacheManager;
    }

    /**
     * Called only from getCacheManager while managerLock is held, which keeps two engines from
     * building the server manager at once.
     */
    private static CacheManager getServerManager() {
        if (serverManager != null && serverManager.getStatus() == Status.STATUS_ALIVE) {
            return serverManager;
        }
        Configuration config = null;
        RuntimeService rs = ServiceFactory.getRuntimeService();
        // Without a runtime service there is no lib directory, so the built-in defaults are used.
        File file = rs == null ? null : new File(rs.getLibDir(), CONFIG_FILE);
        if (file != null && file.isFile()) {
            config = ConfigurationFactory.parseConfiguration(file);
        } else {
            config = defaultConfiguration();
        }
        // The name is forced whatever the file declares, so the server manager always has the same
        // name.
        config.setName(SERVER_MANAGER_NAME);
        config.setUpdateCheck(false);
        serverManager = CacheManager.newInstance(config);
        return serverManager;
    }

    /**
     * Called under managerLock with configFilePath and cacheConfig both set by the constructor.
     */
    private CacheManager createApplicationManager() {
        Configuration config;
        if (configFilePath.toLowerCase().endsWith(".xml")) {
            config = ConfigurationFactory.parseConfiguration(new File(configFilePath));
        } else {
            config = defaultConfiguration();
        }
        config.setName("cfapp_" + applicationName);
        config.setUpdateCheck(false);
        // These four values override the default cache settings even when an XML file was parsed,
        // so the application's cache settings win over the file's defaultCache element.
        CacheConfiguration def = config.getDefaultCacheConfiguration();
        def.setTimeToIdleSeconds(cacheConfig.getCacheIdleTime());
        def.setTimeToLiveSeconds(cacheConfig.getCacheTimeSpan());
        def.setEternal(cacheConfig.isCacheEternal());
        def.setMaxEntriesLocalHeap(cacheConfig.getCacheMaxElements());
        return CacheManager.newInstance(config);
    }

    /**
     * No named caches are declared here; every cache made later through addCacheIfAbsent copies
     * this default block (86400 seconds is one day).
     */
    private static Configuration defaultConfiguration() {
        Configuration config = new Configuration();
        CacheConfiguration def = new CacheConfiguration();
        def.setMaxEntriesLocalHeap(10000);
        def.setTimeToIdleSeconds(86400);
        def.setTimeToLiveSeconds(86400);
        def.setEternal(false);
        config.setDefaultCacheConfiguration(def);
        return config;
    }

    // ---- regions

    private static String currentApplication() {
        return CacheTagHelper.getCurrentApplicationName();
    }

    /** The cache of that name, made from the defaults when it is not there yet. */
    private Ehcache region(String name) {
        // Calling getCacheManager here means any region lookup can start or restart the manager.
        CacheManager mgr = getCacheManager();
        Ehcache cache = mgr.getEhcache(name);
        if (cache == null) {
            // addCacheIfAbsent builds the cache from the manager's default configuration and
            // returns the one already registered if another thread added it first.
            cache = mgr.addCacheIfAbsent(name);
            // Statistics are needed for the hit and miss counts reported by getMetadata and
            // putStatistics; caches declared in an XML file and never created here are not
            // switched on.
            cache.setStatisticsEnabled(true);
        }
        return cache;
    }

    private Ehcache getCache(CacheTO xObj, boolean throwError) {
        String key = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
        CacheManager mgr = getCacheManager();
        // A missing custom-named region is an error only when throwError is set; standard regions
        // and a null region are always created.
        if (!mgr.cacheExists(key)) {
            if (throwError && xObj.region != null && !CacheTagHelper.isStandardCacheRegion(xObj.region)) {
                throw new CacheExceptions.CacheNotFoundException(xObj.region);
            }
            createCache(xObj.region, xObj.objecttype, xObj.directory, null);
            // createCache built its name from the current application, so the key is recomputed
            // with that application when the caller gave none; region() creates the cache if the
            // names still differ.
            key = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname != null ? xObj.appname : currentApplication(),
                    xObj.objecttype, configFilePath);
        }
        return region(key);
    }

    public Object getMetadata() {
        return null;
    }

    public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
        // A blank name is rejected, while null stands for a standard type cache.
        if (mgrKey != null && mgrKey.trim().length() == 0) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
        String key = CacheTagHelper.getCacheKey2(mgrKey, currentApplication(), objType, configFilePath);
        Ehcache cache = region(key);
        // Explicit properties win; otherwise the application's settings apply, and a server-wide
        // engine with no properties keeps the manager defaults. An existing cache is reconfigured
        // the same way.
        if (properties != null) {
            setPropertyOnCache(cache, properties);
        } else if (cacheConfig != null) {
            CacheConfiguration c = cache.getCacheConfiguration();
            c.setTimeToIdleSeconds(cacheConfig.getCacheIdleTime());
            c.setTimeToLiveSeconds(cacheConfig.getCacheTimeSpan());
            c.setEternal(cacheConfig.isCacheEternal());
            c.setMaxEntriesLocalHeap(cacheConfig.getCacheMaxElements());
        }
        return cache;
    }

    public boolean cacheExists(String region) {
        return cacheExists(region, "OBJECT");
    }

    public boolean cacheExists(String region, String type) {
        // Outside a request there is no current application, so the region is taken as the full
        // cache name.
        String key = region;
        if (FusionContext.getCurrent() != null) {
            key = CacheTagHelper.getCacheKey2(region, currentApplication(), type, configFilePath);
        }
        // getAllCacheNames may start the manager, so this check never runs against a stopped one.
        return Arrays.asList(getAllCacheNames()).contains(key);
    }

    public void setCacheProperties(Map map, String region) {
        if (map == null) {
            return;
        }
        String appName = currentApplication();
        // With no OBJECTTYPE the call affects all three standard caches.
        String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
        if (region == null && CacheTagHelper.isStandardCacheRegion(objectType)) {
            region = objectType;
        }
        // For ALL, the OBJECT, TEMPLATE and QUERY caches of the current application each receive
        // the same settings and are created if missing.
        if (region == null && "ALL".equalsIgnoreCase(objectType)) {
            String[] types = { "OBJECT", "TEMPLATE", "QUERY" };
            for (int i = 0; i < types.length; i++) {
                setPropertyOnCache(region(CacheTagHelper.getCacheKey2(null, appName, types[i], configFilePath)), map);
            }
            return;
        }
        if (region == null) {
            throw new CacheExceptions.CacheNotFoundException(objectType);
        }
        if (!CacheTagHelper.isStandardCacheRegion(region) && !cacheExists(region)) {
            throw new CacheExceptions.CacheNotFoundException(region);
        }
        // A standard region such as QUERY is looked up with the OBJECT type; for example
        // OBJECTTYPE TEMPLATE and no region gives getCacheKey2("TEMPLATE", app, "OBJECT", path).
        setPropertyOnCache(region(CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath)), map);
    }

    /**
     * Applies what can change on a live cache: lifetimes, the eternal flag, the element limits
     * and the eviction policy. A setting Ehcache refuses on a live cache is logged.
     */
    private void setPropertyOnCache(Ehcache cache, Map props) {
        // The case-insensitive copy lets keys such as timeToLiveSeconds match the upper-case names
        // below.
        Map map = new CaseInsensitiveHashtable(props);
        CacheConfiguration c = cache.getCacheConfiguration();
        // One try covers every setting, so the first value Ehcache refuses stops the ones after
        // it; MAXENTRIESLOCALHEAP is applied after MAXELEMENTSINMEMORY and wins when both are
        // given.
        try {
            if (map.get("TIMETOLIVESECONDS") != null) {
                c.setTimeToLiveSeconds(Cast._long(map.get("TIMETOLIVESECONDS")));
            }
            if (map.get("TIMETOIDLESECONDS") != null) {
                c.setTimeToIdleSeconds(Cast._long(map.get("TIMETOIDLESECONDS")));
            }
            if (map.get("ETERNAL") != null) {
                c.setEternal(Cast._boolean(map.get("ETERNAL")));
            }
            if (map.get("MAXELEMENTSINMEMORY") != null) {
                c.setMaxEntriesLocalHeap(Cast._long(map.get("MAXELEMENTSINMEMORY")));
            }
            if (map.get("MAXENTRIESLOCALHEAP") != null) {
                c.setMaxEntriesLocalHeap(Cast._long(map.get("MAXENTRIESLOCALHEAP")));
            }
            if (map.get("MAXELEMENTSONDISK") != null) {
                c.setMaxEntriesLocalDisk(Cast._long(map.get("MAXELEMENTSONDISK")));
            }
            if (map.get("MEMORYEVICTIONPOLICY") != null) {
                c.setMemoryStoreEvictionPolicy(map.get("MEMORYEVICTIONPOLICY").toString());
            }
        } catch (RuntimeException e) {
            CFLogs.APPLICATION_LOG.warn("Cache " + cache.getName() + ": a property could not be changed: " + e.getMessage());
        }
        // Disk settings are never applied here, only reported in the log.
        if (map.get("OVERFLOWTODISK") != null || map.get("DISKPERSISTENT") != null || map.get("DISKSTORE") != null) {
            CFLogs.APPLICATION_LOG.warn("Cache " + cache.getName()
                    + ": disk settings are taken from the cache configuration file and cannot change on a live cache.");
        }
    }

    public void setMaxElementsInMemory(String cacheKey, int count) {
        CacheManager mgr = getCacheManager();
        // cacheKey is a full cache name, not a region; a null or unknown name changes nothing.
        if (cacheKey != null && mgr.cacheExists(cacheKey)) {
            mgr.getEhcache(cacheKey).getCacheConfiguration().setMaxEntriesLocalHeap(count);
        }
    }

    // ---- entries

    public Object get(CacheTO xObj, boolean throwError, Long within) {
        // Replaces the caller's id with its string form, which is the form every entry is stored
        // under.
        xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
        Ehcache cache = getCache(xObj, throwError);
        // getQuiet reads without counting a hit or touching the access time.
        Element e = xObj.getQuiet ? cache.getQuiet(xObj.id) : cache.get(xObj.id);
        if (e == null) {
            return null;
        }
        // within is in milliseconds from creation: created at 1000 with within 500, a read at 1500
        // returns null. The entry itself stays in the cache.
        if (within != null && System.currentTimeMillis() >= e.getCreationTime() + within.longValue()) {
            return null;
        }
        return e.getObjectValue();
    }

    public Object get(CacheTO xObj, boolean throwError) {
        xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
        Ehcache cache = getCache(xObj, throwError);
        Element e = xObj.getQuiet ? cache.getQuiet(xObj.id) : cache.get(xObj.id);
        if (e == null) {
            return null;
        }
        // A template entry older than its page file reads as missing so the page is run again;
        // quiet reads skip this check.
        if (!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype)) {
            try {
                // Any failure here, including having no current request, leaves the entry valid.
                long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
                if (lastModified > e.getLatestOfCreationAndUpdateTime()) {
                    return null;
                }
            } catch (Exception ex) {
                // the page's time is not known: the entry stands
            }
        }
        return e.getObjectValue();
    }

    public void put(CacheTO xObj, boolean throwOnError) {
        xObj.id = CacheTagHelper.objectToString(xObj.id);
        Ehcache cache = getCache(xObj, throwOnError);
        Element e = new Element(xObj.id, xObj.value);
        // Both times at zero makes the entry eternal; otherwise only positive times are set, and
        // the rest follow the cache's settings.
        if (xObj.eternal || (xObj.timetoidle == 0 && xObj.timetoLive == 0)) {
            e.setEternal(true);
        } else {
            if (xObj.timetoidle > 0) {
                // Element takes int seconds, so larger values are capped at Integer.MAX_VALUE.
                e.setTimeToIdle((int) Math.min(xObj.timetoidle, Integer.MAX_VALUE));
            }
            if (xObj.timetoLive > 0) {
                e.setTimeToLive((int) Math.min(xObj.timetoLive, Integer.MAX_VALUE));
            }
        }
        cache.put(e);
    }

    public boolean remove(CacheTO xObj) {
        // A missing custom region throws here, before any removal.
        Ehcache cache = getCache(xObj, true);
        if (xObj.id == null) {
            // A null id clears the whole cache only for a non-exact remove; an exact remove of a
            // null id removes nothing and returns false.
            if (!xObj.exact) {
                cache.removeAll();
                return true;
            }
            return false;
        }
        Object key = CacheTagHelper.objectToString((Serializable) xObj.id);
        if (xObj.exact) {
            return cache.remove(key);
        }
        // Pattern removal needs a string key; other ids remove nothing.
        if (!(key instanceof String)) {
            return false;
        }
        boolean removed = false;
        String match = CacheTagHelper.createMatchCriteria((String) key);
        List keys = cache.getKeys();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object k = it.next();
            // Both sides go through createMatchCriteria and REFindNoCase, so a key matches when
            // the pattern is found anywhere in it, ignoring case; keys that are not strings are
            // skipped.
            if (k instanceof String && CFPage.REFindNoCase(match, CacheTagHelper.createMatchCriteria((String) k)).intValue() > 0) {
                removed |= cache.remove(k);
            }
        }
        return removed;
    }

    public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
        Ehcache cache = getCache(xObj, true);
        // getKeysWithExpiryCheck leaves out expired entries at the cost of checking each one;
        // getKeys may still list them.
        List keys = accurate ? cache.getKeysWithExpiryCheck() : cache.getKeys();
        List<Object> ids = new ArrayList<Object>(keys.size());
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object k = it.next();
            ids.add(k instanceof String ? CacheTagHelper.stringToObject((String) k) : k);
        }
        return ids;
    }

    public long getUpdateTimeOfElement(CacheTO xObj) {
        // Working on a copy keeps the caller's id unchanged; throwError false means a missing
        // region is created, so the answer is 0 rather than an error.
        CacheTO to = copy(xObj);
        to.id = CacheTagHelper.objectToString((Serializable) xObj.id);
        Element e = getCache(to, false).getQuiet(to.id);
        return e == null ? 0 : e.getLatestOfCreationAndUpdateTime();
    }

    private static CacheTO copy(CacheTO xObj) {
        CacheTO to = new CacheTO(xObj.id, xObj.appname, xObj.region, xObj.objecttype);
        to.getQuiet = true;
        return to;
    }

    public Map getMetadata(CacheTO xObj) {
        // An absent entry gives this empty map rather than null.
        Map<String, Object> result = new CaseInsensitiveHashtable();
        xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
        Ehcache cache = getCache(xObj, true);
        Element e = cache.getQuiet(xObj.id);
        if (e == null) {
            return result;
        }
        CacheConfiguration c = cache.getCacheConfiguration();
        // An element with its own lifespan reports it; otherwise the cache's settings are
        // reported, and an eternal element reports 0 for both.
        long ttl = e.usesCacheDefaultLifespan() ? c.getTimeToLiveSeconds() : e.getTimeToLive();
        long tti = e.usesCacheDefaultLifespan() ? c.getTimeToIdleSeconds() : e.getTimeToIdle();
        if (e.isEternal()) {
            ttl = 0;
            tti = 0;
        }
        result.put("TIMESPAN", Long.valueOf(ttl));
        result.put("IDLETIME", Long.valueOf(tti));
        result.put("SIZE", Long.valueOf(CacheTagHelper.getSerializedSize(e.getObjectValue())));
        result.put("HITCOUNT", Long.valueOf(e.getHitCount()));
        result.put("CREATEDTIME", new OleDateTime(e.getCreationTime()));
        // A never-read element has a zero access time, so its creation time is shown as the last
        // hit.
        long lastAccess = e.getLastAccessTime() > 0 ? e.getLastAccessTime() : e.getCreationTime();
        result.put("LASTHIT", new OleDateTime(lastAccess));
        result.put("LASTUPDATED", new OleDateTime(e.getLatestOfCreationAndUpdateTime()));
        // These counts cover the whole cache, not this element.
        result.put("CACHE_HITCOUNT", Long.valueOf(cache.getStatistics().getCacheHits()));
        result.put("CACHE_MISSCOUNT", Long.valueOf(cache.getStatistics().getCacheMisses()));
        result.put("NAME", CacheTagHelper.getTrimmedCacheName(cache.getName(), xObj.appname));
        return result;
    }

    // ---- listings

    public List getObjectCacheMetadata(String appName) {
        return getTypeMetadata(appName, "OBJECT");
    }

    public List getTemplateCacheMetadata(String appName) {
        return getTypeMetadata(appName, "TEMPLATE");
    }

    /** One struct per application holding a cache of that type (only appName's when given). */
    private List getTypeMetadata(String appName, String type) {
        List result = new ArrayList();
        // A given application always yields one struct, even when it has no cache yet, since
        // perAppMetadata creates it through region().
        if (appName != null) {
            result.add(perAppMetadata(appName.trim(), type));
            return result;
        }
        String[] names = getAllCacheNames();
        for (int i = 0; i < names.length; i++) {
            // Cache names ending in the type give the application as the text before it: for
            // "shopOBJECT", lastIndexOf("OBJECT") is 4 and the name is "shop".
            int at = names[i].lastIndexOf(type);
            if (at > -1 && names[i].endsWith(type)) {
                result.add(perAppMetadata(names[i].substring(0, at), type));
            }
        }
        return result;
    }

    private Struct perAppMetadata(String appName, String type) {
        Struct result = new Struct();
        Ehcache cache = region(CacheTagHelper.getCacheKey2(null, appName, type, configFilePath));
        List objects = new ArrayList();
        long size = 0;
        // getQuiet keeps this listing out of hit counts and access times; keys whose entry is gone
        // by the time of the read are skipped.
        for (Iterator it = cache.getKeys().iterator(); it.hasNext();) {
            Element e = cache.getQuiet(it.next());
            if (e == null) {
                continue;
            }
            long s = CacheTagHelper.getSerializedSize(e.getObjectValue());
            size += s;
            // The per-id list is built only for the OBJECT type; every type still gets the summed
            // size.
            if ("OBJECT".equals(type)) {
                Struct o = new Struct();
                o.put("ID", e.getObjectKey() instanceof String ? CacheTagHelper.stringToObject((String) e.getObjectKey()) : e.getObjectKey());
                o.put("SIZE", Long.valueOf(s));
                o.put("HITCOUNT", Long.valueOf(e.getHitCount()));
                objects.add(o);
            }
        }
        if ("OBJECT".equals(type)) {
            result.put("OBJECTS", objects);
        }
        putStatistics(result, cache, size);
        result.put("APPLICATIONNAME", appName);
        return result;
    }

    private static void putStatistics(Map result, Ehcache cache, long size) {
        long hits = cache.getStatistics().getCacheHits();
        long misses = cache.getStatistics().getCacheMisses();
        result.put("CACHE_HITCOUNT", Long.valueOf(hits));
        result.put("CACHE_MISSCOUNT", Long.valueOf(misses));
        // hits over all lookups, 0.0 when there are no hits (which also avoids 0/0); 3 hits and 1
        // miss give 0.75.
        result.put("HITRATIO", Double.valueOf(hits == 0 ? 0.0 : (double) hits / (hits + misses)));
        // NUMBER counts elements, while CACHESIZE is the summed serialized size.
        result.put("NUMBER", Long.valueOf(cache.getSize()));
        result.put("CACHESIZE", Long.valueOf(size));
    }

    public List getCacheProperties(String region) {
        List result = new ArrayList();
        String appName = currentApplication();
        // Without a region the three standard caches of the current application are listed in this
        // order.
        if (region == null) {
            result.add(properties(appName, "OBJECT"));
            result.add(properties(appName, "TEMPLATE"));
            result.add(properties(appName, "QUERY"));
        } else {
            result.add(properties(appName, region));
        }
        return result;
    }

    private Struct properties(String appName, String region) {
        boolean standard = CacheTagHelper.isStandardCacheRegion(region);
        // An unknown custom region throws; standard regions are created if missing.
        if (!standard && !cacheExists(region)) {
            throw new CacheExceptions.CacheNotFoundException(region);
        }
        Ehcache cache = region(CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath));
        CacheConfiguration c = cache.getCacheConfiguration();
        Struct s = new Struct();
        // Standard regions report their upper-cased name as type and name, custom ones report ANY;
        // all values are strings.
        s.put("OBJECTTYPE", standard ? region.trim().toUpperCase() : "ANY");
        s.put("NAME", standard ? region.trim().toUpperCase() : CacheTagHelper.getTrimmedCacheName(cache.getName(), appName));
        s.put("MAXELEMENTSINMEMORY", String.valueOf(c.getMaxEntriesLocalHeap()));
        s.put("TIMETOLIVESECONDS", String.valueOf(c.getTimeToLiveSeconds()));
        s.put("TIMETOIDLESECONDS", String.valueOf(c.getTimeToIdleSeconds()));
        s.put("ETERNAL", String.valueOf(c.isEternal()));
        s.put("OVERFLOWTODISK", String.valueOf(c.isOverflowToDisk()));
        s.put("DISKPERSISTENT", String.valueOf(c.isDiskPersistent()));
        s.put("MAXELEMENTSONDISK", String.valueOf(c.getMaxEntriesLocalDisk()));
        s.put("MEMORYEVICTIONPOLICY", String.valueOf(c.getMemoryStoreEvictionPolicy()));
        return s;
    }

    public void clearCache(String region) {
        CacheManager mgr = getCacheManager();
        List<String> names = new ArrayList<String>();
        // The region is first tried as a literal cache name.
        names.add(region);
        // A server-wide engine clearing a standard region also clears that region in every tracked
        // application; names with no cache are skipped, and the caches themselves are kept.
        if (!isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(region)) {
            Enumeration<String> apps = ApplicationScopeTracker.getApplicationKeys();
            while (apps != null && apps.hasMoreElements()) {
                names.add(CacheTagHelper.getCacheKey2(region, apps.nextElement(), null, configFilePath));
            }
        }
        for (String name : names) {
            if (name != null && mgr.cacheExists(name)) {
                mgr.getEhcache(name).removeAll();
            }
        }
    }

    public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
        ArrayList result = new ArrayList();
        String[] names = getAllCacheNames();
        for (int i = 0; i < names.length; i++) {
            // CacheTagHelper decides, from the server flag and this engine's file and application,
            // which caches belong in the listing.
            if (CacheTagHelper.skipRegionForMonitoring(names[i], configFilePath, applicationName, server)) {
                continue;
            }
            Ehcache cache = region(names[i]);
            Struct s = new Struct();
            s.put("APPLICATIONNAME", CacheTagHelper.getRegionNameForMonitoring(names[i], applicationName, this, server));
            s.put("ENGINE", getEngine());
            long size = 0;
            // Sizes are summed with quiet reads so monitoring does not change hit counts.
            for (Iterator it = cache.getKeys().iterator(); it.hasNext();) {
                Element e = cache.getQuiet(it.next());
                if (e != null) {
                    size += CacheTagHelper.getSerializedSize(e.getObjectValue());
                }
            }
            putStatistics(s, cache, size);
            result.add(s);
        }
        return result;
    }

    public void removeCache(String cacheName) {
        if (cacheName == null) {
            return;
        }
        // Standard regions can only be cleared, never removed.
        if (CacheTagHelper.isStandardCacheRegion(cacheName)) {
            throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
        }
        if (!cacheExists(cacheName)) {
            throw new CacheExceptions.CacheNotFoundException(cacheName);
        }
        String key = CacheTagHelper.getCacheKey2(cacheName, currentApplication(), "OBJECT", configFilePath);
        // Removes the cache and all its entries from the manager, unlike clearCache which empties
        // it.
        getCacheManager().removeCache(key);
    }

    public String[] getAllCacheNames() {
        // Reads the field without the lock as a fast path; a missing or stopped manager goes
        // through getCacheManager.
        CacheManager mgr = cacheManager;
        if (mgr == null || mgr.getStatus() != Status.STATUS_ALIVE) {
            mgr = getCacheManager();
        }
        return mgr.getCacheNames();
    }

    public boolean isApplicationSpecificCache() {
        return configFilePath != null;
    }

    public Object getCache(String appname, String objecttype, String key) {
        // Creates the cache if it does not exist yet.
        return region(CacheTagHelper.getCacheKey2(key, appname, objecttype, configFilePath));
    }

    /**
     * Shuts the cache manager down, dropping every entry; the next use starts it again from its
     * settings file.
     */
    public void reset() {
        // Holding the lock keeps getCacheManager from handing out the manager while it is shut
        // down.
        synchronized (managerLock) {
            CacheManager mgr = cacheManager;
            cacheManager = null;
            if (mgr != null && mgr.getStatus() == Status.STATUS_ALIVE) {
                mgr.shutdown();
            }
            // Clearing the shared reference makes the next server-wide engine build a fresh
            // manager; engines still holding the old one see it not alive and fetch the new one.
            if (mgr == serverManager) {
                serverManager = null;
            }
        }
    }

    public String getEngine() {
        return "Ehcache";
    }

}
