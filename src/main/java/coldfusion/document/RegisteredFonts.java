package coldfusion.document;

import com.lowagie.text.FontFactory;
import com.lowagie.text.FontFactoryImp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * What the iText font registry (FontFactory) knows about its fonts: the faces of each family and
 * the file of each face. Stock iText keeps these in private fields of its FontFactoryImp and has no
 * accessor for them, so they are read from there.
 */
public final class RegisteredFonts {

    private static Field trueTypeFonts;
    private static Field fontFamilies;

    static {
        try {
            trueTypeFonts = FontFactoryImp.class.getDeclaredField("trueTypeFonts");
            trueTypeFonts.setAccessible(true);
            fontFamilies = FontFactoryImp.class.getDeclaredField("fontFamilies");
            fontFamilies.setAccessible(true);
        } catch (Exception e) {
            trueTypeFonts = null;
            fontFamilies = null;
        }
    }

    private RegisteredFonts() {
    }

    /**
     * Each family (lower case) to the list of the names of its faces. A snapshot: later
     * registrations do not show in it.
     */
    public static Map getFontFaces() {
        Map result = new HashMap();
        Map families = (Map) read(fontFamilies);
        if (families != null) {
            synchronized (families) {
                for (Iterator it = families.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    result.put(e.getKey(), new ArrayList((List) e.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Each face name (lower case) to its font file ("file.ttc,1" for a face of a collection); a
     * built-in font maps to its own name. A snapshot.
     */
    public static Map getFontProperties() {
        Properties fonts = (Properties) read(trueTypeFonts);
        if (fonts == null) {
            return Collections.EMPTY_MAP;
        }
        synchronized (fonts) {
            return new HashMap(fonts);
        }
    }

    /**
     * The file of the face of a family (or of a face named so) in the given style (java.awt.Font
     * or iText style bits: 1 bold, 2 italic); null when the registry does not know the name.
     */
    public static String getFontPath(String name, int style) {
        if (name == null) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.ENGLISH);
        Map families = (Map) read(fontFamilies);
        Properties fonts = (Properties) read(trueTypeFonts);
        if (fonts == null) {
            return null;
        }
        String face = lower;
        List faces = families != null ? (List) families.get(lower) : null;
        if (faces != null && !faces.isEmpty()) {
            int wanted = style & 3;
            String best = null;
            for (Iterator it = new ArrayList(faces).iterator(); it.hasNext();) {
                String f = (String) it.next();
                if (styleOf(f) == wanted) {
                    best = f;
                    break;
                }
                if (best == null && styleOf(f) == 0) {
                    best = f;
                }
            }
            face = (best != null ? best : (String) faces.get(0)).toLowerCase(Locale.ENGLISH);
        }
        return fonts.getProperty(face);
    }

    /** The style bits a face name speaks of: 1 bold, 2 italic. */
    static int styleOf(String faceName) {
        String f = faceName.toLowerCase(Locale.ENGLISH);
        int s = 0;
        if (f.indexOf("bold") >= 0 || f.indexOf("black") >= 0 || f.indexOf("heavy") >= 0) {
            s |= 1;
        }
        if (f.indexOf("italic") >= 0 || f.indexOf("oblique") >= 0) {
            s |= 2;
        }
        return s;
    }

    /**
     * True for a name that can be shown: not empty, and without control characters or the
     * replacement and non-characters that unreadable name tables decode to.
     */
    public static boolean isFontNameLegal(String name) {
        if (name == null || name.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\ufffd' || c == '\ufffe' || c == '\uffff') {
                return false;
            }
        }
        return true;
    }

    private static Object read(Field f) {
        if (f == null) {
            return null;
        }
        try {
            return f.get(FontFactory.getFontImp());
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
