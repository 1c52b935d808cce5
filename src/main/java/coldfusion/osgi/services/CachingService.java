/*
 * Declares the caching operations: getting a cache engine by type, either named with config and
 * region or server-wide; checking memcached and other connections; measuring object size; stopping
 * or resetting a cache; and writing cached page info to a servlet response.
 */
package coldfusion.osgi.services;

import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CachingService {
	
	GenericCache getCachingEngineImpl(int type,
            String cacheName, String objectPath, Map config, String regionName);

	GenericCache getServerCachingEngineImpl(int type);

	String verifyMemcachedConnection(String connectionString);

	long getObjectSize(Object objectToBeProcessed);

	void stopCacheManager(GenericCache genericCache);

	void resetCache(GenericCache genericCache, int cacheId);

	/**
	 * Declares a checked Exception, so callers must handle failures while the cached content is
	 * written out.
	 */
	void writeContent(HttpServletRequest httpservletrequest,
            HttpServletResponse httpservletresponse, EHcachePageInfo ehCacheInfo) throws Exception;

	void testConnection(String connectionString, int maxConnectionSize,
            String cachePath, boolean overwriteConnection);

}
