/*
 * Resolves CFML tag names to TagInfo while one page is translated, and holds the bookkeeping the
 * compiler passes share: declared variables, switch lookup tables, UDF and property tables,
 * static-object slots and counters. A tag library is registered under a namespace and gets a
 * numbered prefix that maps to it. findTagName strips a namespace from a tag, searches that
 * namespace's libraries, and caches the outcome in knownTags, failed lookups included. The
 * constructor registers the configured "cf" libraries plus "cf_" and "cfa_" before any lookup.
 * Each later registration drops cached unknown results so they are retried.
 */
package coldfusion.compiler;

import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

public final class NeoTranslationContext {
    /**
     * Cache from a full tag name to its TagInfo, or to UNKNOWN_TAG or UNDEFINED_TAG after an
     * earlier failed lookup.
     */
    private Map knownTags;
    /**
     * Namespace to a Vector of the prefixes registered for it, in registration order.
     */
    private Map nsMap;
    private File canonicalPageFile;
    private ServletContext application;
    private String className;
    File dependency;
    long lastModified;
    private int tagCount;
    private Class baseClassType;
    private Map variables = new FastHashtable();
    private int tempCounter = 0;
    private Map switchLookups = new FastHashtable();
    private Hashtable udfTable = new Hashtable();
    private Hashtable propertyTable = new Hashtable();
    private boolean escapeSingleQuotes = false;
    /**
     * Prefix made by registerTli to the JRunTagLibraryInfo it names.
     */
    private Map taglibMap = new FastHashtable();
    private Map staticObjects = new FastHashtable();
    /**
     * Sentinel for a tag that no registered namespace prefixes; findTagName returns null for it.
     * Sentinels are compared by identity, so only these exact instances count.
     */
    private static final String UNKNOWN_TAG = ">unknowntag<";
    /**
     * Sentinel for a tag whose namespace is registered but whose libraries lack it; findTagName
     * throws for it on every later lookup.
     */
    private static final String UNDEFINED_TAG = ">undefined<";
    /**
     * Lazily loaded coldfusion.runtime.CFPage, shared by all contexts once set.
     */
    static Class cfPageClass;

    NeoTranslationContext(Vector cftags, ServletContext application, File canonicalFile, String className) throws IOException {
        this.application = application;
        this.canonicalPageFile = canonicalFile;
        this.className = className;
        this.tagCount = 0;
        // Every page starts with CFPage as its base class; setBaseClass can replace it afterwards.
        this.setBaseClass(cfPageClass == null ? (cfPageClass = classForName("coldfusion.runtime.CFPage")) : cfPageClass);
        this.knownTags = new FastHashtable();
        this.nsMap = new FastHashtable();
        int count = cftags.size();

        for(int i = 0; i < count; ++i) {
            NeoTranslator.CfTagsElement el = (NeoTranslator.CfTagsElement)cftags.elementAt(i);
            JRunTagLibraryInfo info = JRunTagLibraryInfo.lookupTLI(el.tagFile, this.application, el.uri);
            this.registerTli(info, "cf");
        }

        // These resolve the URI "." against the page file, so they must come after
        // canonicalPageFile is set.
        this.registerTaglib("cf_", ".");
        this.registerTaglib("cfa_", ".");
    }

    boolean registerTaglib(String namespace, String uri) throws IOException {
        JRunTagLibraryInfo info = JRunTagLibraryInfo.lookupTLI(this.application, uri, this.getPageFile());
        return this.registerTli(info, namespace);
    }

    /**
     * Several libraries can share one namespace because each registration appends its own prefix.
     * Example: the first "cf" library gets "cf0" and the second "cf1"; "x:" gets "x0" and an empty
     * namespace gets "_0". Returns whether the library is a CFM directory.
     */
    private boolean registerTli(JRunTagLibraryInfo info, String namespace) {
        boolean retVal = info.isCfmDir();
        Vector v = (Vector)this.nsMap.get(namespace);
        if (v == null) {
            this.nsMap.put(namespace, v = new Vector());
        }

        int taglibCount = v.size();
        String prefix = namespace.length() == 0 ? "_" + taglibCount : (!namespace.endsWith(":") ? namespace + taglibCount : namespace.substring(0, namespace.length() - 1) + taglibCount);
        v.addElement(prefix);
        this.taglibMap.put(prefix, info);
        // A tag cached as unknown may now resolve through the new library, so those entries are
        // dropped; UNDEFINED_TAG entries are kept.
        this.clearUnknownTags();
        return retVal;
    }

    private void clearUnknownTags() {
        Iterator iter = this.knownTags.keySet().iterator();

        while(iter.hasNext()) {
            String tag = (String)iter.next();
            if (this.knownTags.get(tag) == UNKNOWN_TAG) {
                this.knownTags.remove(tag);
            }
        }

    }

    /**
     * Also true when the namespace is registered but the tag is missing from it, since findTagName
     * throws then; only tags that no namespace prefixes give false.
     */
    boolean isKnownTag(String tag) {
        try {
            return this.findTagName(tag) != null;
        } catch (TagInfoNotFoundException ex) {
            return true;
        }
    }

    /**
     * Throws TagInfoNotFoundException for unknown tags (null result) and, through findTagName, for
     * undefined ones.
     */
    TagInfo getTagInfo(String tag) throws ParseException {
        TagInfo info;
        if ((info = this.findTagName(tag)) == null) {
            throw new TagInfoNotFoundException(tag);
        } else {
            return info;
        }
    }

    /**
     * Returns null and caches UNKNOWN_TAG when no registered namespace prefixes the tag. Throws
     * and caches UNDEFINED_TAG when one does but none of its libraries has the tag. A found
     * TagInfo is cached under the full tag name.
     */
    private TagInfo findTagName(String cftag) throws TagInfoNotFoundException {
        int i;
        TagInfo info;
        Object tagInfoObject = this.knownTags.get(cftag);
        if (tagInfoObject == UNKNOWN_TAG) {
            return null;
        } else if (tagInfoObject == UNDEFINED_TAG) {
            throw new TagInfoNotFoundException(cftag);
        } else if ((info = (TagInfo)tagInfoObject) != null) {
            return info;
        } else if ((i = cftag.indexOf(58)) == -1) {
            // no ':' in the tag: look for the longest registered namespace prefix
            String namespace = cftag;

            // Example: "cfoutput" is cut to "cfoutpu", "cfoutp" and so on until "cf" is found,
            // leaving i = 2 so the tag name is "output"; "cf_foo" stops at "cf_" before reaching
            // "cf". With no match, i ends at 0 or -1.
            do {
                i = namespace.length() - 1;
                namespace = namespace.substring(0, i);
            } while(!this.nsMap.containsKey(namespace) && --i > 0);
        } else if (!this.nsMap.containsKey(cftag.substring(0, i + 1))) {
            i = -1;
        } else {
            ++i;
        }

        if (i != -1) {
            String namespace = cftag.substring(0, i);
            // "cfa_" tags keep their whole name; all others drop the namespace.
            String tagName = namespace.equalsIgnoreCase("cfa_") ? cftag : cftag.substring(i);
            if (!namespace.equalsIgnoreCase("cf_") && !namespace.equalsIgnoreCase("cfa_")) {
                Vector v = (Vector)this.nsMap.get(namespace);
                if (v != null) {
                    int count = v.size();

                    for(int j = 0; j < count; ++j) {
                        String prefix = (String)v.elementAt(j);
                        JRunTagLibraryInfo libInfo = (JRunTagLibraryInfo)this.taglibMap.get(prefix);
                        if (libInfo != null) {
                            TagInfo tagInfo = libInfo.getTag(tagName);
                            if (tagInfo == null) {
                                // The exact name is tried first, then its lowercase form.
                                tagInfo = libInfo.getTag(tagName.toLowerCase());
                            }

                            if (tagInfo != null) {
                                this.knownTags.put(cftag, tagInfo);
                                return tagInfo;
                            }

                            // Neither form matched, so each tag of the library is cached as
                            // namespace plus its name and compared ignoring case; names already
                            // cached are not overwritten.
                            TagInfo[] tags = libInfo.getTags();

                            for(int k = 0; tags != null && k < tags.length; ++k) {
                                String t = tags[k].getTagName();
                                String cfname = namespace + t;
                                if (!namespace.equalsIgnoreCase("cfa_") && !this.knownTags.containsKey(cfname)) {
                                    this.knownTags.put(cfname, tags[k]);
                                    if (cfname.equalsIgnoreCase(cftag)) {
                                        return tags[k];
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // "cf_" and "cfa_" tags are not looked up in a library. They become a TagInfo for
                // a .cfm file named after the whole tag in the page's directory, for example
                // "cf_foo.cfm", and whether that file exists is not checked here.
                File location = new File(this.getPageFile().getParentFile(), cftag + ".cfm");
                JSTTagInfo tagInfo = new JSTTagInfo(location, tagName, "dont-need-the-classname", "JSP", null, null, null, new TagAttributeInfo[0]);
                this.knownTags.put(cftag, tagInfo);
                return tagInfo;
            }
        }

        // i is positive only when a registered namespace was found, which separates "undefined in
        // a known namespace" from "unknown".
        if (i <= 0) {
            this.knownTags.put(cftag, UNKNOWN_TAG);
            return null;
        } else {
            this.knownTags.put(cftag, UNDEFINED_TAG);
            throw new TagInfoNotFoundException(cftag);
        }
    }

    void setBaseClass(Class type) {
        this.baseClassType = type;
    }

    Class getBaseClass() {
        return this.baseClassType;
    }

    /**
     * Returns 0, 1, 2 and so on across calls on this context.
     */
    int getTempCounter() {
        return this.tempCounter++;
    }

    /**
     * Names are case-insensitive: "foo" and "Foo" both become "FOO", are stored once, and the
     * uppercase form is returned.
     */
    String declarePageVariable(String name) {
        if (!this.isDeclared(name)) {
            name = name.toUpperCase();
            this.variables.put(name, name);
            return name;
        } else {
            return name.toUpperCase();
        }
    }

    private boolean isDeclared(String name) {
        name = name.toUpperCase();
        return this.variables.containsKey(name);
    }

    /**
     * Names follow the number of existing tables: "__HTSWT_0", "__HTSWT_1" and so on.
     */
    String createLookupTable() {
        String result = "__HTSWT_" + Integer.toString(this.switchLookups.size());
        this.switchLookups.put(result, new Hashtable());
        return result;
    }

    /**
     * Each distinct case key of the table gets the next index, starting at 0. A repeated key
     * throws DuplicateCaseException and an unknown table name an IllegalArgumentException.
     */
    Integer registerCase(String tableName, Object caseKey) throws ParseException {
        Hashtable hLookups = (Hashtable)this.switchLookups.get(tableName);
        if (hLookups == null) {
            throw new IllegalArgumentException("Requested switch normalization table " + tableName + " was not found.");
        } else if (hLookups.get(caseKey) != null) {
            throw new DuplicateCaseException(caseKey);
        } else {
            Integer result = new Integer(hLookups.size());
            hLookups.put(caseKey, result);
            return result;
        }
    }

    /**
     * Keyed by the code-generation name. A second definition with that name throws, and by then
     * its node has already replaced the first one in the table.
     */
    void registerUserDefinedFunction(ASTfunctionDefinition syntaxNode) {
        String UDFName = syntaxNode.getCodeGenName();
        Object putResult = this.udfTable.put(UDFName, syntaxNode);
        if (putResult != null) {
            throw new StaticDuplicateFunctionDefinitionException(syntaxNode.getUserName(), syntaxNode.getNameToken());
        }
    }

    /**
     * Same rule as for functions: a repeated code-generation name throws after the new node has
     * been stored.
     */
    void registerProperty(ASTcfproperty node) {
        String name = node.getCodeGenName();
        if (this.propertyTable.put(name, node) != null) {
            throw new StaticDuplicatePropertyDefinitionException(node.nameToken);
        }
    }

    Map getVariables() {
        return this.variables;
    }

    Hashtable getUdfTable() {
        return this.udfTable;
    }

    Hashtable getPropertyTable() {
        return this.propertyTable;
    }

    /**
     * NeoTranslator calls this before reparsing a page, so properties registered by the discarded
     * parse are not reported as duplicates.
     */
    void resetPropertyTable() {
        this.propertyTable.clear();
    }

    Map getSwitchLookups() {
        return this.switchLookups;
    }

    boolean getEscapeSingleQuotes() {
        return this.escapeSingleQuotes;
    }

    void setEscapeSingleQuotes(boolean setting) {
        this.escapeSingleQuotes = setting;
    }

    /**
     * NeoTranslator reads both fields after assembly to judge when the page must be translated
     * again.
     */
    public void setPageDependency(File pageFile) {
        this.dependency = pageFile;
        this.lastModified = pageFile.lastModified();
    }

    /**
     * Returns 0, 1, 2 and so on, one number per call.
     */
    int getTagCount() {
        return this.tagCount++;
    }

    /**
     * Opens a new stream on every call; the caller closes the reader.
     */
    TemplateReader getPageReader() throws IOException {
        return new TemplateReader(new FileInputStream(this.canonicalPageFile));
    }

    TemplateReader getPageReader(File file) throws IOException {
        return new TemplateReader(new FileInputStream(file));
    }

    String getClassName() {
        return this.className;
    }

    File getPageFile() {
        return this.canonicalPageFile;
    }

    String getPagePath() {
        return this.canonicalPageFile.getPath();
    }

    /**
     * Slot names follow the map size, "_sCt0", "_sCt1" and so on, which stays unique because
     * entries are only added.
     */
    public String createStaticObject(Class clazz) {
        String result = "_sCt" + this.staticObjects.size();
        this.staticObjects.put(result, clazz);
        return result;
    }

    public Map getStaticObjects() {
        return this.staticObjects;
    }

    /**
     * A missing class becomes NoClassDefFoundError, so callers handle no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Carries the user-facing routine name along with the token position.
     */
    public static class StaticDuplicateFunctionDefinitionException extends ParseException {
        public String routineName;

        StaticDuplicateFunctionDefinitionException(String name, Token nameToken) {
            super(nameToken);
            this.routineName = name;
        }
    }

    /**
     * The property name is taken from the token's text.
     */
    public static class StaticDuplicatePropertyDefinitionException extends ParseException {
        public String propertyName;

        StaticDuplicatePropertyDefinitionException(Token nameToken) {
            super(nameToken);
            this.propertyName = nameToken.image;
        }
    }
}
