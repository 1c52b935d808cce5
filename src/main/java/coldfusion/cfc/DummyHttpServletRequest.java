/*
 * Stands in for an HTTP request when a component call has no client behind it, reporting a local
 * GET to localhost on port 80 with an empty body and no parameters, headers or cookies. The
 * constructor turns the component string into a servlet path and a translated path once, and those
 * feed getServletPath, getRequestURI, getRequestURL and getPathTranslated. Request attributes live
 * in a concurrent map. A session is made only on demand, under the object's lock, as a
 * LocalSession that keeps its own attributes with the request. Container features such as login,
 * multipart parts, upgrade and async processing throw.
 */
package coldfusion.cfc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request a component call runs with when no client made it (alerts, scheduled work,
 * application and session end events): a local GET of the component, with no body, parameters,
 * headers or cookies. The component is named by a file path or a dotted name; the servlet path
 * is the component's path and the translated path its file.
 */
public class DummyHttpServletRequest implements HttpServletRequest {

    /**
     * The component string as given, with null turned into an empty string; getComponent returns
     * it unchanged.
     */
    private final String cfc;
    private final String servletPath;
    private final String pathTranslated;
    /**
     * Because ConcurrentHashMap rejects null keys and values, every attribute method below screens
     * out nulls before touching it.
     */
    private final Map attributes = new ConcurrentHashMap();
    private String characterEncoding;
    /**
     * May stay null; then getRequestDispatcher, getRealPath and getServletContext return null, and
     * a session created meanwhile keeps a null context.
     */
    private ServletContext servletContext;
    private HttpSession session;

    public DummyHttpServletRequest(String cfc) {
        this.cfc = cfc == null ? "" : cfc;
        String path = this.cfc;
        // Counts as a file path when it has a slash or backslash or ends in .cfc or .cfm, case
        // ignored; so "app.util.Mailer" is a dotted name but "app.Mailer.CFC" is kept as written.
        boolean isFile = path.indexOf('/') != -1 || path.indexOf('\\') != -1 || path.toLowerCase().endsWith(".cfc")
                || path.toLowerCase().endsWith(".cfm");
        // An empty string is left alone, giving an empty translated path and a servlet path of
        // "/".
        if (!isFile && path.length() > 0) {
            // For example "app.util.Mailer" becomes "/app/util/Mailer.cfc".
            path = "/" + path.replace('.', '/') + ".cfc";
        }
        this.pathTranslated = path.replace('/', File.separatorChar);
        // The servlet path always has forward slashes and a leading slash: "C:\site\x.cfc" becomes
        // "/C:/site/x.cfc".
        String sp = path.replace('\\', '/');
        if (!sp.startsWith("/")) {
            sp = "/" + sp;
        }
        this.servletPath = sp;
    }

    public DummyHttpServletRequest(String cfc, ServletContext servletContext) {
        this(cfc);
        this.servletContext = servletContext;
    }

    public String getComponent() {
        return cfc;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /*
     * HttpServletRequest
     */

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        return null;
    }

    public long getDateHeader(String name) {
        return -1;
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration getHeaders(String name) {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public Enumeration getHeaderNames() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public int getIntHeader(String name) {
        return -1;
    }

    public String getMethod() {
        return "GET";
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return pathTranslated;
    }

    public String getContextPath() {
        return "";
    }

    public String getQueryString() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        return servletPath;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer("http://").append(getServerName()).append(':').append(getServerPort()).append(servletPath);
    }

    public String getServletPath() {
        return servletPath;
    }

    /**
     * Synchronized so concurrent callers share one session; with create false and no session yet
     * it returns null. The session keeps the servlet context current at creation, and a later
     * setServletContext does not reach it.
     */
    public synchronized HttpSession getSession(boolean create) {
        if (session == null && create) {
            session = new LocalSession(servletContext);
        }
        return session;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * Only the id changes, attributes stay. The cast holds because getSession is the only place
     * that assigns the field and it always stores a LocalSession.
     */
    public synchronized String changeSessionId() {
        if (session == null) {
            throw new IllegalStateException("no session");
        }
        ((LocalSession) session).id = UUID.randomUUID().toString();
        return session.getId();
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    public void login(String username, String password) throws ServletException {
        throw new ServletException("There is no container login for a local component call.");
    }

    public void logout() {
    }

    public Collection getParts() throws ServletException {
        throw new ServletException("The request is not a multipart/form-data request.");
    }

    public Part getPart(String name) throws ServletException {
        throw new ServletException("The request is not a multipart/form-data request.");
    }

    public HttpUpgradeHandler upgrade(Class handlerClass) throws ServletException {
        throw new ServletException("A local component call cannot be upgraded.");
    }

    /*
     * ServletRequest
     */

    public Object getAttribute(String name) {
        return name == null ? null : attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        // Copies the keys into a list first, so the enumeration is a snapshot that later attribute
        // changes do not alter.
        return Collections.enumeration(new java.util.ArrayList(attributes.keySet()));
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // Null is accepted and clears the encoding; any other name must be a charset this JVM
        // supports, otherwise the old value stays and the exception is thrown.
        if (env != null && !java.nio.charset.Charset.isSupported(env)) {
            throw new UnsupportedEncodingException(env);
        }
        characterEncoding = env;
    }

    public int getContentLength() {
        return -1;
    }

    public long getContentLengthLong() {
        return -1;
    }

    public String getContentType() {
        return null;
    }

    public ServletInputStream getInputStream() {
        // Read returns -1 at once, and the stream always reports itself finished and ready.
        return new ServletInputStream() {
            public int read() {
                return -1;
            }

            public boolean isFinished() {
                return true;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
                // The listener is told at once, on the calling thread, that all data was read; an
                // IOException from that callback goes to its onError.
                try {
                    listener.onAllDataRead();
                } catch (IOException e) {
                    listener.onError(e);
                }
            }
        };
    }

    public String getParameter(String name) {
        return null;
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public String[] getParameterValues(String name) {
        return null;
    }

    public Map getParameterMap() {
        // A fresh empty map on each call, wrapped so callers cannot add to it.
        return Collections.unmodifiableMap(new HashMap());
    }

    public String getProtocol() {
        return "HTTP/1.1";
    }

    public String getScheme() {
        return "http";
    }

    public String getServerName() {
        return "localhost";
    }

    public int getServerPort() {
        return 80;
    }

    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(""));
    }

    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    public String getRemoteHost() {
        return "localhost";
    }

    public void setAttribute(String name, Object o) {
        if (name == null) {
            return;
        }
        // Setting null removes the name, as the servlet contract says, which also keeps nulls out
        // of the concurrent map.
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }

    public void removeAttribute(String name) {
        if (name != null) {
            attributes.remove(name);
        }
    }

    public Locale getLocale() {
        // The JVM default locale stands in for an Accept-Language header, and getLocales lists
        // only that one.
        return Locale.getDefault();
    }

    public Enumeration getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    public boolean isSecure() {
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return servletContext == null ? null : servletContext.getRequestDispatcher(path);
    }

    public String getRealPath(String path) {
        return servletContext == null ? null : servletContext.getRealPath(path);
    }

    public int getRemotePort() {
        return 0;
    }

    public String getLocalName() {
        return "localhost";
    }

    public String getLocalAddr() {
        return "127.0.0.1";
    }

    public int getLocalPort() {
        return 80;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public AsyncContext startAsync() {
        // Both startAsync forms throw, in line with isAsyncSupported returning false.
        throw new IllegalStateException("A local component call does not support asynchronous processing.");
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        throw new IllegalStateException("A local component call does not support asynchronous processing.");
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        throw new IllegalStateException("No asynchronous processing was started.");
    }

    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    /**
     * The session of the call, kept with the request only.
     */
    private static final class LocalSession implements HttpSession {
        /**
         * Random at creation; changeSessionId replaces it.
         */
        String id = UUID.randomUUID().toString();
        final long created = System.currentTimeMillis();
        final Map attrs = new ConcurrentHashMap();
        final ServletContext context;
        /**
         * Seconds, as in the servlet API; this class only stores and returns it and never expires
         * the session.
         */
        int maxInactive = 1800;
        /**
         * Set false only by invalidate and read by isNew.
         */
        boolean valid = true;

        LocalSession(ServletContext context) {
            this.context = context;
        }

        public long getCreationTime() {
            return created;
        }

        public String getId() {
            return id;
        }

        /**
         * No access is tracked, so this always equals the creation time.
         */
        public long getLastAccessedTime() {
            return created;
        }

        public ServletContext getServletContext() {
            return context;
        }

        public void setMaxInactiveInterval(int interval) {
            maxInactive = interval;
        }

        public int getMaxInactiveInterval() {
            return maxInactive;
        }

        public HttpSessionContext getSessionContext() {
            return null;
        }

        public Object getAttribute(String name) {
            return name == null ? null : attrs.get(name);
        }

        public Object getValue(String name) {
            return getAttribute(name);
        }

        public Enumeration getAttributeNames() {
            return Collections.enumeration(new java.util.ArrayList(attrs.keySet()));
        }

        public String[] getValueNames() {
            // A snapshot of the names at call time, typed by the String[] given to toArray.
            return (String[]) attrs.keySet().toArray(new String[0]);
        }

        public void setAttribute(String name, Object value) {
            if (name == null) {
                return;
            }
            if (value == null) {
                attrs.remove(name);
            } else {
                attrs.put(name, value);
            }
        }

        public void putValue(String name, Object value) {
            setAttribute(name, value);
        }

        public void removeAttribute(String name) {
            if (name != null) {
                attrs.remove(name);
            }
        }

        public void removeValue(String name) {
            removeAttribute(name);
        }

        public void invalidate() {
            // Drops every attribute and clears the valid flag.
            attrs.clear();
            valid = false;
        }

        public boolean isNew() {
            return valid;
        }
    }
}
