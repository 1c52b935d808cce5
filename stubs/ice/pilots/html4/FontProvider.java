// Stand-in for the ICEbrowser HTML renderer API (not available from a registry): a source of fonts
// that the renderer asks for the families named in a page.
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;

public interface FontProvider {

    /** The font of that family, style and size, or null when the provider has none. */
    Font getFont(String fontFamilyName, int fontstyle, int size);

    String[] getFontFamilies();

    boolean isFamilySupported(String fontFamily);

    FontMetrics getFontMetrics(Font font);
}
