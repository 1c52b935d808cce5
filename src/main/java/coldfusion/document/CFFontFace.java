package coldfusion.document;

import java.awt.Font;

import macromedia.fonts.FontFace;

/**
 * A font face backed by a java.awt.Font. The font may be null; the face then has no family.
 */
public class CFFontFace extends FontFace {

    private final Font font;

    public CFFontFace(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public String getFamilyName() {
        return font == null ? null : font.getFamily();
    }

    public int getStyle() {
        return font == null ? Font.PLAIN : font.getStyle();
    }

    /** The font in another size, or null when there is no font. */
    public Font deriveFont(float size) {
        return font == null ? null : font.deriveFont(size);
    }
}
