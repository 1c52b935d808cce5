// Stand-in for the font manager library the document code builds on (not available from a
// registry): finds the face of a family, either among the system's fonts or in a font file.
package macromedia.fonts;

import java.net.URL;
import java.util.Properties;

public abstract class FontManager {

    /** The face of an installed family in the given java.awt.Font style. */
    public abstract FontFace getEntryFromSystem(String familyName, int style);

    /** The face read from a font file. */
    public abstract FontFace getEntryFromLocation(URL location, int style);

    /** Takes the manager's settings. */
    public abstract void initialize(Properties properties);
}
