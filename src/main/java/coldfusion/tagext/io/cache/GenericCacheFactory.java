/*
 * Chooses and holds the GenericCache implementation that backs caching for the current request.
 * getCache reads the request's application name; if that application has a tracked scope, a cache
 * is built once from its cache settings (engine plus a config file path or config map) and stored
 * in cacheManagerMap. Otherwise it returns the single server-wide cache from getServerWideCache,
 * whose engine comes from the runtime service. setCacheType drops the server-wide instance and the
 * non-application-specific map entries so they are rebuilt, and stopCacheManager, resetCache and
 * getAllServerCacheMetadata walk the same map plus the server-wide instance.
 */
package coldfusion.tagext.io.cache;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.custom.GenericCustomCache;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;
import coldfusion.tagext.io.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.memcached.GenericMemcachedCache;
import coldfusion.tagext.io.cache.redis.GenericRedisCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

public class GenericCacheFactory {

    /**
     * Code getCache uses for an engine name missing from cacheEngineMap, which sends it to
     * createCustomCache.
     */
    private static final int CACHETYPE_UNKNOWN = -1;
    public static final int EHCACHE_TYPE = 0; // default cache type
    public static final int JCS_TYPE = 1;
    public static final int REDIS_TYPE = 2;
    public static final int MEMCACHED_TYPE = 3;
    /**
     * Maps an application's engine setting to a type code; a name missing here is treated as a
     * custom engine.
     */
    public static CaseInsensitiveHashtable cacheEngineMap = new CaseInsensitiveHashtable();
    static {
        cacheEngineMap.put("jcs", JCS_TYPE);
        cacheEngineMap.put("ehcache", EHCACHE_TYPE);
        cacheEngineMap.put("redis", REDIS_TYPE);
        cacheEngineMap.put("memcached", MEMCACHED_TYPE);
    }
    public static final String CACHE_SETTINGS = "cache";
    private static final String CACHE_CONFIG = "configfile";
    private static final String CACHE_ENGINE = "engine";
    public static final String CACHE_QUERY_SIZE = "querysize";
    public static final String USE_INTERNAL_QUERY_CACHE = "useinternalquerycache";

    /**
     * Overwritten on each getCacheType call with the runtime service's value.
     */
    private static int currentCacheType = -1;

    /**
     * Server-wide cache created lazily; volatile so the double-checked creation in
     * getServerWideCache publishes a fully built instance.
     */
    private static volatile GenericCache currentCacheImpl = null;

    /**
     * Per-application caches keyed by application name; null until the first getCache call with a
     * named application, so every reader checks for null.
     */
    private static volatile Map<String, GenericCache> cacheManagerMap = null;
    protected static Logger logger = CFLogs.MONITOR_LOG;

    static {
        // Points Ehcache's sizeof filter property at a resource inside the code location holding
        // this class; URL decoding turns escapes such as %20 back into characters so the path is
        // usable. A failure is only logged, so class loading still completes.
        try {
            // overriding the sizeof filter so that we don't have to deploy the huge cf ear to exclude them.
            URL url = GenericCacheFactory.class.getProtectionDomain().getCodeSource().getLocation();
            String jarPath = URLDecoder.decode(url.getFile(), "UTF-8");
            System.setProperty("net.sf.ehcache.sizeof.filter", "jar:file:" + jarPath + "!/coldfusion/tagext/io/cache/ehcache/cf-sizeof.filter");
        } catch (Exception ex) {
            logger.error("CF Built-in sizeof filter could not be loaded", ex);
        }
    }
    /**
     * Custom caches keyed by engine name and shared by all applications naming that engine; only
     * the synchronized createCustomCache touches it.
     */
    private static Map<String, GenericCache> customCacheMap = new HashMap<>();

    public static ArrayList getAllServerCacheMetadata() {
        // Gathers monitoring metadata from each per-application cache and from the server-wide
        // cache, logging and skipping any that throws, then keeps only the first struct per
        // APPLICATIONNAME; structs with no APPLICATIONNAME are all kept.
        ArrayList list = new ArrayList();

        if (cacheManagerMap != null) {
            for (Map.Entry<String, GenericCache> entry : cacheManagerMap.entrySet()) {
                GenericCache cache = entry.getValue();
                try {
                    list.addAll(cache.getAllCacheMetadataForMonitoring(true));
                } catch (Throwable t) {
                    logger.error(t);
                }
            }

        }

        try {
            // This creates the server-wide cache if it does not exist yet.
            list.addAll(GenericCacheFactory.getServerWideCache().getAllCacheMetadataForMonitoring(true));
        } catch (Throwable t) {
            logger.error(t);
        }

        //check for duplicates in list. If 2 or more application caches are active, CF returns the same regions in both the caches. 
        //This is needed to avoid that.
        Iterator iter = list.iterator();
        ArrayList finalList = new ArrayList();
        Set<String> regions = new HashSet<String>();
        while (iter.hasNext()) {
            Struct s = (Struct) iter.next();
            String region = (String) s.get("APPLICATIONNAME");
            if (region != null) {
                if (regions.contains(region)) {
                    continue;
                }
            }
            regions.add(region);
            finalList.add(s);
        }

        return finalList;
    }

    public static GenericCache getCache() {
        // Check for application name/applicationmetadata before returning anything
        GenericCache temp;

        // Without a FusionContext, or without a non-empty application name, the server-wide cache
        // is returned.
        FusionContext context = FusionContext.getCurrent();
        int cacheType = EHCACHE_TYPE;
        String appName = "";
        if (context != null) {
            appName = context.getApplicationName();
            // The name from the context's cache configuration is used only when the context
            // reports no application name.
            if (appName == null && context.cacheConfig.applicationName != null) {
                appName = context.cacheConfig.applicationName;
            }
            if (appName != null && !appName.equals("")) {
                // Double-checked creation: two threads may both see null, but only one creates the
                // map under the class lock.
                if (cacheManagerMap == null) {
                    synchronized (GenericCacheFactory.class) {
                        if (cacheManagerMap == null) {
                            cacheManagerMap = new ConcurrentHashMap<String, GenericCache>();
                        }
                    }
                }
                temp = cacheManagerMap.get(appName);
                if (temp != null) {
                    return temp;
                }
                // An application without a tracked scope is not stored here and gets the
                // server-wide cache.
                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                if (appScope != null) {
                    Map settingsMap = appScope.getApplicationSettingsMap();
                    Map cacheSettings = (Map) settingsMap.get(CACHE_SETTINGS);
                    String cacheConfigPath = null;
                    String engine = null;
                    Map configMap = null;

                    if (cacheSettings != null) {
                        // "configfile" wins over "config"; "config" counts as the path only when
                        // it is a String and as configMap only when it is a Map, so a struct given
                        // as config leaves cacheConfigPath null and sets configMap.
                        cacheConfigPath = (String) cacheSettings.get(CACHE_CONFIG);
                        if (null == cacheConfigPath) {
                            cacheConfigPath = cacheSettings.get("config") instanceof String ? (String) cacheSettings.get("config") : null; //this could be resources map
                        }
                        engine = (String) cacheSettings.get(CACHE_ENGINE);
                        Object config = cacheSettings.get("config");
                        if (null != config && config instanceof Map) {
                            configMap = (Map) config;
                        }
                    }
                    int ct = 0;
                    // With no engine setting the server's cache type is used; for example engine
                    // "redis" maps to 2 and builds a GenericRedisCache after the feature check,
                    // while an unlisted name becomes CACHETYPE_UNKNOWN.
                    if (engine == null) {
                        ct = getCacheType();
                    } else {
                        if (null == cacheEngineMap.get(engine)) {
                            ct = CACHETYPE_UNKNOWN;
                        } else {
                            ct = (int) cacheEngineMap.get(engine);
                        }
                    }

                    switch (ct) {
                        case GenericCacheFactory.EHCACHE_TYPE:
                            temp = new GenericEhcache(cacheConfigPath, appName);
                            break;
                        case GenericCacheFactory.JCS_TYPE:
                            temp = new GenericJCSCache(cacheConfigPath, appName, configMap);
                            break;
                        case GenericCacheFactory.REDIS_TYPE:
                            // Redis and Memcached need the cache_new_engines feature; otherwise
                            // CachingFeatureNotAvailableException propagates and nothing is stored
                            // for the application.
                            checkForEnterpriseAccess();
                            temp = new GenericRedisCache(cacheConfigPath, appName, configMap);
                            break;
                        case GenericCacheFactory.MEMCACHED_TYPE:
                            checkForEnterpriseAccess();
                            temp = new GenericMemcachedCache(cacheConfigPath, appName, configMap);
                            break;
                        default:
                            // Every other code, CACHETYPE_UNKNOWN included, goes to a custom cache
                            // for the engine name.
                            temp = createCustomCache(engine);
                    }
                    // If another thread stored a cache for this application first, that one is
                    // returned and the instance built here is not kept.
                    GenericCache prev = cacheManagerMap.putIfAbsent(appName, temp);
                    return prev != null ? prev : temp;
                }

            }
        }
        return getServerWideCache();

    }

    private static void checkForEnterpriseAccess() {
        if (!FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.cache_new_engines)) {
            throw new CachingFeatureNotAvailableException(EFRConstants.cache_new_engines);
        }
    }

    /**
     * Synchronized because customCacheMap is a plain HashMap; one instance per engine name is
     * created and then reused.
     */
    private static synchronized GenericCache createCustomCache(String engine) {
        GenericCache customCache = customCacheMap.get(engine);
        if (customCache == null) {
            customCache = new GenericCustomCache(engine);
            customCacheMap.put(engine, customCache);
        }
        return customCache;
    }

    public static synchronized void setCacheType(int type) {
        // Ehcache and JCS need no feature check; other type codes require cache_new_engines.
        if (type != GenericCacheFactory.EHCACHE_TYPE && type != GenericCacheFactory.JCS_TYPE) {
            checkForEnterpriseAccess();
        }
        //reset currentCacheImple instance to null as cache type changed.
        currentCacheImpl = null;
        // Clearing currentCacheImpl makes the next getServerWideCache build a new instance, with
        // its engine chosen by getCacheType, which reads the runtime service.
        currentCacheType = type;

        //remove all server wide applications from cacheManagerMap to ensure new settings are used even for apps without cachesettings
        if (null != cacheManagerMap) {
            // Entries whose cache is not application specific are removed so getCache rebuilds
            // them; application-specific entries stay.
            List<String> serverApps = new ArrayList<String>();
            Iterator<Map.Entry<String, GenericCache>> iterator = cacheManagerMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GenericCache> entry = iterator.next();
                GenericCache value = entry.getValue();
                if (!value.isApplicationSpecificCache()) {
                    serverApps.add(entry.getKey());
                }
            }
            for (String app : serverApps) {
                cacheManagerMap.remove(app);
            }
        }
    }

    /**
     * Re-reads the server cache type from the runtime service on every call and records it in
     * currentCacheType.
     */
    public static synchronized int getCacheType() {
        //TODO: check if it is better to return for "enterpriseonly" cacheTypes like redis or memcached.
        currentCacheType = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getServerCacheType();
        return currentCacheType;
    }

    public static Map<String, GenericCache> getCacheManagerMap() {
        // Returns the live map itself, which is null before the first per-application cache is
        // created.
        return cacheManagerMap;
    }

    public static GenericCache getServerWideCache() {
        // Reads the volatile field once and takes the lock only when it is null, re-checking
        // inside so only one instance is created; unknown type codes fall back to Ehcache.
        GenericCache impl = currentCacheImpl;
        if (impl == null) {
            synchronized (GenericCacheFactory.class) {
                if (currentCacheImpl == null) {
                    switch (getCacheType()) {
                        case GenericCacheFactory.EHCACHE_TYPE:
                            currentCacheImpl = new GenericEhcache();
                            break;
                        case GenericCacheFactory.JCS_TYPE:
                            currentCacheImpl = new GenericJCSCache();
                            break;
                        case GenericCacheFactory.REDIS_TYPE:
                            currentCacheImpl = new GenericRedisCache();
                            break;
                        case GenericCacheFactory.MEMCACHED_TYPE:
                            currentCacheImpl = new GenericMemcachedCache();
                            break;
                        default:
                            currentCacheImpl = new GenericEhcache();
                    }
                }
                impl = currentCacheImpl;
            }
        }
        return impl;
    }

    public static void stopCacheManager(String application) {
        // Only Ehcache-backed entries are shut down, and only when their manager is alive and not
        // named "__DEFAULT__"; just those are removed from the map, and any exception is logged to
        // the server log.
        if (application != null && cacheManagerMap != null) {
            GenericCache cacheManager = cacheManagerMap.get(application);
            try {
                if (cacheManager instanceof GenericEhcache) {
                    GenericEhcache mgr = (GenericEhcache) cacheManager;
                    CacheManager ehcacheManager = mgr.getCacheManager();
                    if (ehcacheManager != null && !ehcacheManager.getName().equals("__DEFAULT__")) {
                        if (ehcacheManager.getStatus().equals(Status.STATUS_ALIVE)) {
                            ehcacheManager.shutdown();
                            cacheManagerMap.remove(application);
                        }
                    }
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("Failed to shutdown cache manager for application " + application + " - " + e);
            }
        }
    }

    /**
     * Resets each per-application cache and the server-wide cache whose class matches cacheType;
     * e.g. REDIS_TYPE resets only GenericRedisCache instances. A null currentCacheImpl fails every
     * instanceof test and is skipped.
     */
    public static void resetCache(int cacheType) {
        // call reset on all cache instances to reset cahced data.
        if (cacheManagerMap != null) {
            Iterator<Map.Entry<String, GenericCache>> iterator = cacheManagerMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GenericCache> entry = iterator.next();
                GenericCache cache = entry.getValue();
                resetCache(cache, cacheType);
            }
        }
        resetCache(currentCacheImpl, cacheType);
    }

    private static void resetCache(GenericCache cache, int cacheType) {
        if (cacheType == GenericCacheFactory.EHCACHE_TYPE) {
            if (cache instanceof GenericEhcache) {
                cache.reset();
            }
        }
        if (cacheType == GenericCacheFactory.MEMCACHED_TYPE) {
            if (cache instanceof GenericMemcachedCache) {
                cache.reset();
            }
        }
        if (cacheType == GenericCacheFactory.REDIS_TYPE) {
            if (cache instanceof GenericRedisCache) {
                cache.reset();
            }
        }
        if (cacheType == GenericCacheFactory.JCS_TYPE) {
            if (cache instanceof GenericJCSCache) {
                cache.reset();
            }
        }
    }

    public static class CachingFeatureNotAvailableException extends ApplicationException {

        public String featureName;

        public CachingFeatureNotAvailableException(int featureCode) {
            // Stores the feature name that EFRConstants gives for the feature code passed in.
            this.featureName = EFRConstants.getFeatureName(featureCode);
        }
    }
}
