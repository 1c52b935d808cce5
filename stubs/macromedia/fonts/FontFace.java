// Stand-in for the font manager library the document code builds on (not available from a
// registry): one face of a font family.
package macromedia.fonts;

public abstract class FontFace {

    /** The family the face belongs to. */
    public abstract String getFamilyName();

    /** java.awt.Font style bits: PLAIN, BOLD, ITALIC. */
    public abstract int getStyle();
}
