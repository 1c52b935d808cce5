package coldfusion.tagext;

import coldfusion.runtime.NeoException;
import coldfusion.sql.QueryTable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Runs a CFX request for a tag against a CFX library.
 * <p>
 * The library is named by setLibrary: the fully qualified name of a class implementing
 * {@link Handler}. processRequest hands the library the tag's attributes as the request; the
 * library answers through the response by setting page variables, adding queries and writing
 * output. With setCached(true) one library instance serves every request.
 */
public class NativeCfx {

    /** A CFX library. */
    public interface Handler {
        void processRequest(Request request, Response response) throws Exception;
    }

    private static final Map cache = new HashMap();

    private final CfxTagBase tag;
    private String library;
    private boolean cached;

    public NativeCfx(CfxTagBase tag) {
        this.tag = tag;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getLibrary() {
        return library;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public void processRequest() {
        Handler handler = getHandler();
        try {
            handler.processRequest(new Request(tag), new Response(tag.getPageContext()));
        } catch (NeoException e) {
            throw e;
        } catch (Exception e) {
            String m = e.getMessage();
            throw new NativeCFXException(m != null ? m : e.toString(), e);
        }
    }

    private Handler getHandler() {
        String name = library == null ? "" : library.trim();
        if (name.length() == 0) {
            throw new NativeCFXException("No CFX library is configured for "
                    + tag.getTagPublicName().toUpperCase() + ".");
        }
        if (cached) {
            synchronized (cache) {
                Handler h = (Handler) cache.get(name);
                if (h == null) {
                    h = load(name);
                    cache.put(name, h);
                }
                return h;
            }
        }
        return load(name);
    }

    private Handler load(String name) {
        Class c;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            c = Class.forName(name, true, cl != null ? cl : NativeCfx.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NativeCFXException("The CFX library " + name + " cannot be found.", e);
        } catch (LinkageError e) {
            throw new NativeCFXException("The CFX library " + name + " cannot be loaded: " + e, e);
        }
        if (!Handler.class.isAssignableFrom(c)) {
            throw new NativeCFXException("The class " + name + " is not a CFX library.");
        }
        try {
            return (Handler) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new NativeCFXException("The CFX library " + name + " cannot be created: " + e, e);
        }
    }

    /** The request a library sees: the tag's attributes. */
    public static class Request {
        private final CfxTagBase tag;

        Request(CfxTagBase tag) {
            this.tag = tag;
        }

        public boolean attributeExists(String name) {
            return tag.attributeExists(name);
        }

        public String getAttribute(String name) {
            return tag.getAttribute(name);
        }

        public String[] getAttributeList() {
            return tag.getAttributeList();
        }

        public Map getAttributes() {
            return tag.getAttributes();
        }

        public String getTagName() {
            return tag.getTagPublicName();
        }
    }

    /** What a library answers with: page variables, queries and output. */
    public static class Response {
        private final PageContext pageContext;

        Response(PageContext pageContext) {
            this.pageContext = pageContext;
        }

        public void setVariable(String name, Object value) {
            pageContext.setAttribute(name, value);
        }

        public Object getVariable(String name) {
            return pageContext.getAttribute(name);
        }

        /** A new empty query with the given columns, stored in the page under name. */
        public QueryTable addQuery(String name, String[] columns) {
            QueryTable q = new QueryTable(0, columns);
            pageContext.setAttribute(name, q);
            return q;
        }

        public void write(String output) throws IOException {
            pageContext.getOut().write(output);
        }
    }
}
