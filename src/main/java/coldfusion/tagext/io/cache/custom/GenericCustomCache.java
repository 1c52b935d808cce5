/*
 * Adapts a cache whose behaviour lives in a CFML component to the GenericCache operations. The
 * constructor looks in the web root's CFIDE/cache/<name> folder for the first .cfc whose metadata
 * IMPLEMENTS names cfide.cache.ICustomCache. It then starts a background thread that watches that
 * folder for modifications. Most operations get a CFCProxy through getCFCProxy, turn CacheTO
 * objects into structs, invoke the matching component method, and check the result's type.
 * Failures are logged and replaced by empty defaults, except CustomException, which the get, put,
 * remove and getAllCacheIds paths rethrow.
 */
package coldfusion.tagext.io.cache.custom;

import coldfusion.cfc.CFCProxy;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.xml.rpc.CFCServlet;

import java.io.File;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>GenericCustomCache</code> class is a generic cache class in a
 * representative to the user specified cache folder.
 */
public class GenericCustomCache extends GenericCache {
    
    private String configFilePath;
    private String applicationName ;
    /**
     * Absolute path of the implementing component, set once in the constructor. It is the source
     * for every proxy build, and getCache returns it as is.
     */
    private  String cfcListener;
    private String customCacheName;
    /**
     * Matched case-insensitively as a substring when IMPLEMENTS is a string, and as an exact key
     * when IMPLEMENTS is an AttributeCollection.
     */
    public static final String CUSTOM_CACHE_IMPLEMENTING_CFC = "cfide.cache.ICustomCache";
    /**
     * Shared by all proxy-backed methods, each of which reassigns it from getCFCProxy before use.
     */
    private CFCProxy proxy;
    /**
     * Volatile because the watcher thread writes it while request threads read and clear it in
     * getCFCProxy.
     */
    private volatile boolean reload;
    
    /**
     * Creates a new instance of GenericCustomCache
     */
    public GenericCustomCache(final String cacheName) {
        // Must be assigned before getImplementingFile runs, since that method builds the folder
        // path from this field.
        customCacheName = cacheName;
        String implementingFile = getImplementingFile();
        String customCacheFolder = ServiceFactory.getRuntimeService().getWebRoot()+File.separator+ "CFIDE"+File.separator+"cache"+File.separator+cacheName;
        cfcListener = customCacheFolder+File.separator+implementingFile;
        // The length check is required: with an empty name, cfcListener would be the folder path
        // plus a separator, and that folder exists. For example, a folder holding no matching .cfc
        // gives "", so the constructor throws.
        if(implementingFile.length() == 0 || !(new File(cfcListener).exists()))
        	throw new CacheExceptions.CustomCacheNotFoundException(cacheName);
        
        try
        {
             // If creating or registering the watch service fails, the exception is logged and
             // construction still succeeds; the proxy is then never flagged for reload.
             final WatchService watcher = FileSystems.getDefault().newWatchService();
                     
             Path dir = Paths.get(customCacheFolder+File.separator);
             // Only modifications are registered, so creating or deleting files in the folder does
             // not set the reload flag.
             dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
                
             // Flags the cached proxy for reload whenever the implementing file changes
             new Thread()
             {
                 public void run()
                 {
                    // The loop has no exit, so the thread keeps watching for as long as it runs.
                    while(true) 
                    {
                        WatchKey key = null;
						try {
							// take blocks until at least one event is queued for the registered
							// folder.
							key = watcher.take();
						} catch (InterruptedException e) {
						}
                        
                        List<WatchEvent<?>> events = key.pollEvents();
                        for(WatchEvent<?> event: events) 
                        {
                            Path p = (Path) event.context();
                            WatchEvent.Kind<?> kind = event.kind();
                            // Path.endsWith compares whole name elements, so only the
                            // implementing file itself flags the proxy for reload.
                            if(p.endsWith(new File(cfcListener).getName()) && kind == StandardWatchEventKinds.ENTRY_MODIFY)
                            {
                            	// Setting the flag is the whole reload step: the next call
                            	// through getCFCProxy builds a fresh proxy from the changed file.
                            	reload=true;
                            }
                        }
                        // Resetting re-arms the key; without it no further events would be queued
                        // for the folder after the first batch.
                        key.reset();
                    }
                    
                 }
             }.start();  
                    
             
		} 
		catch (Exception e) {
			CFLogs.APPLICATION_LOG.error(e);
		}
    }
    
    
    /**
     * Returns the file name, not the path, of the first listed .cfc whose component metadata
     * declares the custom cache interface, or "" when none does. Because listing order is not
     * fixed, which file wins among several matching ones depends on listFiles.
     */
    private  String getImplementingFile() {
        String customCacheFolder = ServiceFactory.getRuntimeService().getWebRoot()+File.separator + 
					        "CFIDE"+File.separator+"cache"+File.separator+customCacheName;
        
    	// listFiles gives null when the folder is missing or unreadable; the guard below then
    	// leaves the result as "".
    	File[] files =  new File(customCacheFolder).listFiles();
    	FusionContext fusionContext = FusionContext.getCurrent();
        NeoPageContext pageContext = fusionContext.pageContext;
        String implementingFile = "";
        if(files != null)
        for(File file : files)
        	if (file.getName().toLowerCase().endsWith("cfc"))
        	{
        		AttributeCollection metaData = null;
        		try
        		{
        			// A component whose metadata cannot be read is logged and skipped, so one
        			// broken .cfc does not stop the scan.
        			metaData = (AttributeCollection)MetadataUtils.getComponentMetadata(file, pageContext, file.getAbsolutePath(),true);
        	     }
        	     catch (Throwable t) 
        	     {
        	    	 CFLogs.APPLICATION_LOG.error(t);
        	     }
        	           
        	        if(null != metaData)
        	        {
        	            Object implement = metaData.get("IMPLEMENTS");
        	            if(null != implement)
        	            {
        	                if(implement instanceof String)
        	                {
        	                    // A substring test, so a value such as
        	                    // "cfide.cache.ICustomCache,other.Iface" also matches, in any
        	                    // letter case.
        	                    if(((String)implement).toLowerCase().indexOf(CUSTOM_CACHE_IMPLEMENTING_CFC.toLowerCase())>=0 )
        	                    {
        	                      implementingFile = file.getName();
        	                      return implementingFile;
        	                    }
        	                }
        	                else if( implement instanceof AttributeCollection)
        	                {
        	                    // A collection-valued IMPLEMENTS ends the scan at this file
        	                    // only when it holds the key.
        	                    if(((AttributeCollection)implement).containsKey(CUSTOM_CACHE_IMPLEMENTING_CFC))
        	                    {
        	                        implementingFile = file.getName();   
        	                        return implementingFile;
        	                    }
        	                }
        	            }
        	             
        	        }
        	}
        return implementingFile;
    }
    
    /**
     * No cache-wide metadata is exposed; callers get null.
     */
    @Override
    public Object getMetadata() { return null; }

    @Override
    public void setCacheProperties(Map map, String region) {
        // A null proxy means it could not be built, and the properties are silently not applied.
        if((proxy = getCFCProxy()) == null)
            return ;
        try{
            proxy.invoke("setCacheProperties", new Object[]{map, region});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
    }
  
    @Override
    public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
      
        // A null key passes this check and is forwarded; only empty or whitespace-only keys such
        // as "  " are rejected.
        if(mgrKey != null && mgrKey.trim().length() == 0)
            throw new CacheExceptions.InvalidCacheNameException();
        
        
        if((proxy = getCFCProxy()) == null)
            return null;
        
        Object result  = null;
        
        try{
            // Only the key and object type reach the component; diskStore and properties are not
            // forwarded.
            result = proxy.invoke("createCache", new Object[]{mgrKey, objType});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("createCache method returned null");
            // A null or failed result becomes a fresh placeholder Object, so callers always
            // receive a non-null value once a proxy exists.
            return new Object();
        }
        
        return result;
    }

    @Override
    public boolean cacheExists(String region) {
        if((proxy = getCFCProxy()) == null)
            return false;
        
        Object result = null;
        try{
            result = proxy.invoke("cacheExists", new Object[]{region});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("cacheExists method returned null");
            return false;
        } 
        
        // The component's reply is converted with Cast._boolean.
        return Cast._boolean(result);
    }

    @Override
    public Object get(CacheTO xObj, boolean throwError, Long within) {
        if((proxy = getCFCProxy()) == null)
            return null;
        
        Object result = null;
        
        try {
             // Replaces the caller's id with its string form before the call, so the CacheTO is
             // changed even if the invocation then fails.
             xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
			 // The within value is forwarded as given, in the slot where the two-argument get
			 // sends a last-modified time.
			 result = proxy.invoke("get", new Object[]{cobjToStruct(xObj), throwError, within});
        }catch(CustomException ce) {
        	throw ce;
		}catch (Throwable e) {
			CFLogs.APPLICATION_LOG.error(e);
		}  
        return result;  
    }

    @Override
    public Object get(CacheTO xObj, boolean throwError) {
    	
        if((proxy = getCFCProxy()) == null)
            return null;
        
        Object result = null;
        
        try {
           long lastModified = 0 ;
           // For non-quiet template lookups, the current page's last-modified time is sent so the
           // component can compare it against the stored entry; otherwise 0 is sent.
           if(!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype))
                lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
           
	       result = proxy.invoke("get", new Object[]{cobjToStruct(xObj), throwError, lastModified });
        }
        catch(CustomException ce) {
        	throw ce;
		}catch (Throwable e) {
			CFLogs.APPLICATION_LOG.error(e);
		}
        
        if(null == result)
            return null;
        
        // Any non-null reply is returned as its toString form.
        return result.toString();
    }
    
    /**
     * Copies the nine CacheTO fields into a Struct under fixed keys, which are the names the
     * component reads. The key "timetoLive" keeps its mixed case.
     */
    private Struct cobjToStruct(CacheTO xObj) {
        Struct struct = new Struct();
        struct.put("id", xObj.id);
        struct.put("value", xObj.value);
        struct.put("appname", xObj.appname);
        struct.put("eternal", xObj.eternal);
        struct.put("exact", xObj.exact);
        struct.put("objecttype", xObj.objecttype);
        struct.put("region", xObj.region);
        struct.put("timetoidle", xObj.timetoidle);
        struct.put("timetoLive", xObj.timetoLive);
        
        return struct;
    }

    @Override
    public Map getMetadata(CacheTO xObj) {
        if((proxy = getCFCProxy()) == null)
            return new Struct();
        Object result = null;
        
        try{
            result = proxy.invoke("getMetadata", new Object[]{cobjToStruct(xObj)});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("getMetadata method returned null");
            return new Struct();
        }
        
        // A null reply yields an empty Struct, while a non-map reply yields an empty HashMap.
        if(!(result instanceof Map)){
        	CFLogs.APPLICATION_LOG.error("getMetadata returned non struct value");
            return new HashMap();
        }
        
        return (Map)result;
    }
    
    /**
     * Returns an empty list without consulting the component.
     */
    @Override
    public List getObjectCacheMetadata(String appName) {
        return new ArrayList();
    }
    
    @Override
    public List getTemplateCacheMetadata(String appName) {
        return new ArrayList();
    }

        
    /**
     * Only CustomException escapes; other failures, a null reply or a non-List reply all give an
     * empty ArrayList.
     */
    public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
        if((proxy = getCFCProxy()) == null)
            return new ArrayList();
        Object result = null; 
        
        try{
            result = proxy.invoke("getAllCacheIds", new Object[]{cobjToStruct(xObj), accurate });
        }
        catch(CustomException ce) {
        	throw ce;
		}catch (Throwable e) {
			CFLogs.APPLICATION_LOG.error(e);
		}  
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("getAllCacheIds method returned null");
            return new ArrayList();
        }
        
        if(!(result instanceof List)){
        	CFLogs.APPLICATION_LOG.error("getAllCacheIds returned non list value");
            return new ArrayList();
        }
        
        return (List)result;
    }

    @Override
    public void setMaxElementsInMemory(String cacheKey, int count) {
        if((proxy = getCFCProxy()) == null)
            return ;
        try{
            // The count is boxed into the argument array and passed with the key.
            proxy.invoke("setMaxElementsInMemory", new Object[]{cacheKey, count});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
    }
    
    @Override
    public boolean remove(CacheTO xObj) {
        // Without a proxy, nothing is removed and false is reported.
        if((proxy = getCFCProxy()) == null)
            return false;
        
        Object result = null; 
        try {
            result = proxy.invoke("remove", new Object[]{cobjToStruct(xObj)});
        }
        catch(CustomException ce) {
        	throw ce;
		}catch (Throwable e) {
			CFLogs.APPLICATION_LOG.error(e);
		}  
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("remove method returned null");
            return false;
        }
        
        return Cast._boolean(result);
    }
    
    private CFCProxy getCFCProxy(){
        
        // A rebuild happens on first use and after the watcher flags a change to the implementing
        // file.
        if(proxy == null || reload){
	        // The flag is cleared before building, so a modification that arrives during the build
	        // sets it again and triggers another rebuild.
	        reload = false;
	        // The proxy is built lazily and kept until the watcher flags a reload. Every public method
	        // reassigns the field from this call, and each has its own default result for null.
	        try {
	            proxy = new CFCProxy(cfcListener, false);
	            // The auto-flush flag is disabled on each proxy built by the first attempt.
	            proxy.setAutoFlush(false);
	        }catch (Throwable ex) {
	            // A missing CFCServlet is treated as a server still starting: it is polled once a
	            // second up to five times, for at most about five seconds, and then the build is
	            // retried once with true.
	            if(CFCServlet.getCFCServlet() == null){
	                int retrycount = 0;
	                try{
	                    while(CFCServlet.getCFCServlet() == null && retrycount < 5){   
	                        Thread.sleep(1000);
	                        retrycount++;
	                    }
	                    // If this retry throws, the field keeps its earlier value: null on first
	                    // use, or the previous proxy after a reload.
	                    proxy = new CFCProxy(cfcListener, true);
	                }catch (Throwable ie) {
	                	CFLogs.APPLICATION_LOG.error(ie);
	                }
	            }else{
	            	// When the servlet is present, the failure is only logged; the old proxy, or
	            	// null, is returned.
	            	CFLogs.APPLICATION_LOG.error(ex);
	            }
	        }
        }
        return proxy;
    }
    
    @Override
    public void put(CacheTO xObj, boolean throwOnError) {
        if((proxy = getCFCProxy()) == null)
            return ;
        
        // Converts id and value to strings in the caller's CacheTO before they are copied into the
        // struct.
        xObj.id = xObj.id.toString();
        xObj.value = xObj.value.toString();
        
        try{
            proxy.invoke("put", new Object[]{cobjToStruct(xObj), throwOnError });
        }catch(CustomException ce) {
        	throw ce;
		}catch (Throwable e) {
			CFLogs.APPLICATION_LOG.error(e);
		}     
    }

    @Override
    public List getCacheProperties(String region) {
        if((proxy = getCFCProxy()) == null)
            return new ArrayList();
        
        Object result = null; 
        
        try{
            result = proxy.invoke("getCacheProperties", new Object[]{region});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("getCacheProperties method returned null");
            return new ArrayList();
        }
        
        // Only a CFML Array is accepted here; a plain List reply is logged and replaced by an
        // empty list.
        if(!(result instanceof Array)){
        	CFLogs.APPLICATION_LOG.error("getCacheProperties returned non array value");
            return new ArrayList();
        }
        
        // Copies the elements into a Java list in order, preserving nulls.
        Array ary = ((Array)result);
        List l = new ArrayList();
        for(int i=0; i< ary.size(); i++){
            l.add(ary.get(i));
        }
        
        return l;
    }

    @Override
    public void clearCache(String region) {
        if((proxy = getCFCProxy()) == null)
            return ;
        try{
            // Failures are logged and not reported to the caller.
            proxy.invoke("clearCache", new Object[]{region});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
    }

    @Override
    public ArrayList getAllCacheMetadataForMonitoring(boolean server) { 
        if((proxy = getCFCProxy()) == null)
            return new ArrayList();
        
        Object result = null;
        try{
           // The component method takes no arguments, and the server flag is not forwarded.
           result = proxy.invoke("getAllCacheMetadataForMonitoring", new Object[]{ });
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("getAllCacheMetadataForMonitoring method returned null");
            return new ArrayList();
        }
        
        if(!(result instanceof Array)){
        	CFLogs.APPLICATION_LOG.error("getAllCacheMetadataForMonitoring returned non arrau value");
            return new ArrayList();
        }
        
        Array ary = ((Array)result);
        ArrayList l = new ArrayList();
        for(int i=0; i< ary.size(); i++){
            l.add(ary.get(i));
        }
        
        return l;
        
    }

    @Override
    public void removeCache(String cacheName) {
        // A null name is ignored. Standard regions are refused before any proxy is built, so they
        // throw even when the component is unavailable.
        if(cacheName != null){
            
            if (CacheTagHelper.isStandardCacheRegion(cacheName)) 
                throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
           
            if((proxy = getCFCProxy()) == null)
                return ;
            try{
                // The component method is named cacheRemove, not removeCache.
                proxy.invoke("cacheRemove", new Object[]{cacheName});
            }catch (Throwable e) {
            	CFLogs.APPLICATION_LOG.error(e);
            }
        }
    }

    @Override
    public String[] getAllCacheNames() {
        if((proxy = getCFCProxy()) == null)
            return new String[]{};
        
        Object result = null; 
        
        try{
            result = proxy.invoke("getAllCacheNames", new Object[]{});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
        
        if(null == result){
        	CFLogs.APPLICATION_LOG.error("getAllCacheNames method returned null");
            return new String[]{};
        }
        
        if(!(result instanceof Array)){
        	CFLogs.APPLICATION_LOG.error("getAllCacheNames returned non array value");
            return new String[]{};
        }    
        Array ary = ((Array)result);
        // The array is sized from the reply, and null elements stay null instead of becoming the
        // string "null".
        String[] names = new String[ary.size()];
        for(int i=0; i< ary.size(); i++){
            Object name = ary.get(i);
            names[i] = name == null ? null : name.toString();
        }
        return names;    
    }

    /**
     * Always reports that the cache is not application-specific.
     */
    @Override
    public boolean isApplicationSpecificCache() { return false; }

    /**
     * Every argument is ignored; the component's file path is returned.
     */
    @Override
    public Object getCache(String appname, String objecttype, String key) { 
    	return cfcListener;
    }

    @Override
    public void reset() {
        // Resetting is delegated entirely to the component, and the proxy itself is kept.
        if((proxy = getCFCProxy()) == null)
            return ;
        
        try{
            proxy.invoke("reset", new Object[]{});
        }catch (Throwable e) {
        	CFLogs.APPLICATION_LOG.error(e);
        }
    }
    /**
     * Reports the cache name passed to the constructor as the engine.
     */
    public String getEngine(){ return customCacheName; }

	/**
	 * No per-element update time is tracked; 0 is returned for every element.
	 */
	public long getUpdateTimeOfElement(CacheTO xObj) {
		return 0;
	}
}
