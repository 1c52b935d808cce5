package coldfusion.document;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactoryImp;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;

import java.awt.Color;
import java.util.Properties;

/**
 * The fonts HTML content is set in: the families a page names (a CSS list is tried in order) go
 * through a FontMapper, and every size is multiplied by the document's scale.
 */
public class DocumentFontFactory extends FontFactoryImp {

    private static final float DEFAULT_SIZE = 12f;

    private final FontMapper mapper;
    private final float scale;

    /** mapper may be null: the fonts are then mapped without the document service's properties. */
    public DocumentFontFactory(FontMapper mapper, double scale) {
        this.mapper = mapper != null ? mapper : new DocumentFontMapper(DocumentFontMapper.NO_EMBED, new Properties(), new Properties());
        this.scale = scale > 0 ? (float) scale : 1f;
    }

    public boolean isRegistered(String fontname) {
        return super.isRegistered(fontname)
                || (mapper instanceof DocumentFontMapper && ((DocumentFontMapper) mapper).canMap(fontname));
    }

    public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color) {
        return getFont(fontname, encoding, embedded, size, style, color, true);
    }

    public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color, boolean cached) {
        float s = (size == Font.UNDEFINED || size <= 0 ? DEFAULT_SIZE : size) * scale;
        int st = style == Font.UNDEFINED ? Font.NORMAL : style;
        String family = pick(fontname);
        BaseFont bf = mapper.awtToPdf(new java.awt.Font(family, st & (java.awt.Font.BOLD | java.awt.Font.ITALIC), Math.max(1, Math.round(s))));
        if (bf == null) {
            return super.getFont(fontname, encoding, embedded, s, st, color, cached);
        }
        // a face that is bold or italic itself is not made so again
        int own = RegisteredFonts.styleOf(bf.getPostscriptFontName());
        return new Font(bf, s, st & ~own, color);
    }

    /** The first family of a comma-separated list that leads to a font; the default when none. */
    private String pick(String fontname) {
        if (fontname == null || fontname.trim().length() == 0) {
            return DocumentFontMapper.defaultFamily();
        }
        String[] names = fontname.split(",");
        for (int i = 0; i < names.length; i++) {
            String n = unquote(names[i]);
            if (n.length() > 0 && mapper instanceof DocumentFontMapper && ((DocumentFontMapper) mapper).canMap(n)) {
                return n;
            }
        }
        String first = unquote(names[0]);
        return first.length() > 0 ? first : DocumentFontMapper.defaultFamily();
    }

    private static String unquote(String s) {
        String n = s.trim();
        if (n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '\'')) {
            n = n.substring(1, n.length() - 1).trim();
        }
        return n;
    }
}
