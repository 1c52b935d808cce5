/*
 * Supplies java.awt fonts, font family names and font metrics through the FontProvider interface.
 * getFont first tries the system font by name. If that fails, it falls back to the font file
 * registered for that family and style, and loads each file path once into a shared cache. Family
 * names come from RegisteredFonts and are built lazily, under the class lock, into a static list
 * on first use. The constructor calls the document service's waitForFontInitialization and ignores
 * any failure.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.FontFactory;

import ice.pilots.html4.FontProvider;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserFontProvider implements FontProvider {

	static private BrowserFontProvider _fontProvider = null;

	static private Graphics2D _graphics = null;
	
	/**
	 * Lower-cased family names; null until first built.
	 */
	static private ArrayList fontFamilies = null;

	/**
	 * Maps a font file path to the font as loaded from that file, before any style or size is
	 * derived. All instances share it.
	 */
	private static final HashMap fontCache = new HashMap();

	private static final boolean isMac = System.getProperty("os.name").equals("Mac OS X");
	private static final String ARIAL_UNICODE = "arial unicode ms";
	
	public BrowserFontProvider() {
        // Wait for the document service to finish font initialization
        try {
            ServiceFactory.getDocumentService().waitForFontInitialization();        
        } catch(Throwable t) {
            // ignored, e.g. when the service is not available
        }
    }
	
	public static BrowserFontProvider getInstance() {
		if (_fontProvider == null)
			_fontProvider = new BrowserFontProvider();
		return _fontProvider;
	}
	
	

	public Font getFont(String fontFamilyName, int fontstyle, int size) {
		
		Font font = new Font(fontFamilyName, fontstyle, size);
		// AWT substitutes a default family for a name it lacks (such a request comes back as
		// Dialog), so a matching family name shows the system really has this font. Otherwise the
		// code falls through to the registered file.
		if (font.getFamily().equalsIgnoreCase(fontFamilyName))
			return font;
		String path = RegisteredFonts.getFontPath(fontFamilyName, fontstyle);
		Font awtFont = null;
		if (path != null) {
			try {
				// A registered path may carry a suffix after a comma, so "fonts/x.ttc,1" becomes
				// "fonts/x.ttc". A comma at index 0 leaves the path whole.
				int index = path.indexOf(",");
				if (index > 0)
					path = path.substring(0, index);
				// The cache key is the file path alone. It holds the font as loaded from the file,
				// and each request derives the style and size it asks for.
				synchronized (fontCache) {
					awtFont = (Font) fontCache.get(path);
					if (awtFont != null)
						return awtFont.deriveFont(fontstyle, size);
				}
				File file = new File(path);
				String filename = file.getName().toLowerCase();
				// OpenType fonts are skipped
				if (filename.endsWith(".otf")) {
					return null;
				}				
				
				// If the file is unreadable, awtFont stays null and the method returns null
				// without an exception.
				if (file.canRead()) {
					InputStream is = new FileInputStream(file);
					try {
						awtFont = Font.createFont(Font.TRUETYPE_FONT, is);
					} finally {
						is.close();
					}
					// The lookup and the put are separate locked blocks, so two callers can both
					// load the same file. The later put replaces the earlier entry.
					synchronized (fontCache) {
						fontCache.put(path, awtFont);
					}
					awtFont = awtFont.deriveFont(fontstyle, size);
				}
			} catch (Exception e) {
				CFLogs.SERVER_LOG.error(e);
				throw new DocumentFontException(path, e);
			}
		} else {
			CFLogs.SERVER_LOG.info("BrowserFontProvider: Can't find font file for " + fontFamilyName);
		}
		return awtFont;
	}

	public static synchronized void initializeFontFamilies() {
		fontFamilies = new ArrayList();
		Map map = getAvailableFontFamilies();
		Set set = map.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			Map value = (Map) entry.getValue();
			// The face map is looked up with the family key as given, but its keys were
			// lower-cased. So only a family whose key is already lower case, and whose same-named
			// face has a path other than that name, is listed.
			String path = (String) value.get(key);
			if (path != null && !path.equalsIgnoreCase(key)) {
				fontFamilies.add(key.toLowerCase());
			}
		}
                if (isMac) {
                    if (fontFamilies.remove(ARIAL_UNICODE)) {
                        // On Mac, Arial Unicode MS is moved to the front of the list
                        fontFamilies.add(0, ARIAL_UNICODE);
                    }
                }
	}
	
	/**
	 * Being static synchronized, this shares the class lock with initializeFontFamilies. It
	 * returns the shared list itself, not a copy.
	 */
	private static synchronized ArrayList getTrueTypeFontFamiliesAsList() {
		if (fontFamilies != null) {
			return fontFamilies;
		} 
		initializeFontFamilies();
		return fontFamilies;		
	}
	
	public String[] getFontFamilies() {
		ArrayList list = getTrueTypeFontFamiliesAsList();
		return (String[]) list.toArray(new String[list.size()]);
	}
	
	public boolean isFamilySupported(String fontFamily) {
		ArrayList list = getTrueTypeFontFamiliesAsList();
		// Matching is on the lower-cased name; a null name throws NullPointerException.
		return list.contains(fontFamily.toLowerCase());
	}

	/**
	 * Returns a map from family name to a map of lower-cased face name to its font property. Faces
	 * without a property are dropped, but a family whose faces all lack one still appears with an
	 * empty map.
	 */
	public static Map getAvailableFontFamilies() {
		HashMap FontFamilyMap = new HashMap();

		Map FontMap = RegisteredFonts.getFontFaces();
		Map FontProp = RegisteredFonts.getFontProperties();
		Iterator it = FontMap.keySet().iterator();
		while (it.hasNext()) {
			String fontFamilyName = (String) it.next();
			List list = (List) FontMap.get(fontFamilyName);
			Iterator is = list.iterator();
			HashMap FontFaceMap = new HashMap();

			while (is.hasNext()) {
				String fontface = ((String) is.next()).toLowerCase();
				if (FontProp.containsKey(fontface))
					FontFaceMap.put(fontface, FontProp.get(fontface));
			}
			FontFamilyMap.put(fontFamilyName, FontFaceMap);
		}
		return FontFamilyMap;
	}

	public FontMetrics getFontMetrics(Font font) {
		// One off-screen 50x50 graphics context is created on first use and then reused. Its
		// antialiasing and fractional-metrics hints shape the metrics returned.
		if (_graphics == null) {
			BufferedImage bi = new BufferedImage(50, 50,
					BufferedImage.TYPE_INT_RGB);
			_graphics = bi.createGraphics();
			_graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			_graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		}
		return _graphics.getFontMetrics(font);
	}
}
