/*
 * Maps cfprint text values to javax.print attribute objects through lookup tables keyed by
 * lower-case name, and builds the comma lists of accepted names. Each get method calls lookup on
 * one table and the matching Values method calls names on that same table, so the listed names are
 * the keys that lookup matches. The tables are built once at class load, and nothing here changes
 * them afterwards.
 */
package coldfusion.print;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PresentationDirection;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.Sides;

/**
 * Turns the cfprint attribute values (text) into Java print attributes, and lists the values each
 * accepts. Names match without regard to case; the standard IPP names of the values (as their
 * toString gives them) are accepted, plus a few short forms.
 */
public final class PrintUtil {

    /**
     * Each table is a LinkedHashMap built by table, so the Values methods list the names in the
     * order written here.
     */
    private static final Map FINISHINGS = table(new PrintRequestAttribute[] {
        Finishings.NONE, Finishings.STAPLE, Finishings.COVER, Finishings.BIND, Finishings.SADDLE_STITCH,
        Finishings.EDGE_STITCH, Finishings.STAPLE_TOP_LEFT, Finishings.STAPLE_BOTTOM_LEFT,
        Finishings.STAPLE_TOP_RIGHT, Finishings.STAPLE_BOTTOM_RIGHT, Finishings.EDGE_STITCH_LEFT,
        Finishings.EDGE_STITCH_TOP, Finishings.EDGE_STITCH_RIGHT, Finishings.EDGE_STITCH_BOTTOM,
        Finishings.STAPLE_DUAL_LEFT, Finishings.STAPLE_DUAL_TOP, Finishings.STAPLE_DUAL_RIGHT,
        Finishings.STAPLE_DUAL_BOTTOM });

    private static final Map ORIENTATIONS = table(new PrintRequestAttribute[] {
        OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE,
        OrientationRequested.REVERSE_LANDSCAPE, OrientationRequested.REVERSE_PORTRAIT });

    private static final Map DIRECTIONS = table(new PrintRequestAttribute[] {
        PresentationDirection.TOBOTTOM_TORIGHT, PresentationDirection.TOBOTTOM_TOLEFT,
        PresentationDirection.TOTOP_TORIGHT, PresentationDirection.TOTOP_TOLEFT,
        PresentationDirection.TORIGHT_TOBOTTOM, PresentationDirection.TORIGHT_TOTOP,
        PresentationDirection.TOLEFT_TOBOTTOM, PresentationDirection.TOLEFT_TOTOP });

    private static final Map QUALITIES = table(new PrintRequestAttribute[] {
        PrintQuality.DRAFT, PrintQuality.NORMAL, PrintQuality.HIGH });

    /**
     * SIDES must be declared before the static block below, which adds to it; static initializers
     * run in text order, so moving the block above this line would meet a null map.
     */
    private static final Map SIDES = table(new PrintRequestAttribute[] {
        Sides.ONE_SIDED, Sides.TWO_SIDED_LONG_EDGE, Sides.TWO_SIDED_SHORT_EDGE });

    // the paper names of cfdocument
    private static final Map PAPERS = new LinkedHashMap();

    static {
        // short forms, besides the standard names
        SIDES.put("duplex", Sides.DUPLEX);
        // Sides.DUPLEX and Sides.TUMBLE are the same objects as TWO_SIDED_LONG_EDGE and
        // TWO_SIDED_SHORT_EDGE, so these keys are extra names for existing values, and
        // getSidesValues lists five names for three attributes.
        SIDES.put("tumble", Sides.TUMBLE);

        PAPERS.put("letter", MediaSizeName.NA_LETTER);
        PAPERS.put("legal", MediaSizeName.NA_LEGAL);
        PAPERS.put("a4", MediaSizeName.ISO_A4);
        PAPERS.put("a5", MediaSizeName.ISO_A5);
        PAPERS.put("b4", MediaSizeName.ISO_B4);
        PAPERS.put("b5", MediaSizeName.ISO_B5);
        PAPERS.put("b4-jis", MediaSizeName.JIS_B4);
        PAPERS.put("b5-jis", MediaSizeName.JIS_B5);
    }

    private PrintUtil() {
    }

    /**
     * Keys are the lower-cased toString of each value, which for these standard attributes is the
     * IPP name, e.g. Sides.ONE_SIDED under "one-sided".
     */
    private static Map table(PrintRequestAttribute[] values) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < values.length; i++) {
            m.put(values[i].toString().toLowerCase(), values[i]);
        }
        return m;
    }

    /**
     * Unknown or null names give null rather than an exception, so callers have to test the
     * result.
     */
    private static PrintRequestAttribute lookup(Map table, String name) {
        if (name == null) {
            return null;
        }
        // Trimming and lower-casing make " Portrait " and "PORTRAIT" both match the "portrait"
        // key.
        String key = name.trim().toLowerCase();
        PrintRequestAttribute a = (PrintRequestAttribute) table.get(key);
        // Only underscores are converted; a name with spaces, such as "reverse landscape", still
        // misses.
        if (a == null) {
            // "reverse_landscape" for "reverse-landscape"
            a = (PrintRequestAttribute) table.get(key.replace('_', '-'));
        }
        return a;
    }

    /**
     * Lists keys, not attribute objects, in table order, so for SIDES the short forms duplex and
     * tumble come last.
     */
    private static String names(Map table) {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = table.keySet().iterator(); i.hasNext();) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(i.next());
        }
        return sb.toString();
    }

    public static PrintRequestAttribute getFinishings(String name) {
        return lookup(FINISHINGS, name);
    }

    public static String getFinishingsValues() {
        return names(FINISHINGS);
    }

    public static PrintRequestAttribute getOrientation(String name) {
        return lookup(ORIENTATIONS, name);
    }

    public static String getOrientationValues() {
        return names(ORIENTATIONS);
    }

    public static PrintRequestAttribute getPresentationDirection(String name) {
        return lookup(DIRECTIONS, name);
    }

    public static String getPresentationDirectionValues() {
        return names(DIRECTIONS);
    }

    public static PrintRequestAttribute getPrintQuality(String name) {
        return lookup(QUALITIES, name);
    }

    public static String getPrintQualityValues() {
        return names(QUALITIES);
    }

    public static PrintRequestAttribute getSides(String name) {
        return lookup(SIDES, name);
    }

    public static String getSidesValues() {
        return names(SIDES);
    }

    /**
     * The media of a cfdocument paper name (letter, legal, a4, a5, b4, b5, b4-jis, b5-jis); null
     * for any other name.
     */
    public static PrintRequestAttribute getMediaFromCFDocumentPapersize(String paper) {
        // Unlike lookup there is no underscore fallback: "b4_jis" gives null, while "B4-JIS"
        // matches.
        return paper == null ? null : (PrintRequestAttribute) PAPERS.get(paper.trim().toLowerCase());
    }

    /** The items of a list as "a, b, c". */
    public static String toDisplayString(List list) {
        // A null list gives the empty string, and null items appear as "null".
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.valueOf(list.get(i)));
            }
        }
        return sb.toString();
    }

    /**
     * The cfprint names of Java print attribute categories (their IPP names, as
     * Attribute.getName gives them), as "a, b, c".
     */
    public static String toCFAttributeNames(List javaNames) {
        // Several IPP names can map to one cfprint name, so duplicates are dropped and the first
        // position kept: ["sheet-collate", "copies", "sheet-collate"] gives "collate, copies".
        // Names with no cfprint form pass through as given.
        List cf = new ArrayList();
        if (javaNames != null) {
            for (int i = 0; i < javaNames.size(); i++) {
                String name = CFPrintAttribute.toCFName(String.valueOf(javaNames.get(i)));
                if (!cf.contains(name)) {
                    cf.add(name);
                }
            }
        }
        return toDisplayString(cf);
    }
}
