package coldfusion.server;

import java.awt.Image;
import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Fonts and watermark for cfdocument, cfpdf and cfpresentation.
 */
public interface DocumentService extends Service
{
    public static final Integer UNKNOWN_FORMAT = Integer.valueOf(0);
    public static final Integer PDF_FORMAT = Integer.valueOf(1);
    public static final Integer FLASHPAPER_FORMAT = Integer.valueOf(2);

    public boolean registerFontFile(String fontFileName);

    public boolean registerFontDirectory(String dir);

    public void FontDiscovery();

    public Map getAvailableFontFamiles();

    public Map getAvailableFontsForPDF();

    public Map getAvailableFontsForJDK();

    /** The system and bundled fonts, by family. */
    public Map getConfigMap();

    /** The font files and directories registered by the administrator. */
    public Map getUserConfigMap();

    public boolean isFontPathRegistered(String path);

    public boolean isFontPathRegisteredAsUserFont(String path);

    public Map getFontInfoFromFile(String path);

    /**
     * Blocks until the fonts are registered.
     */
    public void waitForFontInitialization();

    public boolean isCommonFont(String fontname);

    public Properties getAwtFontMapper();

    public Properties getAwtFontMapperBak();

    public File getWmimagefile();

    public Image getWmimage();

    /** Seconds. */
    public int getPresentationExpiryTime();

    public void setPresentationExpiryTime(int expiryTime);
}
