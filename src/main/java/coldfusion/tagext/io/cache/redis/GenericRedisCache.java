/*
 * Keeps application cache regions and their entries in Redis, through a pooled single-server
 * client or a shared cluster client, behind the GenericCache contract. Each region is addressed by
 * a brace-wrapped key so that, in a cluster, all of its keys hash to one slot and multi-key Lua
 * scripts can run. Hashed region names are listed in a Redis set, region counters live in a hash
 * under the region key, and per-region settings live in a separate properties hash. Each entry is
 * its own hash, named region key, colon, entry id. Defaults come from rediscache.properties in the
 * runtime lib directory and can be overridden by region properties and by values on the CacheTO.
 * Every operation borrows a client from getClient, which connects lazily, and returns it through
 * closeClient in a finally block; idle entries are removed either on read or by a shared scheduled
 * sweep.
 */
package coldfusion.tagext.io.cache.redis;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.server.ServiceFactory;

import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.PasswordUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class GenericRedisCache extends GenericCache {

	/**
	 * Non-null only for application-level caches built from a config path; it feeds every
	 * getCacheKey2 call and makes isApplicationSpecificCache return true.
	 */
	private String configFilePath;
	/**
	 * Passed to the monitoring helpers to decide which regions to report and how to name them.
	 */
	private String applicationName;

	/**
	 * Standalone connection pool, created on first use by initCacheManager and closed and cleared
	 * by reset; stays null in cluster mode.
	 */
	private JedisPool jedisPool = null;

	
	/**
	 * Separator between a region key and an entry id in entry keys, e.g. "{c}" and "k1" give
	 * "{c}:k1".
	 */
	public static final String SEMI_COLON = ":" ;	//NOPMD
	/**
	 * Hash-tag delimiters wrapped around region keys by getHashtaggedCachekey.
	 */
	public static final String OPEN_BRACE = "{" ;
	public static final String CLOSE_BRACE = "}" ;

	public static final String METADATA 					=	"metadata";

	/**
	 * Field and key names written into Redis; isStatisticsKey and getAllCacheIds recognise
	 * bookkeeping keys by the redisstats_ prefix. The cache-level counters are fields of the
	 * region hash, REDISSTATS_CACHE_PROPERTIES prefixes the per-region settings hash, and
	 * REDIS_CACHE_NAMES is the key of the set of registered region names.
	 */
	private static final String REDISSTATS_KEY_HITCOUNT 	= 	"redisstats_key_hitcount";
	private static final String REDISSTATS_CACHE_MISSCOUNT 	= 	"redisstats_cache_misscount";
	private static final String REDISSTATS_CACHE_CURRENTCOUNT = "redisstats_cache_currentcount";
	private static final String REDISSTATS_CACHE_HITCOUNT	= 	"redisstats_cache_hitcount";
	private static final String REDISSTATS_CACHE_PROPERTIES	= 	"redisstats_cache_properties";
	private static final String REDIS_CACHE_NAMES				= 	"redis_cache_names"; //Set unique cache names
	private static final String REDIS_CACHE					= 	"redis_cache";

	/**
	 * Fields of each entry hash. get, removeIdleItems and the lazy-eviction path read them with
	 * one HMGET in a fixed order: value, hit count, last access, create time, timespan, idle time,
	 * update time, which are list indexes 0 to 6.
	 */
	private static final String REDISSTATS_KEY_LASTACCESS 	= 	"redisstats_key_lastaccess";
	private static final String REDISSTATS_KEY_UPDATETIME 	= 	"redisstats_key_updatetime";
	private static final String REDISSTATS_KEY_CREATETIME 	= 	"redisstats_key_createtime";
	private static final String REDISSTATS_KEY_TIMESPAN		= 	"redisstats_key_timespan";
	private static final String REDISSTATS_KEY_IDELTIME 	= 	"redisstats_key_idletime";

	private static final String PROP_MAXMEMORYIDLETIMESECONDS 	="MAXMEMORYIDLETIMESECONDS";
	private static final String PROP_MAXKEYSIZE 			="MAXKEYSIZE";


	/**
	 * Entry hash field holding the serialized cached object.
	 */
	private static final String VALUE 		= 	"value";
	private int maxElements 		  =-1;
	/**
	 * Server-wide defaults loaded by initConfig; for application caches the constructor then
	 * overlays the application-level properties onto the same object.
	 */
	private CacheConfig  cacheConfig = new CacheConfig();

	/**
	 * Seconds between runs of the background idle sweep; only matters when lazy idle eviction is
	 * off.
	 */
	private int idletimeCheckThreadInterval=5;
	/**
	 * Pool limits handed to JedisPoolConfig in initCacheManager; initConfig overwrites them only
	 * when the matching property is present, so otherwise these initial values remain.
	 */
	private int maxConnections=100;
	private int maxwaitMillis=1000;
	private boolean blockWhenExhausted=true;
	/**
	 * Only tested for null before building the cluster client, and cleared by reset.
	 */
	private JedisClusterConnectionHandler jedisConnHandler;

	/**
	 * Server defaults must load before the application-level properties so the latter win, and
	 * before initCleanupService, which reads the lazy-eviction flag; the default regions are
	 * created last, once configuration is complete.
	 */
	public GenericRedisCache(String configPath,String applicationName,Map config) {
		this.applicationName = applicationName;
		initConfig();
		if (configPath != null) {
			configFilePath = configPath.trim();
			// Normalises the trimmed path before it is used to read properties and, through
			// configFilePath, to build every key.
			configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
			CacheTagHelper.readApplicationLevelProperties(configFilePath, cacheConfig, config);
		}
		initCleanupService();
		CacheTagHelper.createDefaultCache(this,this.cacheConfig);
	}


	/**
	 * Server-wide variant: configFilePath stays null, so keys carry no config path and
	 * isApplicationSpecificCache is false.
	 */
	public GenericRedisCache() {
		initConfig();
		this.initCleanupService();
		CacheTagHelper.createDefaultCache(this,cacheConfig);
	}


	/**
	 * Loads rediscache.properties inside a privileged block; a missing or unreadable file is only
	 * printed, leaving the Properties empty so every default below applies. Timeouts default to
	 * 86400 seconds, the element limit to 10000 and the eviction chunk to 100; ETERNAL has no
	 * default here and keeps whatever cacheConfig already holds. A value that does not parse, such
	 * as a non-numeric TIMETOIDLESECONDS, ends in a CacheException.
	 */
	private void initConfig() {
		Properties p  = new Properties();
		final String serverPropFile = ServiceFactory.getRuntimeService().getLibDir()+"/rediscache.properties";
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					try {
						try(FileInputStream fis = new FileInputStream(serverPropFile)){
							p.load(fis);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}
			});
			// Case-insensitive view, so property names may be written in any case.
			CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(p);
			if(props.containsKey("TIMETOIDLESECONDS")){
				cacheConfig.setCacheIdleTime(Long.valueOf((String)props.get("TIMETOIDLESECONDS")));
			} else {
				cacheConfig.setCacheIdleTime(86400);
			}
			if(props.containsKey("TIMETOLIVESECONDS")){
				cacheConfig.setCacheTimeSpan(Long.valueOf((String)props.get("TIMETOLIVESECONDS")));
			} else {
				cacheConfig.setCacheTimeSpan(86400);
			}
			if(props.containsKey("ETERNAL")){
				cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
			}

			if(props.containsKey("MAXIDLELAZYEVICTION")){
				cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
			} else {
				cacheConfig.setCacheMaxIdleLazyEviction(true);
			}

			if(props.containsKey("MAXELEMENTSCHECK")){
				cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
			} else {
				cacheConfig.setCacheMaxElementsCheck(true);
			}

			if(props.containsKey("METADATA")){
				cacheConfig.setCacheMetadata(Cast._boolean(props.get("METADATA")));
			} else {
				cacheConfig.setCacheMetadata(true);
			}

			if(props.containsKey("MAXELEMENTSINMEMORY")){
				cacheConfig.setCacheMaxElements(Integer.valueOf((String)props.get("MAXELEMENTSINMEMORY")));
			} else {
				cacheConfig.setCacheMaxElements(10000);
			}

			if(props.containsKey("EVICTIONCHUNKSIZE")){
				cacheConfig.setCacheSpoolChunkSize(Integer.valueOf((String)props.get("EVICTIONCHUNKSIZE")));
			}else{
				cacheConfig.setCacheSpoolChunkSize(100);
			}

			// Connection and sweep settings are assigned only when present, so a later reset keeps
			// the earlier values for absent keys rather than restoring the field initialisers.
			if (props.containsKey("IDLETIMECHECKTHREADINTERVAL"))
				this.idletimeCheckThreadInterval= Integer.valueOf((String)props.get("IDLETIMECHECKTHREADINTERVAL"));

			if (props.containsKey("MAXCONNECTIONS"))
				this.maxConnections= Cast._int(props.get("MAXCONNECTIONS"));

			if (props.containsKey("MAXWAITMILLIS"))
				this.maxwaitMillis= Cast._int(props.get("MAXWAITMILLIS"));

			if (props.containsKey("BLOCKWHENEXHAUSTED"))
				this.blockWhenExhausted= Cast._boolean(props.get("BLOCKWHENEXHAUSTED"));


		}catch(Exception e) {
			throw new CacheException();
		}
	}

	@Override
	public Object getMetadata() {
		return null;
	}

	/**
	 * Only Struct maps are applied; anything else is ignored. OBJECTTYPE defaults to ALL, and a
	 * standard OBJECTTYPE stands in for a missing region. With neither a region nor a specific
	 * type, the same properties are written to the application's OBJECT, TEMPLATE and QUERY
	 * regions; a standard region is addressed directly, while a custom region must already be
	 * registered or CacheNotFoundException is thrown. Requires a current FusionContext for the
	 * application name.
	 */
	@Override
	public void setCacheProperties(Map map, String region) {
		if ((map != null) && (map instanceof Struct)) {
			String cacheName = null;
			FusionContext context = FusionContext.getCurrent();
			String appName = context.getApplicationName();
			String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
			if (region == null) {
				if (CacheTagHelper.isStandardCacheRegion(objectType)){
					region = objectType;
				}
			}
			if(region == null && "ALL".equalsIgnoreCase( objectType)){
				cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
				setPropertyOnCache(cacheName,map);

				cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
				setPropertyOnCache(cacheName,map);

				cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
				setPropertyOnCache(cacheName,map);

			} else {
				// Standard region names are upper-cased before building the key; custom names are
				// used as given.
				if (region != null && (region.equalsIgnoreCase("OBJECT")
								|| region.equalsIgnoreCase("QUERY")
								|| region.equalsIgnoreCase("TEMPLATE"))) {
					region = region.toUpperCase();
					cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
				} else {
					cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
					if(!cacheExists(region)){
						throw new CacheExceptions.CacheNotFoundException(region);
					}
				}
				setPropertyOnCache(cacheName,map);
			}
		}
	}

	/**
	 * Registers the hashed region name in the names set when cacheExists does not find it, and in
	 * that case switches to the hashed name for the properties key. Every value is stored in its
	 * string form, so a null becomes "null". MAXENTRIESLOCALHEAP is copied to MAXELEMENTSINMEMORY
	 * because put and populateCacheProperties look for the latter first. The empty-map guard
	 * matters because HMSET needs at least one field.
	 */
	private void setPropertyOnCache(String cacheName,Map<Object,Object> map){
		if (cacheName != null) {
			String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);
			boolean exists = cacheExists(mgrCalcKey, "OBJECT");
			if (!exists) {
				JedisCommands jedis = getClient();
				try {
					jedis.sadd(REDIS_CACHE_NAMES, mgrCalcKey);
					cacheName = mgrCalcKey;
				} finally {
					closeClient(jedis);
				}
			}
		}

		JedisCommands jedis = getClient();
		try {
			if(null !=map ) {
				Map imap = new CaseInsensitiveHashtable();
				for(Map.Entry<Object, Object> entry : map.entrySet()){
					imap.put(entry.getKey(), entry.getValue()+"");
				}
				if(imap.containsKey("MAXENTRIESLOCALHEAP")){
					imap.put("MAXELEMENTSINMEMORY",imap.get("MAXENTRIESLOCALHEAP"));
				}
				if (imap.size() > 0) {
					jedis.hmset(REDISSTATS_CACHE_PROPERTIES + ":" + getHashtaggedCachekey(cacheName), imap);
				}
			}

		} finally {
			closeClient(jedis);
		}
	}

	/**
	 * A blank region name is rejected, while null is allowed and yields the application's default
	 * region key. The application name falls back to the context's cacheConfig when the request
	 * has none. The hashed key is added to the names set, optional properties go to the region
	 * properties hash, and a hit count of 0 is written under the hashed key; the value returned is
	 * the engine name, not a cache handle.
	 */
	@Override
	public Object createCache(String region, String objType,String diskStore, Map properties) {
		String mgrKey = region;
		if (mgrKey != null && (mgrKey.trim().length() == 0)) {
			throw new CacheExceptions.InvalidCacheNameException();
		}

		String appName = null;
		FusionContext context = FusionContext.getCurrent();
		if (context != null) {
			appName = context.getApplicationName();
			if (appName == null && context.cacheConfig != null) {
				appName = context.cacheConfig.applicationName;
			}
		}
		mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);

		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		
		JedisCommands jedis = getClient();
		try {
			jedis.sadd(REDIS_CACHE_NAMES, mgrCalcKey);
			if (properties != null && properties.size() > 0) {
				jedis.hmset(REDISSTATS_CACHE_PROPERTIES+":"+getHashtaggedCachekey(mgrCalcKey), properties);
			}
			jedis.hset(mgrCalcKey, REDISSTATS_CACHE_HITCOUNT, "0");
		} finally {
			closeClient(jedis);
		}
		return getEngine();
	}

	/**
	 * Fetches every registered name once, then, when a request context exists, expands the region
	 * into the full key for the current application and OBJECT type; without a context the raw
	 * region is compared. Matching is exact and case-sensitive, through String.equals.
	 */
	@Override
	public boolean cacheExists(String region) {
		String[] regions = getAllCacheNames();
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext != null) {
			region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), "OBJECT", configFilePath);
		}
		return (Arrays.asList(regions)).contains(region);
	}

	/**
	 * Same lookup as above, with the object type supplied by the caller, e.g. TEMPLATE.
	 */
	public boolean cacheExists(String region,String type) {
		String[] regions = getAllCacheNames();
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext != null) {
			region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), type, configFilePath);
		}
		return (Arrays.asList(regions)).contains(region);
	}

	/**
	 * Variant with a freshness limit: within is milliseconds added to the stored creation time, so
	 * an entry created at 1000 with within 5000 is returned only while the clock reads below 6000.
	 * HMGET gives null for each absent field, so a missing entry yields seven nulls and a null
	 * result. Only hits reach updateStats here, so this path neither counts misses nor applies
	 * lazy idle eviction.
	 */
	@Override
	public Object get(CacheTO xObj, boolean throwError, Long within) {
		JedisCommands cMgr = getClient();
		Object result = null;

		try {
			List<String> value = null;
				value=cMgr.hmget(getRedisItemKey(xObj, true), VALUE,REDISSTATS_KEY_HITCOUNT,REDISSTATS_KEY_LASTACCESS
							,REDISSTATS_KEY_CREATETIME
							,REDISSTATS_KEY_TIMESPAN
							,REDISSTATS_KEY_IDELTIME,REDISSTATS_KEY_UPDATETIME);
			Map<String,String> metadata = new HashMap<>();
			metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
			metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
			metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
			metadata.put(REDISSTATS_KEY_IDELTIME, value.get(5));
			metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
			metadata.put(VALUE, value.get(0));
			metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));

			String createTime = value.get(3);
			// The value check runs before createTime is parsed, so a missing entry never reaches
			// Long.valueOf.
			if (value != null && (value.get(0) != null) && (within==null ||System.currentTimeMillis() < Long.valueOf(createTime)+within)) {
				try {
					result = value.get(0);
				} catch(Exception e) {
					CFLogs.APPLICATION_LOG.error(e);
				}
			} else {
				value = null;
			}

			if (value != null)
				updateStats(xObj,metadata);
		return CacheTagHelper.stringToObject((String)result);
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Main read path. The entry key is resolved with the existence check on, so an unknown custom
	 * region throws and a missing standard region is created. With lazy eviction enabled, an entry
	 * idle beyond its limit is deleted and reported as absent before statistics are touched;
	 * otherwise updateStats records a hit or a miss. A non-quiet TEMPLATE read also treats the
	 * entry as absent, without deleting it, when the page file changed after the entry was last
	 * written. Deserialization failures are logged and yield null.
	 */
	@Override
	public Object get(CacheTO xObj, boolean throwError) {
		JedisCommands cMgr = getClient();
		try {
			List<String> value = null;
			Object result = null;
			if (cMgr == null) {
				return null;
			}
			String key = getRedisItemKey(xObj, true);

			
				value=cMgr.hmget(key, VALUE,REDISSTATS_KEY_HITCOUNT,REDISSTATS_KEY_LASTACCESS
											,REDISSTATS_KEY_CREATETIME
											,REDISSTATS_KEY_TIMESPAN
											,REDISSTATS_KEY_IDELTIME,REDISSTATS_KEY_UPDATETIME);
				Map<String,String> metadata = new HashMap<>();
				metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
				metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
				metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
				metadata.put(REDISSTATS_KEY_IDELTIME, value.get(5));
				metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
				metadata.put(VALUE, value.get(0));
				metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));

				if (cacheConfig.isCacheMaxIdleLazyEviction()) {
					// The region key is built without the existence check, since the item key
					// above already ran it.
					if (removeIfIdleExpired(cMgr, metadata, key, getRedisCacheKey(xObj, false, false)))
						return null;
				}

				updateStats(xObj,metadata);
				if (value == null || value.get(0) == null) {
					return null;
				}
				try {
					// Staleness example: stored update time 5000 and page modified at 6000 gives
					// 6000 > 5000, so null is returned; an error while reading the page time
					// leaves the cached entry usable.
					if (!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype)) {
						long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
						long checkTime = getUpdateTimeOfElement(xObj);
						if (lastModified > checkTime) {
							return null;
						}
					}
				} catch (Exception e) {
				//Exception while accessing template getLastModified.
				}
				try {
					result = CacheTagHelper.stringToObject(value.get(0));
				} catch(Exception e) {
					CFLogs.APPLICATION_LOG.error(e);
					return null;
				}

			return result;
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Quiet reads, used by the metadata paths, and a disabled METADATA setting leave every counter
	 * untouched. On a hit one Lua script sets the entry's last-access time from the client clock
	 * and increments both the entry and the region hit counts atomically; the two keys share a
	 * hash tag, so in cluster mode they sit in one slot as a multi-key script requires. On a miss
	 * only the region miss count grows.
	 */
	private void updateStats(CacheTO xObj,Map<String,String> metadata) {
		if (!xObj.getQuiet) {

			if(cacheConfig!=null && !cacheConfig.isCacheMetadata()){
				return;
			}
			JedisCommands cMgr = getClient();
			try {
				String itemKey = getRedisItemKey(xObj, false);
				String cacheKey = getRedisCacheKey(xObj, false);
				if (null != metadata.get(VALUE)) {
					String keyScript1 = "redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_LASTACCESS+"','"+System.currentTimeMillis()+"')";
					String keyScript2 = "redis.call('hincrby',KEYS[1],'"+REDISSTATS_KEY_HITCOUNT+"','1')";
					String cacheScript = "redis.call('hincrby',KEYS[2],'"+REDISSTATS_CACHE_HITCOUNT+"','1')";
					String fullScript = keyScript1+" "+keyScript2+" "+cacheScript;
					String[] args = new String[]{itemKey,cacheKey};
					// The cast must match the client getClient returned, which follows the same
					// runtime cluster setting.
					if(isCluster()){
						((JedisCluster)cMgr).eval(fullScript,2,args); 
					}else{
						((Jedis)cMgr).eval(fullScript,2,args);
					}
				} else {
					incrementMisscount(cMgr, cacheKey);
				}
			} finally {
				closeClient(cMgr);
			}
		}
	}

	/**
	 * Only Jedis connections are closed, which returns them to the pool; the shared JedisCluster
	 * is left open for other callers. Errors on close are logged, not thrown.
	 */
	private void closeClient(Object cMgr){
		if(cMgr==null)
			return;
		try{
		if(cMgr instanceof Jedis)
			((Jedis)cMgr).close();
		}
		catch(Exception e){
			CFLogs.APPLICATION_LOG.error(e);
		}
	}

	/**
	 * Two-argument form passes throwError as true; only the existence check is left to the caller.
	 */
	private String getRedisItemKey(CacheTO xObj, boolean checkExists) {
		return getRedisItemKey(xObj, true, checkExists);
	}

	/**
	 * Appends the id to the tagged region key, e.g. "{c}" with id "k1" gives "{c}:k1"; with no id
	 * the region key alone is returned.
	 */
	private String getRedisItemKey(CacheTO xObj, boolean throwError, boolean checkExists) {
		String mgrKey = getRedisCacheKey(xObj, throwError, checkExists);
		String finalKey = mgrKey;
		if (null != xObj) {
			if (xObj.id != null) {
				xObj.id.hashCode();

				finalKey = finalKey + SEMI_COLON + xObj.id.toString();
			}
		}

		return finalKey;
	}

	private String getRedisCacheKey(CacheTO xObj, boolean checkExists) {
		return getRedisCacheKey(xObj, true, checkExists);
	}

	/**
	 * Builds the region name from the CacheTO and, when checkExists is set, looks it up among the
	 * registered names. A missing custom region throws CacheNotFoundException if throwError is
	 * set; otherwise, or for a null or standard region, the region is created and the key rebuilt
	 * with the current request's application name, which may differ from xObj.appname. The result
	 * always starts with the opening brace.
	 */
	private String getRedisCacheKey(CacheTO xObj, boolean throwError, boolean checkExists) {
		String mgrKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
		boolean exist = true;
		if (checkExists) {
			// Verify if the cache exists
			String[] regions = getAllCacheNames();
			exist = (Arrays.asList(regions)).contains(mgrKey);
			if (throwError && (!exist)) {
				if(xObj.region != null &&
						(!(xObj.region.equalsIgnoreCase("OBJECT") || xObj.region.equalsIgnoreCase("QUERY") || xObj.region.equalsIgnoreCase("TEMPLATE")))){
					throw new CacheExceptions.CacheNotFoundException(xObj.region);
				}
			}

			if (!exist) {
				// default cache, so create it
					createCache(xObj.region, xObj.objecttype,null,null);
					//create it for that application and retrive from there
					String appName = null;
					FusionContext context = FusionContext.getCurrent();
					if (context != null) {
						appName = context.getApplicationName();
						if (appName == null && context.cacheConfig != null) {
							appName = context.cacheConfig.applicationName;
						}
					}
					mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
			}
		}

		return getHashtaggedCachekey(mgrKey);
	}

	/**
	 * Returns the stored update time in milliseconds, or 0 when the entry or field is missing, so
	 * an absent entry counts as older than any template.
	 */
	@Override
	public long getUpdateTimeOfElement(CacheTO xObj) {
		JedisCommands cMgr = getClient();
		try {
			String obj;
			obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_UPDATETIME);
			if (null == obj) {
				return 0;
			}
			return Long.valueOf(obj);
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Prefers the last-access time and falls back to the creation time when the entry has never
	 * been read.
	 */
	private long getLastAccessTimeOfElement(CacheTO xObj) {
		JedisCommands cMgr = getClient();
		try {
			String obj;
			obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_LASTACCESS);
			if (null != obj) {
				return Long.valueOf(obj);
			}
			obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_CREATETIME);
			return Long.valueOf(obj);
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Both keys are resolved with the existence check, so an unknown custom region throws before
	 * any lookup. The internal get runs quietly, so inspecting an entry neither counts a hit nor
	 * applies the template check; getQuiet stays true on the caller's object afterwards. An absent
	 * or just-evicted entry yields an empty map. Counts come back as Redis strings, or as the
	 * Integer 0 when missing, and LASTHIT falls back to the update time. Any other failure is
	 * logged and the partly filled map returned.
	 */
	@Override
	public Map getMetadata(CacheTO xObj) {
		Map<String, Object> result = new CaseInsensitiveHashtable();
		String itemKey = getRedisItemKey(xObj, true);
		String cacheKey = getRedisCacheKey(xObj, true);
		JedisCommands cMgr = getClient();
		try {
			xObj.getQuiet = true;
			if (get(xObj, false) == null) {
				return result;
			}

			String hitKeyCount;
			Map<String,String> data = cMgr.hgetAll(itemKey);
				hitKeyCount = data.get(REDISSTATS_KEY_HITCOUNT);
				if (hitKeyCount == null) {
					result.put("HITCOUNT", 0);
				} else {
					result.put("HITCOUNT", hitKeyCount);
				}

				String timespanKey=data.get(REDISSTATS_KEY_TIMESPAN);
				result.put("TIMESPAN", timespanKey);
				String idleKey=data.get(REDISSTATS_KEY_IDELTIME);
				result.put("IDLETIME", idleKey);
				String lastAccessKey = data.get(REDISSTATS_KEY_LASTACCESS);
				String lastUpdateKey = data.get(REDISSTATS_KEY_UPDATETIME);
				if (null != lastAccessKey) {
					result.put("LASTHIT", new OleDateTime(Long.valueOf(lastAccessKey)));
				} else {
					result.put("LASTHIT", new OleDateTime(Long.valueOf(lastUpdateKey)));
				}
				result.put("LASTUPDATED", new OleDateTime(Long.valueOf(lastUpdateKey)));

				String createKey = data.get(REDISSTATS_KEY_CREATETIME);
				result.put("CREATEDTIME", new OleDateTime(Long.valueOf(createKey)));

				result.put("SIZE", getItemSize(itemKey));


			String hitCount;

			
				hitCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_HITCOUNT);
				if (hitCount == null) {
					result.put("CACHE_HITCOUNT", 0);
				} else {
					result.put("CACHE_HITCOUNT", hitCount);
				}
				
				String missCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_MISSCOUNT);
				if (missCount == null) {
					result.put("CACHE_MISSCOUNT", 0);
				} else {
					result.put("CACHE_MISSCOUNT", missCount); 
				}
			String cacheName;
			cacheName = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
			result.put("NAME", CacheTagHelper.getTrimmedCacheName(cacheName, xObj.appname));
		} catch(Exception e) {
			CFLogs.APPLICATION_LOG.error(e);
		} finally {
			closeClient(cMgr);
		}
		return result;
	}

	/**
	 * Approximates an entry's footprint as the serialized size of every field name and value plus
	 * the key itself; a missing key counts only the key.
	 */
	private long getItemSize(String itemKey) {
		JedisCommands cMgr = getClient();
		try {
			long size=0;
			
				Map<String,String> items = cMgr.hgetAll(itemKey);
				for (Map.Entry<String, String> item : items.entrySet())
				{
					size += CacheTagHelper.getSerializedSize(item.getKey())+CacheTagHelper.getSerializedSize(item.getValue());
				}
				size+=CacheTagHelper.getSerializedSize(itemKey);
			return size;
		} finally {
			closeClient(cMgr);
		}
	}
	

	/**
	 * With an application name, reports just that application's OBJECT region. Otherwise it walks
	 * every registered name containing OBJECT and treats the text before it as the application
	 * name, e.g. "abcOBJECTxyz" gives "abc".
	 */
	@Override
	public List getObjectCacheMetadata(String appName) {
		ArrayList result = new ArrayList<>();
		if (appName != null) {
			String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);

			result.add(populatePerAppMetadata(mgrKey, appName));

			return result;
		}

		String[] cacheNames = getAllCacheNames();
		result = new ArrayList<>();
		for (int i = 0; i < cacheNames.length; i++) {
			if (cacheNames[i].indexOf("OBJECT") > -1) {
				appName = cacheNames[i].substring(0, cacheNames[i].indexOf("OBJECT"));
				String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
				result.add(populatePerAppMetadata(mgrKey, appName));
			}
		}
		return result;
	}

	/**
	 * Scans the region's entries and fetches each one's metadata quietly through getMetadata,
	 * using the id after the "{region}:" prefix, e.g. key "{c}:k1" with tag "{c}" gives id "k1".
	 * Statistics keys are listed among OBJECTS but not counted in NUMBER or CACHESIZE. HITRATIO is
	 * hits divided by hits plus misses, e.g. 3 hits and 1 miss give 0.75; no hits gives 0. Errors
	 * are logged and whatever was filled is returned.
	 */
	private Object populatePerAppMetadata(String region, String appName) {
		Struct resultObj = new Struct();
		long size;
		long cummSize;
		String tagged = getHashtaggedCachekey(region);
		List<String> keys = getAllKeysForRegion(tagged);
		JedisCommands cMgr = getClient();
		try {
		cummSize = 0;
		size = 0;
			if (keys == null) {
			return resultObj;
			} 
			ArrayList objects = new ArrayList<>();
			try{
			for (String key : keys) {
				Struct objMeta = new Struct();
			objMeta.put("ID", key);

				CacheTO statsTo = new CacheTO();
			statsTo.setId(key.substring(tagged.length() + 1));
				statsTo.setKey(null);
			statsTo.setAppname(appName);
			statsTo.setObjecttype("OBJECT");
			statsTo.getQuiet = true;

			Map metadata = getMetadata(statsTo);
			objMeta.put("SIZE", metadata.get("SIZE"));
				objMeta.put("HITCOUNT", metadata.get("HITCOUNT"));

				if (!isStatisticsKey(key)) {
			cummSize += getItemSize(key);
			size++;
				}
				objects.add(objMeta);
			}
			resultObj.put("OBJECTS", objects);

				String hitCount = cMgr.hget(tagged, REDISSTATS_CACHE_HITCOUNT);
				String missCount = cMgr.hget(tagged, REDISSTATS_CACHE_MISSCOUNT);
			if (missCount == null) {
				resultObj.put("CACHE_MISSCOUNT", 0);
			} else {
				resultObj.put("CACHE_MISSCOUNT", missCount);
			}

			resultObj.put("CACHE_HITCOUNT", hitCount);

				Double mc = 0.0;
				if (null != missCount)
			mc = Double.valueOf(missCount);
				if (hitCount != null && Double.valueOf(hitCount) != 0)
				resultObj.put("HITRATIO", new Double(Double.valueOf(hitCount) / (mc + Double.valueOf(hitCount))));
				else
				resultObj.put("HITRATIO", new Double(0));

				resultObj.put("CACHESIZE", new Long(cummSize));
			resultObj.put("NUMBER", new Long(size));
				resultObj.put("APPLICATIONNAME", appName);

			return resultObj;
			} catch (Exception e) {
				CFLogs.APPLICATION_LOG.error(e);
			}
			return resultObj;
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Function to check if the key is holding statistics key
	 *
	 * @param key
	 * @return
	 */
	private boolean isStatisticsKey(String key) {
		// A plain case-sensitive substring test, so the marker may appear anywhere in the key.
		return key.contains("redisstats_");
	}

	/**
	 * Collects every key matching "region:*" with SCAN, following the cursor until the server
	 * returns "0". SCAN may report a key more than once, so the list can hold duplicates; a
	 * failure part-way is logged and the keys gathered so far are returned.
	 */
	private List<String> getAllKeysForRegion(String region) {
		
		JedisCommands cMgr = getClient();
		try {
			ScanParams scanParams = new ScanParams();
			scanParams.match(region+":*");

			String cursor = ScanParams.SCAN_POINTER_START;
			boolean cycleIsFinished = false;

			List<String> allIds = new ArrayList<>();

			try {
				while (!cycleIsFinished) {
						ScanResult<String> scanResult = null;
						if (isCluster()) {
					scanResult = ((JedisCluster) cMgr).scan(cursor, scanParams);
				} else {
					scanResult = ((Jedis) cMgr).scan(cursor, scanParams);
				}
					List<String> result = scanResult.getResult();
				allIds.addAll(result);
				cursor = scanResult.getStringCursor();
				if (cursor.equals("0")) {
					cycleIsFinished = true;
				}
				}
			} catch (Exception e) {
				CFLogs.APPLICATION_LOG.error(e);
			}
		return allIds;
		} finally {
			closeClient(cMgr);
		}

	}

	/**
	 * Same shape as getObjectCacheMetadata, for TEMPLATE regions.
	 */
	@Override
	public List getTemplateCacheMetadata(String appName) {
		ArrayList result = new ArrayList<>();;
		if (appName != null) {
			String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
			result.add(populatePerAppMetadata(mgrKey, appName));
			return result;
		}
		String[] cacheNames = getAllCacheNames();
		result = new ArrayList<>();
		for (int i = 0; i < cacheNames.length; i++) {
			if (cacheNames[i].indexOf("TEMPLATE") > -1) {
				appName = cacheNames[i].substring(0, cacheNames[i].indexOf("TEMPLATE"));
				String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
				result.add(populatePerAppMetadata(mgrKey, appName));
			}
		}
		return result;
	}

	/**
	 * Counts the region's keys server-side with a Lua script that runs KEYS on "regionKey:*", so
	 * it walks the whole keyspace in one blocking call and counts every matching key, statistics
	 * keys included. The region is not checked for existence.
	 */
	public int getAllCacheIdsCount(CacheTO xObj, boolean accurate) {
		JedisCommands cMgr = getClient();
		try {
			String key = getRedisCacheKey(xObj, false);
			String script = "local count=0 local matches =redis.call('keys',KEYS[1]..':*') for _,key in ipairs(matches) do    count = count + 1  end return count ";
			Object count = 0;
			String[] args = new String[]{key};
			if(isCluster()){
				count = ((JedisCluster)cMgr).eval(script,1,args); 
			}else{
				count = ((Jedis)cMgr).eval(script,1,args);
			}
		return Cast._int(count);
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Resolves the region with the existence check, then lists its keys and strips everything up
	 * to the first colon, so "{c}:k1" becomes "k1"; keys containing redisstats_, in any case, are
	 * dropped.
	 */
	@Override
	public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
		JedisCommands cMgr = getClient();
		try {
			String key = getRedisCacheKey(xObj, true);
			List<String> allIds = new ArrayList<>();

			allIds = getAllKeysForRegion(key);
			List<Object> res = new ArrayList<>();
			res = allIds.stream().filter(item ->!item.toLowerCase().contains("redisstats_")).map(item->item.substring(item.indexOf(":")+1)).collect(Collectors.toList());
		return res;
		} finally {
			closeClient(cMgr);
		}
	}

	@Override
	public void setMaxElementsInMemory(String cacheKey,
			int maxElementsInMemory) {
		maxElements = maxElementsInMemory;
	}

	/**
	 * Both keys are resolved first with the existence check, which may throw or create the region.
	 * An exact id deletes that entry when its hash has any fields. A non-exact String id is
	 * compared, after createMatchCriteria, with the id of every key in the region via
	 * REFindNoCase, and each match is deleted; the result tells whether any was. Other id types
	 * return false. With no id, a non-exact remove deletes every key in the region and returns
	 * true, while an exact one returns false.
	 */
	@Override
	public boolean remove(CacheTO xObj) {
		String cacheKey = getRedisCacheKey(xObj, true);
		String itemKey = getRedisItemKey(xObj, true);
		JedisCommands cMgr = getClient();
		try {
			Object keyHash;
			if (xObj.id != null) {
				keyHash = xObj.id;
				if (xObj.exact) {
					if (cMgr.hgetAll(itemKey).size() > 0) {
						deleteKey(itemKey, cacheKey, cMgr);
						return true;
					}
				} else {
					if (keyHash instanceof String) {
						// assume that it as template or query search and treatas case insensitive search
						boolean cacheDeleted = false;
						String matchCriteria = CacheTagHelper.createMatchCriteria((String)keyHash);
						List<String> keys = getAllKeysForRegion(cacheKey);
						for(String key: keys) {
							String tempkey = key;
							if(key.contains(":"))
								tempkey = key.substring(key.indexOf(":") + 1);
							// The id part of the key is deserialized before matching, so only ids
							// that decode to a String are considered.
							Object obj = CacheTagHelper.stringToObject(tempkey);
							if (obj instanceof String)
							{
								if (CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria((String)obj)).intValue()>0)	{
									deleteKey(key, cacheKey, cMgr);
									cacheDeleted = true;
								}
							}
						}
						return cacheDeleted;
					}else{
						return false;
					}
				}
			} else {
				if (!xObj.exact) {
					List<String> keys = getAllKeysForRegion(cacheKey);
					if (null != keys) {
						for(String key : keys) {
							deleteKey(key, cacheKey, cMgr);
						}
					}
					return true;
				} else {
					return false;
				}
			}
		} finally {
			closeClient(cMgr);
		}
		return false;
	}

	/**
	 * The Lua script deletes the entry only when it holds a value field, and then decrements the
	 * region's current count; this mirrors put, which increments the count only when the value
	 * field is new, so the count tracks stored entries. Both keys share a hash tag for cluster
	 * slot placement.
	 */
	private void deleteKey(String itemKey, String cacheKey, JedisCommands cMgr) {
		String script =   "local s = redis.call('hexists',KEYS[1],'value')   if (s == 1) then redis.call('del',KEYS[1]) redis.call('hincrBy',KEYS[2],'"+REDISSTATS_CACHE_CURRENTCOUNT+"','-1') end";
		String[] args = new String[]{itemKey,cacheKey};
		if(isCluster()){
			((JedisCluster)cMgr).eval(script,2,args); 
		}else{
			((Jedis)cMgr).eval(script,2,args);
		}
	}

	/**
	 * throwOnError is also the checkExists flag for both key lookups, so with false the region is
	 * neither verified nor created. Region properties are read first; when the element check is
	 * on, a size limit is resolved and old keys may be evicted before writing. Idle time and time
	 * to live then come from the CacheTO, the region properties or the defaults, in that order,
	 * and one Lua script writes the entry and its bookkeeping. Failures are printed; with
	 * throwOnError they are rethrown, runtime exceptions as they are and others wrapped in
	 * CacheException.
	 */
	@Override
	public void put(CacheTO xObj, boolean throwOnError) {
		String itemKey = getRedisItemKey(xObj, throwOnError);
		JedisCommands cacheMgr = getClient();
		try {
			long count;
			Map prop = new CaseInsensitiveHashtable();
			String cacheKey = getRedisCacheKey(xObj, throwOnError);
			// HGETALL returns an empty map for a missing key, so a region without stored settings
			// simply contributes nothing.
			Map<String,String> p = cacheMgr.hgetAll(REDISSTATS_CACHE_PROPERTIES+":"+cacheKey);
			if(null != p){
				prop = new CaseInsensitiveHashtable(p);
			}
			if(cacheConfig.isCacheMaxElementsCheck()){
				
				// Reads the region's stored limit and current count in one call; a missing field
				// comes back as Lua false, which cannot be concatenated, so it is replaced by the
				// text null. The reply is "count limit", e.g. "120 100".
				String script1 = "local s1 = redis.call('hget',KEYS[1],'MAXELEMENTSINMEMORY') ";
				String script2 = "local s2 = redis.call('hget',KEYS[2],'"+REDISSTATS_CACHE_CURRENTCOUNT+"')";
				String fullScript = script1+" "+script2+" if(s1 == false) then s1  ='null' end   if(s2 ==false) then s2 = 'null' end"
									+"   return s2 .. ' ' .. s1";
				count=0;
				String result = null;
				String[] args = new String[]{REDISSTATS_CACHE_PROPERTIES+":"+cacheKey,cacheKey};
				if(isCluster()){
					result = (String) ((JedisCluster)cacheMgr).eval(fullScript,2,args); 
				}else{
					result = (String) ((Jedis) cacheMgr).eval(fullScript,2,args);
				}
				String[] split = result.split(" ");

				if(!split[0].equals("null"))
					count = Integer.parseInt(split[0]);
				if(!split[1].equals("null")){
					String maxProp = split[1];
					if (maxProp != null && maxProp.length() > 0) {
						prop.put("MAXELEMENTSINMEMORY", maxProp);
					}
				}

			// When neither limit property is stored, the configured default applies, 10000 unless
			// the properties file sets another.
			if (cacheConfig != null && prop.get("MAXELEMENTSINMEMORY") == null && prop.get("MAXENTRIESLOCALHEAP")==null)
				prop.put("MAXELEMENTSINMEMORY", cacheConfig.getCacheMaxElements() + "");

			if(prop!=null && (prop.get("MAXELEMENTSINMEMORY")!=null || prop.get("MAXENTRIESLOCALHEAP")!=null)){
				Object maxElems = prop.get("MAXELEMENTSINMEMORY");
				if(null == maxElems) maxElems = prop.get("MAXENTRIESLOCALHEAP");
				long maxElemsValue = Long.valueOf((String)maxElems);

					int sz=cacheConfig.getCacheSpoolChunkSize();
					// Evict chunk size number of records in cases where maxElements are specified.
				if(count>=maxElemsValue){
					// Eviction example: count 120, limit 100 and chunk size 100 give delCount 120
					// - 100 + 100 = 120. The script takes every region key from KEYS, deletes the
					// first delCount in whatever order KEYS returned them, then stores the
					// remaining number as the current count. A failure is only logged, and the new
					// entry is still written.
					long delCount = count - maxElemsValue + sz;
					String script = "local count=0 local exists = 0 local matches =redis.call('keys',KEYS[1]..':*') "
									+"count = #matches  for i,name in ipairs(matches) do    if(i <= "+delCount+") "
									+"then redis.call('del',name) count = count - 1 end end redis.call('hset',KEYS[1],'"+REDISSTATS_CACHE_CURRENTCOUNT
									+"',count) return count ";
					Object obj=null;
					String[] keys = new String[]{cacheKey};
					try {
						if(isCluster()){
							obj = ((JedisCluster)cacheMgr).eval(script,1,keys);
						}else{
							obj = ((Jedis)cacheMgr).eval(script,1,keys);
						}
					} catch (Exception e) {
						CFLogs.APPLICATION_LOG.error(e);
					}
				}

			}
			}

			String value = CacheTagHelper.objectToString(xObj.value);
			int idletime=0;
			// A negative CacheTO value means not given; zero or more overrides both the region
			// property and the default.
			if (xObj.timetoidle >= 0) {
				idletime = (int) xObj.timetoidle;
			} else if(prop!=null && prop.get("TIMETOIDLESECONDS")!=null) {
				idletime = Integer.valueOf((String)(prop.get("TIMETOIDLESECONDS")));
			} else if(cacheConfig!=null){
				idletime = (int) cacheConfig.getCacheIdleTime();
			}else{
				idletime = 86400;
			}

			int timetolive=0;
			if (xObj.timetoLive >= 0) {
				timetolive = (int) xObj.timetoLive;
			} else if(prop!=null && prop.get("TIMETOLIVESECONDS")!=null) {
				timetolive = Integer.valueOf((String)(prop.get("TIMETOLIVESECONDS")));
			} else if(cacheConfig != null){
				timetolive = (int) cacheConfig.getCacheTimeSpan();
			}else{
				timetolive=86400;
			}


			// xObj.eternal is only the starting value: a region ETERNAL property or, failing that,
			// the configured default replaces it, since cacheConfig is never null here.
			boolean isEternal=xObj.eternal;
			if(prop!=null && prop.get("ETERNAL")!=null) {
				isEternal =  Cast._boolean(prop.get("ETERNAL"));
			} else if(cacheConfig != null){
				isEternal=cacheConfig.isCacheEternal();
			}

			// Explicit zero for both limits forces eternal storage.
			if (xObj.timetoidle == 0 && xObj.timetoLive == 0) {
				isEternal=true;
			}
			// Eternal entries get no EXPIRE and an idle time of 0, which removeIfIdleExpired never
			// treats as expired.
			if (isEternal) {
					timetolive = 0;
					idletime=0;
			}

			String time=System.currentTimeMillis()+"";
						
			// Create and update times are both set to now, so a re-put restarts freshness checks
			// and zeroes the entry's hit count. The serialized value goes in as ARGV[1] rather
			// than into the script text. The current count grows only when the value field did not
			// exist before. With a positive time to live, e.g. 600, the entry key expires after
			// 600 seconds.
			String script1 = "local s1 = redis.call('hexists',KEYS[1],'value') ";
			String script2 = "if(s1 == 0) then redis.call('hincrBy',KEYS[2],'"+REDISSTATS_CACHE_CURRENTCOUNT+"','1') end";
			String script3 = "redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_UPDATETIME+"','" + time + "')"
					+"redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_CREATETIME+"','" + time + "')"
					+"redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_TIMESPAN+"','" + timetolive + "')"
					+"redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_IDELTIME+"','" + idletime + "')"
					+"redis.call('hset',KEYS[1],'"+REDISSTATS_KEY_HITCOUNT+"','" + 0 + "')"
					+"redis.call('hset',KEYS[1],'"+VALUE+"',ARGV[1])";
				String script4 = "";
				if (timetolive > 0) {
					script4 = "redis.call('expire',KEYS[1],'" + timetolive + "')";
				}
			
				String fullScript = script1+" "+script2+" "+script3+" "+script4;
				String[] args = new String[]{itemKey,cacheKey,value};
				if(isCluster()){
					((JedisCluster)cacheMgr).eval(fullScript,2,args); 
				}else{
					((Jedis)cacheMgr).eval(fullScript,2,args);
				}
			}

			catch(Exception e) {
				e.printStackTrace();
				if (throwOnError) {
					if (e instanceof RuntimeException)
						throw (RuntimeException) e;
					throw new CacheException(e);
				}
			}
		finally {
			closeClient(cacheMgr);
		}
	}
	private String getHashtaggedCachekey(String cacheKey)
	{
		//in cluster, multi key operations works with keys hash in same slot
		// {} is used for hash tag. so all the cache entries will be in single hash slot
		if(cacheKey.startsWith(OPEN_BRACE)){
			// A key already starting with the brace is returned unchanged, so "c" becomes "{c}"
			// and "{c}" stays "{c}"; wrapping is never applied twice.
			return cacheKey;
		}
		return OPEN_BRACE+cacheKey+CLOSE_BRACE;
	}
	
	
	/**
	 * A null region lists the application's OBJECT, TEMPLATE and QUERY regions; any other value is
	 * reported alone. Requires a current FusionContext.
	 */
	@Override
	public List getCacheProperties(String region) {
		ArrayList result = new ArrayList<>();
		FusionContext context = FusionContext.getCurrent();
		String appName = context.getApplicationName();
		if (region == null) {
			populateCacheProperties(appName, null, "OBJECT", result);
			populateCacheProperties(appName, null, "TEMPLATE", result);
			populateCacheProperties(appName, null, "QUERY", result);
		} else if (region != null) {
			populateCacheProperties(appName, null, region, result);
		}
		return result;
	}

	/**
	 * Builds the region's full name with the given type, defaulting to OBJECT. A custom region
	 * must be registered or CacheNotFoundException is thrown; standard regions are reported even
	 * before they exist. OBJECTTYPE is ANY for a custom region and the upper-cased name for a
	 * standard one. Each setting comes from the region properties hash when stored there, as a
	 * string, and otherwise from cacheConfig, as a number or boolean.
	 */
	private void populateCacheProperties(String appName, String objType,String region, ArrayList result) {
		if (objType == null)
			objType = "OBJECT";
		String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);
		JedisCommands client = getClient();
		String cacheName;

		Map<String, String> map;

		try {
			String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
			if (!cacheExists(region,objType) && !CacheTagHelper.isStandardCacheRegion(region)) {
				throw new CacheExceptions.CacheNotFoundException(region);
			} else {
				if (!CacheTagHelper.isStandardCacheRegion(region))
					objType = "ANY";
				else
					objType = region.toUpperCase();
				Struct objSettings = new Struct();
				objSettings.put("OBJECTTYPE", objType);

				cacheName = CacheTagHelper.getTrimmedCacheName(mgrCalcKey, appName);
				objSettings.put("NAME", cacheName);


				map = client.hgetAll(REDISSTATS_CACHE_PROPERTIES+":"+getHashtaggedCachekey(mgrCalcKey));
						Object idletime=86400;
						Object timetolive=86400;
						Object eternal=false;
						Object maxObjects=10000;
					if (null != map) {
					map = new CaseInsensitiveHashtable(map);
					if (map.get("TIMETOLIVESECONDS") != null) {
						timetolive = map.get("TIMETOLIVESECONDS");
					} else {
						timetolive = cacheConfig.getCacheTimeSpan();
					}
					if (map.get("TIMETOIDLESECONDS") != null) {
						idletime  = map.get("TIMETOIDLESECONDS");
					} else {
						idletime= cacheConfig.getCacheIdleTime();

					}
					if (map.get("MAXELEMENTSINMEMORY") != null) {
						maxObjects= map.get("MAXELEMENTSINMEMORY");
					} else if(map.get("MAXENTRIESLOCALHEAP") != null) {
						maxObjects= map.get("MAXENTRIESLOCALHEAP");
					} else {
						maxObjects= cacheConfig.getCacheMaxElements();
					}
					if (map.get("ETERNAL") != null) {
						eternal= map.get("ETERNAL");
					} else {
						eternal= cacheConfig.isCacheEternal();
					}
				} else{
					if(null != cacheConfig){
						timetolive = cacheConfig.getCacheTimeSpan();
						idletime = cacheConfig.getCacheIdleTime();
						eternal = cacheConfig.isCacheEternal();
						maxObjects = cacheConfig.getCacheMaxElements();
					}
				}


				objSettings.put("TIMETOIDLESECONDS", idletime);
				objSettings.put("TIMETOLIVESECONDS", timetolive);
				objSettings.put("ETERNAL", eternal);
				objSettings.put("MAXELEMENTSINMEMORY", maxObjects);
				result.add(objSettings);
			}
		} finally {
			closeClient(client);
		}

	}

	/**
	 * Flush all items in given cache
	 */
	@Override
	public void clearCache(String region) {
		// Deletes every entry of the region and, for a standard region on a server-wide cache, of
		// that region in each running application; the region registration and its hit and miss
		// counters stay. Each deletion goes through deleteKey, so the current count drops by one
		// per removed entry.
		JedisCommands cMgr = getClient();
		try {
			List<String> allCaches = getApplicationRegionCaches(region);
			allCaches.add(region);
			for(String cache : allCaches) {
				List<String> keys = getAllKeysForRegion(getHashtaggedCachekey(cache));
				for(String key : keys) {
					deleteKey(key, getHashtaggedCachekey(cache), cMgr);
				}
			}
		} finally {
			closeClient(cMgr);
		}
	}


	/**
	 * Get all caches with provided region for all applications
	 * @param region
	 * @return
	 */
	private List<String> getApplicationRegionCaches(String region) {
		// Returns an empty list for application-specific caches and for custom regions, so
		// clearCache then touches only the region it was given.
		List<String> caches = new ArrayList<>();
		if (!isApplicationSpecificCache()) {
			if (CacheTagHelper.isStandardCacheRegion(region)) {
				Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
				if (appNames != null) {
					while(appNames.hasMoreElements()) {
						String cacheKey = CacheTagHelper.getCacheKey2(region, appNames.nextElement(), null, configFilePath);
						caches.add(cacheKey);
					}
				}
			}
		}
		return caches;
	}

	/**
	 * Reports each registered region unless skipRegionForMonitoring excludes it for this config
	 * path, application name and server flag.
	 */
	@Override
	public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
		String[] regions = getAllCacheNames();
		ArrayList appr = new ArrayList<>();
		for (String region : regions) {
			boolean skip = false;
			Struct resultObj = new Struct();
			if( CacheTagHelper.skipRegionForMonitoring(region, configFilePath, applicationName, server)) {
				skip = true;
			}
			if (!skip) {
				resultObj = getAllCacheMetadataForMonitoring(region, server);
				appr.add(resultObj);
			}
		}
		return appr;
	}

	/**
	 * Reads the region's hit and miss counters, then scans its entries, skipping statistics keys,
	 * to count them and add up their sizes. Missing counters report as 0, and the hit ratio
	 * follows the same formula as populatePerAppMetadata, e.g. 9 hits and 1 miss give 0.9.
	 */
	private Struct getAllCacheMetadataForMonitoring(String region, boolean server) {
		Struct resultObj = new Struct();
		JedisCommands cMgr = getClient();
		try {
			String cacheKey = getHashtaggedCachekey(region);
			long size;
			long cummSize;
			String metaname = CacheTagHelper.getRegionNameForMonitoring(region, applicationName, this, server);
			resultObj.put("APPLICATIONNAME", metaname);
			resultObj.put("ENGINE",getEngine());
			String hitCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_HITCOUNT);
			if (hitCount == null) {
				resultObj.put("CACHE_HITCOUNT", 0);
			} else {
				resultObj.put("CACHE_HITCOUNT", hitCount);
			}
			String missCount= cMgr.hget(cacheKey, REDISSTATS_CACHE_MISSCOUNT);
			if (missCount == null) {
				resultObj.put("CACHE_MISSCOUNT", 0);
			} else {
				resultObj.put("CACHE_MISSCOUNT", missCount);
			}

			ScanParams scanParams = new ScanParams();
			scanParams.match(cacheKey+":*");
			String cursor = ScanParams.SCAN_POINTER_START;
			boolean cycleIsFinished = false;
			cummSize = 0;
			size = 0;
			while(!cycleIsFinished) {
				ScanResult<String> scanResult = null;
				if (isCluster()) {
				scanResult = ((JedisCluster) cMgr).scan(cursor, scanParams);
				} else {
				scanResult = ((Jedis) cMgr).scan(cursor, scanParams);
				}
				List<String> result = scanResult.getResult();
				for(String k:result){
					if (!isStatisticsKey(k)) {
						size++;
						cummSize += getItemSize(k);
					}
				}
				cursor = scanResult.getStringCursor();
				if (cursor.equals("0")) {
					cycleIsFinished = true;
				}
			}
			resultObj.put("NUMBER", new Long(size));
			resultObj.put("CACHESIZE", new Long(cummSize));

			Double mc = 0.0;
			if (null != missCount)
				mc = Double.valueOf(missCount);

			if (hitCount != null && Double.valueOf(hitCount) != 0)
				resultObj.put("HITRATIO", new Double(Double.valueOf(hitCount) / (mc + Double.valueOf(hitCount))));
			else
				resultObj.put("HITRATIO", new Double(0));
		return resultObj;
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Standard regions cannot be removed, and an unregistered custom region throws. Every entry
	 * under the region's tagged key is deleted through deleteKey, then the name is taken out of
	 * the names set and the untagged key is deleted. Needs a current FusionContext for the
	 * application name.
	 */
	@Override
	public void removeCache(String cacheName) {
		if (cacheName != null) {
			if (CacheTagHelper.isStandardCacheRegion(cacheName))
				throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
			JedisCommands cMgr = getClient();
			try {
				String cacheKey = CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath);
				if (!cacheExists(cacheName))
					throw new CacheExceptions.CacheNotFoundException(cacheName);

				ScanParams scanParams = new ScanParams();
				scanParams.match(getHashtaggedCachekey(cacheKey)+":*");
				String cursor = ScanParams.SCAN_POINTER_START;
				boolean cycleIsFinished = false;
				while(!cycleIsFinished) {
					ScanResult<String> scanResult = null;
					if(isCluster()){
						scanResult = ((JedisCluster)cMgr).scan(cursor, scanParams);
					}
					else{
						scanResult = ((Jedis)cMgr).scan(cursor, scanParams);
					}
					List<String> result = scanResult.getResult();

					for(String key:result){
						deleteKey(key,getHashtaggedCachekey(cacheKey), cMgr);

					}
					cursor = scanResult.getStringCursor();
					if (cursor.equals("0")) {
						cycleIsFinished = true;
					}
				}
				cMgr.srem(REDIS_CACHE_NAMES, cacheKey);
				cMgr.del(cacheKey);
			} finally {
				closeClient(cMgr);
			}
		}
	}

	/**
	 * Reads the names set; Redis sets are unordered, so callers receive the names in no particular
	 * order.
	 */
	@Override
	public String[] getAllCacheNames() {
		JedisCommands cMgr = getClient();
		try {
		Set<String> caches = cMgr.smembers(REDIS_CACHE_NAMES);
		if (caches != null)
				return caches.stream().toArray(String[]::new);
		else
			return new String[0];
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * True only for instances built with a config path.
	 */
	@Override
	public boolean isApplicationSpecificCache() {
		return configFilePath != null;
	}

	/**
	 * Shared cluster client, built lazily by initCacheManager and closed and cleared by reset.
	 */
	private JedisCluster jedisCluster = null;

	/**
	 * Read from the runtime service on every call; the casts throughout must agree with the client
	 * that getClient returned.
	 */
	private boolean isCluster(){
		return ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getSessionStorageIsCluster();
	}


	/**
	 * Does nothing while a pool exists or the cluster client knows at least one node. The stored
	 * password is decrypted with the cron service seed and used only for the standalone pool, with
	 * a 2000 ms timeout; the cluster client is built from the single configured host and port. A
	 * failure constructing either client is logged and leaves its field null, while failures
	 * reading the settings become CacheInitializationException.
	 */
	private synchronized void initCacheManager(){
		if (jedisPool != null || (jedisCluster != null && jedisCluster.getClusterNodes() != null
						&& jedisCluster.getClusterNodes().size() != 0)) {
			return;
		}
		try {
			boolean isCluster = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getSessionStorageIsCluster();
			final String host = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getRedisCacheStorageHost();
			final int port = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getRedisCacheStoragePort();
			String password = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getRedisCacheStoragePassword();
			if (null != password){
				password = PasswordUtils.decryptPassword(password, ((CronServiceImpl) ServiceFactory.getCronService()).getSeed());
			}
			final JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(maxConnections);
			config.setBlockWhenExhausted(blockWhenExhausted);
			config.setMaxWaitMillis(maxwaitMillis);
			if(isCluster) {
				if (jedisConnHandler == null) {
					try {
						jedisCluster = (JedisCluster) AccessController.doPrivileged(new PrivilegedExceptionAction() {
							public Object run() {
								Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
								jedisClusterNode.add(new HostAndPort(host, port));
								return new JedisCluster(jedisClusterNode, config);
							}
						});
					} catch (Exception e) {
						CFLogs.APPLICATION_LOG.error("Error initializing redis cluster", e);
					}
				}
			} else {
				try {
					final String pass = password;
					jedisPool = (JedisPool) AccessController.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() {
							if(pass != null && pass.length() > 0)
								return new JedisPool(config, host, port, 2000, pass);
							else
								return new JedisPool(config, host, port);
						}
					});

				} catch (Exception e) {
					CFLogs.APPLICATION_LOG.error("Error initializing redis", e);
				}
			}
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.error(e);
			throw new CacheExceptions.CacheInitializationException(e.getMessage());
		}

	}

	/**
	 * Initialises and reads both references under the instance lock that reset also takes, so it
	 * sees either the old clients or the rebuilt ones. The cluster client is preferred when
	 * present; a pooled Jedis is borrowed and must be handed back through closeClient.
	 */
	public JedisCommands getClient(){
		JedisCluster cluster;
		JedisPool pool;
		synchronized(this) {
			initCacheManager();
			cluster = jedisCluster;
			pool = jedisPool;
		}
		if(cluster != null) {
			return cluster;
		}
		else {
			return pool.getResource();
		}
	}

	/**
	 * Returns a live client rather than a cache object; a pooled one stays borrowed until it is
	 * closed.
	 */
	@Override
	public Object getCache(String appname, String objecttype, String key) {
		return 	getClient();
	}

	/**
	 * One executor is shared by all instances; the first instance that has lazy eviction off
	 * creates it and schedules its sweep, and once it exists later instances schedule nothing.
	 */
	private static ScheduledExecutorService cleanupService = null;
	private void initCleanupService() {
		//In case idle time eviction strategy is lazy, use the strategy of removing idle item on demand while getting it and return empty
		// The cleanup service thread will be on only if this idltime removal strategy is not used ie,not lazy.
		if (cleanupService == null && !cacheConfig.isCacheMaxIdleLazyEviction()) {
			synchronized(GenericRedisCache.class) {
				if (cleanupService == null) {
					cleanupService = Executors.newSingleThreadScheduledExecutor();
				}
				// The first sweep runs at once and then every idletimeCheckThreadInterval seconds;
				// scheduling happens under the class lock.
				cleanupService.scheduleAtFixedRate(cleanupThread,0,idletimeCheckThreadInterval,TimeUnit.SECONDS);
			}
		}
	}

	Runnable cleanupThread = new Runnable() { // NOPMD
		public void run() {
			removeIdleItems();
		}
	};

	/**
	 * Scans the whole keyspace and, for every hash holding an idle-time field, reads the seven
	 * entry fields and hands them to removeIfIdleExpired. The region key is the text up to and
	 * including the first closing brace, e.g. "{c}:k1" gives "{c}". A failure on one key is logged
	 * and the scan goes on.
	 */
	private void removeIdleItems() {
		JedisCommands cMgr = getClient();
		try {
			ScanParams scanParams = new ScanParams();
			scanParams.match("*");
			String cursor = ScanParams.SCAN_POINTER_START;
			boolean cycleIsFinished = false;
			while(!cycleIsFinished) {
				ScanResult<String> scanResult = null;
				if(isCluster()){
					scanResult = ((JedisCluster)cMgr).scan(cursor, scanParams);
				}
				else{
					scanResult = ((Jedis)cMgr).scan(cursor, scanParams);
				}
				List<String> result = scanResult.getResult();
				for(String key:result){
					try{
						if(cMgr.type(key).equals("hash") && cMgr.hexists(key,REDISSTATS_KEY_IDELTIME)){
							List<String> value = null;
							value=cMgr.hmget(key, VALUE,REDISSTATS_KEY_HITCOUNT,REDISSTATS_KEY_LASTACCESS
							,REDISSTATS_KEY_CREATETIME
							,REDISSTATS_KEY_TIMESPAN
							,REDISSTATS_KEY_IDELTIME,REDISSTATS_KEY_UPDATETIME);
							
							Map<String,String> metadata = new HashMap<>();
							metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
							metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
							metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
							metadata.put(REDISSTATS_KEY_IDELTIME, value.get(5));
							metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
							metadata.put(VALUE, value.get(0));
							metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));
							removeIfIdleExpired(cMgr, metadata, key, key.substring(0, key.indexOf(CLOSE_BRACE) + 1));
						}
					}
					catch(Exception e){
						CFLogs.APPLICATION_LOG.error(e);
					}
					
				}
				cursor = scanResult.getStringCursor();
				if (cursor.equals("0")) {
					cycleIsFinished = true;
				}
			}
		} finally {
			closeClient(cMgr);
		}
	}

	/**
	 * Entries without a value are ignored. Idle time is measured from the last access, or from the
	 * last update if the entry was never read, in whole seconds. Example: last access 10000 ms and
	 * now 75500 ms give 65 s; with an idle limit of 60 the entry is deleted, a miss is counted and
	 * true is returned. An idle limit of 0 never expires.
	 */
	private boolean removeIfIdleExpired(JedisCommands cMgr, Map<String,String> metadata, String key, String cacheKey) {
		if (metadata.get(VALUE) == null)
			return false;
		Long updateTime = 0L;
		if (metadata.containsKey(REDISSTATS_KEY_LASTACCESS) && metadata.get(REDISSTATS_KEY_LASTACCESS) != null)
			updateTime = Long.valueOf(metadata.get(REDISSTATS_KEY_LASTACCESS));
		else
			updateTime = Long.valueOf(metadata.get(REDISSTATS_KEY_UPDATETIME));
		Long idleTime = Long.valueOf(metadata.get(REDISSTATS_KEY_IDELTIME));
		long dif =(System.currentTimeMillis() - updateTime)/1000;
		if (dif > idleTime && idleTime > 0) {
			deleteKey(key, cacheKey, cMgr);
			incrementMisscount(cMgr, cacheKey);
			return true;
		}
		return false;
	}

	/**
	 * HINCRBY creates the field at 0 when it is missing, so the first miss stores 1.
	 */
	private void incrementMisscount(JedisCommands cMgr, String cacheKey) {
		if (isCluster()) {
			((JedisCluster) cMgr).hincrBy(cacheKey, REDISSTATS_CACHE_MISSCOUNT, 1);
		} else {
			((Jedis) cMgr).hincrBy(cacheKey, REDISSTATS_CACHE_MISSCOUNT, 1);
		}
	}

	/**
	 * Closes and forgets both clients under the instance lock so the next getClient rebuilds them,
	 * then rereads rediscache.properties so that new pool settings take effect; an error while
	 * closing the cluster is ignored.
	 */
	@Override
	public synchronized void reset() {
		if(jedisPool!=null){
			jedisPool.close();
		}
		jedisConnHandler=null;
		jedisPool=null;
		if(jedisCluster!=null){
			try {
				jedisCluster.close();
			} catch (IOException e) {
			}
			jedisCluster=null;
		}
		initConfig();
	}

	/**
	 * Engine name reported in the monitoring data and returned by createCache.
	 */
	@Override
	public String getEngine(){
		return "Redis";
	}
}
