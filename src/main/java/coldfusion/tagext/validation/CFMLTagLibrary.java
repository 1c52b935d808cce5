package coldfusion.tagext.validation;

import coldfusion.compiler.NeoTranslator;
import coldfusion.jsp.JRunTagLibraryInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * The CFML tags: those the grammar builds in (cfif, cfset, cffunction, ...) and those of the tag
 * library the "cftags" init parameter names, which NeoTranslator reads. For each library tag it
 * holds a CFMLTagValidator, found by the tag's public name (CFOUTPUT) or by the name its handler
 * class gives (the handler UserTag of cfloginuser calls itself CFUSER).
 */
public final class CFMLTagLibrary {

    /** The tags the grammar itself knows. */
    private static final Set BUILTIN_TAGS;

    static {
        String[] names = {"cfif", "cfelseif", "cfelse", "cfset", "cfreturn", "cfloop", "cfbreak",
                          "cftry", "cfcatch", "cfrethrow", "cfimport", "cfargument", "cffunction",
                          "cfcomponent", "cfinterface", "cfproperty", "cfswitch", "cfcase", "cfdefaultcase",
                          "cfprocessingdirective", "cfscript"};
        Set s = new HashSet();
        for (int i = 0; i < names.length; i++) {
            s.add(names[i]);
        }
        BUILTIN_TAGS = Collections.unmodifiableSet(s);
    }

    /** The validators of one library, by upper-case tag name. */
    private static final class Snapshot {
        final JRunTagLibraryInfo library;
        final Map validators;
        final Set names;

        Snapshot(JRunTagLibraryInfo library) {
            this.library = library;
            Map v = new HashMap();
            Set n = new HashSet();
            TagInfo[] tags = library == null ? null : library.getTags();
            for (int i = 0; tags != null && i < tags.length; i++) {
                String name = "CF" + tags[i].getTagName().toUpperCase();
                n.add(name.toLowerCase());
                v.put(name, new CFMLTagValidator(name, tags[i]));
            }
            // the names the handler classes give themselves, where they differ
            for (int i = 0; tags != null && i < tags.length; i++) {
                String alias = classTagName(tags[i].getTagClassName());
                if (alias != null && !v.containsKey(alias)) {
                    v.put(alias, v.get("CF" + tags[i].getTagName().toUpperCase()));
                }
            }
            this.validators = v;
            this.names = n;
        }
    }

    private static volatile Snapshot current = new Snapshot(null);
    private static volatile JRunTagLibraryInfo explicitLibrary;

    private CFMLTagLibrary() {
    }

    /**
     * Makes lib the library of CFML tags where NeoTranslator has none (in tools that compile
     * outside a web application).
     */
    public static void setTagLibrary(JRunTagLibraryInfo lib) {
        explicitLibrary = lib;
    }

    /** The library of CFML tags in use, or null when none was read. */
    public static JRunTagLibraryInfo getTagLibrary() {
        JRunTagLibraryInfo lib = NeoTranslator.getCftaglibInfo();
        return lib != null ? lib : explicitLibrary;
    }

    private static Snapshot snapshot() {
        JRunTagLibraryInfo lib = getTagLibrary();
        Snapshot s = current;
        if (s.library != lib) {
            s = new Snapshot(lib);
            current = s;
        }
        return s;
    }

    /** "coldfusion.tagext.security.UserTag" gives "CFUSER"; null for a class name without Tag. */
    static String classTagName(String className) {
        if (className == null) {
            return null;
        }
        int dot = className.lastIndexOf('.');
        int tag = className.lastIndexOf("Tag");
        if (tag <= dot + 1) {
            return null;
        }
        return ("CF" + className.substring(dot + 1, tag)).toUpperCase();
    }

    /**
     * Whether tagName (any case) is a CFML tag: one the grammar knows or one of the CFML tag
     * library. Custom tags (cf_), imported tags (prefix:name) and other names are not.
     */
    public static boolean isCFTag(String tagName) {
        if (tagName == null || tagName.length() < 3) {
            return false;
        }
        String lower = tagName.toLowerCase();
        if (!lower.startsWith("cf") || lower.charAt(2) == '_' || lower.indexOf(':') >= 0) {
            return false;
        }
        if (BUILTIN_TAGS.contains(lower)) {
            return true;
        }
        return snapshot().names.contains(lower);
    }

    /**
     * The validator of the CFML tag tagName (any case, with its cf prefix), or null when the
     * library has no such tag.
     */
    public static CFMLTagValidator lookup(String tagName) {
        if (tagName == null || tagName.length() < 3) {
            return null;
        }
        return (CFMLTagValidator) snapshot().validators.get(tagName.toUpperCase());
    }

    /**
     * The run-time check of one attribute value of a CFML tag; see
     * CFMLTagValidator.validateAttrValue. Returns the value.
     */
    public static Object validateAttrValue(String tagName, String attrName, Object value) {
        CFMLTagValidator v = lookup(tagName);
        return v == null ? value : v.validateAttrValue(attrName, value);
    }

    /**
     * The run-time check of the switch attribute of a CFML tag whose value the compiler could not
     * know; see CFMLTagValidator.validateAttrConfiguration(String, String).
     */
    public static void validateAttrConfiguration(String tagName, String switchValue, String attrList) {
        CFMLTagValidator v = lookup(tagName);
        if (v != null) {
            v.validateAttrConfiguration(switchValue, attrList);
        }
    }
}
