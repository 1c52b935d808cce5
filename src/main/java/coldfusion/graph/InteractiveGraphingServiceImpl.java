/*
 * Renders charts through a per-thread ZingChart component into PNG or JPG bytes. It caches those
 * bytes and the matching HTML image tag in one static Ehcache, and writes each served image to a
 * file under the chart cache directory. generateGraph looks up both cache entries by a key built
 * from the chart JSON, height, width and format. On a miss it renders and stores them; on a hit it
 * reuses them under a fresh ID. getGraphData later reads those files back by name, confined to the
 * cache directory, after load (run by start) has set the path, cache type, size and time to live.
 */
package coldfusion.graph;

import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RuntimeWrapper;

import com.zingchart.ZingChartComponentD;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

public class InteractiveGraphingServiceImpl extends ServiceBase implements GraphingService {
	//  house-keeping
	private int status = STOPPED; // stopped
	/**
	 * Age threshold passed to CFFileServlet.cleanupTempCache on start for files left in the chart
	 * cache directory.
	 */
	private int CHART_CLEANUP_TIME = 5;//Cleanup cache generated files for charting service

	static final String PREFIX_IMAGE_PATH = "CF";

	private static final String CHARTING_CACHE_MANAGER_NAME = "CF_Chart_CacheManager";
	/**
	 * Separates the ID a cached image tag was built with from the tag itself, so a later hit can
	 * swap the ID.
	 */
	private static final String SEPERATOR = "@@@"; 
	private File configFile;
	
	private String cachePath;
	private int cacheSize;
	private int cacheType;
	private int timeToLive;
	private ConfigMap _settings = null;
	/**
	 * Shared by all instances and created lazily under the class lock; once built, its type, size
	 * and disk path stay fixed even if settings change later.
	 */
	private static volatile CacheManager cacheMgr = null;

	private static long uniqueID = 100000L;
	private static Random randomID = new SecureRandom();

	/**
	 * One rendering component per thread; each render replaces its image and map state, so results
	 * are read before that thread renders again.
	 */
	private ThreadLocal<ZingChartComponentD>  detachedZCComponent = new ThreadLocal<ZingChartComponentD>();

	public InteractiveGraphingServiceImpl(File f) {
		configFile = f;
	}

	public byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle, String graphJSON)
			throws IOException {
		return generateBytes(graphType, height, width, url, xmlStyle, graphJSON, false);
	}

	public byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle, String graphJSON, boolean isNewCharting)
			throws IOException {

		Ehcache ehCache = getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);      
		// Key is the chart JSON followed by height, width and format, so a change in any of them
		// is a separate entry; on a miss the chart is rendered without an ID.
		Element imgElement = ehCache.get((graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType));
		if (imgElement != null) {			
			return (byte[]) imgElement.getObjectValue();
		}

		//As we are not generating image through ZC Component, pass null as ZC Component
		return generateBytes(null, graphType, height, width, url, xmlStyle, graphJSON, isNewCharting);
		
	}

	//contextPath which is of type ../CFFileServlet and a map are passed to 
	//the graphing engine, by which it returns the result(URL) where the graph image file is written.
	public String generateGraph(String graphType, String height, String width, String contextPath, String url, String xmlStyle, String graphJSON,
			boolean newFormat) {
		// For contextPath "app" this is /app/CFFileServlet/_cf_chart, the base of the image src in
		// the tag.
		String path = getServletPathString(contextPath, "CFFileServlet/_cf_chart");		
		String id = getID();
		final String fileName = id + "." + graphType;
		byte[] imageBytes = null;
		String imageTag = null;
		final byte[] tmpImageBytes;
		ZingChartComponentD zc = null;

		Ehcache ehCache = getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);
		
		Element imgElement = ehCache.get((graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType));
		Element imageTagElement = ehCache.get((graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType + "-imageTag"));
		// Both entries are needed: the bytes alone, as the public generateBytes leaves them, lack
		// the tag with the rendered map markup.
		if ((imgElement != null) && (imageTagElement != null)) {

			imageBytes = (byte[]) imgElement.getObjectValue();			
			String imageTagWithOldIDAtFront = (String) imageTagElement.getObjectValue();			
			// The stored value is oldId@@@tag; every oldId in the tag becomes the new ID. With old
			// 123 and new 456, the img id becomes 456-img and the src ends in 456.png, matching
			// the file written below.
			String[] imageTagArray = imageTagWithOldIDAtFront.split(SEPERATOR, 2);
			imageTag = imageTagArray[1];
			imageTag = imageTag.replace(imageTagArray[0], id);
			
		} else {
			
			// Renders under the new ID; passing this component on keeps generateBytes from
			// rendering again and lets constructImageTag read the same render.
			zc = getZCComponent(id, height, width, graphJSON);

			try {
				imageBytes = generateBytes(zc, graphType, height, width, url, xmlStyle, graphJSON, false);
			} catch (IOException ioex) {
				throw new RuntimeWrapper(ioex);
			}
			
			imageTag = constructImageTag(zc, path, id, graphType);
			// Only the tag is stored here; generateBytes has already cached the bytes under the
			// plain key.
			ehCache.put(new Element((graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType + "-imageTag"), (id + SEPERATOR + imageTag)));
			
		}

		tmpImageBytes = imageBytes;
		// The file is written on every call, hit or miss, under the new ID, and queued for removal
		// after the time to live; any failure surfaces as GraphingEngineException.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					String tempFile = getCachePath() + File.separator + fileName;
					FileUtils.writeFile(tempFile, tmpImageBytes, null);
					// submit the newly created temporary file for cleanup checking
					CFFileServlet.submitTaskForCleanup(new File(tempFile), getTimeToLive());
					return null;
				} catch (Throwable th) {
					throw new GraphingEngineException(th);
				}
			}
		});
		return imageTag;
	}

    private Ehcache getChartsCacheManager(String cacheName) {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // manager, and the second check stops two threads building it twice.
        if (cacheMgr == null) {
            synchronized(InteractiveGraphingServiceImpl.class) {
                if (cacheMgr == null) {
                    Configuration cacheManagerConfig = new Configuration();
                    CacheConfiguration config = new CacheConfiguration();
                    cacheManagerConfig.setName(cacheName);
                    config.setName(cacheName);

                    switch (cacheType) {

                    // Type 0 keeps up to cacheSize entries on the heap and never uses disk.
                    case 0 : // in memory
                        config.setMaxEntriesLocalHeap(cacheSize);
                        config.setOverflowToDisk(false);
                        config.setDiskPersistent(false);
                        break;

                    // Type 1 keeps one entry on the heap and up to cacheSize on disk under
                    // cachePath, with disk persistence on.
                    case 1 : // on disk
                        config.setOverflowToDisk(true);
                        config.setDiskPersistent(true);
                        DiskStoreConfiguration diskStoreConfig = cacheManagerConfig.getDiskStoreConfiguration();

                        if (diskStoreConfig == null) {
                            diskStoreConfig = new DiskStoreConfiguration();
                            cacheManagerConfig.diskStore(diskStoreConfig);
                        }
                        diskStoreConfig.path(cachePath);                                
                        config.setMaxEntriesLocalHeap(1);
                        config.setMaxEntriesLocalDisk(cacheSize);
                        break;

                    // Values other than 0 and 1 are rejected, as in setCacheType.
                    default : throw new UnknownCacheTypeException(cacheType);
                    }
                    cacheManagerConfig.addCache(config);
                    cacheMgr = new CacheManager(cacheManagerConfig);
                }
            }
        }                       
        Ehcache cache = null;
        if (cacheMgr != null)
            cache = cacheMgr.getEhcache(cacheName);                                                            

        return cache;
    }

    private ZingChartComponentD getZCComponent(String id, String height, String width, String graphJSON) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("license", "LICENSE_KEY_PLACEHOLDER");

		if (id != null && id != "") {
			attrs.put("id", id);
		}

		attrs.put("width", String.valueOf(width));
		attrs.put("height", String.valueOf(height));
		attrs.put("data", graphJSON);

		try {
			ZingChartComponentD component = getZCComponent();
			component.render(attrs);
			return component;
		} catch (Exception ex) {
			throw new GraphingEngineException(ex);
		}
	}

	private ZingChartComponentD getZCComponent() throws Exception {
		ZingChartComponentD component = detachedZCComponent.get(); 
		if(component == null){
			component = new ZingChartComponentD();
			detachedZCComponent.set(component);
		}
		return component;
	}

	// Renders the chart image in the requested format and caches its bytes.
	private byte[] generateBytes(ZingChartComponentD zc, String graphType, String height, String width, String url, String xmlStyle, String graphJSON, boolean isNewCharting)
			throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		try {
			
			// Reached from the public generateBytes without a component, so it renders here
			// without an ID.
			if (zc == null) {
				zc = getZCComponent(null, height, width, graphJSON);
			}
			
			BufferedImage bimage = (BufferedImage) zc.getImage();
			if (graphType.equalsIgnoreCase("png")) {
				ImageIO.write(bimage, "png", byteStream);
			} else if (graphType.equalsIgnoreCase("jpg")) {				
				// JPEG has no alpha channel, so the image is drawn onto an RGB canvas with white
				// filling transparent areas.
				BufferedImage bimagejpg = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_RGB);
				bimagejpg.createGraphics().drawImage(bimage, 0, 0, Color.WHITE, null);
				ImageIO.write(bimagejpg, "jpg", byteStream);
			}

		} catch (Exception ex) {
			throw new GraphingEngineException(ex);
		}


        Ehcache ehCache = getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);
        // Each render refreshes the bytes entry under the shared key that generateGraph and the
        // public generateBytes look up.
        ehCache.put(new Element((graphJSON + "height:" + height + ";width:" + width + ";format:" + graphType), byteStream.toByteArray()));

		return byteStream.toByteArray();
	}

	// Not supported here; always returns null. Image bytes are produced by generateBytes.
	public String generateGraph(String graphType, String height, String width, String contextPath, String url, String xmlStyle, String xmlContents) {
		return null;
	}

	public String getCachePath() {
		return cachePath;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getCacheType() {
		return cacheType;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	/*
	 * This method gets the actual bytes of the image from the file, given the image ID information.
	 * @see coldfusion.server.GraphingService#getGraphData(java.lang.String, javax.servlet.ServletContext, boolean)
	 */

	public byte[] getGraphData(final String graphID, ServletContext context, boolean useNewCache) throws IOException {
		if (getStatus() == STOPPED) {// Check only for "Charting service" disabled/stopped
			throw new GraphingServiceUnavailableException();
		}

		try {
			final String cachepath = getCachePath();
			return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						// Everything up to the first slash is dropped: graphID _cf_chart/456.png
						// reads 456.png from the cache directory.
						int index = graphID.indexOf("/");
						if (index == -1) {
							throw new ForbiddenOperationException();
						}

						String filePath = graphID.substring(index + 1).trim();
						// Canonicalize the path (That is .. would get resolved and any traversal outside of the root path would lead to exception. Makes it secure)
						File imageFile = new File(cachepath, filePath);
						String imageRealPath = imageFile.getCanonicalPath();
						// The canonical path resolves .. segments, so x/../../other ends outside
						// the cache directory and fails the prefix check. An empty name or a
						// missing file is refused as well.
						if (!filePath.equals("") && imageRealPath.startsWith(getCachePath() + File.separator)) // & path is not outside of permitted (correct file name) directory 
                        { 
							if (imageFile.exists()) {
								return FileUtils.readBinaryFile(imageRealPath);
							}
						}
						// Caught just below, so callers receive this wrapped in
						// GraphingEngineException.
						throw new ForbiddenOperationException();
					} catch (Throwable th) {
						throw new GraphingEngineException(th);
					}
				}					
			});
		} catch (Throwable th) {
			throw new GraphingEngineException(th);
		}

	}

	public int getMaxEngines() {
		return 1;
	}

	public Map getSettings() {
		return _settings;
	}

	public void setUpWatermark() {
	}

	public void addServiceListener(ServiceListener listener) {

	}

	public ServiceMetaData getMetaData() {
		return null;
	}

	public Object getProperty(String name) {
		return null;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * start reloads the configuration file, so a restart applies the stored settings.
	 */
	public void restart() throws ServiceException {
		this.stop();
		this.start();
	}

	public void setProperty(String name, Object value) {

	}

	public void start() throws ServiceException {
		// Load properties and reinitialize the cache path for engine to write
		// the files.
		this.load();
		// Runs after load, because load sets the cache path being cleaned.
		CFFileServlet.cleanupTempCache(new File(getCachePath()), CHART_CLEANUP_TIME);
		status = STARTED; // running
	}

	public void load() throws ServiceException {

		try {
			// The configuration file holds a Vector whose first element is the settings map.
			Vector v = (Vector) deserialize(configFile);
			_settings = (ConfigMap) v.elementAt(0);
			_settings.init(this, "settings");
			_settings.setConfigMapListener(this);

			// Charts are cached under <temp cache dir>/CFFileServlet/_cf_chart
			String cachePath = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + "CFFileServlet"
					+ File.separator + "_cf_chart";
			// The path comes from the runtime temp directory, not from the CachePath setting;
			// setCachePath creates it if needed.
			setCachePath(cachePath);
			// A CacheType other than 0 or 1 throws, and load reports it as ServiceException.
			setCacheType(((Number) _settings.get("CacheType")).intValue(), cachePath);
			setCacheSize(((Number) _settings.get("CacheSize")).intValue());
			setTimeToLive(((Number) _settings.get("TimeToLive")).intValue());

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	public void store() throws ServiceException {
		Vector v = new Vector();
		v.addElement(_settings);
		// After saving, the settings are reapplied to the fields, but the cache path is kept and
		// an already built cache manager keeps its configuration.
		serialize(v, configFile);

		// reload the properties.
		setCacheType(((Number) _settings.get("CacheType")).intValue(), getCachePath());
		setCacheSize(((Number) _settings.get("CacheSize")).intValue());
		setTimeToLive(((Number) _settings.get("TimeToLive")).intValue());
	}

	public Map getResourceBundle() {
		// Built once; the three comma lists line up by position: six keys, six types and six
		// formatters.
		if (rb == null) {
			rb = new HashMap();
			rb.put("settings.keys", "CacheType,CacheSize,TimeToLive,MaxEngines,ServletName,CachePath");
			rb.put("settings.types", "java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String");
			rb.put("settings.formats",
					"coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
		}
		return rb;
	}

	/**
	 * Set the cache path for the engine to write the
	 * charts/graphs.
	 * 
	 * @param cacheDir
	 */
	private void setCachePath(String cacheDir) {
		File f = new File(cacheDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		// Checked again after mkdirs, which can fail or find a plain file in the way.
		if (f.exists() && f.isDirectory()) {
			cachePath = cacheDir;

		} else {
			throw new InvalidCacheDirectoryException(cacheDir);
		}

	}

	/**
	 * Set the cache type whether in memory or in disk.
	 * 
	 * @param cacheType
	 * @param cachePath
	 */
	private void setCacheType(int cacheType, String cachePath) {

		this.cacheType = cacheType;

		// Only 0 (memory) and 1 (disk) pass, matching the cases of getChartsCacheManager.
		switch (cacheType) {
		case 0: // in memory
			break;
		case 1: // on disk
			break;
		default:
			throw new UnknownCacheTypeException(cacheType);
		}
	}

	/**
	 * Set the cache size with the number passed. The size is the maximum
	 * number of cached elements, in memory or on disk.
	 * 
	 * @param size
	 */
	private void setCacheSize(int size) {
		cacheSize = size;
	}

	public void stop() throws ServiceException {
		status = STOPPED; // stopped
	}

	private String getServletPathString(String contextPath, String extraInfo) {
		StringBuffer servletPath = new StringBuffer();
		if (contextPath == null) {
			throw new NullContextPathException();
		}
		// A slash is added only for a non-empty path lacking one: "" gives
		// /CFFileServlet/_cf_chart, and app or /app gives /app/CFFileServlet/_cf_chart.
		if ((!contextPath.equals("")) && (!contextPath.startsWith("/"))) {
			servletPath.append("/");
		}
		servletPath.append(contextPath);
		servletPath.append("/");
		servletPath.append(extraInfo);
		return servletPath.toString();
	}

	private String constructImageTag(ZingChartComponentD zc, String path, String id, String graphType) {
		String htmlarea = zc.getHtmlArea();
		String nodeinfo = zc.getNodeInfo();
		// With path P, ID 456 and type png, the img src is P/456.png, its id 456-img and usemap
		// #456-map, linking it to the map holding the rendered area markup.
		String template = "\n<img border=\"0\" class=\"chart\" id=\"{{id}}-img\" src=\"" + getImageSrc(path, id, graphType) + "\" usemap=\"#{{id}}-map\"/>\n"+
				"<div id=\"{{id}}-tooltip\" style=\"position:fixed;display:none;{{style}}\"></div>\n"+
				"<map id=\"{{id}}-map\" name=\"{{id}}-map\">\n{{map}}\n</map>\n{{nodeinfo}}";
		template = template.replace("{{id}}", id);
		template = template.replace("{{style}}", "");
		template = template.replace("{{map}}", htmlarea);
		template = template.replace("{{nodeinfo}}", nodeinfo);
		return template.toString();
	}

	public String getImageSrc(String path, String id, String graphType) {
		return path + "/" + id + "." + graphType;
	}

	public String getID() {
		// A random number below one billion is multiplied by ten million and the counter added:
		// random 42 with counter 100000 gives 420100000.
		long randomPart = randomID.nextInt(1000000000) * 10000000L;
		long idValue = randomPart + (uniqueID++);
		StringBuilder sb = new StringBuilder(32);
		return sb.append(idValue).toString();
	}

//Exceptions
	public static class GraphingServiceUnavailableException extends NeoException {
	    GraphingServiceUnavailableException() {

		}
	}

	public static class GraphingEngineException extends NeoException {
        GraphingEngineException(Throwable th) {
            super(th);
        }
    }

	public static class InvalidCacheDirectoryException extends NeoException {
		public String cacheDirectory;
		InvalidCacheDirectoryException(String path) {
			this.cacheDirectory = path;
		}
	}

	public class ChartingCacheException extends NeoException {
		public String cache;

		public ChartingCacheException (String cacheDir) {
			this.cache = cacheDir;
		}
	}

	public static class UnknownCacheTypeException extends NeoException {

		public int type;
		UnknownCacheTypeException(int type) {
			this.type = type;
		}
	}

	/**
	 * Raised in getGraphData for an ID without a slash, an empty or out-of-directory name, or a
	 * missing file.
	 */
	public static class ForbiddenOperationException extends NeoException {

		ForbiddenOperationException() {

		}
	}

	/**
	 * Raised by getServletPathString when the context path is null.
	 */
	public static class NullContextPathException extends NeoException {

		NullContextPathException() {

		}
	}

}
