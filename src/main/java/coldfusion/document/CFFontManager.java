package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.util.SoftCache;

import com.lowagie.text.FontFactory;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import macromedia.fonts.FontFace;
import macromedia.fonts.FontManager;

/**
 * This class extends macromedia.fonts.FontManager so that
 * java.awt.Font (with valid AWT font family name and style) can be
 * turned into a CFFontFace.
 */
public class CFFontManager extends FontManager {
	/**
	 * Test font file (full path name) validity.
	 * 
	 * @param path
	 *            The font file full path name.
	 * @return true if font file is ok to use, false otherwise.
	 * 
	 * We only accept files with .ttf and .ttc file extension name as valid font files.
	 */
	public static boolean isUsableFont(String path) {
		// Valid only for a .ttf or .ttc extension after the last dot, in any case. A null path, no
		// dot, or a dot at index 0 gives false. For example, "/fonts/Arial.TTF" is true and ".ttf"
		// is false.
		boolean rc = false;
		if (path != null) {
			int dotPosition = path.lastIndexOf('.');
			String fileExtension = null;
			
			if (dotPosition > 0 ) {
				fileExtension = path.substring(dotPosition);
				if (fileExtension.equalsIgnoreCase(".ttf") ||
				    fileExtension.equalsIgnoreCase(".ttc")){
					rc = true;
				}	
			}
		}
				
		return rc;
	}
	
	/**
	 * fetch builds the face for a FontKey. getEntryFromSystem looks faces up through this cache.
	 */
	static class FontFaceCache extends SoftCache {
	    protected Object fetch(Object fontKey) {
       	 FontKey key = (FontKey) fontKey;
       	 String familyName = key.familyName;
       	 int style = key.style;
       	 Font font = null;
       	 // Use the AWT font directly if the family name resolves to it
       	 font = new Font(familyName, style, FontPointSize);
       	 if (font.getFamily().equalsIgnoreCase(familyName)) {
       		 return new CFFontFace(font);
       	 }
       	 // Otherwise look up the font file path
       	 String path = RegisteredFonts.getFontPath(familyName, style);
		 if (path != null) {
			 // Only the part of the path before the first comma is kept.
			 int index = path.indexOf(",");
			 if (index > 0) {
				 path = path.substring(0, index);
			 }
		 }
		 
		 // A null path also fails this check and falls back to Serif.
		 if (!isUsableFont(path)){
			 // Fall back to plain Serif font
			 font = new Font("Serif", style, FontPointSize);
       		 return new CFFontFace(font);			 
		 }
		
       	   FontFace face = null;	
           try {
	       	 File file = new File(path);
	       	 // Load failures are logged and fall back to Serif.
	       	 face = getFontFaceEntryFromLocation(file.toURL(), style);
	         } catch (Exception e) {
	           CFLogs.SERVER_LOG.error(e);
	           // Last resort
	           font = new Font("Serif", style, FontPointSize);
	           face = new CFFontFace(font);
	         }
			    return face;			
	    }
	}

	static class FontKey {
		String familyName;
		int style;

		FontKey(String family, int style) {
			familyName = family;
			this.style = style;
		}

		/**
		 * Hashes family and style together; for example, ("Arial", 1) hashes "Arial1". Consistent
		 * with equals. A null family name throws in equals.
		 */
		public int hashCode() {
			return new StringBuffer().append(familyName).append(
					String.valueOf(style)).toString().hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof FontKey) {
				FontKey other = (FontKey) o;
				return familyName.equals(other.familyName)
						&& style == other.style;
			}
			return false;
		}
	}

	static FontFaceCache fontCache = new FontFaceCache();

	/* (non-Javadoc)
	 * @see macromedia.fonts.FontManager#getEntryFromSystem(java.lang.String, int)
	 */
	
	public FontFace getEntryFromSystem(
			String familyName, int style) {
		// A new key is made per lookup. Equal family and style reach the same cache entry.
		return (FontFace) fontCache.get(new FontKey(familyName, style));
	}

	/* (non-Javadoc)
	 * @see macromedia.fonts.FontManager#getEntryFromLocation(java.net.URL, int)
	 */
	public FontFace getEntryFromLocation(URL location, int style) {
		return getFontFaceEntryFromLocation(location, style);
	}

	/**
	 * Loads a font face from the given location.
	 */
	static FontFace getFontFaceEntryFromLocation(
			URL location, int style) {
		InputStream is = null;
		try {
			if (location != null && location instanceof URL) {
				URL url = location;
				// Any protocol containing "file" is read from the local path; others open the
				// URL's stream.
				if (url.getProtocol().toLowerCase().indexOf("file") > -1) {
					File f = new File(url.getFile());
					is = new FileInputStream(f);
				} else {
					is = url.openStream();
				}
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
		// If no stream was opened or the file holds no usable font, createFont fails and is logged.
		// The returned face then wraps the plain Serif font.
		Font font = null;
		try {
			font = Font.createFont(Font.TRUETYPE_FONT, is);
			font = font.deriveFont(style, (float) FontPointSize);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			font = new Font("Serif", style, FontPointSize);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
				}
			}
		}
		return new CFFontFace(font);
	}

	/* (non-Javadoc)
	 * @see macromedia.fonts.FontManager#initialize(java.util.Properties)
	 * Nothing to initialize.
	 */
	public void initialize(Properties properties) {
	}

	/**
	 * Shared point size for every face this class creates.
	 */
	static public int FontPointSize = 20;

}
