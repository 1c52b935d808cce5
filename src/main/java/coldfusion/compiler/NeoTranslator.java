/*
 * Translates CFML pages into Java class bytes and tracks, per canonical page path, whether a page
 * must be translated again. The constructor turns the "cftags" init parameter into the tag library
 * list from which each NeoTranslationContext is built. translateJava looks up or creates a
 * PageState and compares its PageDependencyInfo with the source file's modification time. When
 * work is needed, it parses the page, validates it, runs the analysis, expression and optimization
 * passes, assembles classes and writes them to outputDir. A page file that already holds compiled
 * class bytes is split into classes instead of being parsed. Access to the pages map is
 * synchronized on the map.
 */
package coldfusion.compiler;

import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.compiler.validation.CFMLCompileError;
import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.tools.CFMLCodeAnalyzer;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;

public final class NeoTranslator {
    /**
     * Tag library locations given to each new context; scanTags puts at most one entry here.
     */
    private Vector cftags;
    private boolean saveClasses = true;
    /**
     * Static, so each new translator that finds the library overwrites the value getCftaglibInfo
     * returns.
     */
    private static JRunTagLibraryInfo cftaglibInfo = null;
    private ServletContext application;
    /**
     * Class files are written under this directory, and getPageState looks for existing ones
     * there.
     */
    public final String outputDir;

    public NeoTranslator(ServletContext application) throws IOException {
        Utils.setupCompiler(application);
        Utils.parseWebXml(application);
        this.application = application;
        this.outputDir = (String)application.getAttribute("coldfusion.compiler.outputDir");
        this.scanTags();

        // The entry whose URI equals the "cftags" parameter, ignoring case, is loaded as the
        // shared library info.
        for(int i = 0; i < this.cftags.size(); ++i) {
            CfTagsElement el = (CfTagsElement)this.cftags.elementAt(i);
            if (el.uri.equalsIgnoreCase(application.getInitParameter("cftags"))) {
                cftaglibInfo = JRunTagLibraryInfo.lookupTLI(el.tagFile, this.application, el.uri);
            }
        }

    }

    private void scanTags() {
        this.cftags = new Vector();
        String tagroot = this.application.getInitParameter("cftags");
        if (tagroot != null) {
            this.cftags.addElement(new CfTagsElement(new File(this.application.getRealPath(tagroot)), tagroot));
        }

    }

    /**
     * Pairs a tag library file with the URI used to look it up.
     */
    class CfTagsElement {
        File tagFile;
        String uri;

        CfTagsElement(File f, String s) {
            this.tagFile = f;
            this.uri = s;
        }
    }

    /**
     * pdi null means the page must be translated; otherwise it holds the dependency file and the
     * time the page was last built against.
     */
    static class PageState {
        PageDependencyInfo pdi;
        final File canonicalFile;
        final String className;

        PageState(String pageCanonicalPath) {
            this.canonicalFile = new File(pageCanonicalPath);
            // The class name is derived once from the file name and hash.
            this.className = NeoTranslator.getClassName(this.canonicalFile);
        }
    }

    private HashMap pages = new HashMap();
    /**
     * Set when coldfusion.runtime.OEMUtils loads; translateJava then returns null for source pages
     * instead of compiling them.
     */
    private static Object oemUtilsClass = null;
    public static boolean verbose;
    private static final char[] hexDigits;

    static {
        try {
            oemUtilsClass = Class.forName("coldfusion.runtime.OEMUtils");
        } catch (Exception ex) {
            oemUtilsClass = null;
        }

        verbose = false;
        // Lowercase digits used by getCharAsChars.
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Returns null without work when force is false and the page is current; otherwise a map from
     * class name to class bytes.
     */
    public Map translateJava(String pageCanonicalPath, boolean force) throws IOException {
        PageState ps = this.getPageState(pageCanonicalPath);
        if (!force && !this.needsTranslating(ps)) {
            return null;
        } else {
            return this.translateJava(ps);
        }
    }

    public boolean needsTranslating(String pageCanonicalPath) {
        PageState ps = this.getPageState(pageCanonicalPath);
        return this.needsTranslating(ps);
    }

    /**
     * Builds "cf", then the file name with each character not allowed in a Java identifier written
     * as its hex code, then a non-negative hash of the file. Example: "index.cfm" gives
     * "cfindex2ecfm" plus the hash digits, since '.' is 0x2E.
     */
    public static String getClassName(File pageFile) {
        String fileName = pageFile.getName();
        StringBuffer buf = new StringBuffer(fileName.length() + 20);
        char[] rep = new char[4];
        buf.append("cf");

        int len;
        for(int i = 0; i < fileName.length(); ++i) {
            char c = fileName.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                if (c == '/') {
                    buf.append('_');
                    buf.append('_');
                } else {
                    // characters not allowed in identifiers are written as hex digits
                    len = getCharAsChars(c, rep);
                    buf.append(rep, 0, len);
                }
            } else {
                buf.append(c);
            }
        }

        int hc = pageFile.hashCode();
        if (hc < 0) {
            // XOR with -1 flips every bit, turning a negative hash into a non-negative one, for
            // example -5 into 4.
            hc ^= -1;
        }

        buf.append(hc);
        return buf.toString();
    }

    public boolean isNewPage(String pageCanonicalPath) {
        synchronized(this.pages) {
            return !this.pages.containsKey(pageCanonicalPath);
        }
    }

    /**
     * Replaces any existing state with one whose dependency is the page itself at the given time,
     * so needsTranslating stays false until the file's time differs from lastModified.
     */
    public void setSourceLastModified(String pageCanonicalPath, long lastModified) {
        synchronized(this.pages) {
            PageState ps = new PageState(pageCanonicalPath);
            ps.pdi = new PageDependencyInfo(ps.canonicalFile, lastModified);
            this.pages.put(pageCanonicalPath, ps);
        }
    }

    /**
     * For a page not yet tracked, a class file in outputDir at least as new as the source counts
     * as current, and pdi records the source's time. With no class file or an older one, pdi stays
     * null and the page is translated. The new state is cached either way.
     */
    private PageState getPageState(String pageCanonicalPath) {
        synchronized(this.pages) {
            PageState ps = (PageState)this.pages.get(pageCanonicalPath);
            if (ps == null) {
                ps = new PageState(pageCanonicalPath);
                File classFile = new File(this.getBasePath(ps.className) + ".class");
                if (classFile.isFile()) {
                    long lastModified = ps.canonicalFile.lastModified();
                    if (classFile.lastModified() >= lastModified) {
                        ps.pdi = new PageDependencyInfo(ps.canonicalFile, lastModified);
                    } else {
                        ps.pdi = null;
                    }
                }

                this.pages.put(pageCanonicalPath, ps);
            }

            return ps;
        }
    }

    /**
     * Builds a fresh context for each translation. Each tree pass below walks the whole tree
     * before the next one starts, and the reader is closed whichever way the method exits.
     */
    private Map translateJava(PageState pageState) throws ParseException, IOException {
        long before = System.currentTimeMillis();
        NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, pageState.canonicalFile, pageState.className);
        TemplateReader in = tc.getPageReader();

        Map classes;
        try {
            if (in.isClasses()) {
                classes = this.parseClasses(tc);
                File pageFile = tc.getPageFile();
                // The page file itself is the dependency, stamped with its current time.
                pageState.pdi = new PageDependencyInfo(pageFile, pageFile.lastModified());
                return classes;
            }

            // Source pages are not compiled when OEMUtils is present; the finally block still
            // closes the reader.
            if (oemUtilsClass != null) {
                classes = null;
                return classes;
            }

            ASTstart startNode = this.parsePage(tc, in);
            tc.setPageDependency(tc.getPageFile());
            if (verbose) {
                System.out.print(this.countNodes(startNode) + " nodes ");
            }

            this.validate(startNode);
            Treewalker.postorder(startNode, new SemanticAnalyzer(tc));
            Treewalker.postorder(startNode, new ExprVisitor(tc));
            Treewalker.postorder(startNode, new TemplateOptimizer());
            classes = (new TemplateAssembler()).assemble(startNode, tc);
            if (verbose) {
                System.out.print("assembled " + tc.getPageFile().getName());
            }

            // The file and time were recorded on the context by setPageDependency after parsing.
            pageState.pdi = new PageDependencyInfo(tc.dependency, tc.lastModified);
            // Saving is on by default and can be turned off through setSaveClasses.
            if (this.saveClasses) {
                this.saveClasses(classes);
            }

            if (verbose) {
                this.printInfo(classes);
                System.out.println(System.currentTimeMillis() - before + " millis");
            }

            return classes;
        } catch (ParseException se) {
            // On any failure the cached state is dropped, so the next request rebuilds it from
            // disk instead of reusing an old pdi.
            this.deletePageState(pageState.canonicalFile);
            throw se;
        } catch (IOException ioe) {
            this.deletePageState(pageState.canonicalFile);
            throw ioe;
        } catch (RuntimeException re) {
            this.deletePageState(pageState.canonicalFile);
            throw re;
        } finally {
            in.close();
        }
    }

    /**
     * The page file holds one or more class files back to back. Each slice found by
     * ClassReader.findEndOfClass is stored as bytes under its class name. A name without '$' is
     * also stored as a String under "MainClassName", so that key's value is not a byte array.
     */
    private Map parseClasses(NeoTranslationContext tc) throws IOException {
        File classFile = tc.getPageFile();
        FileInputStream fin = null;
        byte[] b = null;

        try {
            fin = new FileInputStream(classFile);
            int len = (int)classFile.length();
            b = new byte[len];

            // len holds the number of bytes still to read
            int n;
            for(int off = 0; len > 0; off += n, len -= n) {
                n = fin.read(b, off, len);
                // A read that returns fewer than one byte before len reaches 0 aborts the whole
                // parse with an IOException.
                if (n < 1) {
                    System.out.println("early eof " + n + " " + classFile);
                    throw new IOException("Error reading file");
                }
            }
        } finally {
            if (fin != null) {
                fin.close();
            }

        }

        Map classes = new Hashtable();
        ClassReader reader = new ClassReader(b);

        int pos;
        int end_of_class;
        int len;
        // Each slice starts where the previous class ended, so the loop advances only as far as
        // findEndOfClass moves pos.
        for(pos = 0; pos < b.length; pos = end_of_class) {
            end_of_class = reader.findEndOfClass(pos);
            len = end_of_class - pos;
            byte[] newClass = new byte[len];
            System.arraycopy(b, pos, newClass, 0, len);
            String className = (new ClassReader(newClass)).getClassName();
            classes.put(className, newClass);
            if (className.indexOf("$") == -1) {
                classes.put("MainClassName", className);
            }
        }

        return classes;
    }

    /**
     * A postorder walk whose transform step increments the count and returns each node unchanged.
     */
    private int countNodes(ASTstart startNode) {
        class NodeCounter implements TreeTransformer {
            int count = 0;

            public Node preTransform(Node n) {
                return n;
            }

            public Node transform(Node n) {
                ++this.count;
                return n;
            }
        }

        NodeCounter counter = new NodeCounter();
        Treewalker.postorder(startNode, counter);
        return counter.count;
    }

    /**
     * With the "coldfusion.compiler.errorAggregate" init parameter set to "true", errors are
     * gathered into one CFMLCompileError, thrown only after the whole tree is visited. Otherwise
     * the validator is built without a collector. If building a validator throws a
     * RuntimeException, a plain JJTreeVisitor is used instead.
     */
    void validate(ASTstart root) throws ParseException {
        JJTreeVisitor validator = null;
        CFMLCompileError errors = null;

        try {
            String aggregateError = this.application.getInitParameter("coldfusion.compiler.errorAggregate");
            if (aggregateError != null && aggregateError.equalsIgnoreCase("true")) {
                errors = new CFMLCompileError();
                validator = new CFMLCodeValidator(errors);
            } else {
                validator = new CFMLCodeValidator();
            }
        } catch (RuntimeException ex) {
            validator = new JJTreeVisitor();
        }

        root.accept(validator);
        if (errors != null && !errors.getValidationResult().isEmpty()) {
            throw errors;
        }
    }

    /**
     * Opens its own reader and closes it even when parsing throws.
     */
    private ASTstart parsePage(NeoTranslationContext tc) throws IOException {
        TemplateReader in = tc.getPageReader();
        ASTstart startNode = null;

        try {
            startNode = this.parsePage(tc, in);
        } finally {
            in.close();
        }

        return startNode;
    }

    /**
     * The parser may meet an encoding declaration that conflicts with the reader's. If no encoding
     * was set explicitly, the reader switches to the declared one and the page is parsed again
     * recursively; an explicit encoding makes the conflict an error.
     */
    ASTstart parsePage(NeoTranslationContext tc, TemplateReader in) {
        ASCII_CharStream charStream = new ASCII_CharStream(in);
        cfml40 parser = new cfml40(charStream);
        parser.setTranslationContext(tc);
        parser.setInputEncoding(in.getEncoding());

        ASTstart result;
        try {
            result = parser.start();
        } catch (ConflictingEncodingSpecificationException cex) {
            if (in.explicitEncodingSet()) {
                throw cex;
            }

            in.resetEncoding(cex.desiredEncoding);
            // The first attempt may already have registered properties; clearing them keeps the
            // reparse from reporting them as duplicates.
            tc.resetPropertyTable();
            result = this.parsePage(tc, in);
        }

        if (verbose) {
            System.out.print(charStream.getEndLine() + " lines ");
        }

        return result;
    }

    /**
     * Copies a Vector of Long into a long[], keeping null as null; any other element type fails
     * the cast.
     */
    private long[] toLongArray(Vector v) {
        if (v == null) {
            return null;
        } else {
            long[] longs = new long[v.size()];

            for(int i = 0; i < longs.length; ++i) {
                longs[i] = (Long)v.elementAt(i);
            }

            return longs;
        }
    }

    /**
     * Copies a Vector of File into a File[], keeping null as null.
     */
    private File[] toFileArray(Vector v) {
        if (v == null) {
            return null;
        } else {
            File[] files = new File[v.size()];

            for(int i = 0; i < files.length; ++i) {
                files[i] = (File)v.elementAt(i);
            }

            return files;
        }
    }

    /**
     * Sums the lengths of all values that are byte arrays and skips null values.
     */
    private void printInfo(Map bytes) {
        if (bytes != null) {
            Iterator i = bytes.keySet().iterator();

            int total = 0;
            while(i.hasNext()) {
                String classname = (String)i.next();
                byte[] b = (byte[])bytes.get(classname);
                if (b != null) {
                    total += b.length;
                }
            }

            System.out.print(" " + total + " bytes ");
        }
    }

    /**
     * The page is stale when no pdi exists or when the dependency file's time differs from the
     * recorded one, older or newer. A pdi without a dependency file counts as current.
     */
    private boolean needsTranslating(PageState ps) {
        if (ps.pdi == null) {
            return true;
        } else {
            File realFile = ps.pdi.dependency;
            if (realFile != null) {
                long last_modified = realFile.lastModified();
                if (last_modified != ps.pdi.lastModified) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The key is the file's path, the same string form used by getPageState.
     */
    protected void deletePageState(File canonicalFile) {
        synchronized(this.pages) {
            this.pages.remove(canonicalFile.getPath());
        }
    }

    /**
     * outputDir plus the class name, without extension.
     */
    protected String getBasePath(String className) {
        return this.outputDir + File.separatorChar + className;
    }

    public synchronized void setSaveClasses(boolean b) {
        this.saveClasses = b;
    }

    /**
     * Writes each entry to its own "<name>.class" file under outputDir, so the keys must be class
     * names.
     */
    public void saveClasses(Map classBytes) throws IOException {
        Iterator i = classBytes.keySet().iterator();

        while(i.hasNext()) {
            String name = (String)i.next();
            String file = this.getBasePath(name) + ".class";
            FileOutputStream out = new FileOutputStream(file);

            try {
                out.write((byte[])classBytes.get(name));
            } finally {
                out.close();
            }
        }

    }

    /**
     * Writes all values one after another into a single file, the layout parseClasses splits back
     * into classes. Every value must be a byte array.
     */
    public void saveClasses(Map classBytes, File saveFile) throws IOException {
        Iterator i = classBytes.keySet().iterator();
        FileOutputStream out = new FileOutputStream(saveFile);

        try {
            while(i.hasNext()) {
                String name = (String)i.next();
                out.write((byte[])classBytes.get(name));
            }
        } finally {
            out.close();
        }

    }

    /**
     * Writes c in hex without leading zeros into ca and returns the digit count, at most 4 for a
     * char. Example: '.' is 46, and 46 >> 4 is 2 while 2 >> 4 is 0, so len is 2. The digits are 46
     * >> 4 & 15 = 2 and 46 & 15 = 14, which gives "2e".
     */
    private static int getCharAsChars(char c, char[] ca) {
        char tmp = c;

        int len;
        for(len = 0; tmp > 0; ++len) {
            tmp = (char)(tmp >> 4);
        }

        for(int i = 0; i < len; ++i) {
            ca[i] = hexDigits[c >> (len - 1 - i) * 4 & 15];
        }

        return len;
    }

    /**
     * Parses with a throwaway class name and hands the tree to the "CodeAnalyzer" context
     * attribute, with no validation, passes or page state.
     */
    public void analyzePage(File canonicalPageFile) throws IOException {
        NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, canonicalPageFile, "dummy");
        ASTstart startNode = this.parsePage(tc);
        CFMLCodeAnalyzer analyzer = (CFMLCodeAnalyzer)this.application.getAttribute("CodeAnalyzer");
        analyzer.analyze(startNode);
    }

    /**
     * Canonicalizes the path and returns the parse tree alone, without validation or an entry in
     * pages.
     */
    public ASTstart translateToASTNode(String pagePath) throws IOException {
        File pageFile = new File(pagePath).getCanonicalFile();
        return this.parsePage(new NeoTranslationContext(this.cftags, this.application, pageFile, getClassName(pageFile)));
    }

    /**
     * Returns 0 for a page not in pages. Otherwise it returns the source file's current time read
     * from disk, not the time stored in its pdi.
     */
    public long getLastModiofiedTime(String canonicalPagePath) {
        Object psObj;
        synchronized(this.pages) {
            psObj = this.pages.get(canonicalPagePath);
        }
        if (psObj == null) {
            return 0L;
        } else {
            PageState ps = (PageState)psObj;
            return ps.canonicalFile.lastModified();
        }
    }

    /**
     * Stays null until a constructor finds the "cftags" library.
     */
    public static JRunTagLibraryInfo getCftaglibInfo() {
        return cftaglibInfo;
    }
}
