package coldfusion.tools;

import coldfusion.compiler.ASTstart;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.compiler.validation.CFMLCompileError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;

/**
 * Looks over CFML pages without running them: each page is parsed (NeoTranslator.analyzePage,
 * which hands the tree to the analyzer kept under the "CodeAnalyzer" context attribute) and its
 * tags are checked as the compiler checks them, with every problem recorded rather than the
 * first thrown. Besides the findings per page it counts the tags the pages use.
 */
public class CFMLCodeAnalyzer {

    /** The context attribute NeoTranslator.analyzePage finds the analyzer under. */
    public static final String ATTRIBUTE = "CodeAnalyzer";

    /** One problem of a page. */
    public static final class Finding {
        public final String page;
        public final int line;
        public final int column;
        public final String message;
        public final String detail;

        Finding(String page, int line, int column, String message, String detail) {
            this.page = page;
            this.line = line;
            this.column = column;
            this.message = message;
            this.detail = detail;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(page == null ? "?" : page);
            if (line > 0) {
                sb.append(':').append(line);
                if (column > 0) {
                    sb.append(':').append(column);
                }
            }
            sb.append(": ").append(message);
            if (detail != null && detail.length() > 0) {
                sb.append(" (").append(detail).append(')');
            }
            return sb.toString();
        }
    }

    private final Map findings = new LinkedHashMap();
    private final Map tagUsage = new TreeMap();
    private int pagesAnalyzed;

    public CFMLCodeAnalyzer() {
    }

    /** The analyzer of the application, made and registered on first use. */
    public static synchronized CFMLCodeAnalyzer getInstance(ServletContext application) {
        Object o = application.getAttribute(ATTRIBUTE);
        if (o instanceof CFMLCodeAnalyzer) {
            return (CFMLCodeAnalyzer) o;
        }
        CFMLCodeAnalyzer analyzer = new CFMLCodeAnalyzer();
        application.setAttribute(ATTRIBUTE, analyzer);
        return analyzer;
    }

    /**
     * Checks the tree of one page; its problems are recorded under the page's path.
     */
    public void analyze(ASTstart startNode) {
        if (startNode == null) {
            return;
        }
        String page = pagePath(startNode);
        CFMLCompileError errors = new CFMLCompileError();
        CountingValidator validator = new CountingValidator(errors);
        try {
            startNode.accept(validator);
        } catch (ParseException e) {
            errors.addError(e);
        } catch (RuntimeException e) {
            synchronized (this) {
                record(page, new Finding(page, -1, -1, String.valueOf(e.getMessage()), e.getClass().getName()));
            }
        }
        synchronized (this) {
            pagesAnalyzed++;
            if (!findings.containsKey(page)) {
                findings.put(page, new ArrayList());
            }
            List list = errors.getValidationResult();
            for (int i = 0; i < list.size(); i++) {
                record(page, finding(page, (ParseException) list.get(i)));
            }
            for (Iterator i = validator.counts.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Integer old = (Integer) tagUsage.get(e.getKey());
                int n = ((Integer) e.getValue()).intValue();
                tagUsage.put(e.getKey(), Integer.valueOf(old == null ? n : old.intValue() + n));
            }
        }
    }

    /**
     * Parses and checks one page through the translator. A page that does not parse is recorded
     * with its parse error.
     */
    public void analyzeFile(NeoTranslator translator, File page) {
        String path = page.getPath();
        try {
            File canonical = page.getCanonicalFile();
            path = canonical.getPath();
            translator.analyzePage(canonical);
        } catch (ParseException e) {
            synchronized (this) {
                pagesAnalyzed++;
                record(path, finding(path, e));
            }
        } catch (IOException e) {
            synchronized (this) {
                record(path, new Finding(path, -1, -1, "The page cannot be read: " + e.getMessage(), null));
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                record(path, new Finding(path, -1, -1, String.valueOf(e.getMessage()), e.getClass().getName()));
            }
        }
    }

    /**
     * Analyzes the .cfm and .cfc pages of dir, and of its subdirectories when recurse. Returns
     * the number of pages looked at.
     */
    public int analyzeDirectory(NeoTranslator translator, File dir, boolean recurse) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) {
                if (recurse) {
                    count += analyzeDirectory(translator, f, true);
                }
            } else if (n.endsWith(".cfm") || n.endsWith(".cfc")) {
                analyzeFile(translator, f);
                count++;
            }
        }
        return count;
    }

    /** Page path to its findings (a list of Finding), in the order the pages were analyzed. */
    public synchronized Map getResults() {
        Map copy = new LinkedHashMap();
        for (Iterator i = findings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList((List) e.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    /** Tag name (lower case) to the number of times the analyzed pages use it. */
    public synchronized Map getTagUsage() {
        return Collections.unmodifiableMap(new TreeMap(tagUsage));
    }

    public synchronized int getErrorCount() {
        int n = 0;
        for (Iterator i = findings.values().iterator(); i.hasNext();) {
            n += ((List) i.next()).size();
        }
        return n;
    }

    public synchronized int getPageCount() {
        return pagesAnalyzed;
    }

    public synchronized void clear() {
        findings.clear();
        tagUsage.clear();
        pagesAnalyzed = 0;
    }

    /** A plain-text report: the findings by page, then the tag counts. */
    public synchronized String report() {
        StringBuffer sb = new StringBuffer();
        sb.append(pagesAnalyzed).append(" page(s) analyzed, ").append(getErrorCount()).append(" problem(s) found.\n");
        for (Iterator i = findings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List list = (List) e.getValue();
            for (int j = 0; j < list.size(); j++) {
                sb.append(list.get(j)).append('\n');
            }
        }
        if (!tagUsage.isEmpty()) {
            sb.append("Tags used:\n");
            for (Iterator i = tagUsage.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    private void record(String page, Finding f) {
        List list = (List) findings.get(page);
        if (list == null) {
            list = new ArrayList();
            findings.put(page, list);
        }
        list.add(f);
    }

    private static Finding finding(String page, ParseException e) {
        String detail;
        try {
            detail = e.getDetail();
        } catch (RuntimeException ex) {
            detail = null;
        }
        return new Finding(page, e.getLine(), e.getColumn(), String.valueOf(e.getMessage()), detail);
    }

    private static String pagePath(TagNode node) {
        try {
            File f = node.getPageFile();
            return f == null ? null : f.getPath();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The compiler's checks, counting the tags on the way. */
    private static final class CountingValidator extends CFMLCodeValidator {
        final Map counts = new TreeMap();

        CountingValidator(CFMLCompileError errors) {
            super(errors);
        }

        public void visit(TagNode tag) throws ParseException {
            String name = tag.getTagName();
            if (name != null && !(tag instanceof ASTstart)) {
                String key = name.toLowerCase();
                Integer old = (Integer) counts.get(key);
                counts.put(key, Integer.valueOf(old == null ? 1 : old.intValue() + 1));
            }
            super.visit(tag);
        }
    }
}
