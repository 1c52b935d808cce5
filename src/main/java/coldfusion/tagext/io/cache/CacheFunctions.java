/*
 * Each public method turns CFML arguments into a CacheTO through region(), id() and to(), then
 * calls the GenericCache that GenericCacheFactory.getCache() returns. Region names are trimmed,
 * and a blank name means none. A name that CacheTagHelper.isStandardCacheRegion accepts becomes
 * the upper-cased object type with no region; any other name becomes a region of the OBJECT type.
 * Maps that come back from the engine are copied into Structs with lower-cased keys, and property
 * maps going to the engine get upper-cased keys. No state is kept between calls.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The CFML cache functions (CachePut, CacheGet, CacheRemove, ...), on the cache engine of the
 * current application. A region is a named cache of the application; without one the standard
 * OBJECT cache is used. Where a function takes an object type or a region, OBJECT, TEMPLATE and
 * QUERY name the standard caches and any other name a region.
 */
public final class CacheFunctions {

    private CacheFunctions() {
    }

    /**
     * The engine is fetched again on every call rather than held, so each function works on
     * whatever engine the factory returns at that moment.
     */
    private static GenericCache cache() {
        return GenericCacheFactory.getCache();
    }

    /**
     * Null, empty or all-blank input gives null, meaning no region; otherwise the trimmed text, so
     * " users " becomes "users".
     */
    private static String region(Object region) {
        if (region == null) {
            return null;
        }
        String r = Cast._String(region).trim();
        return r.length() == 0 ? null : r;
    }

    /** A CacheTO for a region or a standard object type. */
    private static CacheTO to(Object id, Object regionOrType) {
        String r = region(regionOrType);
        // Example: "template" passes the standard check and gives region null with type TEMPLATE;
        // "users" gives region "users" with type OBJECT; null gives region null with type OBJECT,
        // which is the standard OBJECT cache.
        if (r != null && CacheTagHelper.isStandardCacheRegion(r)) {
            return CacheTagHelper.newCacheTO(id, null, r.toUpperCase());
        }
        return CacheTagHelper.newCacheTO(id, r, CachingConstants.STR_OBJECT);
    }

    private static String id(Object id) {
        // A null id fails here as not found, with an empty id and the OBJECT type, before the
        // engine is reached.
        if (id == null) {
            throw new CacheExceptions.CacheIdNotFoundException("", CachingConstants.STR_OBJECT);
        }
        return Cast._String(id);
    }

    public static void cachePut(Object id, Object value, Object timeSpan, Object idleTime, Object region, boolean throwOnError) {
        CacheTO to = to(id(id), region);
        to.value = value;
        // Both times go through timespanToSeconds, so CFML time spans arrive in the seconds that
        // CacheTO expects.
        to.timetoLive = CacheTagHelper.timespanToSeconds(timeSpan);
        to.timetoidle = CacheTagHelper.timespanToSeconds(idleTime);
        cache().put(to, throwOnError);
    }

    public static Object cacheGet(Object id, Object region, boolean throwOnError) {
        CacheTO to = to(id(id), region);
        Object v = cache().get(to, throwOnError);
        // With throwOnError, a null result is reported as a missing id. The error names the
        // region, or the object type when no region was given.
        if (v == null && throwOnError) {
            throw new CacheExceptions.CacheIdNotFoundException(id(id), to.region == null ? to.objecttype : to.region);
        }
        return v;
    }

    /** The value, or null when it was stored longer ago than within milliseconds. */
    public static Object cacheGet(Object id, Object region, long within) {
        // The limit goes to the engine as a Long, and no error is raised for a missing id.
        return cache().get(to(id(id), region), false, Long.valueOf(within));
    }

    public static boolean cacheIdExists(Object id, Object region) {
        CacheTO to = to(id(id), region);
        // A quiet read keeps this existence check from counting as a hit or a miss.
        to.getQuiet = true;
        return cache().get(to, false) != null;
    }

    /**
     * Removes the ids (a comma list or an array); exact false removes every id matching each as a
     * pattern. With throwOnError an id that is not there is an error.
     */
    public static void cacheRemove(Object ids, boolean throwOnError, Object region, boolean exact) {
        List list;
        // A List is used as given, with its elements untrimmed. Anything else is cast to a string
        // and split at commas, with blank parts dropped, so "a, ,b" gives ["a", "b"].
        if (ids instanceof List) {
            list = (List) ids;
        } else {
            list = new java.util.ArrayList();
            String[] parts = Cast._String(ids).split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().length() > 0) {
                    list.add(parts[i].trim());
                }
            }
        }
        GenericCache cache = cache();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object id = it.next();
            CacheTO to = to(id, region);
            to.exact = exact;
            boolean removed = cache.remove(to);
            // With throwOnError, the first id that is not removed throws, and the ids after it in
            // the list are left untouched.
            if (!removed && throwOnError) {
                throw new CacheExceptions.CacheIdNotFoundException(String.valueOf(id),
                        to.region == null ? to.objecttype : to.region);
            }
        }
    }

    /** Empties the region (the OBJECT cache when region is null). */
    public static void cacheRemoveAll(Object region) {
        // A null id with exact false asks the engine to remove everything matching, which is how
        // this method empties the region.
        CacheTO to = to(null, region);
        to.exact = false;
        cache().remove(to);
    }

    public static Array cacheGetAllIds(Object region, boolean throwOnError) {
        Array ids = new Array();
        CacheTO to = to(null, region);
        try {
            ids.addAll(cache().getAllCacheIds(to, true));
        } catch (CacheExceptions.CacheNotFoundException e) {
            if (throwOnError) {
                throw e;
            }
        }
        return ids;
    }

    public static Map cacheGetMetadata(Object id, Object objectType, Object region) {
        CacheTO to;
        // With a region, objectType is used as the type (upper-cased, and OBJECT when null).
        // Without one, objectType is resolved by to() exactly like a region name.
        if (region(region) != null) {
            to = CacheTagHelper.newCacheTO(id(id), region(region), objectType == null ? CachingConstants.STR_OBJECT
                    : Cast._String(objectType).toUpperCase());
        } else {
            to = to(id(id), objectType);
        }
        to.getQuiet = true;
        Struct result = new Struct();
        Map m = cache().getMetadata(to);
        // A null map from the engine gives an empty Struct, not null.
        if (m != null) {
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                result.put(String.valueOf(e.getKey()).toLowerCase(), e.getValue());
            }
        }
        return result;
    }

    /** The properties of the region or object type; "ALL" or null gives the three standard caches. */
    public static Array cacheGetProperties(Object regionOrType) {
        String r = region(regionOrType);
        // "ALL" in any case is treated the same as passing nothing.
        if (r != null && r.equalsIgnoreCase("ALL")) {
            r = null;
        }
        Array result = new Array();
        List props = cache().getCacheProperties(r);
        for (Iterator it = props.iterator(); it.hasNext();) {
            Object o = it.next();
            // Map items are copied with lower-cased keys, and other items are added unchanged.
            if (o instanceof Map) {
                Struct s = new Struct();
                for (Iterator e = ((Map) o).entrySet().iterator(); e.hasNext();) {
                    Map.Entry en = (Map.Entry) e.next();
                    s.put(String.valueOf(en.getKey()).toLowerCase(), en.getValue());
                }
                result.add(s);
            } else {
                result.add(o);
            }
        }
        return result;
    }

    public static void cacheSetProperties(Map properties, Object region) {
        Struct s = new Struct();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Keys are upper-cased before reaching the engine, so "timeToLive" arrives as
            // "TIMETOLIVE". The values are passed unchanged.
            s.put(String.valueOf(e.getKey()).toUpperCase(), e.getValue());
        }
        cache().setCacheProperties(s, region(region));
    }

    public static boolean cacheRegionExists(Object region) {
        String r = region(region);
        if (r == null) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
        // Standard names count as existing without asking the engine.
        return CacheTagHelper.isStandardCacheRegion(r) || cache().cacheExists(r);
    }

    public static void cacheRegionNew(Object region, Map properties, boolean throwOnError) {
        String r = region(region);
        if (r == null) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
        GenericCache cache = cache();
        // A standard name or an existing region is a duplicate. Without throwOnError the call then
        // does nothing.
        if (CacheTagHelper.isStandardCacheRegion(r) || cache.cacheExists(r)) {
            if (throwOnError) {
                throw new CacheExceptions.CacheAlreadyExistsException(r);
            }
            return;
        }
        Struct props = null;
        if (properties != null) {
            props = new Struct();
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Unlike cacheSetProperties, the values are turned into strings here, so a null
                // value becomes "null".
                props.put(String.valueOf(e.getKey()).toUpperCase(), String.valueOf(e.getValue()));
            }
        }
        // A DISKSTORE property, when present, is also passed on separately as the region's
        // directory.
        String dir = props == null || props.get("DISKSTORE") == null ? null : String.valueOf(props.get("DISKSTORE"));
        cache.createCache(r, CachingConstants.STR_OBJECT, dir, props);
    }

    public static void cacheRegionRemove(Object region) {
        String r = region(region);
        if (r == null) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
        cache().removeCache(r);
    }

    /** The engine's own object behind a region or object type (a cache, a client). */
    public static Object cacheGetSession(Object regionOrType, boolean isKey) {
        String r = region(regionOrType);
        String app = CacheTagHelper.getCurrentApplicationName();
        // A null or standard name selects that object type's own cache, upper-cased, with no
        // region.
        if (r == null || CacheTagHelper.isStandardCacheRegion(r)) {
            return cache().getCache(app, r == null ? CachingConstants.STR_OBJECT : r.toUpperCase(), null);
        }
        // isKey skips the existence check, so the engine's getCache is asked even for a region it
        // may not know.
        if (!isKey && !cache().cacheExists(r)) {
            throw new CacheExceptions.CacheNotFoundException(r);
        }
        return cache().getCache(app, CachingConstants.STR_OBJECT, r);
    }

    /** The engine name and the names of the current application's caches. */
    public static Map cacheGetEngineProperties() {
        GenericCache cache = cache();
        Struct s = new Struct();
        s.put("engine", cache.getEngine());
        s.put("applicationSpecific", Boolean.valueOf(cache.isApplicationSpecificCache()));
        Array names = new Array();
        String app = CacheTagHelper.getCurrentApplicationName();
        String[] all = cache.getAllCacheNames();
        for (int i = 0; i < all.length; i++) {
            // With no current application, every cache name is listed. Otherwise a name counts
            // when it starts with the application name, or with "{" followed by it.
            if (app == null || all[i].startsWith(app) || all[i].startsWith("{" + app)) {
                names.add(CacheTagHelper.getTrimmedCacheName(all[i], app));
            }
        }
        s.put("caches", names);
        return s;
    }
}
