package coldfusion.document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

import org.jpedal.PdfDecoder;

/**
 * The fonts the PDF renderer (thumbnails, printing) may substitute for fonts a document uses but
 * does not embed. The system's fonts are always found; this registry adds the font files and
 * directories registered with the document service. The renderer's font mapper looks a missing
 * font up here, by PostScript name, before it falls back to a look-alike.
 */
public final class JPedalFontRegistry {

    private static final Set<String> files = new LinkedHashSet<String>();
    private static final Set<String> dirs = new LinkedHashSet<String>();
    private static Map<String, File> byName;
    private static boolean installed;

    private JPedalFontRegistry() {
    }

    /** Puts the registry's font mapper in front of the renderer's own. */
    public static synchronized void init() {
        if (!installed) {
            FontMappers.set(new RegistryMapper(FontMappers.instance()));
            installed = true;
        }
    }

    /** Readies the registry for a decoder about to render. */
    public static void init(PdfDecoder decoder) {
        init();
    }

    /** Rescans the registered directories for fonts added since. */
    public static synchronized void registerDirectories() {
        byName = null;
    }

    public static synchronized void registerDirectory(String dir) {
        dirs.add(dir);
        byName = null;
    }

    /** A font file; "file,index" names a face of a collection, whose file is registered. */
    public static synchronized void register(String path) {
        int comma = path.indexOf(',');
        files.add(comma > 0 ? path.substring(0, comma) : path);
        byName = null;
    }

    // PostScript name -> file, of every registered TrueType/OpenType file
    private static synchronized Map<String, File> index() {
        if (byName == null) {
            List<File> all = new ArrayList<File>();
            for (String f : files) {
                all.add(new File(f));
            }
            for (String d : dirs) {
                scan(new File(d), all);
            }
            Map<String, File> map = new HashMap<String, File>();
            for (File f : all) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (!f.isFile() || !(n.endsWith(".ttf") || n.endsWith(".otf"))) {
                    continue;
                }
                OpenTypeFont font = load(f);
                if (font != null) {
                    try {
                        map.put(font.getName(), f);
                    } catch (IOException e) {
                        // a font without a name table cannot be looked up
                    } finally {
                        close(font);
                    }
                }
            }
            byName = map;
        }
        return byName;
    }

    private static void scan(File dir, List<File> all) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    scan(f, all);
                } else {
                    all.add(f);
                }
            }
        }
    }

    private static OpenTypeFont load(File f) {
        try {
            return new OTFParser(false, true).parse(f);
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(TrueTypeFont font) {
        try {
            font.close();
        } catch (IOException e) {
            // only read
        }
    }

    private static OpenTypeFont find(String baseFont) {
        File f = baseFont == null ? null : index().get(baseFont);
        return f == null ? null : load(f);
    }

    /** The renderer's mapper, with the registered fonts tried before a fallback font is used. */
    private static final class RegistryMapper implements FontMapper {
        private final FontMapper fallback;

        RegistryMapper(FontMapper fallback) {
            this.fallback = fallback;
        }

        public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor descriptor) {
            FontMapping<TrueTypeFont> m = fallback.getTrueTypeFont(baseFont, descriptor);
            if (m.isFallback()) {
                OpenTypeFont f = find(baseFont);
                if (f != null) {
                    return new FontMapping<TrueTypeFont>(f, false);
                }
            }
            return m;
        }

        public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor descriptor) {
            FontMapping<FontBoxFont> m = fallback.getFontBoxFont(baseFont, descriptor);
            if (m.isFallback()) {
                OpenTypeFont f = find(baseFont);
                if (f != null) {
                    return new FontMapping<FontBoxFont>(f, false);
                }
            }
            return m;
        }

        public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor descriptor, PDCIDSystemInfo cidSystemInfo) {
            CIDFontMapping m = fallback.getCIDFont(baseFont, descriptor, cidSystemInfo);
            if (m.isFallback()) {
                OpenTypeFont f = find(baseFont);
                if (f != null) {
                    return new CIDFontMapping(f, null, false);
                }
            }
            return m;
        }
    }
}
