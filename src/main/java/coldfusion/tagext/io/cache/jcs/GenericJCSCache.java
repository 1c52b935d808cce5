/*
 * Implements the cache engine on Apache Commons JCS, where each region is found by a key built
 * from region name, application name, object type and config file path, and opened through
 * JCS.getInstance. The key is hashed on some paths, and instances opened from CacheTO requests are
 * memoized in a static map. Every entry is stored as a HashMap that holds the caller's value under
 * "value", beside per-key metadata: create time, update time, last access and hit count. Reads
 * unwrap "value" and, for non-quiet requests, rewrite that map with fresh stats. Per-region hit
 * counts, miss counts, metadata flags and max-element limits sit as separate keys in one shared
 * stats region. The composite cache manager is fetched lazily, which also creates the default
 * caches, and reset() drops it so the next use fetches it again.
 */
package coldfusion.tagext.io.cache.jcs;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.pdf.PDFDocException;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.commons.jcs.admin.CacheElementInfo;
import org.apache.commons.jcs.admin.CacheRegionInfo;
import org.apache.commons.jcs.admin.JCSAdminBean;
import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCache;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;

/**
 * An instance built without a config path serves server-wide caches. One built with a path is
 * application specific, and that path is passed into every region key it builds.
 */
public class GenericJCSCache extends GenericCache {
	/**
	 * Non-null exactly when an application config file was given; isApplicationSpecificCache and
	 * every getCacheKey2 call depend on it.
	 */
	private String configFilePath;
	private String applicationName;
	/**
	 * Filled on first use by getCacheManager and cleared by reset, so reading it directly before
	 * any lookup can see null.
	 */
	private CompositeCacheManager cacheManager = null;
	/**
	 * Shared prefix of every stats key; getAllCacheIds hides any key whose lowercase form contains
	 * it, so user keys containing "stats_" are hidden too.
	 */
	private final static String JCS_STATS="stats_";
	/**
	 * Keys named key_* live inside each stored entry's HashMap, while cache_* keys are written to
	 * the stats region with the region's cache key appended, e.g. "stats_cache_hitcount" plus the
	 * key.
	 */
	private final static String JCSSTATS_KEY_HITCOUNT=JCS_STATS + "key_hitcount";
	private final static String JCSSTATS_METADATA=JCS_STATS + "metadata";
	private final static String JCSSTATS_CACHE_MISSCOUNT=JCS_STATS + "cache_misscount";
	private final static String JCSSTATS_CACHE_HITCOUNT=JCS_STATS + "cache_hitcount";
	private final static String JCSSTATS_KEY_LASTACCESS=JCS_STATS + "key_lastaccess";
	private final static String JCSSTATS_KEY_UPDATETIME=JCS_STATS + "key_updatetime";
	private final static String JCSSTATS_KEY_CREATETIME=JCS_STATS + "key_createtime";
	private final static String JCSSTATS_CACHE_MAXELEMENTS=JCS_STATS + "cache_maxelements";
	/**
	 * Single JCS region holding per-region counters, limits and metadata flags for every cache
	 * this class serves.
	 */
	public static final String STATS_REGION = "stats_region";
	private final static String PROP_MAXMEMORYIDLETIMESECONDS = "MAXMEMORYIDLETIMESECONDS";
	private final static String PROP_MAXKEYSIZE = "MAXKEYSIZE";
	
	/**
	 * Application-level defaults read from the config file; null for instances built without a
	 * path, and many methods then fall back to the JCS attributes instead.
	 */
	private coldfusion.tagext.io.cache.CacheConfig cacheConfig = null;
	public boolean isServerCache = false;
	
	/**
	 * Leaves configFilePath and cacheConfig null, giving a server-wide instance.
	 */
	public GenericJCSCache() {
	    
	}
	/**
	 * The path is trimmed and resolved before the properties are read, and those properties are
	 * merged with the passed config map into a fresh CacheConfig. When filePath is null, only the
	 * application name is kept.
	 */
	public GenericJCSCache(String filePath, String appName, Map config){
		this.applicationName=appName;
		if(filePath!=null){
			configFilePath=filePath.trim();
			configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
			cacheConfig = new coldfusion.tagext.io.cache.CacheConfig();
			CacheTagHelper.readApplicationLevelProperties(configFilePath, cacheConfig, config);
		}	
	}
	
	@Override
	public Object getMetadata() {
		return null;
	}
	
	/**
	 * Pushes tag properties onto a region's JCS attributes. When no CompositeCache is passed, the
	 * region is opened by hashing cacheName, so cacheName must be the unhashed key. Limits are
	 * mirrored into the stats region under cache_maxelements plus cacheName for later reporting.
	 * For example, {timeToLiveSeconds: "600", eternal: "false"} sets maxLife to 600 and isEternal
	 * to false.
	 */
	private void setPropertyOnCache(CompositeCache existingCache, String cacheName, Map<String, Object> map) {
		CompositeCache cache = existingCache;
		if (cache == null && cacheName!=null) {
			String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);
			cache = JCS.getInstance(mgrCalcKey).getCacheControl();
		}

		if (cache != null && map != null) {
			// Copying into a CaseInsensitiveHashtable lets "eternal" or "Eternal" match the
			// upper-case lookups below.
			map = new CaseInsensitiveHashtable(map);
			ICompositeCacheAttributes cacheConfig = cache.getCacheAttributes();
			IElementAttributes elementsConfig = cache.getElementAttributes();

			if (null != map.get("TIMETOLIVESECONDS")) {
				elementsConfig.setMaxLife(Cast._long(map.get("TIMETOLIVESECONDS")));
			}
			if (null != map.get("TIMETOIDLESECONDS")) {
				elementsConfig.setIdleTime(Cast._long(map.get("TIMETOIDLESECONDS")));
			}
			if (null != map.get("ETERNAL")) {
				elementsConfig.setIsEternal(Cast._boolean(map.get("ETERNAL")));
			}			
			if (null != map.get("MAXELEMENTSINMEMORY")) {
				JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName, Cast._int(map.get("MAXELEMENTSINMEMORY")) + "");
				cacheConfig.setMaxObjects(Cast._int(map.get("MAXELEMENTSINMEMORY")));
			}
			if (null != map.get("METADATA")) {
              JCS.getInstance(STATS_REGION).put(JCSSTATS_METADATA + cacheName, Cast._boolean(map.get("METADATA")) + "");
            }          
			// Applied after MAXELEMENTSINMEMORY, so when both are given this limit is the one left
			// on the region and in the stats region.
			if (null != map.get("MAXENTRIESLOCALHEAP")) {
				JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName, Cast._int(map.get("MAXENTRIESLOCALHEAP")) + "");
				cacheConfig.setMaxObjects(Cast._int(map.get("MAXENTRIESLOCALHEAP")));
			}
			// Only the presence of DISKPERSISTENT is tested, not its value; both keys must be
			// present for the disk store to be attached.
			if (null != map.get("DISKSTORE") && null != map.get("DISKPERSISTENT")) {
				String diskStore = (String) map.get("DISKSTORE");
				setAuxiliaryCache(cache,diskStore,map);
			}
			// Writes the edited element attributes back so elements added later pick them up.
			cache.setElementAttributes(elementsConfig);
		}
		// The cacheConfig tested here is the field, because the local one above was scoped to the
		// previous block. Whenever MAXELEMENTSINMEMORY is absent and the instance has a config,
		// the configured limit is applied, including after a MAXENTRIESLOCALHEAP value was set.
		if(cache!=null&& (map==null || null==map.get("MAXELEMENTSINMEMORY")) && cacheConfig!=null){
			// This local shadows the field again, which is why the configured limit is read
			// through this.cacheConfig.
			ICompositeCacheAttributes cacheConfig = cache.getCacheAttributes();
			JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName, Integer.valueOf(this.cacheConfig.getCacheMaxElements()));
			cacheConfig.setMaxObjects(this.cacheConfig.getCacheMaxElements());
		}
	}

	/**
	 * Builds indexed-disk attributes named after the region, with the given path, plus optional
	 * purgatory size and key-size limits. It disposes any existing indexed disk auxiliaries and
	 * installs the new disk cache first, followed by the other auxiliaries. The map may be null,
	 * as when called from _getCache.
	 */
	private void setAuxiliaryCache(CompositeCache cache, String diskStore, Map<String, Object> map) {		
		AuxiliaryCache[] auxs = cache.getAuxCaches();
		IndexedDiskCacheAttributes  diskAttributes = new IndexedDiskCacheAttributes();
		diskAttributes.setCacheName(cache.getCacheName());
		diskAttributes.setDiskPath(diskStore);
					
		if(null!=map && null !=map.get("MAXELEMENTSONDISK")){
			diskAttributes.setMaxPurgatorySize(Cast._int(map.get("MAXELEMENTSONDISK")));
		}
		if(null!=map && null !=map.get(PROP_MAXKEYSIZE)){
			diskAttributes.setMaxKeySize(Cast._int(map.get(PROP_MAXKEYSIZE)));
		}
		
		// A failed dispose is only logged, so the replacement still goes ahead.
		for(AuxiliaryCache auxCache:auxs){
			if(auxCache instanceof IndexedDiskCache){
				try {
					auxCache.dispose();
				} catch (IOException e) {
					CFLogs.APPLICATION_LOG.error(e);
				}
			}
		}
		// the new disk cache replaces any existing indexed disk cache
		IndexedDiskCache  diskCache = new IndexedDiskCache(diskAttributes);
		List<AuxiliaryCache> auxList = new ArrayList<AuxiliaryCache>();
		auxList.add(diskCache);		
		for(AuxiliaryCache auxCache:auxs){
			if(!(auxCache instanceof IndexedDiskCache)){
				auxList.add(auxCache);
			}
		}
		// toArray reuses auxs when the list fits, so when an old disk cache is replaced the
		// original array is overwritten in place. When none existed, the list is one longer and a
		// new array is allocated.
		cache.setAuxCaches(auxList.toArray(auxs));
	}	
	@Override
	public void setCacheProperties(Map map, String region) {
		if (map != null && map instanceof Struct) {
			String cacheName = null;
			String appName = FusionContext.getCurrent().getApplicationName();
			String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();			
			if (region == null && CacheTagHelper.isStandardCacheRegion(objectType)) {
				region = objectType;
			}
			if (region == null && "ALL".equalsIgnoreCase(objectType)) {
				// Passing null makes setPropertyOnCache open each region by hashing the name built
				// here.
				CompositeCache cache = null;
				cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
				setPropertyOnCache(cache, cacheName, map);

				cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
				setPropertyOnCache(cache, cacheName, map);

				cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
				setPropertyOnCache(cache, cacheName, map);
			} else {
				CompositeCache cache = null;		
				if (region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("QUERY") || region.equalsIgnoreCase("TEMPLATE"))) {
					region=region.toUpperCase();
					cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
				}else{
					cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
					// An empty manager means no custom region can exist, so the name is rejected
					// before the per-name check.
					if(getCacheManager().getCacheNames().length ==0 ){
						throw new CacheExceptions.CacheNotFoundException(region);
					}else if(!cacheExists(region)) {
						throw new CacheExceptions.CacheNotFoundException(region);
					}
				}						
				setPropertyOnCache(cache, cacheName, map);
			}
		}
	}
	@Override
	public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
		/**
		 * JCS doesn't create new cache region when there is a leading space. 
		 * Therefore, throwing exception instead of creating cache.
		 */
		if(mgrKey != null && mgrKey.trim().length()==0){
			throw new CacheExceptions.InvalidCacheNameException();
		}
		
		
		String appName=null;
		FusionContext context =FusionContext.getCurrent();
		if(context!=null){
			appName= context.getApplicationName();
			if(appName==null && context.cacheConfig!=null)
				appName=context.cacheConfig.applicationName;
		}
		// A null mgrKey passes the blank-name check and is handed on to getCacheKey2 as is.
		mgrKey = CacheTagHelper.getCacheKey2(mgrKey, appName, objType, configFilePath);
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		CacheAccess cache = JCS.getInstance(mgrCalcKey);
				
		if(properties == null){
			Map prop = new HashMap();			  
			if(null != cacheConfig){
				prop.put("TIMETOIDLESECONDS", cacheConfig.getCacheIdleTime()+"");
				prop.put("TIMETOLIVESECONDS", cacheConfig.getCacheTimeSpan()+"");
				prop.put("ETERNAL", cacheConfig.isCacheEternal()+"");
				prop.put("MAXELEMENTSINMEMORY", cacheConfig.getCacheMaxElements()+"");
			}
			properties = prop;
		}
		
		// The hashed key is passed as the name, so setPropertyOnCache records the stats limit
		// under that hashed key.
		setPropertyOnCache(cache.getCacheControl(), mgrCalcKey, properties);
		if(diskStore!=null && diskStore.length()>0){
			setAuxiliaryCache(cache.getCacheControl(),diskStore,properties);
		}
		return cache;
	}
	@Override
	public boolean cacheExists(String region) {
		String regions[] = getAllCacheNames();
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext!=null){
			region = CacheTagHelper.getCacheKey2(region,fContext.getApplicationName(),"OBJECT",configFilePath);
		}
		return Arrays.asList(regions).contains(region);
	}
	/**
	 * Same check as cacheExists(String) but with a caller-chosen object type in the key.
	 */
	public boolean cacheExists(String region, String type) {
		String regions[] = getAllCacheNames();		
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext!=null){
			region = CacheTagHelper.getCacheKey2(region,fContext.getApplicationName(),type,configFilePath);
		}				
		return Arrays.asList(regions).contains(region);
	}

	@Override
	public Object get(CacheTO xObj, boolean throwError, Long within) {
		xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
		ICacheElement e = getCache(xObj, throwError).getCacheElement(xObj.id);		
		if (e != null) {			
			if( (within == null) || (System.currentTimeMillis() < e.getElementAttributes().getCreateTime() + within) ) {
				// Stats are updated only when the age check passes, so a too-old element counts as
				// neither hit nor miss here.
				updateStats(xObj, e.getVal());		
                return ((Map) e.getVal()).get("value");
			}
		}
		return null;
	}
	@Override
	public Object get(final CacheTO xObj, boolean throwError) {
		CacheAccess cache = getCache(xObj, throwError);
		if (cache != null) {
			Object value = null;
			xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);			
			value = cache.get(xObj.id);
			// Runs before the template freshness check, so a template entry discarded below is
			// still counted as a hit.
			updateStats(xObj, value);		
			if (value != null) {
				try {
					/**
					 * Check the validity of Template Cache only when the invocation is triggered from Template Processing
					 */
					if(!xObj.getQuiet){
						if("TEMPLATE".equalsIgnoreCase(xObj.objecttype)){							
							long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());									
							long checkTime = getUpdateTimeOfElement(xObj);
							if(lastModified > checkTime) {
								return null;
							}
						}
					}
				} catch (Exception e) {					
				}	
				return ((Map)value).get("value");
			}
		}
		return null;
	}
	/**
	 * Update JCS Stats
	 * @param xObj
	 * @param value
	 */
	private void updateStats(CacheTO xObj, Object value) {
		if(!xObj.getQuiet){
			String cacheKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname,xObj.objecttype,configFilePath);
			//update stats if only metadata is enabled.
		    if(cacheConfig != null && !cacheConfig.isCacheMetadata()) return;
			
			CacheTO statsTo = new CacheTO();
			statsTo.setId(JCSSTATS_KEY_LASTACCESS);
			statsTo.setKey(xObj.region);
			statsTo.setAppname(xObj.appname);
			statsTo.setObjecttype(xObj.objecttype);
			statsTo.setValue(System.currentTimeMillis());
			statsTo.getQuiet =true;
			// Opens the same region as the request, since region, application and type are copied
			// from it.
			CacheAccess cache = getCache(statsTo,false);
			if(null != value){
				// Locks the region's CompositeCache, the same lock put uses. The read-modify-write
				// of the entry map therefore cannot overwrite an entry that put is writing at the
				// same moment.
				synchronized (cache.getCacheControl()) {
				ICacheElement current = null;
				try {
					// The quiet memory read gets the newest stored map without counting a JCS hit;
					// if the element is no longer in memory, the map passed in is used.
					current = cache.getCacheControl().getMemoryCache().getQuiet(xObj.id);
				} catch (IOException e) {
					CFLogs.APPLICATION_LOG.error(e);
				}
				// The map is copied before editing, so the instance held by the caller or by JCS
				// is not changed in place.
				value = new HashMap((Map)(current != null ? current.getVal() : value));
				Map metadata = (Map)value;				
				metadata.put(statsTo.id, statsTo.value);
				Object cStats = metadata.get(JCSSTATS_KEY_HITCOUNT);
				if (cStats == null) {
					// Hit counts must be stored as Long for the cast below. For example, a stored
					// 4 becomes 5.
					statsTo.setValue(new Long(1L));
				} else {
					// The fresh AtomicLong only computes the stored value plus one.
					statsTo.setValue(new AtomicLong(((Long)cStats).longValue()).incrementAndGet());
				}			
				metadata.put(JCSSTATS_KEY_HITCOUNT, statsTo.value);
				// Re-put with the element's current attributes, so updating stats does not change
				// its life or idle settings.
				cache.put(xObj.id, metadata, cache.getElementAttributes(xObj.id));			
				
				statsTo.setId(JCSSTATS_CACHE_HITCOUNT+cacheKey);
				cStats = getStatsInstance().get(statsTo.id);
				if (cStats == null) {
					statsTo.setValue(1L);
				} else {
					statsTo.setValue(new AtomicLong(((Long)cStats).longValue()).incrementAndGet());
				}
				getStatsInstance().put(statsTo.id, statsTo.value);
				}
				
			} else {
				// A null value means a miss for the region, counted under cache_misscount plus the
				// unhashed region key.
				statsTo.setId(JCSSTATS_CACHE_MISSCOUNT+cacheKey);
				Object cStats = getStatsInstance().get(statsTo.id);
				if (cStats == null) {
					statsTo.setValue(new Long(1L));
				} else {
					statsTo.setValue(new AtomicLong(((Long)cStats).longValue()).incrementAndGet());
				}
				getStatsInstance().put(statsTo.id, statsTo.value);
			}			
		}
	}
	private CacheAccess statsIns=null;
	/**
	 * Uses statsIns when set, otherwise the shared stats region from JCS.
	 */
	CacheAccess getStatsInstance(){
		if(null!=statsIns) return statsIns;
		return JCS.getInstance(STATS_REGION);
	}
	
	@Override
	public long getUpdateTimeOfElement(CacheTO xObj) {
		CacheTO statsTo = cloneCacheTO(xObj);
		statsTo.setId(xObj.id);
		CacheAccess cache = getCache(statsTo,false);
		if(null != cache){
		  Object metadata = cache.get(statsTo.id);
		  if(null != metadata){
		    Object obj = ((Map)metadata).get(JCSSTATS_KEY_UPDATETIME);
    		if (null != obj) {
    			return ((Long) obj).longValue();
    		}
		  }
		}
		return 0;
	}
	/**
	 * Returns the create time written by put, or 0 for maps without one.
	 */
	public long getCreateTimeOfElement(ICacheElement e) {
		Object obj = ((Map)e.getVal()).get(JCSSTATS_KEY_CREATETIME);
		if(null != obj) {
			return ((Long)obj).longValue();	
		}
		return 0;
	}
	
	/**
	 * An element never read yet has no last-access entry, so its create time is used; entries
	 * written by put always carry one.
	 */
	private long getLastAccessTimeOfElement(ICacheElement e) {
		Object obj = ((Map)e.getVal()).get(JCSSTATS_KEY_LASTACCESS);
		long lastAccess;
		if(null != obj) {
			lastAccess = ((Long)obj).longValue();
		} else {
			lastAccess = ((Long)((Map)e.getVal()).get(JCSSTATS_KEY_CREATETIME)).longValue();
		}
		return lastAccess;
	}

	@Override
	public Map getMetadata(CacheTO xObj) {
		Map<String,Object> result = new CaseInsensitiveHashtable();
		CacheAccess cache = getCache(xObj, true);
		String key = CacheTagHelper.getCacheKey2(xObj.region,xObj.appname,xObj.objecttype,configFilePath);
		xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
		ICacheElement e = cache.getCacheElement(xObj.id);
		
		if (cache != null && e != null) {
			JCSAdminBean admin = new JCSAdminBean();
			try {
				CacheElementInfo infos[] = admin.buildElementInfo(key);												
				for(CacheElementInfo info:infos){
					// Element keys are compared as stored strings, which is why the id was
					// converted above.
					if(!info.getKey().equals(xObj.id)){continue;}					
					result.put("TIMESPAN", new Long(e.getElementAttributes().getMaxLife()));
					result.put("IDLETIME", new Long(e.getElementAttributes().getIdleTime()));
					result.put("SIZE", CacheTagHelper.getSerializedSize(e));
					result.put("CREATEDTIME", new OleDateTime(getCreateTimeOfElement(e)));
					result.put("LASTHIT", new OleDateTime(getLastAccessTimeOfElement(e)));
					// Opens the region and reads the entry again to fetch its update time.
					result.put("LASTUPDATED", new OleDateTime(getUpdateTimeOfElement(xObj)));
					Object cStats = e.getVal();
					if (cStats == null) {
						result.put("HITCOUNT", 0);
					} else {
						result.put("HITCOUNT", ((Map)cStats).get(JCSSTATS_KEY_HITCOUNT));
					}
					break;
				}
				
				//get the hit and miss count for the cache
				CacheTO statsTo = cloneCacheTO(xObj);
				statsTo.setId(JCSSTATS_CACHE_HITCOUNT+key);
				Object cStats  = getStatsInstance().get(statsTo.id);
                // Put under the key as found, so a region never initialized by put reports null
                // here while the miss count defaults to 0.
                result.put("CACHE_HITCOUNT", cStats);
				
				statsTo.setId(JCSSTATS_CACHE_MISSCOUNT+key);
				Object missStats = getStatsInstance().get(statsTo.id);				
				if (missStats == null) {
					result.put("CACHE_MISSCOUNT", 0);
				} else {
					result.put("CACHE_MISSCOUNT", missStats);
				}
				result.put("NAME", CacheTagHelper.getTrimmedCacheName(key,xObj.appname));
			} catch (Exception ex) {
				CFLogs.APPLICATION_LOG.error(ex);
			}
		}
		return result;		
	}

	@Override
	public List getObjectCacheMetadata(String appName) {
		ArrayList result = new ArrayList();
		if(appName!=null)
		{
			CacheAccess cache = getCache(appName, "OBJECT", null);
			result.add(populatePerAppMetadata(cache, appName));
			return result;
		}
		else {
			String[] cacheNames = getCacheManager().getCacheNames();
			result = new ArrayList();
			int i=0;
			while(i<cacheNames.length)
			{
				
				// Because lastIndexOf is used, a region named "shopOBJECTOBJECT" gives the
				// application name "shopOBJECT".
				if(cacheNames[i].indexOf("OBJECT")>-1)
				{
					// The application name is taken as the text before the last "OBJECT" in the
					// region name.
					appName = cacheNames[i].substring(0, cacheNames[i].lastIndexOf("OBJECT"));
					CacheAccess cache = getCache(appName, "OBJECT", null);
					result.add(populatePerAppMetadata(cache,appName));
				}
				i++;
			}

			return result;
		}
	}
	
	/**
	 * Builds one application's OBJECT cache summary. It lists each element's id, serialized size
	 * and stored hit count, then adds the stats-region hit count and, from the JCS region info
	 * matching the key, the hit ratio, miss count, element count and byte size. Any failure leaves
	 * the struct partly filled.
	 */
	private Object populatePerAppMetadata(CacheAccess cache, String appName)
	{
		String key = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
		Struct resultObj = new Struct();
		if (cache != null) {
			JCSAdminBean admin = new JCSAdminBean();
			ArrayList objects = new ArrayList();
			try {
				CacheRegionInfo regionInfos[] = admin.buildCacheInfo();										
				CacheElementInfo elementsInfo[] = admin.buildElementInfo(key);		
				for(CacheElementInfo elementInfo: elementsInfo)
				{
					Struct objMeta = new Struct();
					objMeta.put("ID",elementInfo.getKey());
					objMeta.put("SIZE",new Long(CacheTagHelper.getSerializedSize(elementInfo)));
					// The quiet memory read neither counts a hit nor resets the element's idle time.
					ICacheElement entry = cache.getCacheControl().getMemoryCache().getQuiet(elementInfo.getKey());
					// Entries without a map value report a null HITCOUNT instead of failing the
					// cast.
					Object cStats = entry != null && entry.getVal() instanceof Map ? ((Map)entry.getVal()).get(JCSSTATS_KEY_HITCOUNT) : null;
					objMeta.put("HITCOUNT", cStats);
					objects.add(objMeta);
				}
				resultObj.put("OBJECTS", objects);
				
				long cummSize = 0;			
                CacheTO statsTo = new CacheTO();
                statsTo.setId(JCSSTATS_CACHE_HITCOUNT+key);
                statsTo.getQuiet = true;
                statsTo.setKey(null);
                statsTo.setObjecttype("TEMPLATE");
                statsTo.setAppname(appName);
                Object cStats = getStatsInstance().get(statsTo.id);
                resultObj.put("CACHE_HITCOUNT", cStats);
				for(CacheRegionInfo regionInfo: regionInfos){
					if(regionInfo.getCacheName().equals(key)) {
					
					// HITRATIO uses JCS's own memory hit count, not the stats-region count
					// reported as CACHE_HITCOUNT. For example, 30 hits and 10 misses give 0.75.
					long cacheHits = regionInfo.getHitCountRam();
					long missCountNotFound = regionInfo.getMissCountNotFound();
					// Zero hits gives 0 without dividing, which also avoids 0/0 when there have
					// been no misses either.
					if(cacheHits == 0L){
						resultObj.put("HITRATIO", new Double(0));
					} else{
						resultObj.put("HITRATIO", new Double((double) cacheHits / (missCountNotFound+cacheHits))); 
					}	
					
					resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
					resultObj.put("NUMBER", new Long(regionInfo.getCacheSize()));							
					cummSize = cummSize + regionInfo.getByteCount();
					}					
				}						
				resultObj.put("CACHESIZE", new Long(cummSize));
				resultObj.put("APPLICATIONNAME", appName);
			} catch (Exception e) {
				// do nothing
			}
			
		}
		return resultObj;
	}
	
	
	@Override
	public List getTemplateCacheMetadata(String appName) {
		ArrayList result = new ArrayList();
		if(appName!=null)
		{
			appName=appName.trim();
			CacheAccess cache = getCache(appName, "TEMPLATE", null);
			result.add(populatePerAppTemplateMetadata(cache, appName));
			return result;
		}
		else {
			String[] cacheNames = getCacheManager().getCacheNames();
			result = new ArrayList();
			int i=0;
			while(i<cacheNames.length)
			{
				
				if(cacheNames[i].indexOf("TEMPLATE")>-1)
				{
					// Same as the object case: the text before the last "TEMPLATE" is used as the
					// application name.
					appName = cacheNames[i].substring(0, cacheNames[i].lastIndexOf("TEMPLATE"));
					CacheAccess cache = getCache(appName, "TEMPLATE", null);
					result.add(populatePerAppTemplateMetadata(cache,appName));
				}
				i++;
			}

			return result;
		}
	}
	
	/**
	 * Same region summary as populatePerAppMetadata, without the per-element list.
	 */
	private Struct populatePerAppTemplateMetadata(CacheAccess cache, String appName)
	{
		String key = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
		Struct resultObj = new Struct();
		if (cache != null) {
			JCSAdminBean admin = new JCSAdminBean();
			try {
				CacheRegionInfo regionInfos[] = admin.buildCacheInfo();										
				long cummSize = 0;			
                CacheTO statsTo = new CacheTO();
                statsTo.setId(JCSSTATS_CACHE_HITCOUNT+key);
                statsTo.getQuiet = true;
                statsTo.setKey(null);
                statsTo.setObjecttype("TEMPLATE");
                statsTo.setAppname(appName);
                Object cStats = getStatsInstance().get(statsTo.id);
                resultObj.put("CACHE_HITCOUNT", cStats);
				for(CacheRegionInfo regionInfo: regionInfos){
					if(regionInfo.getCacheName().equals(key)) {
					
					long cacheHits = regionInfo.getHitCountRam();
					long missCountNotFound = regionInfo.getMissCountNotFound();
					if(cacheHits == 0L){
						resultObj.put("HITRATIO", new Double(0));
					} else{
						resultObj.put("HITRATIO", new Double((double) cacheHits / (missCountNotFound+cacheHits))); 
					}	
					
					resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
					resultObj.put("NUMBER", new Long(regionInfo.getCacheSize()));							
					cummSize = cummSize + regionInfo.getByteCount();
					}					
				}						
				resultObj.put("CACHESIZE", new Long(cummSize));
				resultObj.put("APPLICATIONNAME", appName);
			} catch (Exception e) {
				// do nothing
			}
			
		}
		return resultObj;
	}
	
	@Override
	public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
		CacheAccess cache = getCache(xObj,true);		
		if (cache != null) {
		    Set<Object> keySet = cache.getCacheControl().getMemoryCache().getKeySet();
		    List<Object> res;
		    if (accurate) {
		    	res = keySet.
		    		stream().
		    		filter(item -> !isKeyExpired(item, cache) && !((String)item).toLowerCase().contains("stats_")).
		    		map(item -> CacheTagHelper.stringToObject((String) item)).
		    		collect(Collectors.toList());
		    }
		    else {
		    	res = keySet.
			    		stream().
			    		filter(item -> !((String)item).toLowerCase().contains("stats_")).
			    		map((item -> CacheTagHelper.stringToObject((String) item))).
			    		collect(Collectors.toList());
		    }
			return res;
		}
		return Collections.emptyList();
	}

	/**
	 * Counts a missing element or any exception as expired, so such keys never appear in an
	 * accurate listing.
	 */
	private boolean isKeyExpired(Object item, CacheAccess cache) {
		boolean r = false;
		try {
			if (cache.getCacheElement(item) != null) {
				r = cache.getCacheControl().isExpired(cache.getCacheElement(item));
			} else {
				r = true;
			}
		} catch (Exception e) {
			r = true;
		}
		return r;
	}

	@Override
	public void setMaxElementsInMemory(String cacheKey, int count) {
	}
	
	@Override
	public boolean remove(CacheTO xObj) {
		CacheAccess cache = getCache(xObj,true);
		if (cache != null) {
			if (xObj.id != null) {				
				Object keyHash = CacheTagHelper.objectToString((Serializable) xObj.id);
				if (xObj.exact && cache.get(keyHash) != null) {
					removeItem(cache, keyHash);
					return true;
				} else if (!xObj.exact && keyHash instanceof String) {
					boolean cacheDeleted = false;
					Set<Object> keys = cache.getCacheControl().getKeySet();
					if (keys != null) {
					  String matchCriteria = CacheTagHelper.createMatchCriteria((String) keyHash);
					  // Iterates over an array copy of the key set, so removing keys inside the
					  // loop does not disturb the traversal.
					  for (Object key : keys.toArray()) {
						if (key instanceof String 
							&& CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria((String) key)) > 0) {
                          cache.remove((String) key);
                          cacheDeleted = true;
					    } 
					  }				    
					  return cacheDeleted;
					}
				}
			} else {
			  if (!xObj.exact){
			    cache.clear();
	            return true;
			  }
			}
		}
		return false;
	}

	/**
	 * Removes the entry and also any keys formed by prefixing the key with a per-key stats name.
	 */
	private void removeItem(CacheAccess cache, Object keyHash) {
	  cache.remove(keyHash);
	  cache.remove(JCSSTATS_KEY_HITCOUNT+keyHash);
	  cache.remove(JCSSTATS_KEY_LASTACCESS+keyHash);
	  cache.remove(JCSSTATS_KEY_UPDATETIME+keyHash);
	  cache.remove(JCSSTATS_KEY_CREATETIME+keyHash);
	}

	
	@Override
	public void put(CacheTO xObj, boolean throwOnError) {
		xObj.id = CacheTagHelper.objectToString(xObj.id);
		CacheAccess cache = getCache(xObj, throwOnError);
		String cacheKey=CacheTagHelper.getCacheKey2(xObj.region,xObj.appname,xObj.objecttype,configFilePath);		
		Object  max = null;
		// The region limit is recorded in the stats region only once. The recorded value comes
		// first from an existing stats value, then from the config, then from the region's
		// maxObjects, and is stored as a string.
		max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS+cacheKey);
		if(max==null){
			if(cacheConfig!=null){
				max = cacheConfig.getCacheMaxElements();
			}
			
			if(max==null){
				ICompositeCacheAttributes cacheProp = cache.getCacheAttributes();
				max = new Integer(cacheProp.getMaxObjects());
			}
			max=((Integer)max).intValue()+"";
			getStatsInstance().put(JCSSTATS_CACHE_MAXELEMENTS+cacheKey, max);
		}
		// attributes of an untouched region, used to detect whether properties were set on this one
		IElementAttributes dConfig = JCS.getInstance("dummy").getCacheControl().getElementAttributes();
		boolean setPropertiesCalled = false;
		IElementAttributes config = cache.getDefaultElementAttributes();
		IElementAttributes newconfig = cache.getCacheControl().getElementAttributes();		
		// Only differing idle time or eternal flag count as set properties; a changed maxLife
		// alone does not.
		if(dConfig.getIdleTime()!=newconfig.getIdleTime()||dConfig.getIsEternal()!=newconfig.getIsEternal()){
			setPropertiesCalled = true;
		}
		// For example, timetoidle -1 on a region whose properties set idle time 300 gives the
		// element 300; without such properties the config value is used, and without a config the
		// defaults stay.
		if (xObj.timetoidle >= 0) {
			config.setIdleTime((int) xObj.timetoidle);
		} else {
			if(setPropertiesCalled){
				config.setIdleTime(newconfig.getIdleTime());
			}else if(cacheConfig!=null){			
				config.setIdleTime(cacheConfig.getCacheIdleTime());
			}
		}
		if (xObj.timetoLive >= 0L) {
			config.setMaxLife((int) xObj.timetoLive);
		} else {
			if(setPropertiesCalled){
				config.setMaxLife(newconfig.getMaxLife());
			}else if(cacheConfig!=null){
				config.setMaxLife(cacheConfig.getCacheTimeSpan());
			}
		}
		if(xObj.eternal){
			config.setIsEternal(true);
		}else{
			// A zero idle time or zero life makes the element eternal. For example, timetoLive 0
			// gives an element that never expires by time.
			if(xObj.timetoidle==0 || xObj.timetoLive==0){
				config.setIsEternal(true);			
			}else{
				if(setPropertiesCalled){
					config.setIsEternal(newconfig.getIsEternal());				
				}else if(cacheConfig!=null){
					config.setIsEternal(cacheConfig.isCacheEternal());
				}
			}
		}
	
		// Create and update time share one timestamp and the hit count starts at 0L. Overwriting a
		// key therefore resets its create time and hit count.
		Map metadata = new HashMap();
		long time = System.currentTimeMillis();
		CacheTO statsTo = cloneCacheTO(xObj);
		statsTo.setId(JCSSTATS_KEY_UPDATETIME);
		statsTo.setValue(time);
		metadata.put(statsTo.id,statsTo.value);
		statsTo = cloneCacheTO(xObj);
		statsTo.setId(JCSSTATS_KEY_CREATETIME);
		statsTo.setValue(time);
		metadata.put(statsTo.id, statsTo.value);			
		synchronized (cache.getCacheControl()) {
		statsTo.setId(JCSSTATS_KEY_HITCOUNT);
		metadata.put(statsTo.id, 0L);
		metadata.put("value", xObj.value); 				
		cache.put(xObj.id, metadata, config);		
		
		}
		// Region counters start at 0L so updateStats can always cast them to Long; existing counts
		// are left alone.
		statsTo.setId(JCSSTATS_CACHE_HITCOUNT+cacheKey);
		if(getStatsInstance().get(statsTo.id)==null){
			getStatsInstance().put(statsTo.id, 0L);
		}
		statsTo.setId(JCSSTATS_CACHE_MISSCOUNT+cacheKey);
		if(getStatsInstance().get(statsTo.id)==null){
			getStatsInstance().put(statsTo.id, 0L);
		}
	}

	/**
	 * Copies only region, application and type and marks the copy quiet, so lookups through it
	 * never touch stats; id and value are left unset.
	 */
	private CacheTO cloneCacheTO(CacheTO xObj) {
		CacheTO statsTo = new CacheTO();
		statsTo.setKey(xObj.region);
		statsTo.setAppname(xObj.appname);
		statsTo.setObjecttype(xObj.objecttype);
		statsTo.getQuiet = true;
		return statsTo;
	}

	@Override
	public List getCacheProperties(String region) {
		ArrayList result = new ArrayList();
		String appName = FusionContext.getCurrent().getApplicationName();
		if (region == null) {
			populateCacheProperties(appName, null, "OBJECT", result);
			populateCacheProperties(appName, null, "TEMPLATE", result);
			populateCacheProperties(appName, null, "QUERY", result);
		} else {
			populateCacheProperties(appName, null, region, result);
		}
		return result;
	}
	
	/**
	 * A missing standard region is created first, while a missing custom region throws
	 * CacheNotFoundException. The settings are then read from the region found by the hashed key.
	 * OBJECTTYPE is "ANY" for custom regions and the upper-cased name for standard ones.
	 */
	private void populateCacheProperties(String appName, String objType, String region, ArrayList result) {
		if(objType==null){
			objType="OBJECT";
		}
		
		String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);
		CompositeCacheManager cacheManager = getCacheManager();
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		CompositeCache cacheObj = null;		
		boolean exists = cacheExists(region, objType);			
		if (!exists) {
			/**
			 * If region is among OBJECT, TEMPLATE and QUERY, only then default cache for that region
			 * will exist and can be created. 	
			 */
			if(!CacheTagHelper.isStandardCacheRegion(region)){
				throw new CacheExceptions.CacheNotFoundException(region);
			}
			createCache(region, objType, null, null);
		}		
		cacheObj = cacheManager.getCache(mgrCalcKey);
		if(!CacheTagHelper.isStandardCacheRegion(region)){
			objType="ANY";
		}else{
			objType = region.toUpperCase();
		}
		Struct objSettings = new Struct();
		objSettings.put("OBJECTTYPE", objType);
		String cacheName = CacheTagHelper.getTrimmedCacheName(cacheObj.getCacheName(), appName);
		// The application prefix is stripped from the reported name, e.g. trimmed name "shopfoo"
		// with application "shop" gives "foo".
		if(appName != null && cacheName.startsWith(appName)){
			cacheName = cacheName.substring(cacheName.indexOf(appName)+appName.length());
		}
		objSettings.put("NAME", cacheName);
		ICompositeCacheAttributes config = cacheObj.getCacheAttributes();		
		IElementAttributes elementsConfig = cacheObj.getElementAttributes();
		// An application instance reports its config values when the region was just created or
		// has no element attributes; otherwise the region's live attributes and recorded limit are
		// reported.
		if(applicationName!=null && cacheConfig!=null ){				
			if(elementsConfig==null || !exists){
				Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS+ cacheObj.getCacheName());
				if(null == max){
					max = config.getMaxObjects();
				}
				// In this branch the reported MAXELEMENTSINMEMORY is always the configured limit.
				max = cacheConfig.getCacheMaxElements();
				objSettings.put("MAXELEMENTSINMEMORY",max + "");
				objSettings.put("TIMETOLIVESECONDS", cacheConfig.getCacheTimeSpan()+ "");
				objSettings.put("TIMETOIDLESECONDS", cacheConfig.getCacheIdleTime()+ "");
				objSettings.put("ETERNAL", cacheConfig.isCacheEternal()+"");
			}else {
				Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS+ cacheObj.getCacheName());
				if(null == max){
					max = config.getMaxObjects();
				}
				objSettings.put("MAXELEMENTSINMEMORY",max + "");
				objSettings.put("TIMETOIDLESECONDS", elementsConfig.getIdleTime() + "");
				objSettings.put("TIMETOLIVESECONDS", elementsConfig.getMaxLife() + "");
				objSettings.put("ETERNAL", elementsConfig.getIsEternal()+"");
			}			
		}else {
			Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS+ cacheObj.getCacheName());
			if(null == max){
				max = config.getMaxObjects();
			}
			objSettings.put("MAXELEMENTSINMEMORY",max + "");
			objSettings.put("TIMETOIDLESECONDS", elementsConfig.getIdleTime() + "");
			objSettings.put("TIMETOLIVESECONDS", elementsConfig.getMaxLife() + "");
			objSettings.put("ETERNAL", elementsConfig.getIsEternal()+"");		
		}
		AuxiliaryCache[] auxs = cacheObj.getAuxCaches();
		for(AuxiliaryCache aux:auxs){
			if(aux instanceof IndexedDiskCache){
				IndexedDiskCacheAttributes idca = (IndexedDiskCacheAttributes)((IndexedDiskCache)aux).getAuxiliaryCacheAttributes();
				// Only indexed disk auxiliaries are reported; a region without one has no
				// DISKSTORE entry.
				objSettings.put("DISKPERSISTENT",idca.getDiskPath()!=null);
				objSettings.put("DISKSTORE",idca.getDiskPath().getAbsolutePath());
			}
		}
		result.add(objSettings);
	}
	@Override
	public CacheAccess<Object, Object> getCache(final String appname, final String objecttype, final String key) {
		if (System.getSecurityManager() == null) {
			return _getCache(appname, objecttype, key);
		} else {
			try {
				return (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws PDFDocException {
						return _getCache(appname, objecttype, key);
					}
				});
			} catch (PrivilegedActionException e) {
				throw (CacheException) e.getException();
			}
		}
	}
	
	/**
	 * The manager call ensures the default caches exist before the hashed key is opened.
	 * JCS.getInstance creates the region if absent, and the result is not memoized.
	 */
	private CacheAccess _getCache(String appname, String objecttype, String key){
		String mgrKey = CacheTagHelper.getCacheKey2(key, appname, objecttype,configFilePath);
	
		getCacheManager();		
		String calcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		
		return JCS.getInstance(calcKey);
	}
	
	@Override
	public void clearCache(String region){
		CompositeCacheManager mgr = getCacheManager();

		CompositeCache regionCache = mgr.getCache(region);
		List<CompositeCache> allCaches = getApplicationRegionCaches(region, mgr);
		if(regionCache != null){
			allCaches.add(regionCache);
		}

		for (CompositeCache cache : allCaches){
			if(cache != null){
				try {
					// A failure on one cache is ignored so the remaining caches are still cleared.
					cache.removeAll();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Keys are built per tracked application with a null object type; only regions the manager
	 * already holds are returned.
	 */
	private List<CompositeCache> getApplicationRegionCaches(String region, CompositeCacheManager mgr){
		List<CompositeCache> caches = new ArrayList<CompositeCache>();

		if( !isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(region)){
			Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
			if(appNames != null){
				while (appNames.hasMoreElements()) {
					String cacheKey = CacheTagHelper.getCacheKey2(region,appNames.nextElement(),null,configFilePath);
					CompositeCache cache = mgr.getCache(cacheKey);
					if(cache != null){
						caches.add(cache);
					}
				}
			}
		}
		return caches;
	}
	
	@Override
	public ArrayList getAllCacheMetadataForMonitoring(boolean server){
		String[] regions = getAllCacheNames();
		ArrayList appr = new ArrayList();
		for (String region : regions) {
			Struct resultObj = new Struct();
			if(!CacheTagHelper.skipRegionForMonitoring(region,configFilePath,applicationName,server)){
				resultObj = getAllCacheMetadataForMonitoring(region, server);
				appr.add(resultObj);
			}
		}
		return appr;
	}
	
	/**
	 * Reads hit and miss counts from the stats region by the raw region name, defaulting to
	 * Integer 0. The hit ratio uses the stats miss count when present and JCS's otherwise; for
	 * example, 8 hits and 2 misses give 0.8.
	 */
	private Struct getAllCacheMetadataForMonitoring(String region, boolean server){
		Struct resultObj = new Struct();
		String metaname = CacheTagHelper.getRegionNameForMonitoring(region,applicationName,this,server);
		resultObj.put("APPLICATIONNAME", metaname);
		resultObj.put("ENGINE", getEngine());
		
		CacheTO statsTo = new CacheTO();
		statsTo.setId(JCSSTATS_CACHE_HITCOUNT + region);
		statsTo.getQuiet = true;
		Object cStats = JCS.getInstance(STATS_REGION).get(statsTo.id);
		if (cStats == null) {
			resultObj.put("CACHE_HITCOUNT", Integer.valueOf(0));
		} else {
			resultObj.put("CACHE_HITCOUNT", cStats);
		}
		
		statsTo.setId(JCSSTATS_CACHE_MISSCOUNT + region);
		Object missStats = JCS.getInstance(STATS_REGION).get(statsTo.id);
		if (missStats == null) {
			resultObj.put("CACHE_MISSCOUNT", Integer.valueOf(0));
		} else {
			resultObj.put("CACHE_MISSCOUNT", missStats);
		}
		
		JCSAdminBean admin = new JCSAdminBean();
		// The public overload has already called getAllCacheNames, which sets this field.
		if (cacheManager != null) {
			CompositeCache cache = cacheManager.getCache(region);
			CacheElementInfo infos[] = null;
			try {
				infos = admin.buildElementInfo(region);
			} catch (Exception e) {
				e.printStackTrace();
			}
			CacheRegionInfo[] regionInfos = null;
			try {
				regionInfos = admin.buildCacheInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (regionInfos != null) {
				for (CacheRegionInfo regionInfo : regionInfos) {
					if (regionInfo != null
							&& regionInfo.getCacheName().equals(region)) {
						long missCountNotFound = regionInfo
								.getMissCountNotFound();
						// The stats-region miss count takes precedence over JCS's own count when
						// one exists.
						if (missStats != null) {
							missCountNotFound = (Long) missStats;
						}
						if (cStats == null) {
							resultObj.put("HITRATIO", new Double(0));
						} else {
							long cs = ((Long) cStats).longValue();
							if (cs == 0L) {
								resultObj.put("HITRATIO", new Double(0));
							} else {
								resultObj.put("HITRATIO", new Double(
										(double) cs / (missCountNotFound + cs)));
							}
						}
						int size = regionInfo.getCacheSize();
						resultObj.put("NUMBER", new Long(size));
						resultObj.put(
								"CACHESIZE",
								new Long(regionInfo.getByteCount()));
					}
				}
			} else {// region info could not be built, compute from the cache itself
				// Without region info, the element count and serialized size are computed by
				// reading every key of the region.
				Set<Object> keys = cache.getKeySet();
				long cummSize = 0;
				Iterator<Object> itr = keys.iterator();
				while (itr.hasNext()) {
					Object key = itr.next();
					Object value = cache.get(key);	
					cummSize += CacheTagHelper.getSerializedSize(value);
				}					
				if (cStats == null || ((Long) cStats).longValue() == 0L) {
					resultObj.put("HITRATIO", new Double(0));
				} else {
					long cs = ((Long) cStats).longValue();
					// CACHE_MISSCOUNT holds either Integer 0 or a stored Long, so it is read
					// through Number.
					long missCountNotFound = ((Number) resultObj
							.get("CACHE_MISSCOUNT")).longValue();  
					resultObj.put("HITRATIO", new Double(
							(double) cs / (missCountNotFound + cs)));   	
				}
				resultObj.put("NUMBER", Integer.valueOf(keys.size()));
				

				resultObj.put("CACHESIZE", Long.valueOf(cummSize));
			}
		}
		return resultObj;
	}
	
	@Override
	public void removeCache(String cacheName){
		if(cacheName != null){
			if(CacheTagHelper.isStandardCacheRegion(cacheName)){
				throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
			}
			CompositeCacheManager mgr = getCacheManager();
			String cacheKey = CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath);
			if(!cacheExists(cacheName)){
				throw new CacheExceptions.CacheNotFoundException(cacheName);
			}
			CompositeCache cache = mgr.getCache(cacheKey);
			try {
                // Stats keys named after the cache key are removed from the stats region before the
                // cache is emptied and freed.
                if (getStatsInstance().get(JCSSTATS_CACHE_HITCOUNT + cacheKey) != null) {
                    getStatsInstance().remove(JCSSTATS_CACHE_HITCOUNT + cacheKey);
                }
            } catch (Exception e) {
                
            }
			try {
                if (getStatsInstance().get(JCSSTATS_CACHE_MISSCOUNT + cacheKey) != null) {
                    getStatsInstance().remove(JCSSTATS_CACHE_MISSCOUNT + cacheKey);
                }
            } catch (Exception e) {
                
            }
			try {
				cache.removeAll();
				mgr.freeCache(cacheKey);
			} catch (IOException e) {
				e.printStackTrace();
			}
			insMap.remove(cacheKey);
		}
	}
	
	@Override
	public String[] getAllCacheNames(){
		return getCacheManager().getCacheNames();
	}
	
	@Override
	public boolean isApplicationSpecificCache(){
		return (configFilePath != null);
	}

	/**
	 * Same privileged wrapper as the string overload, used for CacheTO requests.
	 */
	private CacheAccess getCache(final CacheTO xObj, final boolean throwError) {
		if (System.getSecurityManager() == null) {
			return _getCache(xObj, throwError);
		} else {
			try {
				return (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws PDFDocException {
						return _getCache(xObj, throwError);
					}
				});
			} catch (PrivilegedActionException e) {
				throw (CacheException) e.getException();
			}
		}
	}
	/**
	 * Static and synchronized, so memoized CacheAccess objects are shared by every instance in the
	 * JVM. Entries are removed only by removeCache.
	 */
	private static Map<String,CacheAccess> insMap=Collections.synchronizedMap(new HashMap<String,CacheAccess>());
	/**
	 * Returns a memoized instance when one exists. Otherwise a missing custom region throws when
	 * throwError is set, while a missing standard or null region is created. The region is then
	 * opened with the manager's default attributes, memoized, and given the request's directory as
	 * a disk store.
	 */
	private CacheAccess _getCache(final CacheTO xObj, boolean throwError) {
		String mgrKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
			
		if(null !=insMap.get(mgrKey)){
			return  insMap.get(mgrKey);
		}
		CompositeCacheManager cacheMgr = getCacheManager();
		ICompositeCacheAttributes attrs = cacheMgr.getDefaultCacheAttributes();
				
		boolean exist = false;
		
		String regions[] = getAllCacheNames();				
		exist = Arrays.asList(regions).contains(mgrKey);
        if(!exist && throwError){			
            if(xObj.region!=null && (!xObj.region.equalsIgnoreCase("OBJECT") && !xObj.region.equalsIgnoreCase("QUERY") && !xObj.region.equalsIgnoreCase("TEMPLATE"))) {
                   throw new CacheExceptions.CacheNotFoundException(xObj.region);
            }                       
        }
        if(!exist)
        {
        	createCache(xObj.region, xObj.objecttype, null, null);
        	String appName=null;
     		FusionContext context =FusionContext.getCurrent();
     		if(context!=null){
     			appName= context.getApplicationName();
     			if(appName==null && context.cacheConfig!=null)
     				appName=context.cacheConfig.applicationName;
     		}
     		// After creation the key is rebuilt with the current context's application name, the
     		// same name createCache used, instead of the request's.
     		mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
     		
        }
        
        final String effectiveKey = mgrKey;			
		try {			
		    CacheAccess finalCache = (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			  @Override
			  public Object run() throws PDFDocException {
				CacheAccess cache = JCS.getInstance(effectiveKey, attrs);
				insMap.put(effectiveKey, cache);
				if(xObj.directory!=null && xObj.directory.length()>0){
					setAuxiliaryCache(cache.getCacheControl(), xObj.directory,null);
				}
				return cache;
			  }
		   });
		   return finalCache;
		} catch (PrivilegedActionException paEx) {
		   throw (CacheException) paEx.getException();
		}
	}

	private CompositeCacheManager getCacheManager() {
		// Fetched lazily inside a privileged block; the default caches are created only on the
		// call that fills the field.
		if(cacheManager == null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws PDFDocException {
						cacheManager = CompositeCacheManager.getInstance();
						return null;
					}
				});
			} catch (PrivilegedActionException paEx) {
				throw (CacheException) paEx.getException();
			}
			// Runs after the field is set, so any call it makes back into this method returns the
			// manager at once.
			CacheTagHelper.createDefaultCache(this,cacheConfig);
		}
		return cacheManager;
	}

	@Override
	public void reset() {
		cacheManager = null;
	}
	@Override
	public String getEngine() {
		return "JCS";
	}
}
