package coldfusion.tagext.io.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cache engine as the cache tags and functions see it. Each engine keeps named caches
 * (regions); the standard ones, OBJECT, TEMPLATE and QUERY, exist for every application and are
 * made on demand. An entry is addressed by a CacheTO: the application, the region or object
 * type, and the id.
 */
public abstract class GenericCache {

    /** Engine-wide metadata, or null when the engine has none. */
    public abstract Object getMetadata();

    /**
     * Applies a properties struct (TIMETOLIVESECONDS, TIMETOIDLESECONDS, ETERNAL,
     * MAXELEMENTSINMEMORY, OBJECTTYPE, ...) to a region, or to the standard regions when region is
     * null.
     */
    public abstract void setCacheProperties(Map map, String region);

    /**
     * Creates the region mgrKey (null: the standard region of objType) of the current application
     * and returns the engine's handle of it.
     */
    public abstract Object createCache(String mgrKey, String objType, String diskStore, Map properties);

    public abstract boolean cacheExists(String region);

    /** The value, or null when absent or created longer than within milliseconds ago. */
    public abstract Object get(CacheTO xObj, boolean throwError, Long within);

    public abstract Object get(CacheTO xObj, boolean throwError);

    /** HITCOUNT, TIMESPAN, IDLETIME, SIZE, CREATEDTIME, LASTHIT, LASTUPDATED, CACHE_HITCOUNT, ... */
    public abstract Map getMetadata(CacheTO xObj);

    public abstract List getObjectCacheMetadata(String appName);

    public abstract List getTemplateCacheMetadata(String appName);

    /** The ids in the region; accurate leaves out the expired ones. */
    public abstract List<Object> getAllCacheIds(CacheTO xObj, boolean accurate);

    public abstract void setMaxElementsInMemory(String cacheKey, int count);

    /**
     * Removes the entry of xObj.id; when exact is false the id is a pattern, and a null id with
     * exact false empties the region.
     */
    public abstract boolean remove(CacheTO xObj);

    public abstract void put(CacheTO xObj, boolean throwOnError);

    /** A struct of properties for each region asked for (all standard ones when null). */
    public abstract List getCacheProperties(String region);

    public abstract void clearCache(String region);

    public abstract ArrayList getAllCacheMetadataForMonitoring(boolean server);

    public abstract void removeCache(String cacheName);

    public abstract String[] getAllCacheNames();

    /** Was the engine made for one application, with its own settings? */
    public abstract boolean isApplicationSpecificCache();

    /** The engine's own object behind a region, for CacheGetSession. */
    public abstract Object getCache(String appname, String objecttype, String key);

    /** Drops the engine's connections and state; the next use starts again. */
    public abstract void reset();

    public abstract String getEngine();

    /** When the entry was last written, in milliseconds, 0 when absent. */
    public abstract long getUpdateTimeOfElement(CacheTO xObj);

    /** The value as a string, or def when it is null. */
    protected String toStringValue(Object value, String def) {
        if (value == null) {
            return def;
        }
        return value.toString();
    }
}
