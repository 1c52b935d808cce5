/*
 * Finds, reads and caches the tag libraries the page compiler looks tags up in. The public lookups
 * all go through lookup, which canonicalises the file, returns the entry in the shared CACHE
 * unless isStale says its file changed, and otherwise calls read. read picks a template directory,
 * a descriptor file (parse) or a jar (parseJar); build and buildTag then turn the descriptor's DOM
 * into LibraryTagInfo objects indexed by exact and lower-case name. For a page's uri, resolve
 * tries the web.xml taglib mappings (cached in a context attribute), a scan of WEB-INF for a TLD
 * declaring the uri, the web root, CFML mappings and the page's directory. A template-directory
 * library holds no tags of its own: getTag and getTags build template tags from its .cfm files on
 * each call.
 */
package coldfusion.jsp;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.beans.Introspector;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A tag library the compiler can look tags up in. It is one of:
 * <ul>
 * <li>a tag library descriptor, JSP TLD style: the CFML tags themselves (the directory the
 * "cftags" init parameter names, holding META-INF/taglib.cftld), a .tld file, or a jar with a
 * TLD under META-INF;</li>
 * <li>a directory of CFML templates (isCfmDir), each foo.cfm being the tag foo; the cf_ tags and
 * cfimport of a directory use these.</li>
 * </ul>
 * Descriptors are read once and read again when their file changes. Besides the JSP elements,
 * the CFML descriptor may give an attribute the values it accepts (values, a comma-separated
 * list) and a tag a switch: the attribute that selects what the tag does, with the attributes
 * each of its values requires (see LibraryTagInfo).
 */
public class JRunTagLibraryInfo extends TagLibraryInfo {

    /** Where the descriptor of a tag directory lives, relative to the directory. */
    public static final String CF_DESCRIPTOR = "META-INF/taglib.cftld";
    /**
     * Searched in this order, so a directory holding both descriptors is read through its .cftld.
     */
    private static final String[] DESCRIPTOR_NAMES = {CF_DESCRIPTOR, "META-INF/taglib.tld"};
    /** The handler of tags that are templates. */
    public static final String TEMPLATE_TAG_CLASS = "coldfusion.tagext.lang.ImportedTag";
    /** Context attribute caching the taglib mappings of web.xml (uri to location). */
    static final String WEBXML_TAGLIBS_ATTRIBUTE = "coldfusion.jsp.taglibMappings";

    /**
     * Maps the canonical path plus a newline plus the uri to the library read from it. Every
     * access holds its monitor. Stale entries are replaced, not removed.
     */
    private static final Map CACHE = new HashMap();

    /**
     * The file whose lastModified isStale compares against: the descriptor for a tag directory
     * that has one, the jar for a jar, the directory for a template library.
     */
    private final File location;
    /**
     * lastModified of location when the library was read.
     */
    private final long stamp;
    private final boolean cfmDir;
    /**
     * Exact tag name to TagInfo, in descriptor order; a later tag with the same exact name
     * replaces an earlier one here.
     */
    private final Map byName = new LinkedHashMap();
    /**
     * Lower-cased tag name to the first tag bearing it; getTag falls back to it when the exact
     * name misses.
     */
    private final Map byLowerName = new HashMap();

    /**
     * The arrays start empty so getTags and the inherited getters never see null; build replaces
     * tags afterwards.
     */
    protected JRunTagLibraryInfo(String prefix, String uri, File location, boolean cfmDir, long stamp) {
        super(prefix == null ? "" : prefix, uri);
        this.location = location;
        this.cfmDir = cfmDir;
        this.stamp = stamp;
        this.tags = new TagInfo[0];
        this.tagFiles = new javax.servlet.jsp.tagext.TagFileInfo[0];
        this.functions = new javax.servlet.jsp.tagext.FunctionInfo[0];
    }

    // ---------------------------------------------------------------- lookups

    /**
     * The library at tagFile (a tag directory, descriptor or jar), known under uri.
     *
     * @throws FileNotFoundException when there is nothing at tagFile
     */
    public static JRunTagLibraryInfo lookupTLI(File tagFile, ServletContext application, String uri) throws IOException {
        // A null location is reported under the uri, because lookup needs a file to check and
        // canonicalise.
        if (tagFile == null) {
            throw new FileNotFoundException("No tag library location given for " + uri);
        }
        return lookup(tagFile, uri);
    }

    /**
     * The library a page refers to by uri: "." is the page's own directory; otherwise a taglib
     * mapping of web.xml, the uri of a TLD in the web application's jars, a path from the web
     * root (or under a CFML mapping) when it starts with /, or a path relative to the page.
     *
     * @throws FileNotFoundException when the uri leads nowhere
     */
    public static JRunTagLibraryInfo lookupTLI(ServletContext application, String uri, File pageFile) throws IOException {
        // A blank uri is rejected before trimming, so "  " fails here rather than resolving to the
        // page directory.
        if (uri == null || uri.trim().length() == 0) {
            throw new FileNotFoundException("No tag library uri given");
        }
        uri = uri.trim();
        File dir = pageFile == null ? null : pageFile.getAbsoluteFile().getParentFile();
        // "." names the page's own directory, so it is cached under the key of that directory plus
        // "."; two pages in different directories get different entries.
        if (uri.equals(".")) {
            if (dir == null) {
                throw new FileNotFoundException("No page directory for tag library " + uri);
            }
            return lookup(dir, uri);
        }
        // resolve returns null instead of throwing, so every way a uri can fail ends in the one
        // message below.
        File f = resolve(application, uri, dir);
        if (f == null) {
            throw new FileNotFoundException("The tag library " + uri + " was not found");
        }
        return lookup(f, uri);
    }

    /** The library at f, read outside a web application (by tools, say). */
    public static JRunTagLibraryInfo load(File f, String uri) throws IOException {
        return lookup(f, uri);
    }

    private static JRunTagLibraryInfo lookup(File f, String uri) throws IOException {
        // Checked before getCanonicalFile, which would succeed for a missing path and give a key
        // for nothing.
        if (!f.exists()) {
            throw new FileNotFoundException(f.getPath());
        }
        File canonical = f.getCanonicalFile();
        // For example, the directory /web/tags used under the uri "." gives the key
        // "/web/tags\n."; the same file reached under two uris is read and cached twice.
        String key = canonical.getPath() + '\n' + uri;
        // The lock is held across read, so concurrent lookups wait for a single parse. When read
        // throws, the old entry is left in the map and the exception reaches the caller.
        synchronized (CACHE) {
            JRunTagLibraryInfo info = (JRunTagLibraryInfo) CACHE.get(key);
            // Template libraries never report stale, so they stay cached; their tags are read from
            // disk on each call instead.
            if (info != null && !info.isStale()) {
                return info;
            }
            info = read(canonical, uri);
            CACHE.put(key, info);
            return info;
        }
    }

    private static JRunTagLibraryInfo read(File f, String uri) throws IOException {
        if (f.isDirectory()) {
            File descriptor = findDescriptor(f);
            if (descriptor == null) {
                // A directory without a descriptor becomes a template library, stamped with the
                // directory's own time.
                return new JRunTagLibraryInfo("", uri, f, true, f.lastModified());
            }
            return parse(descriptor, uri);
        }
        String name = f.getName().toLowerCase();
        // Matched by extension only; any other file, whatever its name, is parsed as an XML
        // descriptor.
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return parseJar(f, uri);
        }
        return parse(f, uri);
    }

    /**
     * Falls back to the alphabetically first .cftld or .tld directly in META-INF. Sorting makes
     * the pick repeatable, since File.list gives no order.
     */
    private static File findDescriptor(File dir) {
        for (int i = 0; i < DESCRIPTOR_NAMES.length; i++) {
            File d = new File(dir, DESCRIPTOR_NAMES[i]);
            if (d.isFile()) {
                return d;
            }
        }
        File metaInf = new File(dir, "META-INF");
        String[] names = metaInf.list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                String n = names[i].toLowerCase();
                if (n.endsWith(".cftld") || n.endsWith(".tld")) {
                    return new File(metaInf, names[i]);
                }
            }
        }
        return null;
    }

    /** Whether the library's file changed since it was read. */
    public boolean isStale() {
        // A deleted file gives lastModified 0, which differs from any real stamp, so the next
        // lookup tries to read it again.
        return !cfmDir && location != null && location.lastModified() != stamp;
    }

    // ---------------------------------------------------------------- uri resolution

    private static File resolve(ServletContext application, String uri, File pageDir) throws IOException {
        if (application != null) {
            String mapped = (String) webXmlTaglibs(application).get(uri);
            if (mapped != null) {
                // A relative taglib-location is taken under WEB-INF: "tags/my.tld" becomes
                // "/WEB-INF/tags/my.tld". A mapping whose file is missing is ignored, and
                // resolution goes on below.
                String path = mapped.startsWith("/") ? mapped : "/WEB-INF/" + mapped;
                String real = application.getRealPath(path);
                if (real != null && new File(real).exists()) {
                    return new File(real);
                }
            }
        }
        if (hasScheme(uri)) {
            // A uri with a scheme is looked for only among descriptors' uri elements, never as a
            // path; without an application nothing is found.
            return application == null ? null : findByTldUri(application, uri);
        }
        // A leading backslash counts as rooted too. The web root is tried first, then the longest
        // matching CFML mapping, then the plain filesystem path.
        if (uri.startsWith("/") || uri.startsWith("\\")) {
            if (application != null) {
                String real = application.getRealPath(uri);
                if (real != null && new File(real).exists()) {
                    return new File(real);
                }
            }
            File mapped = underMapping(uri);
            if (mapped != null) {
                return mapped;
            }
            File absolute = new File(uri);
            if (absolute.exists()) {
                return absolute;
            }
            return null;
        }
        // A relative uri is looked for next to the page first.
        if (pageDir != null) {
            File relative = new File(pageDir, uri);
            if (relative.exists()) {
                return relative;
            }
        }
        // Reached, for instance, by "c:/tags": hasScheme rejects it and it does not start with a
        // slash, yet it is absolute and is accepted when it exists.
        File plain = new File(uri);
        return plain.isAbsolute() && plain.exists() ? plain : null;
    }

    private static boolean hasScheme(String uri) {
        // The scheme must be at least two characters of letters, digits, '+', '-' or '.':
        // "urn:tags" has one, while "c:/tags" (colon at index 1) and "my lib:x" (a space) do not.
        int colon = uri.indexOf(':');
        if (colon < 2) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = uri.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /** The directory a path lies in under the longest CFML mapping that starts it, or null. */
    private static File underMapping(String uri) {
        Map mappings;
        // Any failure to reach the runtime service or its mappings means no mapping applies, not
        // an error.
        try {
            RuntimeService rs = ServiceFactory.getRuntimeService();
            mappings = rs == null ? null : rs.getMappings();
        } catch (Throwable t) {
            return null;
        }
        if (mappings == null) {
            return null;
        }
        String path = uri.replace('\\', '/');
        String best = null;
        // Iterated while holding the map's monitor, so the map does not change between choosing
        // the best key and reading its value.
        synchronized (mappings) {
            for (Iterator i = mappings.keySet().iterator(); i.hasNext();) {
                String logical = String.valueOf(i.next()).replace('\\', '/');
                String prefix = logical.endsWith("/") ? logical : logical + "/";
                // Matching ignores case and needs a whole segment: "/lib" matches "/lib" and
                // "/lib/x.tld" but not "/library/x.tld". Among mappings "/lib" and "/lib/tags",
                // "/lib/tags/x.tld" picks "/lib/tags", the longer one.
                boolean match = path.equalsIgnoreCase(logical) || path.toLowerCase().startsWith(prefix.toLowerCase());
                if (match && (best == null || logical.length() > best.length())) {
                    best = logical;
                }
            }
            if (best == null) {
                return null;
            }
            Object target = mappings.get(best);
            // best was built with backslashes turned into slashes, so a key written with
            // backslashes misses the direct get; this pass compares normalized keys instead, and
            // the last match wins.
            if (target == null) {
                for (Iterator i = mappings.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    if (String.valueOf(e.getKey()).replace('\\', '/').equals(best)) {
                        target = e.getValue();
                    }
                }
            }
            if (target == null) {
                return null;
            }
            // For best "/lib/tags" and path "/lib/tags/x.tld", rest is "/x.tld", looked up under
            // the mapping's directory.
            String rest = path.length() > best.length() ? path.substring(best.length()) : "";
            File f = new File(String.valueOf(target), rest);
            return f.exists() ? f : null;
        }
    }

    /** The taglib mappings of web.xml, read once per application. */
    private static Map webXmlTaglibs(ServletContext application) {
        Object cached = application.getAttribute(WEBXML_TAGLIBS_ATTRIBUTE);
        // Cached per context, so web.xml is read once; a failed read caches an empty map and is
        // not retried while the attribute stays set.
        if (cached instanceof Map) {
            return (Map) cached;
        }
        Map map = new HashMap();
        InputStream in = application.getResourceAsStream("/WEB-INF/web.xml");
        if (in != null) {
            try {
                Document doc = newBuilder().parse(in);
                NodeList list = doc.getElementsByTagName("taglib");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    String uri = childText(e, "taglib-uri", null);
                    String loc = childText(e, "taglib-location", null);
                    if (uri != null && loc != null) {
                        // When two taglib elements declare the same uri, the later location wins.
                        map.put(uri, loc);
                    }
                }
            } catch (Exception e) {
                application.log("Unable to read the taglib mappings of web.xml: " + e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        // Unmodifiable because the one map is shared by every thread reading the attribute.
        map = Collections.unmodifiableMap(map);
        application.setAttribute(WEBXML_TAGLIBS_ATTRIBUTE, map);
        return map;
    }

    /** The jar or .tld file under WEB-INF whose descriptor declares uri, or null. */
    private static File findByTldUri(ServletContext application, String uri) {
        // Null when WEB-INF is not on disk, as when the application runs from an archive; then no
        // uri is found this way.
        String webInf = application.getRealPath("/WEB-INF");
        if (webInf == null) {
            return null;
        }
        List candidates = new ArrayList();
        // Candidates arrive sorted, directory by directory, and the first that declares uri is
        // taken, so the result does not depend on listing order.
        collect(new File(webInf), candidates, 0);
        for (int i = 0; i < candidates.size(); i++) {
            File f = (File) candidates.get(i);
            try {
                if (f.getName().toLowerCase().endsWith(".jar")) {
                    JarFile jar = new JarFile(f);
                    try {
                        // Exact, so a jar counts only when one of its TLDs declares the uri;
                        // parseJar later finds that same entry again through lookup.
                        if (findTldEntry(jar, uri, true) != null) {
                            return f;
                        }
                    } finally {
                        jar.close();
                    }
                } else {
                    InputStream in = new FileInputStream(f);
                    try {
                        Document doc = newBuilder().parse(in);
                        // A plain .tld or .cftld file matches on its root's uri element.
                        if (uri.equals(childText(doc.getDocumentElement(), "uri", null))) {
                            return f;
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // not a readable library; try the next
            }
        }
        return null;
    }

    private static void collect(File dir, List out, int depth) {
        File[] files = dir.listFiles();
        // Depth 0 is WEB-INF itself; directories are descended while the depth is at most 6.
        if (files == null || depth > 6) {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) {
                // Class directories are skipped as they do not hold descriptors or jars to scan.
                if (!n.equals("classes") && !n.equals("cfclasses")) {
                    collect(f, out, depth + 1);
                }
            } else if (n.endsWith(".tld") || n.endsWith(".cftld") || n.endsWith(".jar") && depth > 0) {
                out.add(f);
            }
        }
    }

    // ---------------------------------------------------------------- reading descriptors

    private static JRunTagLibraryInfo parse(File descriptor, String uri) throws IOException {
        InputStream in = new FileInputStream(descriptor);
        try {
            // The file URI as system id lets the parser resolve relative references against the
            // descriptor's own location.
            Document doc = newBuilder().parse(in, descriptor.toURI().toString());
            // Only the extension decides the CFML rules of buildTag: default rtexprvalue and
            // attributes from setters.
            boolean cf = descriptor.getName().toLowerCase().endsWith(".cftld");
            return build(doc, uri, descriptor, descriptor.lastModified(), cf);
        } catch (SAXException e) {
            // A malformed descriptor becomes an IOException that keeps the parser's exception as
            // its cause, so callers handle one exception type.
            throw ioException("The tag library descriptor " + descriptor + " cannot be read: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private static JRunTagLibraryInfo parseJar(File jarFile, String uri) throws IOException {
        JarFile jar = new JarFile(jarFile);
        try {
            // Not exact: a jar with no TLD declaring uri still yields its standard or first TLD.
            JarEntry entry = findTldEntry(jar, uri, false);
            if (entry == null) {
                throw new FileNotFoundException("No tag library descriptor in " + jarFile);
            }
            InputStream in = jar.getInputStream(entry);
            try {
                Document doc = newBuilder().parse(in, entry.getName());
                // The stamp is the jar's, so replacing the jar makes the library stale.
                return build(doc, uri, jarFile, jarFile.lastModified(), entry.getName().toLowerCase().endsWith(".cftld"));
            } catch (SAXException e) {
                throw ioException("The tag library descriptor " + entry.getName() + " of " + jarFile
                        + " cannot be read: " + e.getMessage(), e);
            } finally {
                in.close();
            }
        } finally {
            jar.close();
        }
    }

    /**
     * The TLD entry under META-INF of jar: the one declaring uri when there is one, otherwise
     * (unless exact) META-INF/taglib.tld or the first TLD.
     */
    private static JarEntry findTldEntry(JarFile jar, String uri, boolean exact) throws IOException {
        JarEntry first = null;
        JarEntry standard = null;
        for (Enumeration e = jar.entries(); e.hasMoreElements();) {
            JarEntry entry = (JarEntry) e.nextElement();
            String n = entry.getName();
            String lower = n.toLowerCase();
            // Only entries under META-INF ending in .tld or .cftld count, in any case, nested
            // folders included.
            if (!lower.startsWith("meta-inf/") || !(lower.endsWith(".tld") || lower.endsWith(".cftld"))) {
                continue;
            }
            if (first == null) {
                first = entry;
            }
            // When a jar holds both standard names, whichever comes later in the jar's order is
            // kept.
            if (lower.equals("meta-inf/taglib.tld") || lower.equals("meta-inf/taglib.cftld")) {
                standard = entry;
            }
            // Each candidate is parsed only when a uri is sought, and the first declaring it wins
            // at once.
            if (uri != null) {
                InputStream in = jar.getInputStream(entry);
                try {
                    Document doc = newBuilder().parse(in);
                    if (uri.equals(childText(doc.getDocumentElement(), "uri", null))) {
                        return entry;
                    }
                } catch (SAXException ex) {
                    // skip a broken descriptor
                } finally {
                    in.close();
                }
            }
        }
        if (exact) {
            return null;
        }
        // Without a declaring TLD, META-INF/taglib.tld or taglib.cftld beats the first TLD in jar
        // order; null when the jar has none.
        return standard != null ? standard : first;
    }

    private static JRunTagLibraryInfo build(Document doc, String uri, File location, long stamp, boolean cfDescriptor) {
        Element root = doc.getDocumentElement();
        // The short name becomes the prefix; each lookup tries the hyphenated element name first
        // and the older unhyphenated one second.
        JRunTagLibraryInfo lib = new JRunTagLibraryInfo(childText(root, "short-name", "shortname"), uri, location, false, stamp);
        lib.tlibversion = childText(root, "tlib-version", "tlibversion");
        lib.jspversion = childText(root, "jsp-version", "jspversion");
        lib.shortname = childText(root, "short-name", "shortname");
        lib.urn = childText(root, "uri", null);
        lib.info = childText(root, "description", "info");
        List tagList = new ArrayList();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only tag elements directly under the root are read; a tag lacking a name or class
            // gives null and is dropped without error.
            if (n instanceof Element && "tag".equals(n.getNodeName())) {
                TagInfo t = lib.buildTag((Element) n, cfDescriptor);
                if (t != null) {
                    tagList.add(t);
                    lib.byName.put(t.getTagName(), t);
                    // With "Foo" followed by "foo", getTag("FOO") misses byName and gets "Foo",
                    // the first, from here.
                    if (!lib.byLowerName.containsKey(t.getTagName().toLowerCase())) {
                        lib.byLowerName.put(t.getTagName().toLowerCase(), t);
                    }
                }
            }
        }
        // The array keeps every tag, duplicates included, even where byName holds only the last.
        lib.tags = (TagInfo[]) tagList.toArray(new TagInfo[tagList.size()]);
        return lib;
    }

    private TagInfo buildTag(Element e, boolean cfDescriptor) {
        String name = childText(e, "name", null);
        String className = childText(e, "tag-class", "tagclass");
        // Both are required; a tag missing either is left out of the library.
        if (name == null || className == null) {
            return null;
        }
        String body = bodyContent(childText(e, "body-content", "bodycontent"));
        String info = childText(e, "description", "info");
        String teiClass = childText(e, "tei-class", "teiclass");
        boolean dynamic = isTrue(childText(e, "dynamic-attributes", null));

        List attrs = new ArrayList();
        Map values = new HashMap();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"attribute".equals(n.getNodeName())) {
                continue;
            }
            Element a = (Element) n;
            String attrName = childText(a, "name", null);
            if (attrName == null) {
                continue;
            }
            boolean required = isTrue(childText(a, "required", null));
            String rt = childText(a, "rtexprvalue", null);
            // A missing rtexprvalue means true in a CFML descriptor and false in a TLD.
            boolean reqTime = rt == null ? cfDescriptor : isTrue(rt);
            String type = childText(a, "type", null);
            // An attribute without a type is taken as java.lang.String.
            attrs.add(new TagAttributeInfo(attrName, required, type == null ? "java.lang.String" : type, reqTime));
            String list = childText(a, "values", null);
            if (list != null) {
                // Keyed by lower-case name, so getAttributeValues ignores case; "a,, b ," is
                // stored as a and b.
                values.put(attrName.toLowerCase(), split(list));
            }
        }

        if (cfDescriptor) {
            // Runs after the declared attributes are collected, so declared ones keep their
            // settings and setters only add the rest.
            addSetterAttributes(className, attrs);
        }

        String switchAttr = null;
        Map cases = new LinkedHashMap();
        // Only the first switch element is read; its cases keep document order, keyed by
        // lower-case value.
        Element sw = child(e, "switch");
        if (sw != null) {
            switchAttr = childText(sw, "attribute", null);
            for (Node n = sw.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "case".equals(n.getNodeName())) {
                    Element c = (Element) n;
                    String value = childText(c, "value", null);
                    if (value != null) {
                        String req = childText(c, "required", null);
                        // A case without required needs no attributes; a case without a value is
                        // skipped.
                        cases.put(value.toLowerCase(), req == null ? new String[0] : split(req));
                    }
                }
            }
        }

        TagExtraInfo tei = null;
        if (teiClass != null) {
            try {
                // The extra-info class is initialised and instantiated at read time; a failure is
                // an unchecked IllegalStateException that passes out of lookup and leaves no cache
                // entry.
                tei = (TagExtraInfo) Class.forName(teiClass, true, loader()).getDeclaredConstructor().newInstance();
            } catch (Throwable t) {
                throw new IllegalStateException("The tag extra info class " + teiClass + " of the tag " + name
                        + " cannot be loaded: " + t, t);
            }
        }
        TagAttributeInfo[] attrArray = (TagAttributeInfo[]) attrs.toArray(new TagAttributeInfo[attrs.size()]);
        return new LibraryTagInfo(name, className, body, info, this, tei, attrArray, dynamic,
                                  values, switchAttr, cases);
    }

    /**
     * Adds to attrs an optional attribute for each public one-argument setter of the handler
     * that the descriptor does not declare, as the handler accepts it (setters of the JSP tag
     * support classes, and those taking the page context, a body content or a parent tag, are not
     * attributes). Nothing is added when the handler cannot be loaded.
     */
    private static void addSetterAttributes(String className, List attrs) {
        Method[] methods;
        try {
            // Loaded without initialising, only to read its methods; any failure simply adds
            // nothing.
            methods = Class.forName(className, false, loader()).getMethods();
        } catch (Throwable t) {
            return;
        }
        Set have = new HashSet();
        for (int i = 0; i < attrs.size(); i++) {
            // Names compared in lower case, so setters never add a second spelling of a declared
            // attribute.
            have.add(((TagAttributeInfo) attrs.get(i)).getName().toLowerCase());
        }
        // Sorted by name because getMethods gives no fixed order; overloads of one name stay in
        // the order getMethods returned.
        Arrays.sort(methods, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((Method) a).getName().compareTo(((Method) b).getName());
            }
        });
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            Class[] params = m.getParameterTypes();
            // Skipped are a bare "set", static and non-single-argument methods, setters declared
            // by TagSupport or its supertypes, and setters taking a tag, page context or body
            // content.
            if (name.length() <= 3 || !name.startsWith("set") || params.length != 1
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass().isAssignableFrom(TagSupport.class)
                    || Tag.class.isAssignableFrom(params[0]) || PageContext.class.isAssignableFrom(params[0])
                    || BodyContent.class.isAssignableFrom(params[0])) {
                continue;
            }
            // setFoo gives "foo", while setURL gives "URL", as decapitalize leaves a name that
            // starts with two capitals.
            String attr = Introspector.decapitalize(name.substring(3));
            // add returns false for a name already present in any case, so of two overloads of
            // setFoo only the first sorted one is added.
            if (have.add(attr.toLowerCase())) {
                // Added as optional, accepting request-time values, typed by the setter's
                // parameter class.
                attrs.add(new TagAttributeInfo(attr, false, params[0].getName(), true));
            }
        }
    }

    private static ClassLoader loader() {
        // The context loader can see web application classes; this class's own loader is used when
        // a thread has none.
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l != null ? l : JRunTagLibraryInfo.class.getClassLoader();
    }

    /**
     * The body content, as the compiler compares it: the very strings "EMPTY", "JSP",
     * "tagdependent" and "scriptless". A missing value means JSP.
     */
    static String bodyContent(String value) {
        // " Empty " gives "EMPTY"; any value not recognised, misspellings included, falls back to
        // "JSP".
        if (value == null) {
            return "JSP";
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("empty")) {
            return "EMPTY";
        }
        if (v.equalsIgnoreCase("tagdependent")) {
            return TagInfo.BODY_CONTENT_TAG_DEPENDENT;
        }
        if (v.equalsIgnoreCase("scriptless")) {
            return TagInfo.BODY_CONTENT_SCRIPTLESS;
        }
        return "JSP";
    }

    private static boolean isTrue(String s) {
        // Also accepts "yes" in any case; null and everything else is false.
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes"));
    }

    private static String[] split(String list) {
        List out = new ArrayList();
        // Empty items are dropped: "a,, b ," yields a and b.
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0) {
                out.add(s);
            }
        }
        return (String[]) out.toArray(new String[out.size()]);
    }

    private static Element child(Element parent, String name) {
        // Direct children only, name matched exactly, so a nested element of the same name is not
        // found.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The trimmed text of the first child element named name (or else altName), or null. */
    private static String childText(Element parent, String name, String altName) {
        Element c = child(parent, name);
        // The alternate name is tried only when the first element is absent; a present but blank
        // one yields null.
        if (c == null && altName != null) {
            c = child(parent, altName);
        }
        if (c == null) {
            return null;
        }
        // getTextContent joins the text of any nested elements too.
        String s = c.getTextContent();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    private static DocumentBuilder newBuilder() throws IOException {
        try {
            // A new factory and builder per parse, so parses in different threads share no
            // builder.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Element names are compared literally, so a prefixed name such as "x:tag" does not
            // match "tag".
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            dbf.setExpandEntityReferences(false);
            try {
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the resolver below keeps external DTDs out anyway
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Each external entity the parser asks for is answered from an in-memory reader
            // instead of its system id.
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            db.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                // Errors as well as fatal errors abort the parse, so a descriptor the parser only
                // complains about is still rejected; warnings are dropped.
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return db;
        } catch (ParserConfigurationException e) {
            throw ioException(e.getMessage(), e);
        }
    }

    private static IOException ioException(String message, Throwable cause) {
        IOException io = new IOException(message);
        // Set through initCause so the parser's exception stays reachable from the IOException.
        io.initCause(cause);
        return io;
    }

    // ---------------------------------------------------------------- the library

    public boolean isCfmDir() {
        return cfmDir;
    }

    /** The descriptor, jar or template directory the library was read from. */
    public File getLocation() {
        return location;
    }

    /** The tag named shortname: the exact name first, then without regard to case; or null. */
    public TagInfo getTag(String shortname) {
        // A null name finds nothing instead of failing in the map lookups.
        if (shortname == null) {
            return null;
        }
        // Template tags are looked up on disk each time, so a new .cfm file is found without
        // rereading the library.
        if (cfmDir) {
            return templateTag(shortname);
        }
        TagInfo t = (TagInfo) byName.get(shortname);
        if (t == null) {
            t = (TagInfo) byLowerName.get(shortname.toLowerCase());
        }
        return t;
    }

    public TagInfo[] getTags() {
        if (!cfmDir) {
            return tags;
        }
        // Listed again on each call and sorted; only files ending in .cfm in any case count, and
        // "Foo.CFM" yields the tag "Foo".
        String[] names = location.list();
        List list = new ArrayList();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (names[i].toLowerCase().endsWith(".cfm") && new File(location, names[i]).isFile()) {
                    String tagName = names[i].substring(0, names[i].length() - 4);
                    list.add(newTemplateTag(new File(location, names[i]), tagName));
                }
            }
        }
        return (TagInfo[]) list.toArray(new TagInfo[list.size()]);
    }

    public TagLibraryInfo[] getTagLibraryInfos() {
        // A library answers for itself alone.
        return new TagLibraryInfo[] {this};
    }

    /** The template foo.cfm of the directory for tag foo, found without regard to case. */
    private TagInfo templateTag(String name) {
        // With a template mytag.cfm on a case-sensitive filesystem, getTag("MyTag") misses here,
        // then the scan finds it and names the tag "mytag" after the file; where the filesystem
        // ignores case this first check succeeds and the name stays "MyTag".
        File f = new File(location, name + ".cfm");
        if (f.isFile()) {
            return newTemplateTag(f, name);
        }
        String[] names = location.list();
        if (names != null) {
            String wanted = name + ".cfm";
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(wanted)) {
                    File g = new File(location, names[i]);
                    if (g.isFile()) {
                        return newTemplateTag(g, names[i].substring(0, names[i].length() - 4));
                    }
                }
            }
        }
        return null;
    }

    private TagInfo newTemplateTag(File f, String tagName) {
        // Every template tag gets the ImportedTag handler and JSP body content and declares no
        // attributes of its own.
        return new JSTTagInfo(f, tagName, TEMPLATE_TAG_CLASS, "JSP", null, this, null, new TagAttributeInfo[0]);
    }

    public String toString() {
        return "JRunTagLibraryInfo[" + uri + " -> " + location + (cfmDir ? " (templates)" : "") + "]";
    }

    // ---------------------------------------------------------------- tags of descriptors

    /**
     * A tag read from a descriptor. Besides its JSP description it knows the values an attribute
     * accepts (where the descriptor lists them) and the tag's switch attribute with the
     * attributes each switch value requires. isValid reports a missing required attribute by
     * throwing RequiredAttributesException.
     */
    public static class LibraryTagInfo extends TagInfo {
        /**
         * Lower-case attribute name to the values the descriptor lists for it.
         */
        private final Map attributeValues;
        private final String switchAttribute;
        /**
         * Lower-case switch value to the names of the attributes that value requires.
         */
        private final Map switchCases;

        LibraryTagInfo(String tagName, String tagClassName, String bodyContent, String infoString,
                       TagLibraryInfo taglib, TagExtraInfo tei, TagAttributeInfo[] attributes, boolean dynamic,
                       Map attributeValues, String switchAttribute, Map switchCases) {
            // The nulls are the display name and icons; a descriptor tag declares no scripting
            // variables.
            super(tagName, tagClassName, bodyContent, infoString, taglib, tei, attributes, null, null, null,
                  new TagVariableInfo[0], dynamic);
            // Null maps become empty ones so the getters never check for null.
            this.attributeValues = attributeValues == null ? Collections.EMPTY_MAP : attributeValues;
            this.switchAttribute = switchAttribute;
            this.switchCases = switchCases == null ? Collections.EMPTY_MAP : switchCases;
        }

        /** The values the attribute accepts, or null when any value goes. */
        public String[] getAttributeValues(String attrName) {
            String[] v = attrName == null ? null : (String[]) attributeValues.get(attrName.toLowerCase());
            // The stored array is cloned so callers cannot change what the library keeps.
            return v == null ? null : v.clone();
        }

        /** The attribute whose value selects what the tag does, or null. */
        public String getSwitchAttribute() {
            return switchAttribute;
        }

        /** Switch value (lower case) to the attributes it requires. */
        public Map getSwitchCases() {
            // The map is unmodifiable, but the arrays in it are the stored ones.
            return Collections.unmodifiableMap(switchCases);
        }

        public boolean isValid(TagData data) {
            Set present = new HashSet();
            for (Enumeration e = data.getAttributes(); e.hasMoreElements();) {
                Object n = e.nextElement();
                // An attribute whose value is null counts as absent.
                if (n != null && data.getAttribute(n.toString()) != null) {
                    present.add(n.toString().toLowerCase());
                }
            }
            StringBuffer missing = new StringBuffer();
            TagAttributeInfo[] attrs = getAttributes();
            for (int i = 0; attrs != null && i < attrs.length; i++) {
                if (attrs[i].isRequired() && !present.contains(attrs[i].getName().toLowerCase())) {
                    if (missing.length() > 0) {
                        missing.append(',');
                    }
                    // For a tag foo requiring a and b with only a given, this throws with "FOO"
                    // and "B"; every missing name is listed, comma-separated and upper-case.
                    missing.append(attrs[i].getName().toUpperCase());
                }
            }
            if (missing.length() > 0) {
                throw new RequiredAttributesException(getTagName().toUpperCase(), missing.toString());
            }
            TagExtraInfo tei = getTagExtraInfo();
            // Runs only once every required attribute is present. A refusal from the extra info is
            // thrown as IllegalAttributeValueException naming the attributes given, in no fixed
            // order, so this method never returns false.
            if (tei != null && !tei.isValid(data)) {
                StringBuffer names = new StringBuffer();
                for (Iterator i = present.iterator(); i.hasNext();) {
                    if (names.length() > 0) {
                        names.append(',');
                    }
                    names.append(i.next());
                }
                throw new IllegalAttributeValueException(getTagName().toUpperCase(), names.toString(),
                        "The tag library does not accept this combination of attributes.");
            }
            return true;
        }
    }
}
