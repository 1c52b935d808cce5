/*
 * Shared string constants for the cache tag and the cache factory: tag and action keywords, cache
 * kinds, key-building pieces, HTTP caching header names and values, and cache engine names.
 */
package coldfusion.tagext.io.cache;

public interface CachingConstants {

	public static final String STR_CACHETAG = "CFCACHE";

	public static final String STR_CACHE = "CACHE";
	
	public static final String STR_SERVERCACHE = "SERVERCACHE";
	
	public static final String STR_CLIENTCACHE = "CLIENTCACHE";
	
	public static final String STR_OPTIMAL = "OPTIMAL";
	
	public static final String STR_FLUSH = "FLUSH";
	
	public static final String STR_PUT = "PUT";
	
	public static final String STR_GET = "GET";
	
	public static final String STR_TEMPLATE = "TEMPLATE";
	
	public static final String STR_OBJECT = "OBJECT";
	
	public static final String STR_TEMPLATE_FRAGMENT = "TEMPLATE_FRAGMENT";
	
	public static final String STR_QUERY = "QUERY";
	
	public static final String DEFAULT_SERVER_QUERY_CACHE_REGION = "DEFAULT_SERVER_QUERY_CACHE_REGION";
	
	public static final String STR_LINE = "_line:";

	public static final String STR_PAGEID = "_pageid:";

	public static final String EXPIRES = "Expires";

	public static final String CACHE_CONTROL = "Cache-Control";
	
	/**
	 * Cache-Control value to which a max-age in seconds is appended, as HTTP defines.
	 */
	public static final String PUBLIC_MAX_AGE = "public,max-age=";
	
	public static final String PRAGMA = "Pragma";
	
	public static final String PUBLIC = "public";
	
	public static final String LAST_MODIFIED = "Last-Modified";
	
	public static final String SERVER_CACHE = "servercache";
	
	public static final String SEMI_COLON = ":";

	public static final String CACHE_KEY_DELIM = "___";
	 
	/**
	 * Engine names equal to the keys of GenericCacheFactory.cacheEngineMap.
	 */
	public static final String MEMCACHED = "memcached";

	public static final String JCS = "jcs";
	
	public static final String REDIS = "redis";

}
