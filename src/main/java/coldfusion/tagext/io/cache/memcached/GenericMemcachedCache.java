/*
 * Runs a ColdFusion cache engine on one or more memcached servers through one spymemcached client
 * per instance, created on first use. Memcached cannot list its keys, so the class keeps its own
 * bookkeeping in the store: a registry set of cache keys under "mc_cache_names", each cache's
 * settings under "mc_cache:" plus its key, hit and miss counters under the cache key plus an
 * MCSTATS suffix, and, under the bare cache key, a space-separated list of its item keys. put
 * stores a CacheEntry under cache key, colon and id and appends that key to the list, while get,
 * remove, the metadata calls and monitoring read the list back and deleteKey prunes it. Settings
 * come from memcachedcache.properties in the runtime lib directory, optionally overridden by an
 * application config file. A static scheduled task deduplicates the key lists and, when lazy
 * eviction is off, another removes idle entries.
 */
package coldfusion.tagext.io.cache.memcached;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheEntry;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.ConnectionObserver;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;

import redis.clients.jedis.JedisPool;

/**
 * Holds one client and one CacheConfig per instance, while the two scheduler fields further down
 * are static and shared by every instance in the JVM.
 */
public class GenericMemcachedCache extends GenericCache{
	/**
	 * Set only by the application-level constructor and passed to every getCacheKey2 call; when
	 * non-null, isApplicationSpecificCache returns true.
	 */
	private String configFilePath;
	/**
	 * Application name given to the second constructor; the shown code uses it only when building
	 * monitoring metadata.
	 */
	private String applicationName;
	private JedisPool jedisPool = null;
	/**
	 * Suffixes appended after "cacheKey:" to name a cache's hit and miss counters, which are
	 * stored as Integers with no expiry.
	 */
	private static final String MCSTATS_CACHE_MISSCOUNT = "MCSTATS_cache_misscount";
	private static final String MCSTATS_CACHE_HITCOUNT = "MCSTATS_cache_hitcount";
	/**
	 * Memcached key holding the serialized Set of every registered cache key; the set is read and
	 * written whole, so each registration is a get followed by a set.
	 */
	private static final String MC_CACHE_NAMES = "mc_cache_names";
	/**
	 * Prefix of the key, "mc_cache:" plus cache key, under which a cache's property map is stored.
	 */
	private static final String MC_CACHE = "mc_cache";
	private static final String PROP_MAXMEMORYIDLETIMESECONDS = "MAXMEMORYIDLETIMESECONDS";
	private static final String PROP_MAXKEYSIZE = "MAXKEYSIZE";
	private static final String VALUE = "value";
	/**
	 * Replaces spaces in keys, because memcached keys may not contain spaces and the per-cache
	 * item list uses a single space as separator; readers turn it back into a space before parsing
	 * ids.
	 */
	private static final String MC_QUERY_SPACE_REPLACEMENT = "$$";

	private int maxElements = -1;
	private CacheConfig cacheConfig = new CacheConfig();
	/**
	 * Seconds between runs of the idle-entry cleanup task; 5 unless IDLETIMECHECKTHREADINTERVAL is
	 * set.
	 */
	private int idletimeCheckThreadInterval = 5;
	/**
	 * Created on first use by getClient and cleared again by reset or by a connection attempt that
	 * finds no active node.
	 */
	private MemcachedClient mcClient;

	/**
	 * Order matters: initConfig must fill cacheConfig and the interval before initCleanupService
	 * decides whether to schedule idle cleanup, and the default cache is created from the loaded
	 * settings last.
	 */
	public GenericMemcachedCache() {
		initConfig();
		initCleanupService();
		CacheTagHelper.createDefaultCache(this, cacheConfig);
	}

	/**
	 * Loads the server-wide property file and copies each setting into cacheConfig, falling back
	 * to a default wherever a key is absent.
	 */
	private void initConfig() {
		Properties p = new Properties();
		final String serverPropFile = ServiceFactory.getRuntimeService().getLibDir()+"/memcachedcache.properties";
		try {
		// The file is read inside a privileged block; a missing or unreadable file is only
		// printed, leaving the Properties empty so that every default below applies.
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			@Override
			public Object run(){
				try (FileInputStream fis = new FileInputStream(serverPropFile)) {
					p.load(fis);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}        
		});
		
		// A case-insensitive table lets the file spell keys in any case, e.g. timeToLiveSeconds
		// matches TIMETOLIVESECONDS.
		CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(p);
		if (props.containsKey("TIMETOIDLESECONDS")) {
			cacheConfig.setCacheIdleTime(Cast._long(props.get("TIMETOIDLESECONDS")));
		} else {
			// 86400 seconds is one day, used for both the idle time and the time to live when the
			// file sets neither.
			cacheConfig.setCacheIdleTime(86400L);
		}
		if (props.containsKey("TIMETOLIVESECONDS")) {
			cacheConfig.setCacheTimeSpan(Cast._long(props.get("TIMETOLIVESECONDS")));
		} else {
			cacheConfig.setCacheTimeSpan(86400L);
		}
		
		// With no ETERNAL key, cacheConfig keeps whatever eternal flag it already holds.
		if (props.containsKey("ETERNAL")) {
			cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
		}
		if (props.containsKey("MAXIDLELAZYEVICTION")) {
			cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
		} else {
			// Lazy eviction is on by default, so idle entries are removed when they are read and
			// the periodic cleanup task is not scheduled.
			cacheConfig.setCacheMaxIdleLazyEviction(true);
		}
		if (props.containsKey("MAXELEMENTSCHECK")) {
			cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
		} else {
			cacheConfig.setCacheMaxElementsCheck(true);
		}
		
		if (props.containsKey("METADATA")) {
			cacheConfig.setCacheMetadata(Cast._boolean(props.get("METADATA")));
		} else {
			cacheConfig.setCacheMetadata(true);
		}
		
		if (props.containsKey("MAXELEMENTSINMEMORY")) {
			cacheConfig.setCacheMaxElements(Cast._int(props.get("MAXELEMENTSINMEMORY")));
		} else {
			// put applies this limit of 10000 entries to any cache whose own properties set no
			// limit.
			cacheConfig.setCacheMaxElements(10000);
		}
		
		if (props.containsKey("EVICTIONCHUNKSIZE")) {
			cacheConfig.setCacheSpoolChunkSize(Cast._int(props.get("EVICTIONCHUNKSIZE")));
		} else {
			// Number of extra entries put evicts beyond the overflow once a cache is full; see the
			// eviction loop in put.
			cacheConfig.setCacheSpoolChunkSize(100);
		}
		
		if (props.containsKey("IDLETIMECHECKTHREADINTERVAL")) {
			idletimeCheckThreadInterval = Cast._int(props.get("IDLETIMECHECKTHREADINTERVAL"));
		}
		} catch (Exception e) {
			// Any exception while applying the settings is replaced by a generic CacheException.
			throw new CacheException();
		}
	}
	
	/**
	 * Per-application variant: the config file, if given, is resolved and its properties merged
	 * over the server defaults just loaded, before cleanup scheduling and default cache creation
	 * use them.
	 */
	public GenericMemcachedCache(String configPath, String appname, Map config) {
		this.applicationName = appname;
		initConfig();
		if (configPath != null) {
			this.configFilePath = configPath.trim();
			configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
			CacheTagHelper.readApplicationLevelProperties(configFilePath, this.cacheConfig, config);
		}
		initCleanupService();
		CacheTagHelper.createDefaultCache(this, cacheConfig);
	
	}

	@Override
	public Object getMetadata() {
		return null;
	}

	@Override
	public void setCacheProperties(Map map, String region) {

		// Only a Struct is applied; null or any other map leaves every cache untouched.
		if (map != null && map instanceof Struct) {
			String appName = FusionContext.getCurrent().getApplicationName();
			// OBJECTTYPE defaults to ALL; a standard type such as QUERY given without a region
			// selects that region.
			String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
			String cacheName = null;
			if (region == null && CacheTagHelper.isStandardCacheRegion(objectType))
				region = objectType;

			// With no region and type ALL, the same map is written to the application's OBJECT,
			// TEMPLATE and QUERY caches.
			if (region == null && "ALL".equalsIgnoreCase(objectType)) {
			    cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);				
		        setPropertyOnCache(cacheName, map);
		        cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);				
		        setPropertyOnCache(cacheName, map);
		        cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
  	            setPropertyOnCache(cacheName, map);  
			} else {
				// Standard region names are upper-cased; any other region must already be
				// registered or CacheNotFoundException is raised.
				if (region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("QUERY") || region.equalsIgnoreCase("TEMPLATE"))) {
                    region = region.toUpperCase();
                    cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
                } else {
                    cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
                    if (!cacheExists(region))
                        throw new CacheExceptions.CacheNotFoundException(region);
                }
                setPropertyOnCache(cacheName, map);
			}

		}
	}

	
	/**
	 * Stores the properties of a cache in the memcached server under the "mc_cache:" key of the cache,
	 * registering the cache first if it is not known yet
	 * @param cacheName - the name of the cache
	 */
	private void setPropertyOnCache(String cacheName, Map<Object, Object> map) {
		MemcachedClient client = getClient();
		if (cacheName != null) {
			// The registry holds hashed names, so the hash of cacheName is looked up; when it is
			// missing, the hash is registered, its item list set to an empty string, and the
			// properties below are stored under the hash instead of the given name.
			String mgrCalcKey=CacheTagHelper.calculateKeyHash(cacheName);
			boolean exist=true;
			//get the names of all the caches
			String[] regions = getAllCacheNames();
			exist=Arrays.asList(regions).contains(mgrCalcKey);
			if(!exist) {
				if(client.get(MC_CACHE_NAMES)==null) {
					client.add(MC_CACHE_NAMES,0,new HashSet<String>());
				}
				Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
				cacheNames.add(mgrCalcKey);
				client.set(mgrCalcKey,0,"");
				client.set(MC_CACHE_NAMES,0,cacheNames);
				cacheName = mgrCalcKey;
			}
		}
		
		if (null != map) {
			// Copying into a case-insensitive map makes later lookups of MAXELEMENTSINMEMORY and
			// the other settings match any key spelling.
			Map imap=new CaseInsensitiveHashtable();
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				imap.put(entry.getKey(), entry.getValue());
			}
			
			// MAXENTRIESLOCALHEAP is mirrored into MAXELEMENTSINMEMORY because put and
			// populateCacheProperties check the latter first.
			if(imap.containsKey("MAXENTRIESLOCALHEAP")) {
				imap.put("MAXELEMENTSINMEMORY", imap.get("MAXENTRIESLOCALHEAP"));
			}
			// Expiry 0 means memcached keeps the properties until they are deleted or evicted.
			client.set(MC_CACHE+":"+cacheName,0, imap);
		}
	}
	
	/**
	 * Builds the current application's key for the region and type and looks that exact string up
	 * in the registry.
	 */
	public boolean cacheExists(String region, String type) {
		String[] regions = getAllCacheNames();
		region = CacheTagHelper.getCacheKey2(region, FusionContext.getCurrent().getApplicationName(), type, configFilePath);
		return Arrays.asList(regions).contains(region);
	}
	
	/**
	 * Registers a new cache in the memcached server with its properties and statistics counters
	 * @param mgrKey - Region of the cache
	 * @param objType - Object Type of the cache
	 * @param diskStore - ignored
	 * @param properties - properties of the cache being created
	 */
	@Override
	public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {	
		// A null name is passed on to getCacheKey2; only a non-null name that is blank after
		// trimming is rejected.
		if (mgrKey != null && mgrKey.trim().length() == 0) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
		String appName = null;
		FusionContext context = FusionContext.getCurrent();
		// Outside a request there is no context and the key gets a null application name; inside
		// one, the context's cacheConfig supplies a name when the application has none.
		if (context != null) {
		    appName = context.getApplicationName();
		    if (appName == null && context.cacheConfig != null)
		        appName = context.cacheConfig.applicationName;
		}

		mgrKey = CacheTagHelper.getCacheKey2(mgrKey, appName, objType, configFilePath);

		// The registered key is the hashed name with newlines, returns and tabs removed and spaces
		// turned into $$.
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey); 
		mgrCalcKey = trimKey(mgrCalcKey);
		MemcachedClient client = getClient();
		if(client.get(MC_CACHE_NAMES) == null) {
			//when the first cache is being created
			client.add(MC_CACHE_NAMES,0,new HashSet<String>());
		}
		Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);

		// Registration happens once, but everything below is overwritten, so calling createCache
		// for an existing cache resets its properties, its counters and its item list.
		if(!cacheNames.contains(mgrCalcKey)) {
			cacheNames.add(mgrCalcKey);
			client.set(MC_CACHE_NAMES,0,cacheNames);
		}
		
		// Store an empty Struct when no properties are given
		if(properties==null) {
			properties = new Struct();
		}
		client.set(MC_CACHE+":"+mgrCalcKey,0,properties);
		
		//Setting hit and miss counts to 0
		client.set(mgrCalcKey+":"+MCSTATS_CACHE_HITCOUNT,0,0);
		client.set(mgrCalcKey+":"+MCSTATS_CACHE_MISSCOUNT,0,0);
		//Set this to empty as it is accessed by getAllKeysForRegion method
		client.set(mgrCalcKey,0,"");
		
		// The client itself is the cache object handed back, just as getCache returns it.
		return getClient();
	}

	@Override
	public boolean cacheExists(String region) {
		String[] regions = getAllCacheNames();
		FusionContext fContext = FusionContext.getCurrent();
		// Without a FusionContext the region is compared to the registry as given; otherwise it is
		// first expanded into the application's OBJECT cache key.
		if(fContext!=null){
			region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), "OBJECT", configFilePath);
		}
		return Arrays.asList(regions).contains(region);
	}

	@Override
	public Object get(CacheTO xObj, boolean throwError, Long within) {
		MemcachedClient client = getClient();

		// throwError decides whether an unknown custom region raises CacheNotFoundException or is
		// created on the fly; see getMemcachedCacheKey.
		Object obj=client.get(getMemcachedItemKey(xObj,throwError));

		Object value = null;
		Object result = null;
		if(null!=obj) {
			value=((CacheEntry) obj).getValue();
			Long createTime = ((CacheEntry) obj).getCreateTime();
			// within is an age limit in milliseconds from the entry's creation; e.g. with
			// createTime 1000 and within 500 the value is returned only while the clock reads
			// below 1500.
			if(value!=null && (within == null || System.currentTimeMillis() < (Long.valueOf(createTime) + within.longValue()))){
				try {
					result = value;
				}catch ( Exception e ) {
					CFLogs.APPLICATION_LOG.error( e );
				}    
			}else{
				value=null;
			}
		}
		// Only a value that passed the age test counts as a hit; a missing or too old entry is
		// counted as a miss.
		updateStats(xObj, value != null ? obj : null);
		return result;
	}

	@Override
	public Object get(CacheTO xObj,boolean throwError)
	{
		MemcachedClient client = getClient();
		Object value = null;

		String key=getMemcachedItemKey(xObj,throwError);

		Object obj=client.get(key);

		if(obj!=null){
			value=((CacheEntry) obj).getValue();
		}

		// With lazy eviction the idle check runs on every read; an idle-expired entry is deleted
		// and null returned before any hit or miss is recorded.
		if(cacheConfig.isCacheMaxIdleLazyEviction()) {
			if(removeIfIdleExpired(client,key)) {
				return null;
			}
		}

		// Stats are recorded before the template check below, so a template later found stale
		// still counts as a hit.
		updateStats(xObj, obj);

		if (value != null)
		{

			try {
				// a cached template is stale once the page has been modified after it was stored
				if (!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype))
				{
					// The current page's last modified time is compared with the entry's last
					// update time; any exception in this check is ignored and the value returned
					// as is.
					long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
					long checkTime = this.getUpdateTimeOfElement(xObj);
					if (lastModified > checkTime) {
						value = null;
					}
				}
			} catch (Exception e)
			{

			}
			return value;
		}
		return null;
	}
	/**
	 * Records a hit or miss for the entry's cache and, on a hit, raises the entry's own hit count
	 * and last access time; quiet lookups and disabled metadata record nothing.
	 */
	private void updateStats(CacheTO xObj, Object value) {
		if(!xObj.getQuiet){
			
			
			MemcachedClient client = getClient();

			if (cacheConfig != null && !cacheConfig.isCacheMetadata())
				return;
			String itemKey = null, cacheKey = null;

			itemKey = getMemcachedItemKey(xObj);
			cacheKey = getMemcachedCacheKey(xObj);
			
			// gets returns the entry with its CAS token, so the rewrite below succeeds only if no
			// other client changed the entry in between.
			final CASValue<Object> current = null != value ? client.gets(itemKey) : null;
			final Object obj = null != current ? current.getValue() : null;

			if (null != obj) {
				CacheEntry item = (CacheEntry)obj;
				// Remaining lifetime in seconds, so the rewrite keeps the original expiry: e.g. a
				// TTL of 3600 with the entry created 600000 ms ago gives 3600 - 600 = 3000; a TTL
				// of 0 leaves the entry without expiry.
				long time = (item.getTimeToLive() - (System.currentTimeMillis() - item.getCreateTime())/1000);
				if(item.getTimeToLive() == 0) {
					time = 0;
				}
				item.setLastAccessTime(System.currentTimeMillis());
				item.setHits(item.getHits()+1);
				client.cas(itemKey, current.getCas(), (int)time, item, client.getTranscoder());
			}
			
			if(null!=value) {
				// Counters are plain Integers updated by get then set, starting at 1 when the
				// counter is absent.
				Object count = client.get(cacheKey+":"+MCSTATS_CACHE_HITCOUNT);
				Integer c = 1;
				if(count!=null) {
					c = c + (Integer)count;
				}
				client.set(cacheKey+":"+MCSTATS_CACHE_HITCOUNT,0,c);
			} else {
				Object count = client.get(cacheKey+":"+MCSTATS_CACHE_MISSCOUNT);
				Integer c = 1;
				if(count!=null) {
					c = c + (Integer)count;
				}
				client.set(cacheKey+":"+MCSTATS_CACHE_MISSCOUNT,0,c);
			}
		}
	}

	private String getMemcachedItemKey(CacheTO xObj) {
		return getMemcachedItemKey(xObj,true);
	}
	
	/**
	 * An item key is the cache key, a colon and the id's text; with no id the cache key alone is
	 * returned.
	 */
	private String getMemcachedItemKey(CacheTO xObj, boolean throwError,String mgrKey) {
		String finalKey = mgrKey;
		if(null!=xObj && xObj.id!=null) {
			xObj.id.hashCode();
			  finalKey = finalKey +":"+ xObj.id.toString();
			  
		}
		// Memcached rejects keys longer than 250 characters, so a longer key is rebuilt as the
		// cache key, a colon and the 64-character SHA-256 hex of the id.
		if (finalKey.length() > 250){
			//Hashing key to be less than 250 if key size exceeds the limit
			finalKey = mgrKey +":"+ hash(xObj.id.toString(),"SHA-256");
		}
		finalKey = trimKey(finalKey);
		return finalKey;
	}
	
	/**
	 * Removes newlines, returns and tabs and turns each space into $$; e.g. "a b\n" becomes
	 * "a$$b".
	 */
	private String trimKey(String finalKey) {
		//Trim \n,\r and spaces as they are unacceptable characters
		finalKey=finalKey.replaceAll("\n","");
		finalKey=finalKey.replaceAll("\r","");
		finalKey=finalKey.replaceAll("\t","");
		finalKey=finalKey.replace(" ",MC_QUERY_SPACE_REPLACEMENT);
		return finalKey;
	}
	
	/**
	 * Resolves the cache key first, which may create the cache, then derives the item key from it.
	 */
	private String getMemcachedItemKey(CacheTO xObj, boolean throwError) {
		String mgrKey = getMemcachedCacheKey(xObj, throwError);
		return  getMemcachedItemKey(xObj, throwError,mgrKey);
	}
	
	/**
	 * Returns the digest of the input's UTF-8 bytes as upper-case hex, or null when the JVM lacks
	 * the algorithm.
	 */
	public static String hash(final String input,String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// The id is encoded as UTF-8 before hashing.
			digest.update(input.getBytes(StandardCharsets.UTF_8));
			byte[] appKeyBytes = digest.digest();
			return (stringify(appKeyBytes));
		} catch (NoSuchAlgorithmException e) {
		   e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Emits two upper-case hex digits per byte, high nibble first; e.g. byte 0x3C gives h=3 and
	 * l=12, so "3" and then 'A'+2, which is "C".
	 */
	public static String stringify(byte[] buf) {
        //data buffer
        StringBuffer sb = new StringBuffer(2*buf.length);
        int h, l;
        //convert buffer to ascii chars
        for (int i = 0; i < buf.length; i++) {
            //hi byte
            h = (buf[i] & 0xF0) >> 4;
            //low byte
            l = (buf[i] & 0x0F);
            sb.append((char)((h>9) ? 'A'+(h-0xA) : '0'+h));
            sb.append((char)((l>9) ? 'A'+(l-0xA) : '0'+l));
        }
        return sb.toString();
    }
	
	// Method to get the key name for memcached, failing for unknown named caches
	private String getMemcachedCacheKey(CacheTO xObj) {
		return getMemcachedCacheKey(xObj, true);
	}
	
	
	// Method to get the key name for memcached
	private String getMemcachedCacheKey(CacheTO xObj, boolean throwError) {
		// The key is built from the TO's own region, app name and type, and the registry is
		// searched for this exact string.
		String mgrKey = CacheTagHelper.getCacheKey2(xObj.region,xObj.appname, xObj.objecttype, configFilePath);
		boolean exist=false;

		String[] regions = getAllCacheNames();
		exist=Arrays.asList(regions).contains(mgrKey);
		// Only custom regions fail when unknown; a missing OBJECT, QUERY or TEMPLATE region, or
		// any region when throwError is false, is created instead.
		if (throwError && !exist	&& xObj.region != null && !xObj.region.equalsIgnoreCase("OBJECT") && !xObj.region.equalsIgnoreCase("QUERY")&& !xObj.region.equalsIgnoreCase("TEMPLATE")) 
			throw new CacheExceptions.CacheNotFoundException(xObj.region);
		
		if(!exist) {
			//Creating the cache key if the cache doesn't already exist
			createCache(xObj.region,xObj.objecttype,null,null);
			String appName = null;
			FusionContext context = FusionContext.getCurrent();
			if (context != null) {
				appName = context.getApplicationName();
				if (appName == null && context.cacheConfig != null)
					appName = context.cacheConfig.applicationName;
			}
			// After creation the key is rebuilt with the current request's application name, which
			// can differ from xObj.appname.
			mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
		}
		mgrKey = trimKey(mgrKey);
		return mgrKey;

	}

	/**
	 * Returns the entry's last update time in milliseconds, or 0 when the entry is gone.
	 */
	@Override
	public long getUpdateTimeOfElement(CacheTO xObj)
	{
		MemcachedClient client = getClient();
		Object obj = client.get(getMemcachedItemKey(xObj));
		if(null!=obj)
			return ((CacheEntry)obj).getLastUpdateTime();
		else
			return 0L;
	}

	
	@Override
	public Map getMetadata(CacheTO xObj)
	{
		Map<String, Object> result= new CaseInsensitiveHashtable();
		MemcachedClient client = getClient();
		// Both keys are resolved before the try block, so an unknown custom region throws
		// CacheNotFoundException instead of giving an empty map.
		String itemKey = getMemcachedItemKey(xObj),cacheKey = getMemcachedCacheKey(xObj);
		try
		{
				Object obj = client.get(itemKey);
				
			
				// A missing entry yields an empty map rather than null.
				if(null==obj) {
					return result;
				}
				CacheEntry item = (CacheEntry) obj;
			
				result.put("HITCOUNT",item.getHits());
	
				result.put("TIMESPAN",item.getTimeToLive());
	
				result.put("IDLETIME",item.getIdleTime());
	
				// An entry not read since it was stored reports its last update as its last hit.
				if(item.getLastAccessTime()!=null)
					result.put("LASTHIT",new OleDateTime(item.getLastAccessTime().longValue()));
				else
					result.put("LASTHIT",new OleDateTime(item.getLastUpdateTime().longValue()));
				
				result.put("LASTUPDATED",new OleDateTime(item.getLastUpdateTime().longValue()));
	
				result.put("CREATEDTIME",new OleDateTime(item.getCreateTime().longValue()));
	
				result.put("SIZE",getItemSize(itemKey));
	
				// CACHE_HITCOUNT stays null when the counter is missing, whereas a missing miss
				// counter is reported as 0.
				Integer hitCount = (Integer)client.get(cacheKey+":"+"MCSTATS_cache_hitcount");
				result.put("CACHE_HITCOUNT",hitCount);
	
				Integer missCount = (Integer)client.get(cacheKey+":"+"MCSTATS_cache_misscount");
	
				if(missCount==null)
					result.put("CACHE_MISSCOUNT",0);
				else
					result.put("CACHE_MISSCOUNT",missCount);
				
				String cacheName = CacheTagHelper.getCacheKey2(xObj.region,xObj.appname, xObj.objecttype, configFilePath);
				result.put("NAME",CacheTagHelper.getTrimmedCacheName(cacheName, xObj.appname));
		}
		catch(Exception e)
		{
			CFLogs.APPLICATION_LOG.error(e);
		}

		return result;
	}

	/**
	 * Estimates the stored size as the serialized size of the entry plus that of its key, fetching
	 * the entry again to measure it.
	 */
	private long getItemSize(String itemKey) {
		MemcachedClient client = getClient();
		CacheEntry entry = (CacheEntry) client.get(itemKey);
		long size=0;
		size = size + CacheTagHelper.getSerializedSize(entry) + CacheTagHelper.getSerializedSize(itemKey);
		return size;
	}
	
	@Override
	public List getObjectCacheMetadata(String appName)
    {
        ArrayList result = new ArrayList();
        // A given app name yields a single struct for that application's OBJECT cache.
        if (appName != null) {
            String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
            result.add(this.populatePerAppMetadata(mgrKey, appName));
            return result;
        }

        String[] cacheNames = getAllCacheNames();
        result = new ArrayList();
        for (int i = 0; i < cacheNames.length; i++) {
            // Otherwise every registered name containing OBJECT is reported, with the text before
            // its first OBJECT taken as the app name; e.g. "fooOBJECT" gives "foo".
            if (cacheNames[i].indexOf("OBJECT") > -1) {
                appName = cacheNames[i].substring(0, cacheNames[i].indexOf("OBJECT")); 
                String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
                result.add(this.populatePerAppMetadata(mgrKey, appName));
            }
        }
        return result;
    }

	private Object populatePerAppMetadata(String region, String appName)
    {
        Struct resultObj = new Struct();

            // region here is the cache key whose stored item list is read.
            Set<String> keys = getAllKeysForRegion(region);
            MemcachedClient client=getClient();
            
		long cummSize = 0;
		long size = 0;

            if (keys != null) {
                List objects = new ArrayList();
	       try{
                    for(String key:keys) {
                        Struct objMeta = new Struct();
                        objMeta.put("ID", key);
                        CacheTO statsTo = new CacheTO();
                        // Each listed key is turned back into its id by restoring spaces and
                        // parsing the text after the first colon.
                        String idPart = key.replace(MC_QUERY_SPACE_REPLACEMENT, " ");
                        statsTo.setId(CacheTagHelper.stringToObject(idPart.substring(idPart.indexOf(":")+1)));
                        statsTo.setKey(null);
                        statsTo.setAppname(appName);
                        statsTo.setObjecttype("OBJECT");
                        // Quiet, so that reading metadata for the report leaves hit and miss
                        // counters unchanged.
                        statsTo.getQuiet = true;
                        
                        Map metadata = this.getMetadata(statsTo);
                        objMeta.put("SIZE", metadata.get("SIZE"));
                        objMeta.put("HITCOUNT", metadata.get("HITCOUNT"));

		      // Counter keys are left out of the total size and the entry count.
		      if(!isStatisticsKey(key)) {
		      	cummSize = cummSize + getItemSize(key);
		      	++size;
		      }
                        objects.add(objMeta);
                    }

                    resultObj.put("OBJECTS", objects);

                    Integer hitCount = (Integer)client.get(region+":"+"MCSTATS_cache_hitcount");
                    Integer missCount = (Integer)client.get(region+":"+"MCSTATS_cache_misscount");

                    if(missCount==null){
                        resultObj.put("CACHE_MISSCOUNT", Integer.valueOf(0));
                    }
                    else
                        resultObj.put("CACHE_MISSCOUNT", missCount);

                    resultObj.put("CACHE_HITCOUNT", hitCount);

                    Double mc = 0.0;
                    if(null!=missCount)
                        mc = Double.valueOf(missCount).doubleValue();
                    // Hit ratio is hits / (hits + misses); e.g. 30 hits and 10 misses give 0.75,
                    // while no hits give 0.0.
                    if((hitCount!=null) && (Double.valueOf(hitCount).doubleValue()!=0.0))
                        resultObj.put("HITRATIO", new Double(Double.valueOf(hitCount).doubleValue() / (mc + Double.valueOf(hitCount).doubleValue())));
                    else
                        resultObj.put("HITRATIO", new Double(0.0));

			resultObj.put("CACHESIZE", new Long(cummSize));
                    resultObj.put("NUMBER", new Long(size));
                    resultObj.put("APPLICATIONNAME", appName);
                }
               catch(Exception e) {
                    CFLogs.APPLICATION_LOG.error(e);
              }
            }
		return resultObj;
    }
	
	private boolean isStatisticsKey(String key) {
		return key.contains("MCSTATS_");
	}
	
	
	/**
	 * Parses the space-separated item list under the cache key and returns null when it is absent
	 * or empty; e.g. " a:1 a:2 a:1" gives {a:1, a:2}, the empty token from the leading space being
	 * dropped.
	 */
	private Set<String> getAllKeysForRegion(String region) {
		MemcachedClient client = getClient();
		String values = (String)client.get(region);
		if(values!=null) {
			String[] split = values.split(" ");
			if(split.length == 1&& split[0].length()==0)
				return null;
			//Conversion to set to remove duplicates
			Set<String> set = new HashSet<String>(Arrays.asList(split));
			//Removing first element which is always empty
			set.remove("");
			return set;
		} 
		return null;
	}

	@Override
	public List getTemplateCacheMetadata(String appName) {
		ArrayList result = new ArrayList();
		// Same lookup as getObjectCacheMetadata, applied to TEMPLATE caches.
		if (appName != null) {
			String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
			result.add(this.populatePerAppMetadata(mgrKey, appName));
			return result;
		}
		String[] cacheNames = getAllCacheNames();
		result = new ArrayList();
		for (int i = 0; i < cacheNames.length; i++) {
			if (cacheNames[i].indexOf("TEMPLATE") > -1) {
				appName = cacheNames[i].substring(0, cacheNames[i]
						.indexOf("TEMPLATE"));
				String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
				result.add(this.populatePerAppMetadata(mgrKey, appName));
			}
		}
		return result;
	}
	
	@Override
	public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
		String key = getMemcachedCacheKey(xObj);
		Set<String> allIds = getAllKeysForRegion(key);
		List<Object> res = new ArrayList<Object>();
		if(null!=allIds) {
			// In accurate mode each key is also fetched, and keys memcached no longer holds are
			// pruned from the list and left out; ids are rebuilt from the text after the first
			// colon with spaces restored.
			if(accurate) {
				res = allIds.stream().filter(item -> ((!item.toLowerCase().contains("MCSTATS_"))&&(!hasKeyExpired(item)))).map(item -> item.replace(MC_QUERY_SPACE_REPLACEMENT, " ")).map(item -> CacheTagHelper.stringToObject(item.substring(item.indexOf(":")+1))).collect(Collectors.toList());
			} else {
				res = allIds.stream().filter(item -> (!item.toLowerCase().contains("MCSTATS_"))).map(item -> item.replace(MC_QUERY_SPACE_REPLACEMENT, " ")).map(item -> CacheTagHelper.stringToObject(item.substring(item.indexOf(":")+1))).collect(Collectors.toList());
			}
		}
		
		return res;
	}
	
	/**
	 * Counts distinct tokens and subtracts one for the empty token that the leading space of
	 * appended keys produces; e.g. " a b a" gives {"", a, b}, so 2.
	 */
	private int getAllCacheIdsCount(CacheTO xObj) {
		String key = getMemcachedCacheKey(xObj);
		MemcachedClient client = getClient();
		String values = (String)client.get(key);
		if(values!=null) {
			String[] split = values.split(" ");
			//Conversion to set to remove duplicates
			return new HashSet<String>(Arrays.asList(split)).size()-1;
		}
		return 0;
	}
	
	/**
	 * An entry memcached has expired or evicted reads as null, and its key is then removed from
	 * its cache's list.
	 */
	private boolean hasKeyExpired(String key) {
		MemcachedClient client = getClient();
		if(client.get(key) == null) {
			deleteKey(key);
			return true;
		}
		return false;
	}
	
	@Override
	public void setMaxElementsInMemory(String cacheKey, int count) {
		maxElements = count;
	}

	@Override
	public boolean remove(CacheTO xObj) {
		// Resolving the cache key first means an unknown custom region throws
		// CacheNotFoundException even when nothing would be removed.
		String cacheKey = getMemcachedCacheKey(xObj, true);
		String itemKey=getMemcachedItemKey(xObj);
		if (xObj.id != null) {
		      MemcachedClient client = getClient();
		      Object keyHash = xObj.id;
		      
				// Exact removal deletes the single entry and reports true only if it was present.
				if (xObj.exact && client.get(itemKey)!=null) {
					deleteKey(itemKey);
					return true;
				}

				// A non-exact string id acts as a pattern: each listed key's id is tested with
				// REFindNoCase against the match criteria, and every match is deleted.
				if (!xObj.exact && (keyHash instanceof String)) {
					boolean cacheDeleted = false;
					String matchCriteria = CacheTagHelper.createMatchCriteria((String)keyHash);
					Set<String> keys = getAllKeysForRegion(cacheKey);
					if(keys!=null) {
						for (String key : keys) {
							String tempkey = key;
							if (key.contains(":"))
								tempkey = key.substring(key.indexOf(":") + 1);
							Object obj = CacheTagHelper.stringToObject(tempkey);
							if(obj instanceof String) {
								if ((CFPage.REFindNoCase(matchCriteria,CacheTagHelper.createMatchCriteria((String)obj))).intValue() > 0) {
									deleteKey(key);
									cacheDeleted = true;
								}
							}
						}
					}
					return cacheDeleted;
				}
		    }  else
		    if (!xObj.exact) {
		    	// With no id, a non-exact remove deletes every listed entry of the cache and
		    	// returns true even when the cache was empty.
		    	Set<String> keys = getAllKeysForRegion(getMemcachedCacheKey(xObj) );
		    	if(null!=keys) {
		    		for(String key:keys) {
		    			deleteKey(key);
		    		}
		    	}

				return true;
			}
		      
		    // An exact remove with no id, an exact remove whose entry is absent, and a non-exact
		    // remove with a non-string id all remove nothing and return false.
		    return false;
	}

	@Override
	public void put(final CacheTO xObj,	boolean throwOnError) {
		MemcachedClient client = getClient();
		Object value = xObj.value;
		// Resolving the cache key registers a missing standard cache before the entry is written.
		String cacheKey = getMemcachedCacheKey(xObj);
		String itemKey=getMemcachedItemKey(xObj,throwOnError,cacheKey);
		Map prop = null;
		// With the max-elements check on, the cache's stored properties, copied
		// case-insensitively, supply the limit, falling back to the server default.
		if (cacheConfig.isCacheMaxElementsCheck()) {
			Object obj = client.get(MC_CACHE+":"+cacheKey);
			if(obj!=null) {
				prop = new CaseInsensitiveHashtable((Map)obj);
			}
			if(prop==null) {
				prop = new HashMap();
			}
			// use the configured limit when the cache has none of its own
			if(cacheConfig != null && (prop.get("MAXELEMENTSINMEMORY") == null) && (prop.get("MAXENTRIESLOCALHEAP")==null)) {
				prop.put("MAXELEMENTSINMEMORY", cacheConfig.getCacheMaxElements() + "");
			}

			if(prop!=null && (prop.get("MAXELEMENTSINMEMORY")!=null||prop.get("MAXENTRIESLOCALHEAP") != null)) {

				Object maxElems=prop.get("MAXELEMENTSINMEMORY");
				if(null==maxElems)
					maxElems = prop.get("MAXENTRIESLOCALHEAP");

				long maxElemsValue = Cast._long(maxElems);
				if(maxElemsValue > 0L) {
					// When the cache is full, keys are walked in HashSet order, which is
					// arbitrary, and every key after the first limit - chunk - 1 is deleted; e.g.
					// limit 10000, chunk 100 and 10000 entries skip 9899 and delete 101.
					if (getAllCacheIdsCount(xObj) >= maxElemsValue) {
						Set<String> keys = getAllKeysForRegion(cacheKey);
						int sz = cacheConfig.getCacheSpoolChunkSize();
						if(null!=keys) {
							Iterator iter = keys.iterator();
							int count = 0;
							List<String> keysEffected = new ArrayList<String>();
							while(iter.hasNext()) {
								Object first=iter.next();	
			
								if(count++ < maxElemsValue-sz-1) continue;
								client.delete((String)first);
								keysEffected.add((String)first);
							}
							// The surviving keys are written back as the new item list, so the
							// list no longer names the deleted entries.
							keys.removeAll(keysEffected);
							StringBuilder sb = new StringBuilder();
							for(String s:keys) {
								sb.append(s+" ");
							}
							client.set(cacheKey, 0, sb.toString());
						}
					}						
				}

			}
		}
		CacheEntry item = new CacheEntry();
		item.setValue(value);

		int idletime=0;
		// Each lifetime comes from the call when it is 0 or more, else from the cache's
		// properties, else from the server configuration.
		if (xObj.timetoidle >= 0) {
			idletime = (int) xObj.timetoidle;
		} else if(prop!=null && prop.get("TIMETOIDLESECONDS")!=null) {
			idletime = Cast._int(prop.get("TIMETOIDLESECONDS"));
		} else if (cacheConfig != null) {
			idletime = (int) cacheConfig.getCacheIdleTime();
		}
		else
			idletime = 86400;
		
		int timetolive=0;
		if (xObj.timetoLive >=0) {
			timetolive = (int) xObj.timetoLive;
		} 
		else if(prop!=null && prop.get("TIMETOLIVESECONDS")!=null) {
			timetolive = Cast._int(prop.get("TIMETOLIVESECONDS"));
		}
		else if (cacheConfig != null) {
			timetolive = (int) cacheConfig.getCacheTimeSpan();
		} else
			timetolive = 86400;

        boolean isEternal = xObj.eternal;
        // A cache-level ETERNAL setting, or else the configured one, sets the eternal flag.
        if (prop != null && prop.get("ETERNAL") != null) {
    		isEternal = Cast._boolean(prop.get("ETERNAL"));
        } else if (cacheConfig != null) {
            isEternal = cacheConfig.isCacheEternal();
       }
        
        // Passing 0 for both idle time and time to live on the call also makes the entry eternal.
        if (xObj.timetoidle == 0 && xObj.timetoLive == 0) {
        	isEternal = true;
        }
        // Eternal entries get 0 for both, which memcached treats as no expiry and
        // removeIfIdleExpired treats as never idle.
        if (isEternal){
                timetolive = 0;
                idletime = 0;
        }
        
        item.setIdleTime(idletime);
        item.setTimeToLive(timetolive);

        long time = System.currentTimeMillis();
        item.setLastUpdateTime(time);
        item.setCreateTime(time);
        
        // The time to live in seconds becomes memcached's own expiry, while idle time is enforced
        // only by this class.
        client.set(itemKey,timetolive, item);
        // Each append puts a space before the key; storing the same id again adds a duplicate,
        // which readers and the refresh task drop.
        client.append(cacheKey, " "+itemKey);
   		
	}

	@Override
	public List getCacheProperties(String region) {
		ArrayList result = new ArrayList();
		String appName = FusionContext.getCurrent().getApplicationName();
		// Without a region the three standard caches are reported in the order OBJECT, TEMPLATE,
		// QUERY.
		if (region == null)
			{
			populateCacheProperties(appName, null, "OBJECT", result);
			populateCacheProperties(appName, null, "TEMPLATE", result);
			populateCacheProperties(appName, null, "QUERY", result);
			}
		else
			populateCacheProperties(appName, null, region, result);
		return result;
	}
	
	private void populateCacheProperties(String appName, String objType, String region,
            ArrayList result) {
		if (objType == null)
            objType = "OBJECT";
        String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);
		MemcachedClient client = getClient();
		// Stored properties are looked up under the hashed key, where createCache writes them.
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
	      		// Unknown custom regions are rejected; standard regions are reported even if never
	      		// created.
	      		if (!cacheExists(region,objType) && !CacheTagHelper.isStandardCacheRegion(region))
	      			throw new CacheExceptions.CacheNotFoundException(region);
	      		// OBJECTTYPE reads ANY for a custom cache and the upper-cased region name for a
	      		// standard one.
	      		if (!CacheTagHelper.isStandardCacheRegion(region))// non default cache
	      			objType = "ANY";
	      		else
	      			objType = region.toUpperCase();

	      		Struct objSettings = new Struct();
	      		objSettings.put("OBJECTTYPE", objType);
		
		String cacheName = CacheTagHelper.getTrimmedCacheName(mgrCalcKey, appName);
		Object name = cacheName;
		
		Object prop=client.get(MC_CACHE+":"+mgrCalcKey);
		Map map = null;
		if(prop!=null) {
			map = (Map)prop;
		}
		
        // These literals remain only if neither stored properties nor cacheConfig provide values.
        Object idletime = 86400;
        Object timetolive = 86400;
        Object eternal = false;
        Object maxObjects = 10000; 
        
		// Each stored setting overrides the server configuration on its own; MAXENTRIESLOCALHEAP
		// is consulted when MAXELEMENTSINMEMORY is absent.
		if(null!=map) {			
			if(map.get("TIMETOLIVESECONDS")!=null) {
				timetolive = map.get("TIMETOLIVESECONDS");
			} else {
				timetolive = cacheConfig.getCacheTimeSpan();
			}
			
			if(map.get("TIMETOIDLESECONDS")!=null) {
				idletime = map.get("TIMETOIDLESECONDS");
			} else {
				idletime = cacheConfig.getCacheIdleTime();
			}

			if(map.get("MAXELEMENTSINMEMORY")!=null) {
				maxObjects = map.get("MAXELEMENTSINMEMORY");
			} else if (map.get("MAXENTRIESLOCALHEAP") != null) {
				maxObjects = map.get("MAXENTRIESLOCALHEAP");
			} else {
				maxObjects = cacheConfig.getCacheMaxElements();
			}
			
			if(map.get("ETERNAL")!=null) {
				eternal = map.get("ETERNAL");
			} else {
				eternal = cacheConfig.isCacheEternal();
			}
			
			// A stored NAME replaces the name derived from the key.
			if(map.get("NAME")!=null) {
				name = map.get("NAME");
			}
			
		}
		else if(cacheConfig!=null) {
			timetolive = cacheConfig.getCacheTimeSpan();
			idletime = cacheConfig.getCacheIdleTime();
			eternal = cacheConfig.isCacheEternal();
			maxObjects = cacheConfig.getCacheMaxElements();
		}
		
		objSettings.put("TIMETOIDLESECONDS", idletime);
		objSettings.put("TIMETOLIVESECONDS", timetolive);
		objSettings.put("ETERNAL", eternal);
		objSettings.put("MAXELEMENTSINMEMORY", maxObjects);
		objSettings.put("NAME", name);

		result.add(objSettings);
	}

	@Override
	public void clearCache(String region) {
		// For a standard region on a server-wide cache, every tracked application's key for that
		// region is cleared too, followed by the region as given.
		List<String> allCaches = getApplicationRegionCaches(region);
		allCaches.add(region);
		// Only listed item entries are deleted; the cache's registration, properties and counters
		// stay.
		for(String cache:allCaches) {
			Set<String> keys=getAllKeysForRegion(cache);
			if(null!=keys) {
				for(String key:keys) {
					deleteKey(key);
				}
			}
		}
	}
	private List<String> getApplicationRegionCaches(String region) {
		List<String> caches = new ArrayList<String>();
		if (!isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(region)) {
			Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
			if (appNames != null) {
				while (appNames.hasMoreElements()) {
					String cacheKey = CacheTagHelper.getCacheKey2(region, appNames.nextElement(), null, configFilePath);
					caches.add(cacheKey);
				}
			}
		}
		return caches;	
	}
	
	@Override
	public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
		String[] regions = getAllCacheNames();
		ArrayList appr = new ArrayList();
		for (String region : regions) {
			Struct resultObj = new Struct();
			// CacheTagHelper decides which registered caches belong in a server or an application
			// report.
			if (CacheTagHelper.skipRegionForMonitoring(region, configFilePath, applicationName,	server)) {
				continue;
			}
			resultObj = getAllCacheMetadataForMonitoring(region, server);
			appr.add(resultObj);
		}
		return appr;
	}
	
	private Struct getAllCacheMetadataForMonitoring(String region, boolean server) {
		Struct resultObj = new Struct();

		MemcachedClient client = getClient();

		String cacheKey= region;

		String metaname = CacheTagHelper.getRegionNameForMonitoring(region, applicationName, this, server);
		resultObj.put("APPLICATIONNAME", metaname);
		resultObj.put("ENGINE", getEngine());

		CacheTO xObj = new CacheTO();
		xObj.setKey(region);

		// Missing counters are reported as 0.
		Integer hitCount = (Integer)client.get(cacheKey+":"+"MCSTATS_cache_hitcount");
		if(hitCount==null)
			resultObj.put("CACHE_HITCOUNT",Integer.valueOf(0));
		else
			resultObj.put("CACHE_HITCOUNT",hitCount);

		Integer missCount = (Integer)client.get(cacheKey+":"+"MCSTATS_cache_misscount");
		if(missCount==null)
			resultObj.put("CACHE_MISSCOUNT",Integer.valueOf(0));
		else
			resultObj.put("CACHE_MISSCOUNT",missCount);

		long cummSize = 0;
		long size=0;
		Set<String> keys = getAllKeysForRegion(region);
		if(null!=keys) {
			for(String key:keys) {
				// Counter keys are skipped, and entries memcached no longer holds are pruned from
				// the list without being counted.
				if((!isStatisticsKey(key))&&(!hasKeyExpired(key))) {
					++size;
					cummSize += getItemSize(key);
				}
			}
		}
		resultObj.put("NUMBER", new Long(size));
		resultObj.put("CACHESIZE", new Long(cummSize));


		Double mc = 0.0;
		if(null!=missCount)
			mc = Double.valueOf(missCount.intValue());
		// Same hit ratio as in populatePerAppMetadata: hits / (hits + misses), or 0.0 with no
		// hits.
		if((hitCount!=null) && (Double.valueOf(hitCount.intValue()).doubleValue()!=0))
			resultObj.put("HITRATIO", new Double(Double.valueOf(hitCount.intValue()).doubleValue() / (mc + Double.valueOf(hitCount.intValue()).doubleValue())));
		else
			resultObj.put("HITRATIO", new Double(0.0));

		return resultObj;
	}
	
	@Override
	public void removeCache(String cacheName) {
		/* if default cache then throw exception unable to delete */
		if(null!=cacheName) {
			// Standard regions, as judged by CacheTagHelper, are refused with
			// ImpicitCacheRegionDeletionException.
			if (CacheTagHelper.isStandardCacheRegion(cacheName)) {
				throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
			}
			MemcachedClient client = getClient();
			
			// The key is built as the current application's OBJECT cache, the same key cacheExists
			// checks.
			String cacheKey = CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath);

			if (!cacheExists(cacheName)) {
				throw new CacheExceptions.CacheNotFoundException(cacheName);
			}
			// Entries are deleted first, then the key is dropped from the registry and its hit and
			// miss counters are deleted.
			Set<String> cacheNames = (Set<String>)client.get(MC_CACHE_NAMES);
			Set<String> keys=getAllKeysForRegion(cacheKey);
			if(null!=keys) {
				for(String key:keys) {
					deleteKey(key);
				}
			}			
			cacheNames.remove(cacheKey);
			client.set(MC_CACHE_NAMES,0,cacheNames);
			cacheNames.remove(cacheKey);
			//removing hit and miss counters
			client.delete(cacheKey+":"+MCSTATS_CACHE_HITCOUNT);
			client.delete(cacheKey+":"+MCSTATS_CACHE_MISSCOUNT);
		}
	}
	
	/**
	 * Deletes the entry, then removes its key from the item list of the cache named by the text
	 * before the first colon.
	 */
	private void deleteKey(String key) {
		MemcachedClient client = getClient();
		client.delete(key);
		String region = key.split(":")[0];
		CASResponse response = CASResponse.EXISTS;
		// The list is rewritten by compare-and-swap and retried while another client has changed
		// it in between (EXISTS); the loop stops if the list is missing or not a string.
		while(response == CASResponse.EXISTS) {
			CASValue<Object> current = client.gets(region);
			if(null==current || !(current.getValue() instanceof String)) break;
			Set<String> keys = new HashSet<String>(Arrays.asList(((String)current.getValue()).split(" ")));
			keys.remove(key);
			StringBuilder sb = new StringBuilder();
			for(String s:keys) {
				sb.append(s+" ");
			}
			response = client.cas(region, current.getCas(), sb.toString());
		}
	}

	@Override
	public String[] getAllCacheNames() {
		MemcachedClient client = getClient();
		Object o = client.get(MC_CACHE_NAMES);
		// Returns a snapshot array of the registry, or an empty array when nothing has been
		// registered.
		if(o!=null) {
			return ((Set<String>)o).stream().toArray(String[]::new);
		}
		return new String[0];
	}

	@Override
	public boolean isApplicationSpecificCache() {
	    return configFilePath != null;
	}
	
	/**
	 * Connects on the first call; the lock makes concurrent first callers share one client.
	 */
	private synchronized MemcachedClient getClient(){
		if(mcClient==null) {
			try {
				String server = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getMemcachedServer();
				List<String> servers = new ArrayList<String>();
				// The configured server string is split on commas into host:port addresses for
				// AddrUtil.
				for(String ser:server.split(",")) {
					servers.add(ser);
				}
				mcClient = new MemcachedClient(AddrUtil.getAddresses(servers));
				// give the client time to connect before checking the nodes
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException ie)
				{
				}
				boolean oneActive = false;
				for (MemcachedNode node : mcClient.getNodeLocator().getAll()) {
					if (node.isActive()) {
						oneActive = true;
						break;
					} 
				}

				// If no node connected, the client is shut down and the field cleared, so a later
				// call tries again.
				if (!oneActive) {
					mcClient.shutdown();
					mcClient = null;
					CFLogs.APPLICATION_LOG.error("None of the memcached server nodes are active");
					throw new CacheExceptions.CacheInitializationException("None of the memcached server nodes are active");
				} 
				mcClient.addObserver(new ConnectionObserver() {
					public void connectionLost(SocketAddress address) {
						CFLogs.APPLICATION_LOG.error("Node "+address.toString()+" has gone down");
					}

					public void connectionEstablished(SocketAddress address, int port) {
						CFLogs.APPLICATION_LOG.info("Node "+address.toString()+" is active now");
					}
				} );
				// mcClient is already set here, so any getClient call made while creating the
				// default cache returns this client instead of connecting again; the method lock
				// is reentrant.
				CacheTagHelper.createDefaultCache(this, cacheConfig);
			} catch (IOException e) {
				CFLogs.APPLICATION_LOG.error(e);
				throw new CacheExceptions.CacheInitializationException(e.getMessage());
			}
		}
		return mcClient;
	}

	/**
	 * All arguments are ignored; the single client serves every cache.
	 */
	@Override
	public Object getCache(String appname, String objecttype, String key) {
		return getClient();
	}
	
	/**
	 * Shared by every instance; the first instance to find a service null creates it and schedules
	 * its own task on it.
	 */
	private static ScheduledExecutorService cleanupService = null;
	private static ScheduledExecutorService refreshService = null;
	private void initCleanupService() {
		// Idle cleanup is scheduled only when lazy eviction is off, every
		// idletimeCheckThreadInterval seconds with no initial delay.
		if(cleanupService==null && !cacheConfig.isCacheMaxIdleLazyEviction()) {
			synchronized (GenericMemcachedCache.class) {
				if (cleanupService == null) {
					cleanupService = Executors.newSingleThreadScheduledExecutor();
				}
				cleanupService.scheduleAtFixedRate(cleanupThread, 0, idletimeCheckThreadInterval, TimeUnit.SECONDS);
			}
		}
		if(refreshService==null) {
			synchronized (GenericMemcachedCache.class) {
				if (refreshService == null) {
					refreshService = Executors.newSingleThreadScheduledExecutor();
				}
				// Key-list deduplication runs every 600 seconds, starting immediately.
				refreshService.scheduleAtFixedRate(refreshThread, 0, 600, TimeUnit.SECONDS);
			}
		}
		
		
	}
	
	Runnable cleanupThread=new Runnable() {
		@Override
		public void run() {
			removeIdleItems();
		}
	};
	
	// Removes duplicate keys from the key lists of all caches
	Runnable refreshThread=new Runnable() {
		@Override
		public void run() {
			MemcachedClient client  = getClient();
			Set<String> cacheNames = (Set<String>)client.get(MC_CACHE_NAMES);
			if(cacheNames!=null) {
				for(String cache:cacheNames) {
					String values = (String)client.get(cache);
					if(values!=null) {
						String[] split = values.split(" ");
						Set<String> set = new HashSet<String>(Arrays.asList(split));
						StringBuilder sb = new StringBuilder();
						// A list is rewritten only when duplicates were found, using a plain set
						// rather than compare-and-swap.
						if(set.size()!=split.length) {
							for(String s:set) {
								sb.append(s+" ");
							}
							client.set(cache, 0, sb.toString());
						}
					}
				}
			}
		}
	};
	
	/**
	 * Bulk-fetches every listed entry of each registered cache and deletes those idle longer than
	 * their idle time.
	 */
	private void removeIdleItems() {
		MemcachedClient client = getClient();
		Set<String> cacheNames = (Set<String>)client.get(MC_CACHE_NAMES);
		if(cacheNames==null) return;
		for(String cache:cacheNames) {
			Set<String> keys=getAllKeysForRegion(cache);
			if(null!=keys) {
				Map<String, Object> values = client.getBulk(keys);
				for(Map.Entry<String, Object> entry:values.entrySet()) {
					String key = entry.getKey();
					try {
						if(key.equals(MC_CACHE_NAMES)) continue;
						Object o = entry.getValue();
						// Only CacheEntry values are checked, and each is fetched again before the
						// decision.
						if(o instanceof CacheEntry)
							removeIfIdleExpired(client,key);
						
					} catch (Exception e) {
						CFLogs.APPLICATION_LOG.error(e);
						continue;
					}
				} 
			}
		}
	}
	
	/**
	 * Idle time counts from the last access, or from the last update if the entry was never
	 * accessed; e.g. idle time 300 with the last access 400 seconds ago gives 400 > 300, so the
	 * entry is deleted, while an idle time of 0 never expires.
	 */
	private boolean removeIfIdleExpired(MemcachedClient client,String key) {
		CacheEntry obj=(CacheEntry)client.get(key);
		if(null==obj) return false;
		Long lastAccess = obj.getLastAccessTime();
		if(null==lastAccess)
			lastAccess = obj.getLastUpdateTime();
		int idleTime = obj.getIdleTime();
		if(lastAccess!=null && (idleTime > 0) 
				&&	(((System.currentTimeMillis() - lastAccess)/1000) > idleTime)	) {
			deleteKey(key);
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		if(mcClient!=null) {
			try {
				// flush clears every key on the memcached servers, including the registry and all
				// caches, and get waits for it to finish.
				mcClient.flush().get();
			} catch (Exception e) {
				CFLogs.APPLICATION_LOG.error(e);
			}
			mcClient.shutdown();
			mcClient = null;
		}
		// Settings are reloaded into the same cacheConfig; the next getClient reconnects and
		// recreates the default cache.
		initConfig();
	}

	@Override
	public String getEngine() {
		return "Memcached";
	}
}
