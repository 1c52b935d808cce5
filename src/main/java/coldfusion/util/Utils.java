package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Path, request and file helpers shared by the runtime, the tags and the services.
 */
public final class Utils {

    public static final String OUTPUT_DIR_ATTRIBUTE = "coldfusion.compiler.outputDir";
    /** Context attribute set by parseWebXml: a Map of url-pattern to servlet name. */
    public static final String SERVLET_MAPPINGS_ATTRIBUTE = "coldfusion.webxml.servletMappings";

    static final String INCLUDE_CONTEXT_PATH = "javax.servlet.include.context_path";
    static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
    static final String INCLUDE_PATH_INFO = "javax.servlet.include.path_info";
    static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
    static final String INCLUDE_QUERY_STRING = "javax.servlet.include.query_string";

    // scheme:// paths (ram://, http://, ...) are never resolved against a directory
    private static final Pattern URL_PATH = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+://.*", Pattern.DOTALL);

    private Utils() {
    }

    // ---------------------------------------------------------------- strings and paths

    /** Replaces every occurrence of from in s by to. */
    public static String substitute(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        if (to == null) {
            to = "";
        }
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        while (i >= 0) {
            sb.append(s, start, i).append(to);
            start = i + from.length();
            i = s.indexOf(from, start);
        }
        sb.append(s, start, s.length());
        return sb.toString();
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /**
     * The directory part of a path, with its trailing separator. A bare file name gives the
     * platform's separator.
     */
    public static String getDirectoryFromPath(String path) {
        if (path == null) {
            return null;
        }
        int i = lastSeparator(path);
        if (i < 0) {
            return File.separator;
        }
        return path.substring(0, i + 1);
    }

    /** The part of a path after its last separator. */
    public static String getFileFromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(lastSeparator(path) + 1);
    }

    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static File getCanonicalFile(String path) {
        return getCanonicalFile(new File(path));
    }

    public static String getCanonicalPath(File file) {
        return getCanonicalFile(file).getPath();
    }

    public static String getCanonicalPath(String path) {
        return getCanonicalFile(new File(path)).getPath();
    }

    private static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\");
    }

    // ---------------------------------------------------------------- request values

    // An included page sees its own paths in the include attributes.
    private static String includeOr(ServletRequest request, String attribute, String value) {
        Object o = request.getAttribute(attribute);
        return o instanceof String ? (String) o : value;
    }

    public static String getContextPath(HttpServletRequest request) {
        return includeOr(request, INCLUDE_CONTEXT_PATH, request.getContextPath());
    }

    public static String getServletPath(HttpServletRequest request) {
        return includeOr(request, INCLUDE_SERVLET_PATH, request.getServletPath());
    }

    public static String getPathInfo(HttpServletRequest request) {
        if (request.getAttribute(INCLUDE_SERVLET_PATH) != null) {
            return (String) request.getAttribute(INCLUDE_PATH_INFO);
        }
        return request.getPathInfo();
    }

    public static String getRequestURI(HttpServletRequest request) {
        return includeOr(request, INCLUDE_REQUEST_URI, request.getRequestURI());
    }

    public static String getQueryString(HttpServletRequest request) {
        if (request.getAttribute(INCLUDE_SERVLET_PATH) != null) {
            return (String) request.getAttribute(INCLUDE_QUERY_STRING);
        }
        return request.getQueryString();
    }

    // ---------------------------------------------------------------- page paths

    private static FusionContext fusionContextOf(PageContext pc) {
        FusionContext fc = null;
        if (pc instanceof NeoPageContext) {
            fc = ((NeoPageContext) pc).getFusionContext();
        }
        return fc != null ? fc : FusionContext.getCurrent();
    }

    private static HttpServletRequest requestOf(PageContext pc, FusionContext fc) {
        if (pc != null && pc.getRequest() instanceof HttpServletRequest) {
            return (HttpServletRequest) pc.getRequest();
        }
        return fc != null ? fc.getRequest() : null;
    }

    private static ServletContext servletContextOf(PageContext pc, FusionContext fc) {
        if (pc != null && pc.getServletContext() != null) {
            return pc.getServletContext();
        }
        return fc != null ? fc.getServletContext() : null;
    }

    private static String realPath(String webPath, PageContext pc, FusionContext fc) {
        String real = null;
        if (fc != null && fc.getServletContext() != null) {
            real = fc.getRealPath(webPath);
        }
        if (real == null) {
            ServletContext app = servletContextOf(pc, fc);
            if (app != null) {
                real = app.getRealPath(webPath);
            }
        }
        return real;
    }

    /** The real path of the page the request asked for. */
    public static String getBaseTemplatePath(PageContext pc) {
        FusionContext fc = fusionContextOf(pc);
        HttpServletRequest request = requestOf(pc, fc);
        String path = null;
        if (request != null) {
            String servletPath = getServletPath(request);
            if (servletPath != null && servletPath.length() > 0) {
                path = realPath(servletPath, pc, fc);
            }
        }
        if (path == null && fc != null) {
            path = fc.getPagePath();
        }
        return path;
    }

    // The template now running: the context's page path (kept by includes and functions), else the
    // page of the page context, else the base template.
    private static String getCurrentTemplatePath(PageContext pc) {
        FusionContext fc = fusionContextOf(pc);
        if (fc != null && fc.getPagePath() != null) {
            return fc.getPagePath();
        }
        if (pc != null && pc.getPage() instanceof CFPage) {
            String p = ((CFPage) pc.getPage()).getPagePath();
            if (p != null) {
                return p;
            }
        }
        return getBaseTemplatePath(pc);
    }

    /**
     * The full path of a file named by a tag attribute or function argument. An absolute path is
     * kept; a relative one is taken from the directory of the running template. An empty path
     * gives that directory, with its trailing separator.
     */
    public static String getFileFullPath(String path, PageContext pc) {
        return getFileFullPath(path, pc, false);
    }

    /**
     * As getFileFullPath(path, pc), and with validatePath a rooted path that does not exist on
     * disk is tried as a path under the web root (for example "/images/a.gif").
     */
    public static String getFileFullPath(String path, PageContext pc, boolean validatePath) {
        if (path == null || URL_PATH.matcher(path).matches()) {
            return path;
        }
        if (isAbsolutePath(path)) {
            if (validatePath && (path.startsWith("/") || path.startsWith("\\"))) {
                File f = new File(path);
                if (!f.exists() && (f.getParentFile() == null || !f.getParentFile().exists())) {
                    String expanded = expandPath(path, pc);
                    if (expanded != null) {
                        File e = new File(expanded);
                        if (e.exists() || (e.getParentFile() != null && e.getParentFile().exists())) {
                            return expanded;
                        }
                    }
                }
            }
            return path;
        }
        String current = getCurrentTemplatePath(pc);
        if (current == null) {
            return new File(path).getAbsolutePath() + (path.length() == 0 ? File.separator : "");
        }
        String dir = getDirectoryFromPath(current);
        if (File.separatorChar != '/') {
            path = path.replace('/', File.separatorChar);
        }
        return dir + path;
    }

    /**
     * The disk path for a web path. A path starting with / or \ is taken from the web root (with
     * the server's mappings); any other is taken from the directory of the requested page. A
     * trailing separator is kept.
     */
    public static String expandPath(String path, PageContext pc) {
        if (path == null) {
            return null;
        }
        if (URL_PATH.matcher(path).matches() || (new File(path).isAbsolute() && File.separatorChar == '\\')) {
            return path;
        }
        FusionContext fc = fusionContextOf(pc);
        HttpServletRequest request = requestOf(pc, fc);
        String p = path.replace('\\', '/');
        boolean trailing = p.endsWith("/");
        String result;
        if (p.startsWith("/")) {
            String web = normalizeWebPath(p);
            result = realPath(web, pc, fc);
            if (result == null) {
                String root = realPath("/", pc, fc);
                result = root != null ? new File(root, web.substring(1)).getPath() : new File(path).getAbsolutePath();
            }
        } else {
            String baseDir = null;
            if (request != null) {
                String servletPath = getServletPath(request);
                if (servletPath != null) {
                    baseDir = realPath(servletPath.substring(0, servletPath.lastIndexOf('/') + 1), pc, fc);
                }
            }
            if (baseDir == null) {
                String base = getBaseTemplatePath(pc);
                baseDir = base != null ? new File(base).getParent() : new File("").getAbsolutePath();
            }
            result = new File(baseDir, p).toPath().normalize().toString();
        }
        if (trailing && !result.endsWith(File.separator)) {
            result = result + File.separator;
        } else if (!trailing && result.length() > 1 && result.endsWith(File.separator)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // Resolves "." and ".." in a web path; ".." never climbs above the root.
    private static String normalizeWebPath(String p) {
        String[] parts = p.split("/");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            if (s.length() == 0 || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                continue;
            }
            out.add(s);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.size(); i++) {
            sb.append('/').append(out.get(i));
        }
        if (sb.length() == 0 || p.endsWith("/")) {
            sb.append('/');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- temporary files

    /** The server's directory for temporary files, with a trailing separator. */
    public static String getTempDir(PageContext pc) {
        File dir = null;
        ServletContext app = servletContextOf(pc, fusionContextOf(pc));
        if (app != null) {
            Object o = app.getAttribute("javax.servlet.context.tempdir");
            if (o instanceof File) {
                dir = (File) o;
            } else if (o instanceof String) {
                dir = new File((String) o);
            }
        }
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        String path = dir.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Creates an empty file named prefix + a unique part + ".tmp" in dir (a relative dir is taken
     * from the running template) and returns its full path.
     */
    public static String getTempFile(PageContext pc, String dir, String prefix) {
        File d = new File(getFileFullPath(dir, pc));
        if (prefix == null) {
            prefix = "";
        }
        while (prefix.length() < 3) {
            prefix = prefix + "_";
        }
        try {
            return File.createTempFile(prefix, ".tmp", d).getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeWrapper(e);
        }
    }

    /** An empty temporary file in the server's temporary directory. */
    public static String getTempFile(PageContext pc, String prefix) {
        return getTempFile(pc, getTempDir(pc), prefix);
    }

    // ---------------------------------------------------------------- checksums

    /** The CRC-32 of a file's content, or -1 when it cannot be read. */
    public static long getFileCheckSum(File file) {
        if (file == null) {
            return -1;
        }
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
            return crc.getValue();
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /** The CRC-32 of the bytes, or -1 for null. */
    public static long getByteArrayCheckSum(byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        return crc.getValue();
    }

    // ---------------------------------------------------------------- errors

    /** A readable message for t: the innermost wrapped exception's message, else its name. */
    public static String getMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable root = t;
        while (root instanceof WrappedException && ((WrappedException) root).getRootCause() != null
                && ((WrappedException) root).getRootCause() != root) {
            root = ((WrappedException) root).getRootCause();
        }
        String msg = root.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = t.getMessage();
        }
        if (msg == null || msg.length() == 0) {
            msg = root.getClass().getName();
        }
        return msg;
    }

    // ---------------------------------------------------------------- compiler setup

    /**
     * Makes sure the context names the directory for compiled templates (the
     * coldfusion.compiler.outputDir attribute) and that the directory exists. It comes from the
     * init parameter or system property of that name, else WEB-INF/cfclasses, else the context's
     * temporary directory.
     */
    public static synchronized void setupCompiler(ServletContext application) throws IOException {
        Object existing = application.getAttribute(OUTPUT_DIR_ATTRIBUTE);
        if (existing instanceof String && new File((String) existing).isDirectory()) {
            return;
        }
        String dir = existing instanceof String ? (String) existing : null;
        if (dir == null) {
            dir = application.getInitParameter(OUTPUT_DIR_ATTRIBUTE);
        }
        if (dir == null) {
            dir = System.getProperty(OUTPUT_DIR_ATTRIBUTE);
        }
        if (dir != null && dir.startsWith("/WEB-INF")) {
            String real = application.getRealPath(dir);
            if (real != null) {
                dir = real;
            }
        }
        if (dir == null) {
            dir = application.getRealPath("/WEB-INF/cfclasses");
        }
        if (dir == null) {
            Object tmp = application.getAttribute("javax.servlet.context.tempdir");
            File base = tmp instanceof File ? (File) tmp : new File(System.getProperty("java.io.tmpdir"));
            dir = new File(base, "cfclasses").getPath();
        }
        File f = new File(dir).getAbsoluteFile();
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("Unable to create the directory for compiled templates: " + f);
        }
        application.setAttribute(OUTPUT_DIR_ATTRIBUTE, f.getPath());
    }

    /**
     * Reads the servlet mappings of WEB-INF/web.xml into the context attribute
     * coldfusion.webxml.servletMappings (url-pattern to servlet name, in file order). A context
     * without web.xml gets an empty map.
     */
    public static synchronized void parseWebXml(ServletContext application) throws IOException {
        if (application.getAttribute(SERVLET_MAPPINGS_ATTRIBUTE) != null) {
            return;
        }
        Map<String, String> mappings = new LinkedHashMap<String, String>();
        InputStream in = application.getResourceAsStream("/WEB-INF/web.xml");
        if (in != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(false);
                dbf.setValidating(false);
                dbf.setExpandEntityReferences(false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(in);
                NodeList list = doc.getElementsByTagName("servlet-mapping");
                for (int i = 0; i < list.getLength(); i++) {
                    Element m = (Element) list.item(i);
                    String name = childText(m, "servlet-name");
                    NodeList patterns = m.getElementsByTagName("url-pattern");
                    for (int j = 0; j < patterns.getLength(); j++) {
                        String pattern = patterns.item(j).getTextContent();
                        if (name != null && pattern != null) {
                            mappings.put(pattern.trim(), name);
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                IOException io = new IOException("Unable to read WEB-INF/web.xml: " + e.getMessage());
                io.initCause(e);
                throw io;
            } finally {
                in.close();
            }
        }
        application.setAttribute(SERVLET_MAPPINGS_ATTRIBUTE, mappings);
    }

    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
