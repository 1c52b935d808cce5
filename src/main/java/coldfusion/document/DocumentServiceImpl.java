/*
 * Registers font files and directories with the iText FontFactory and with JPedalFontRegistry,
 * keeps the user's added fonts in a ConfigMap serialized to config_file, and builds a second
 * ConfigMap describing every registered font family and face. The constructor loads static
 * font-mapping and JPedal properties, each only while its map is still empty, and turns on
 * watching of config_file. load() creates both config maps, so it has to run before start(), whose
 * background thread registers system, bundled and saved user fonts, fills fontConfigMap and passes
 * the collected directories to Executive.initFonts. Query methods block in waitForInitialization
 * until that thread sets initialized; registration methods add to userFontConfigMap and
 * userFontDirs and call Executive.initFonts again.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.runtime.InvalidPathException;
import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import com.adobe.internal.ddxm.Executive;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Adobe ColdFusion Document Service Implementation
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService {
	/**
	 * Source of the user font map in load() and its target in store(); the constructor also makes
	 * it the file the base class watches.
	 */
	private File config_file = null;
	private File wmimagefile = null;
	private ConfigMap fontConfigMap = null;
	private ConfigMap userFontConfigMap = null;
	/**
	 * Static and shared by every instance, so the first instance that finds it empty fills it; a
	 * failed load leaves it empty and the next instance tries again.
	 */
	private static Properties awtfontmapper = new Properties();
	private static Properties awtfontmapperbak = new Properties();
	private static Properties jpedalProperties = new Properties();

	/**
	 * Font files and directories with any ",index" suffix cut off; both static sets only grow and
	 * are copied into lists for Executive.initFonts.
	 */
	private static Set systemFontDirs = new HashSet();
	private static Set userFontDirs = new HashSet();

	/**
	 * Written under this object's monitor by the background thread; waitForInitialization reads it
	 * first without the lock as a fast path.
	 */
	private boolean initialized = false;
	/**
	 * 300000 / 1000, so the initial value is 300.
	 */
	private int expiryTime = 300000 / 1000;

	public DocumentServiceImpl(File config_file, File wmimagefile,
			String _rootdir) {
		this.config_file = config_file;
		this.wmimagefile = wmimagefile;
		File fontpropeties = null;

		// AwtFontMapper
		try {
			if (awtfontmapper.isEmpty()) {
				// A missing file makes the FileInputStream throw; the IOException is swallowed and
				// awtfontmapper stays empty.
				fontpropeties = getFontPropertiesFile(_rootdir, true);
				FileInputStream fis = new FileInputStream(fontpropeties);
				awtfontmapper.load(fis);
				fis.close();

				String defaultbasefont = awtfontmapper
						.getProperty("defaultbasefont");
				if (defaultbasefont != null && defaultbasefont.length() > 0)
					System.setProperty("ice.pilots.html4.baseFontFamily",
							defaultbasefont);
			}
		} catch (IOException e) {
		}

		// AwtFontMapperBak: the JDK font.properties on Windows, the
		// non-localized cffont.properties elsewhere
		try {
			if (awtfontmapperbak.isEmpty()) {
				if (SystemInfo.isWindows()) {
					File fontpropertiesbak = getFontPropertiesFile();
					FileInputStream fisbak = new FileInputStream(
							fontpropertiesbak);
					awtfontmapperbak.load(fisbak);
					fisbak.close();
				} else {
					File fontpropertiesbak = getFontPropertiesFile(_rootdir,
							false);
					// fontpropeties is null when awtfontmapper was already loaded, so the backup
					// is then skipped; otherwise it loads only when the localized file was chosen,
					// e.g. cffont.properties.de vs cffont.properties, and stays empty when both
					// names match.
					if (fontpropeties != null
							&& (!fontpropeties.getName()
									.equalsIgnoreCase(
											fontpropertiesbak.getName()))) {
						FileInputStream fisbak = new FileInputStream(
								fontpropertiesbak);
						awtfontmapperbak.load(fisbak);
						fisbak.close();
					}
				}
			}
		} catch (IOException e) {

		}

		try {
			if (jpedalProperties.isEmpty()) {
				String propertyfilepath = _rootdir + File.separator + "lib"
						+ File.separator + "jpedal.properties";
				// A non-empty fontmaps entry is forwarded as the org.jpedal.fontmaps system
				// property.
				FileInputStream fis = new FileInputStream(propertyfilepath);
				jpedalProperties.load(fis);
				fis.close();

				String fontmaps = jpedalProperties.getProperty("fontmaps");
				if (fontmaps != null && fontmaps.length() > 0)
					System.setProperty("org.jpedal.fontmaps", fontmaps);
			}
		} catch (IOException ex) {
		}

		setEnableWatch(true);
		setWatchFile(config_file);
	}

	/**
	 * Returns at once; on Mac JPedalFontRegistry.init runs on the calling thread, elsewhere inside
	 * the background thread.
	 */
	public void start() throws ServiceException {
		super.start();

		// On Mac the JPedal registry is initialized before the background thread starts
		if (SystemInfo.isMac()) {
			JPedalFontRegistry.init();
		}
		
		Thread fontInitializingThread = new Thread() {
			public void run() {
				initializeDocumentService();
			}
		};
		fontInitializingThread.start();
	}

	/**
	 * Runs on the thread started by start(): registers system fonts, then the bundled lib/fonts
	 * directory (its _macos subdirectory on Mac), builds fontConfigMap, registers the saved user
	 * fonts and hands all directories to Executive.initFonts. Any Throwable is only logged, and
	 * initialized is still set, so threads waiting in waitForInitialization are released even when
	 * registration fails partway.
	 */
	final void initializeDocumentService() {
		try {
			if (!SystemInfo.isMac()) {
				JPedalFontRegistry.init();
			}
			FontFactory.registerDirectories();
			JPedalFontRegistry.registerDirectories();

			String sCFFontDir = ServiceFactory.getRuntimeService().getRootDir()
					+ File.separator + "lib" + File.separator + "fonts";
			if (System.getProperty("os.name").startsWith("Mac OS")) {
				sCFFontDir = sCFFontDir.concat(File.separator + "_macos");
			}
			FontFactory.registerDirectory(sCFFontDir);
			JPedalFontRegistry.registerDirectory(sCFFontDir);

			// Runs before registerUserFonts, so fontConfigMap lists the fonts registered up to
			// here; this class never rebuilds it after that.
			TransferSettingToConfigMap();

			registerUserFonts();
			callAssemblerInitFonts();

			// The listener is attached only after the saved user fonts are registered, the same
			// detach-then-reattach pattern registerFontDirectory uses around its batch of puts.
			userFontConfigMap.setConfigMapListener(this);
			userFontConfigMap.setChanged();
		} catch (Throwable e) {
			CFLogs.SERVER_LOG.error(e);
		}

		// notifyAll wakes every thread blocked in waitForInitialization.
		synchronized (this) {
			initialized = true;
			notifyAll();
		}
	}

	/*
	 * Default resource bundle for the font config maps
	 */
	public Map getResourceBundle() {
		// rb is inherited and filled once; each config map gets empty keys and types and a list of
		// seven formatter classes.
		if (rb == null) {
			rb = new HashMap();
			rb.put("neo_font.keys", "");
			rb.put("neo_font.types", "");
			rb.put("neo_font.formats",
					"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
			rb.put("neo_user_font.keys", "");
			rb.put("neo_user_font.types", "");
			rb.put("neo_user_font.formats",
					"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
		}
		return rb;
	}

	/**
	 * fontConfigMap always starts empty and is filled later by the background thread. A Vector in
	 * the file contributes its second element. Any deserialization failure is logged and replaced
	 * with an empty user map, so a damaged file never stops the service; only a failing init call
	 * becomes a ServiceException.
	 */
	public void load() throws ServiceException {
		fontConfigMap = new ConfigMap();
		fontConfigMap.init(this, "neo_font");
		try {
			try {
				Object configObject = deserialize(config_file);
				if (configObject instanceof Vector) {
					// A Vector holds two ConfigMaps; the user config is
					// the second one.
					userFontConfigMap = (ConfigMap) ((Vector) configObject)
							.get(1);
				} else {
					userFontConfigMap = (ConfigMap) configObject;
				}
			} catch (Exception ex) {
				CFLogs.SERVER_LOG.applog("information", "DocumentService",
						"Recovering from a corrupt neo-document.xml file", ex);
				userFontConfigMap = new ConfigMap();
				CFLogs.SERVER_LOG.applog("information", "DocumentService",
						"Recovered from a corrupt neo-document.xml file");
			}
			userFontConfigMap.init(this, "neo_user_font");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Only the user map is written; fontConfigMap is rebuilt from the registries on every startup.
	 */
	public void store() throws ServiceException {
		super.store();
		serialize(userFontConfigMap, config_file);
	}

	/**
	 * Executive.initFonts is called again even when the file was already a user font and nothing
	 * changed.
	 */
	public boolean registerFontFile(String fontFileName) {
		boolean registered = _registerFontFile(fontFileName);
		callAssemblerInitFonts();
		return registered;
	}

	/**
	 * Three cases: already known to the registries and already a user value returns false; known
	 * but not yet a user font is recorded without registering it again; unknown is registered with
	 * both registries and recorded. Blocks until initialization ends because isFontPathRegistered
	 * waits. On true the path goes into userFontDirs cut at its first comma, e.g. "C:/f/a.ttc,1"
	 * becomes "C:/f/a.ttc"; a comma at index 0 keeps the whole string.
	 */
	private boolean _registerFontFile(String fontFileName) {
		boolean register = true;
		if (isFontPathRegistered(fontFileName)) {
			if (userFontConfigMap.containsValue(fontFileName))
				register = false;
			else
				userFontConfigMap.put(fontFileName, fontFileName);
		} else {
			FontFactory.register(fontFileName);
			JPedalFontRegistry.register(fontFileName);
			userFontConfigMap.put(fontFileName, fontFileName);
		}

		if (register) {
			int lastCommaIndex = fontFileName.indexOf(",");
			if (lastCommaIndex > 0)
				userFontDirs.add(fontFileName.substring(0, lastCommaIndex));
			else
				userFontDirs.add(fontFileName);
		}
		return register;
	}

	/**
	 * Rescans the registries' directories only; neither fontConfigMap nor Executive.initFonts is
	 * updated.
	 */
	public void FontDiscovery() {
		FontFactory.registerDirectories();
		JPedalFontRegistry.registerDirectories();
	}

	/**
	 * Scans only the files directly in dir, matching .ttf, .afm and .ttc case-insensitively. The
	 * listener is detached during the batch and reattached with a single setChanged afterwards.
	 * dir joins userFontDirs even when no file was new, and the result is true only if at least
	 * one file was newly registered: three fonts, two already user fonts, gives num 1 and true.
	 */
	public boolean registerFontDirectory(String dir) {
		boolean retval = false;
		int num = 0;
		try {
			File file = new File(dir);
			if (!file.exists() || !file.isDirectory()) {
				return (retval);
			}
			String[] files = file.list();
			if (files == null) {
				return (retval);
			}

			userFontConfigMap.setConfigMapListener(null);

			for (int k = 0; k < files.length; ++k) {
				try {
					file = new File(dir, files[k]);
					String name = file.getPath().toLowerCase();
					if (name.endsWith(".ttf") || name.endsWith(".afm")
							|| name.endsWith(".ttc")) {
						if (this._registerFontFile(file.getPath())) {
							++num;
						}
					}
				} catch (RuntimeException re) {
					CFLogs.SERVER_LOG.applog("information", "DocumentService",
							"", re);
				} catch (Exception e) {
				}
			}

			userFontConfigMap.setConfigMapListener(this);
			userFontConfigMap.setChanged();
			userFontDirs.add(dir);
			callAssemblerInitFonts();
		} catch (Exception e) {
		}
		if (num > 0) {
			retval = true;
		}
		return (retval);
	}

	public Map getAvailableFontFamiles() {
		waitForInitialization();
		return BrowserFontProvider.getAvailableFontFamilies();
	}

	/**
	 * On interrupt it restores the interrupt flag and returns without waiting further, so the
	 * caller can go on before initialization finishes.
	 */
	private void waitForInitialization() {
		if (initialized)
			return;
		synchronized (this) {
			while (!initialized) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Builds family -> face -> detail map (fonttype, location, description, psname) from
	 * RegisteredFonts. A path equal to the face name, ignoring case, means a font with no file and
	 * is typed adobe-built-in. Otherwise the type comes from the text after the last '.', matched
	 * with startsWith, so "C:/f/x.ttc,1" gives ".ttc,1", truetype-collection, and systemFontDirs
	 * gets "C:/f/x.ttc".
	 */
	private Map TransferSettingToConfigMap() {
		fontConfigMap.clear();
		// FontFamiles:[arrylist[fontfaces]]
		Map FontMap = RegisteredFonts.getFontFaces();
		// FontProperties: FontPathNamePair[fontface2pathandname]
		// fontface2pathandname:HashMap(0 < n < Max)[key=fontface;value=fontpath]
		Map FontProp = RegisteredFonts.getFontProperties();

		Iterator it = FontMap.keySet().iterator();
		while (it.hasNext()) {
			String fontFamilyName = (String) it.next();
			List list = (List) FontMap.get(fontFamilyName);

			Iterator is = list.iterator();
			Map FontFaceMap = new FastHashtable();
			while (is.hasNext()) {
				String fontface = (String) is.next();
				
				//Remove the non-characters U+FFFE and U+FFFF
		    	StringBuffer fontfaceBuffer = new StringBuffer();
		    	for ( int i = 0; i < fontface.length( ); i++ ) {
		    		char c = fontface.charAt( i );
		    		if (c != '\ufffe' && c != '\uffff')
		    			fontfaceBuffer.append( c );
		    	}
		    	String fontFaceName = fontfaceBuffer.toString();
				
				Map FontFaceDetail = new FastHashtable();
				FontFaceMap.put(fontFaceName, FontFaceDetail);

				// The lookup uses the face name before stripping, lowercased, while the stripped
				// name is only the key and description.
				String fontPath = (String) FontProp.get(fontface.toLowerCase());
				if (fontPath.equalsIgnoreCase(fontface)) {
					FontFaceDetail.put("fonttype", "adobe-built-in");
				} else {
					String fontExtension = (fontPath.substring(fontPath
							.lastIndexOf('.'))).toLowerCase();
					if (fontExtension.startsWith(".otf")) {
						FontFaceDetail.put("fonttype", "opentype");
					} else if (fontExtension.startsWith(".ttf")) {
						FontFaceDetail.put("fonttype", "truetype");
					} else if (fontExtension.startsWith(".ttc")) {
						FontFaceDetail.put("fonttype", "truetype-collection");
					} else if (fontExtension.startsWith(".afm")) {
						FontFaceDetail.put("fonttype", "adobe-type-manager");
					} else if (fontExtension.startsWith(".pfm")) {
						FontFaceDetail.put("fonttype", "adobe-type-manager");
					} else {
						FontFaceDetail.put("fonttype", "unknown");
					}
					int lastCommaIndex = fontPath.indexOf(",");
					if (lastCommaIndex > 0)
						systemFontDirs.add(fontPath.substring(0, lastCommaIndex));
					else 
						systemFontDirs.add(fontPath);
				}
				FontFaceDetail.put("location", fontPath);
				FontFaceDetail.put("description", fontFaceName);
				String psName;
				// psname is the first name iText reads from the font file, or "" when reading
				// fails.
				try {
					Object[] allNames = BaseFont.getAllFontNames(fontPath,
							BaseFont.WINANSI, null);
					psName = (String) allNames[0];
				} catch (Exception e) {
					psName = "";
				}
				FontFaceDetail.put("psname", psName);
				
			}
			
		  	//Remove the non-characters U+FFFE and U+FFFF
	    	StringBuffer fontFamilyBuffer = new StringBuffer();
	    	for ( int i = 0; i < fontFamilyName.length( ); i++ ) {
	    		char c = fontFamilyName.charAt( i );
	    		if (c != '\ufffe' && c != '\uffff')
	    			fontFamilyBuffer.append( c );
	    	}
	    	fontFamilyName = fontFamilyBuffer.toString();
			
			// Families whose names differ only by the stripped characters collapse to one key, and
			// the later one replaces the earlier.
			fontConfigMap.put(fontFamilyName, FontFaceMap);
		}
		
		return fontConfigMap;

	}

	/**
	 * Both this and getAvailableFontsForJDK return the same RegisteredFonts map once
	 * initialization ends.
	 */
	public Map getAvailableFontsForPDF() {
		waitForInitialization();
		return RegisteredFonts.getFontProperties();
	}

	public Map getAvailableFontsForJDK() {
		waitForInitialization();
		return RegisteredFonts.getFontProperties();
	}

	public Map getConfigMap() {
		return fontConfigMap;
	}

	public Map getUserConfigMap() {
		return userFontConfigMap;
	}

	/**
	 * Directories are registered as a whole; files go into userFontDirs without their ",index"
	 * suffix. Entries whose registration throws a RuntimeException are logged and removed from
	 * userFontConfigMap during the key enumeration, so they are not saved again.
	 */
	private void registerUserFonts() {
		// Register saved font directories/files
		Enumeration keysEnum = userFontConfigMap.keys();
		while (keysEnum.hasMoreElements()) {
			Object key = keysEnum.nextElement();
			String path = (String) userFontConfigMap.get(key);
			File file = new File(path);
			try {
				if (file.isDirectory()) {
					FontFactory.registerDirectory(path);
					JPedalFontRegistry.registerDirectory(path);
					userFontDirs.add(path);
				} else {
					FontFactory.register(path);
					JPedalFontRegistry.register(path);
					int lastCommaIndex = path.indexOf(",");
					if (lastCommaIndex > 0)
						userFontDirs.add(path.substring(0, lastCommaIndex));
					else
						userFontDirs.add(path);
				}
			} catch (RuntimeException e) {
				CFLogs.SERVER_LOG.applog("information", "DocumentService", "",
						e);
				userFontConfigMap.remove(key);
			}
		}
	}

	/**
	 * Compares canonical paths, so different spellings of one file match; stored entries that do
	 * not exist on disk are skipped. An input path that cannot be canonicalized raises
	 * InvalidPathException.
	 */
	public boolean isFontPathRegisteredAsUserFont(String path) {
		waitForInitialization();
		boolean retval = false;
		try {
			File inputfile = new File(path);
			path = inputfile.getCanonicalPath();
			Enumeration fontenum = userFontConfigMap.elements();
			while (fontenum.hasMoreElements()) {
				String userPath = (String) fontenum.nextElement();
				File fileToCompare = new File(userPath);
				if (!fileToCompare.exists())
					continue;
				try {
					String canonPath = fileToCompare.getCanonicalPath();
					if (path.equals(canonPath)) {
						retval = true;
						break;
					}
				} catch (java.io.IOException ioe) {
					continue;
				}
			}
		} catch (java.io.IOException ioe) {
			throw new InvalidPathException("isFontPathRegisteredAsUserFont",
					path);
		}

		return retval;
	}

	/**
	 * Two passes over the registered paths with ",index" cut off: first a case-insensitive string
	 * match, e.g. "c:\Fonts\Arial.ttf" against "C:\fonts\arial.ttf", then canonical-path equality
	 * for existing files. Canonicalization errors become ExceptionConverter.
	 */
	public boolean isFontPathRegistered(String path) {
		waitForInitialization();
		boolean retval = false;

		//full font's path and file name
		Map map = RegisteredFonts.getFontProperties();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String fontPath = (String) entry.getValue();
			int lastCommaIndex = fontPath.indexOf(",");
			if (lastCommaIndex > 0)
				fontPath = fontPath.substring(0, lastCommaIndex);
			if (path.equalsIgnoreCase(fontPath)){
				retval = true;
				break;
			}
		}

		if (!retval) {
			try {
				File inputfile = new File(path);
				path = inputfile.getCanonicalPath();
				it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String fontPath = (String) entry.getValue();
					int lastCommaIndex = fontPath.indexOf(",");
					if (lastCommaIndex > 0)
						fontPath = fontPath.substring(0, lastCommaIndex);
					File fileToCompare = new File(fontPath);
					if (!fileToCompare.exists())
						continue;
					if (path.equals(fileToCompare.getCanonicalPath())) {
						retval = true;
						break;
					}
				}
			} catch (java.io.IOException ioe) {
				throw new ExceptionConverter(ioe);
			}
		}
		return retval;
	}

	/**
	 * Returns family -> face -> detail for one file, or an empty map for other extensions. For
	 * .ttf and indexed TTC paths, names rows are searched on column 2, first "0" then "1033", for
	 * the column 3 name; if no legal full name is found, both names read "Information not
	 * available". A plain .ttc recurses once per index as path + ",i", each taking the first
	 * branch; putAll then lets a later face of the same family replace an earlier one. An AFM's
	 * location is its full name, as for adobe-built-in fonts above. DocumentException is logged
	 * and rethrown wrapped, while IOException is only logged and the map built so far is returned.
	 */
	public Map getFontInfoFromFile(String path) {
		FastHashtable FontFamilyMap = new FastHashtable();
		try {
			if (path.toLowerCase().endsWith(".ttf")
					|| path.toLowerCase().indexOf(".ttc,") > 0) {
				Object[] allNames = BaseFont.getAllFontNames(path,
						BaseFont.WINANSI, null);
				String fullName = null;
				String familyName = null;
				String names[][] = (String[][]) allNames[2]; // full name
				for (int i = 0; i < names.length; i++) {
					if ("0".equals(names[i][2])) {
						fullName = names[i][3];
						break;
					}
				}
				if (!RegisteredFonts.isFontNameLegal(fullName)) {
					for (int i = 0; i < names.length; i++) {
						if ("1033".equals(names[i][2])) {
							fullName = names[i][3];
							break;
						}
					}
				}
				if (!RegisteredFonts.isFontNameLegal(fullName)) {
					fullName = "Information not available";
					familyName = "Information not available";
				} else {

					names = (String[][]) allNames[1]; // family name
					for (int i = 0; i < names.length; i++) {
						if ("0".equals(names[i][2])) {
							familyName = names[i][3];
							break;
						}
					}
					if (!RegisteredFonts.isFontNameLegal(familyName)) {
						for (int i = 0; i < names.length; i++) {
							if ("1033".equals(names[i][2])) {
								familyName = names[i][3];
								break;
							}
						}
					}
					if (!RegisteredFonts.isFontNameLegal(familyName)) {
						familyName = "Information not available";
					}
				}
				FastHashtable fontFaceMap = new FastHashtable();
				FastHashtable fontDetailMap = new FastHashtable();
				fontDetailMap.put("description", fullName);
				fontDetailMap.put("fonttype", "TRUETYPE");
				fontDetailMap.put("location", path);
				fontDetailMap.put("psname", allNames[0]);
				fontFaceMap.put(fullName, fontDetailMap);
				FontFamilyMap.put(familyName, fontFaceMap);
				return FontFamilyMap;
			} else if (path.toLowerCase().endsWith(".ttc")) {
				String[] names = BaseFont.enumerateTTCNames(path);
				for (int i = 0; i < names.length; i++) {
					Map m = getFontInfoFromFile(path + "," + i);
					FontFamilyMap.putAll(m);
				}
			} else if (path.toLowerCase().endsWith(".afm")) {

				BaseFont bf = BaseFont.createFont(path, BaseFont.WINANSI, false);
				FastHashtable fontFaceMap = new FastHashtable();
				FastHashtable fontDetailMap = new FastHashtable();
				fontDetailMap.put("description", bf.getFullFontName()[0][3]);
				fontDetailMap.put("fonttype", "adobe-built-in");
				fontDetailMap.put("location", bf.getFullFontName()[0][3]);
				fontDetailMap.put("psname", bf.getPostscriptFontName());
				fontFaceMap.put(bf.getFullFontName()[0][3], fontDetailMap);
				FontFamilyMap.put(bf.getFamilyFontName(), fontFaceMap);

			}
		} catch (DocumentException de) {
			CFLogs.SERVER_LOG.applog("information", "DocumentService", "", de);
			throw new ExceptionConverter(de);
		} catch (java.io.IOException ioe) {
			CFLogs.SERVER_LOG.applog("information", "DocumentService", "", ioe);
		}

		return FontFamilyMap;
	}

	public void waitForFontInitialization() {
		waitForInitialization();
	}

	public boolean isCommonFont(String fontname) {
		return false;
	}

	public Properties getAwtFontMapper() {
		return awtfontmapper;
	}

	public Properties getAwtFontMapperBak() {
		return awtfontmapperbak;
	}

	public File getWmimagefile() {
		return wmimagefile;
	}

	/**
	 * Returns null when the file is missing, is not a plain file, fails the checksum or cannot
	 * become a URL.
	 */
	public Image getWmimage() {
		if (wmimagefile != null && wmimagefile.isFile()) {
			// only the image with the expected checksum is used
			if (Utils.getFileCheckSum(wmimagefile) != 1800847989)
				return null;
			else {
				try {
					Image image = Toolkit.getDefaultToolkit().createImage(
							wmimagefile.toURL());
					return image;
				} catch (MalformedURLException e) {
					return null;
				}
			}
		}
		return null;
	}

	// Locates _rootdir/lib/cffont.properties, preferring the variant for
	// the default locale's language when bUseLocale is set
	private File getFontPropertiesFile(String _rootdir, boolean bUseLocale) {
		// For language "de" it tries lib/cffont.properties.de, then lib/cffont.properties; the
		// plain file is returned without checking it exists.
		String lang = Locale.getDefault().getLanguage();

		String propertyfilepath = _rootdir + File.separator + "lib"
				+ File.separator + "cffont.properties";
		String filename = propertyfilepath + "." + lang;
		File fontproperties;
		if (bUseLocale) {
			fontproperties = new File(filename);
			if (!fontproperties.exists())
				fontproperties = new File(propertyfilepath);
		} else {
			fontproperties = new File(propertyfilepath);
		}
		return fontproperties;
	}

	// Get $java.home/lib/font.properties for different Locale and OS.
	private File getFontPropertiesFile() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		String defaultEncoding = new InputStreamReader(
				new ByteArrayInputStream(new byte[0])).getEncoding();
		String OS = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		String javahome = System.getProperty("java.home");
		String propertyfilepath = javahome + File.separator + "lib"
				+ File.separator + "font.properties";
		File fontproperties = null;

		// Try to find the font.properties file, suffixed by
		// the locale and file encoding, then by os.name and
		// its version; fall back to the plain file.
		String[] pattern1 = {
				lang + "_" + country + "_" + defaultEncoding,
				lang + "_" + country,
				lang + "_" + defaultEncoding,
				lang, defaultEncoding, "" };

		String[] pattern2 = { OS + version, OS, version, "" };
		boolean bFound = false;
		for (int i = 0; i < pattern1.length; i++) {
			if (pattern1[i].equals("")) {
				fontproperties = new File(propertyfilepath);
				break;
			}
			// Add the locale and look for the properties file.
			for (int j = 0; j < pattern2.length; j++) {
				if (!pattern2[j].equals("")) {
					String filename = propertyfilepath + "." + pattern1[i]
							+ "." + pattern2[j];
					fontproperties = new File(filename);
					if (fontproperties.exists()) {
						bFound = true;
						break;
					}
				} else {
					String filename = propertyfilepath + "." + pattern1[i];
					fontproperties = new File(filename);
					if (fontproperties.exists()) {
						bFound = true;
						break;
					}
				}
			}
			if (bFound)
				break;
		}
		return fontproperties;
	}

	public int getPresentationExpiryTime() {
		return expiryTime;
	}

	public void setPresentationExpiryTime(int expiryTime) {
		this.expiryTime = expiryTime;
	}

	/**
	 * Each mapModified override rebuilds BrowserFontProvider's font families after the base class
	 * handles the change.
	 */
	public void mapModified(ConfigMap map, Object key, Object value) {
		super.mapModified(map, key, value);
		BrowserFontProvider.initializeFontFamilies();
	}

	public void mapModified(ConfigMap map, Object key) {
		super.mapModified(map, key);
		BrowserFontProvider.initializeFontFamilies();
	}

	public void mapModified() {
		super.mapModified();
		BrowserFontProvider.initializeFontFamilies();
	}
	
	/**
	 * Passes new lists copied from the static sets, with null as the second argument.
	 */
	private void callAssemblerInitFonts() {
		Executive.initFonts(new LinkedList(userFontDirs), null, new LinkedList(systemFontDirs));
	}
}
