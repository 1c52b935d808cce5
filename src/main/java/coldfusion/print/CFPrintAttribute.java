package coldfusion.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cfprint attribute names: the keys an attributeStruct may hold, and the cfprint name of each
 * Java print attribute category (by its IPP name, as Attribute.getName gives it).
 */
public final class CFPrintAttribute {

    // cfprint name, then the IPP name of the Java attribute it sets (null: no Java attribute)
    private static final String[][] ATTRIBUTES = {
        { "autorotateandcenter", null },
        { "collate", "sheet-collate" },
        { "sheetcollate", "sheet-collate" },
        { "color", "chromaticity" },
        { "chromaticity", "chromaticity" },
        { "copies", "copies" },
        { "coverpage", "job-sheets" },
        { "jobsheets", "job-sheets" },
        { "fidelity", "ipp-attribute-fidelity" },
        { "finishings", "finishings" },
        { "jobholduntil", "job-hold-until" },
        { "jobname", "job-name" },
        { "jobpriority", "job-priority" },
        { "media", "media" },
        { "orientation", "orientation-requested" },
        { "orientationrequested", "orientation-requested" },
        { "pages", "page-ranges" },
        { "paper", "media" },
        { "pagescaling", null },
        { "pagesubset", null },
        { "numberup", "number-up" },
        { "usepdfpagesize", null },
        { "presentationdirection", "presentation-direction" },
        { "printer", null },
        { "requestingusername", "requesting-user-name" },
        { "reversepages", null },
        { "quality", "print-quality" },
        { "sides", "sides" },
    };

    private static final Map STRUCT_KEYS = new HashMap();
    private static final Map CF_NAMES = new HashMap();
    private static final String STRUCT_KEY_LIST;

    static {
        List names = new ArrayList();
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            String cf = ATTRIBUTES[i][0];
            String ipp = ATTRIBUTES[i][1];
            STRUCT_KEYS.put(cf, ipp == null ? "" : ipp);
            names.add(cf);
            // the first cfprint name listed for a category is the one reported
            if (ipp != null && !CF_NAMES.containsKey(ipp)) {
                CF_NAMES.put(ipp, cf);
            }
        }
        Collections.sort(names);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names.get(i));
        }
        STRUCT_KEY_LIST = sb.toString();
    }

    private CFPrintAttribute() {
    }

    /** Whether key (lower case) may be given in an attributeStruct. */
    public static boolean isCFStructAttribute(String key) {
        return key != null && STRUCT_KEYS.containsKey(key.toLowerCase());
    }

    /** The keys an attributeStruct accepts, as a sorted comma list. */
    public static String getCFStructAttributes() {
        return STRUCT_KEY_LIST;
    }

    /**
     * The cfprint name of a Java print attribute category, by its IPP name ("sheet-collate" gives
     * "collate"); the name itself when cfprint has none for it.
     */
    public static String toCFName(String javaName) {
        if (javaName == null) {
            return "";
        }
        String cf = (String) CF_NAMES.get(javaName.toLowerCase());
        return cf != null ? cf : javaName;
    }
}
