package coldfusion.document;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Maps the fonts named by a document to PDF fonts. A family is first looked up in the font mapper
 * properties of the document service (then in its backup properties), which may name another
 * family or a font file; the family is then found among the registered font files, and what is not
 * found there is set in the nearest of the PDF base fonts (Times, Helvetica, Courier, Symbol,
 * ZapfDingbats).
 * <p>
 * Embedding: 0 embeds every font file, 1 none, 2 (selective) all but the fonts that come with the
 * Java runtime. The base fonts are never embedded.
 */
public class DocumentFontMapper implements FontMapper {

    public static final int EMBED = 0;
    public static final int NO_EMBED = 1;
    public static final int SELECTIVE = 2;

    private static final String JAVA_FONTS = new File(System.getProperty("java.home", ""), "lib").getAbsolutePath().toLowerCase(Locale.ENGLISH);

    private final int embedMode;
    private final Map aliases = new HashMap();
    private final Map cache = new HashMap();

    public DocumentFontMapper(int embedMode, Properties awtFontMapper, Properties backupFontMapper) {
        this.embedMode = embedMode;
        // the primary properties win over the backup ones
        addAliases(backupFontMapper);
        addAliases(awtFontMapper);
    }

    private void addAliases(Properties p) {
        if (p == null) {
            return;
        }
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = p.getProperty(key);
            if (value != null && value.trim().length() > 0 && !key.equalsIgnoreCase("defaultbasefont")) {
                aliases.put(key.trim().toLowerCase(Locale.ENGLISH), value.trim());
            }
        }
    }

    public int getEmbedMode() {
        return embedMode;
    }

    /** True when the name leads to a font other than the default one. */
    public boolean canMap(String name) {
        if (name == null) {
            return false;
        }
        String target = target(name);
        return RegisteredFonts.getFontPath(target, 0) != null || isFontFile(target) || baseFamily(target) != null;
    }

    public BaseFont awtToPdf(Font font) {
        return map(font.getName(), font.getStyle());
    }

    /** The PDF font of a family in a java.awt.Font style. */
    public BaseFont map(String family, int style) {
        String name = family == null ? defaultFamily() : target(family);
        String key = name.toLowerCase(Locale.ENGLISH) + '/' + (style & 3);
        synchronized (cache) {
            BaseFont bf = (BaseFont) cache.get(key);
            if (bf != null) {
                return bf;
            }
        }
        BaseFont bf = create(name, style);
        synchronized (cache) {
            cache.put(key, bf);
        }
        return bf;
    }

    private BaseFont create(String name, int style) {
        String path = isFontFile(name) ? name : RegisteredFonts.getFontPath(name, style);
        if (path != null && isFontFile(path)) {
            try {
                boolean afm = path.toLowerCase(Locale.ENGLISH).endsWith(".afm") || path.toLowerCase(Locale.ENGLISH).endsWith(".pfm");
                boolean embed = embed(path);
                // an embedded TrueType font is written as Unicode (Identity-H), which PDF only
                // allows embedded; one left out is written with WinAnsi encoding
                return BaseFont.createFont(path, afm || !embed ? BaseFont.CP1252 : BaseFont.IDENTITY_H, embed);
            } catch (DocumentException e) {
                // the file is not usable; a base font is used instead
            } catch (IOException e) {
                // the file cannot be read; a base font is used instead
            }
        }
        return baseFont(name, style);
    }

    private boolean embed(String path) {
        if (embedMode == NO_EMBED) {
            return false;
        }
        if (embedMode == SELECTIVE) {
            return !new File(path).getAbsolutePath().toLowerCase(Locale.ENGLISH).startsWith(JAVA_FONTS);
        }
        return true;
    }

    /** The name a family is mapped to by the properties, or the family itself. */
    private String target(String family) {
        String f = family.trim();
        if (f.length() > 1 && (f.charAt(0) == '"' || f.charAt(0) == '\'')) {
            f = f.substring(1, f.length() - 1).trim();
        }
        String mapped = (String) aliases.get(f.toLowerCase(Locale.ENGLISH));
        return mapped != null ? mapped : f;
    }

    private static boolean isFontFile(String name) {
        String n = name.toLowerCase(Locale.ENGLISH);
        int comma = n.indexOf(".ttc,");
        String file = comma > 0 ? name.substring(0, comma + 4) : name;
        if (!(n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".afm") || n.endsWith(".pfm") || n.endsWith(".ttc") || comma > 0)) {
            return false;
        }
        return new File(file).isFile();
    }

    /** The family of text set without a font: the renderer's base font family, else Serif. */
    static String defaultFamily() {
        String f = System.getProperty("ice.pilots.html4.baseFontFamily");
        return f != null && f.trim().length() > 0 ? f.trim() : "Serif";
    }

    /** The base font family closest to a family name, or null when none is close. */
    private static String baseFamily(String name) {
        String n = name.toLowerCase(Locale.ENGLISH);
        if (n.indexOf("courier") >= 0 || n.indexOf("mono") >= 0 || n.indexOf("consol") >= 0 || n.equals("dialoginput")) {
            return BaseFont.COURIER;
        }
        if (n.indexOf("symbol") >= 0) {
            return BaseFont.SYMBOL;
        }
        if (n.indexOf("dingbat") >= 0) {
            return BaseFont.ZAPFDINGBATS;
        }
        if (n.indexOf("times") >= 0 || n.equals("serif") || n.indexOf("roman") >= 0 || n.indexOf("georgia") >= 0 || n.indexOf("garamond") >= 0) {
            return BaseFont.TIMES_ROMAN;
        }
        if (n.indexOf("helvetica") >= 0 || n.indexOf("arial") >= 0 || n.indexOf("sans") >= 0 || n.equals("dialog") || n.indexOf("verdana") >= 0 || n.indexOf("tahoma") >= 0) {
            return BaseFont.HELVETICA;
        }
        return null;
    }

    private static BaseFont baseFont(String name, int style) {
        String family = baseFamily(name);
        if (family == null) {
            family = baseFamily(defaultFamily());
        }
        if (family == null) {
            family = BaseFont.TIMES_ROMAN;
        }
        boolean bold = (style & Font.BOLD) != 0;
        boolean italic = (style & Font.ITALIC) != 0;
        String face = family;
        if (family.equals(BaseFont.TIMES_ROMAN)) {
            face = bold ? (italic ? BaseFont.TIMES_BOLDITALIC : BaseFont.TIMES_BOLD) : (italic ? BaseFont.TIMES_ITALIC : BaseFont.TIMES_ROMAN);
        } else if (family.equals(BaseFont.HELVETICA)) {
            face = bold ? (italic ? BaseFont.HELVETICA_BOLDOBLIQUE : BaseFont.HELVETICA_BOLD) : (italic ? BaseFont.HELVETICA_OBLIQUE : BaseFont.HELVETICA);
        } else if (family.equals(BaseFont.COURIER)) {
            face = bold ? (italic ? BaseFont.COURIER_BOLDOBLIQUE : BaseFont.COURIER_BOLD) : (italic ? BaseFont.COURIER_OBLIQUE : BaseFont.COURIER);
        }
        try {
            return BaseFont.createFont(face, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            throw new IllegalStateException("The PDF base font " + face + " is not available: " + e.getMessage());
        }
    }

    public Font pdfToAwt(BaseFont font, int size) {
        String[][] names = font.getFamilyFontName();
        String family = names != null && names.length > 0 ? names[0][3] : font.getPostscriptFontName();
        int style = RegisteredFonts.styleOf(font.getPostscriptFontName());
        return new Font(family, style, size);
    }
}
