/*
 * Gives cfthreads a request they can keep reading after the request that spawned them has ended.
 * Until onRequestEnd runs, every getter and attribute call goes to the wrapped container request.
 * onRequestEnd then fills a Copy once and publishes it through the volatile copy field, and from
 * then on each getter reads only that Copy. Each getter reads the field once into a local, so a
 * single call answers wholly from either the copy or the container request. Attribute writes made
 * after the end go to the Copy's own map, which is locked on its own monitor, so threads still
 * share attributes with one another.
 */
package coldfusion.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The request as cfthreads see it. While the request runs every call goes to the container's
 * request; when the request ends, onRequestEnd copies what the threads may still read (request
 * line, client, headers, parameters, cookies, attributes) and from then on answers from that copy,
 * since the container reuses its request object.
 */
public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper
{
    /**
     * Null while the request runs. onRequestEnd sets it once, under this object's monitor, and
     * nothing clears it. It is volatile so every thread sees the switch without taking a lock.
     */
    private volatile Copy copy;

    public HttpServletRequestWrapper(HttpServletRequest request)
    {
        super(request);
    }

    /**
     * Takes the copy; later calls no longer reach the container's request.
     */
    public synchronized void onRequestEnd()
    {
        // Only the first call takes the copy; later calls find the field set and return, so the
        // snapshot is never retaken from a request object the container may already be using
        // again.
        if (copy == null)
        {
            // Filled in a local and published only after take returns or fails, so no reader ever
            // sees a half-filled Copy through the field.
            Copy c = new Copy();
            try
            {
                // take reads in a fixed order, so if the container request throws part way, every
                // field after that point keeps its Copy default (null strings, ports 0, content
                // length -1, JVM default locale, empty lists and maps).
                c.take((HttpServletRequest) getRequest());
            }
            catch (RuntimeException recycled)
            {
                // Whatever was read before the container gave up the request is kept.
            }
            // Published even after a failure, so the wrapper stops reaching the container request
            // in every case.
            copy = c;
        }
    }

    public boolean isRequestEnded()
    {
        // True from the moment onRequestEnd publishes the copy, whether or not take read
        // everything.
        return copy != null;
    }

    /*
     * Request line and client
     */

    public String getMethod()
    {
        // One volatile read into a local, so the test and the field access see the same Copy.
        Copy c = copy;
        return c != null ? c.method : super.getMethod();
    }

    public String getRequestURI()
    {
        Copy c = copy;
        return c != null ? c.requestURI : super.getRequestURI();
    }

    public StringBuffer getRequestURL()
    {
        Copy c = copy;
        // A new StringBuffer on each call, because callers may append to it; a null URL in the
        // copy gives an empty buffer rather than null.
        return c != null ? new StringBuffer(c.requestURL == null ? "" : c.requestURL) : super.getRequestURL();
    }

    public String getQueryString()
    {
        Copy c = copy;
        return c != null ? c.queryString : super.getQueryString();
    }

    public String getContextPath()
    {
        Copy c = copy;
        return c != null ? c.contextPath : super.getContextPath();
    }

    public String getServletPath()
    {
        Copy c = copy;
        return c != null ? c.servletPath : super.getServletPath();
    }

    public String getPathInfo()
    {
        Copy c = copy;
        return c != null ? c.pathInfo : super.getPathInfo();
    }

    public String getPathTranslated()
    {
        Copy c = copy;
        return c != null ? c.pathTranslated : super.getPathTranslated();
    }

    public String getProtocol()
    {
        Copy c = copy;
        return c != null ? c.protocol : super.getProtocol();
    }

    public String getScheme()
    {
        Copy c = copy;
        return c != null ? c.scheme : super.getScheme();
    }

    public String getServerName()
    {
        Copy c = copy;
        return c != null ? c.serverName : super.getServerName();
    }

    public int getServerPort()
    {
        Copy c = copy;
        return c != null ? c.serverPort : super.getServerPort();
    }

    public boolean isSecure()
    {
        Copy c = copy;
        return c != null ? c.secure : super.isSecure();
    }

    public String getRemoteAddr()
    {
        Copy c = copy;
        return c != null ? c.remoteAddr : super.getRemoteAddr();
    }

    public String getRemoteHost()
    {
        Copy c = copy;
        return c != null ? c.remoteHost : super.getRemoteHost();
    }

    public int getRemotePort()
    {
        Copy c = copy;
        return c != null ? c.remotePort : super.getRemotePort();
    }

    public String getRemoteUser()
    {
        Copy c = copy;
        return c != null ? c.remoteUser : super.getRemoteUser();
    }

    public String getAuthType()
    {
        Copy c = copy;
        return c != null ? c.authType : super.getAuthType();
    }

    public String getCharacterEncoding()
    {
        Copy c = copy;
        return c != null ? c.characterEncoding : super.getCharacterEncoding();
    }

    public String getContentType()
    {
        Copy c = copy;
        return c != null ? c.contentType : super.getContentType();
    }

    public int getContentLength()
    {
        Copy c = copy;
        return c != null ? c.contentLength : super.getContentLength();
    }

    public Locale getLocale()
    {
        Copy c = copy;
        return c != null ? c.locale : super.getLocale();
    }

    public Enumeration getLocales()
    {
        Copy c = copy;
        // A fresh enumeration over the copied list. If take failed before the locales, this is
        // empty even though getLocale still returns the JVM default.
        return c != null ? Collections.enumeration(c.locales) : super.getLocales();
    }

    public Cookie[] getCookies()
    {
        Copy c = copy;
        if (c != null)
        {
            // The array is cloned so a caller replacing entries cannot change what other threads
            // see; the Cookie objects inside are the same ones.
            return c.cookies == null ? null : c.cookies.clone();
        }
        return super.getCookies();
    }

    /*
     * Headers
     */

    public String getHeader(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            // Headers are stored under lower-cased names, so the lookup ignores case: a stored
            // "Content-Type" answers "content-type" too. take never stores a null key, so a null
            // name yields null.
            List values = (List) c.headers.get(name == null ? null : name.toLowerCase());
            // A header that is present but has no values answers null, the same as a missing one;
            // otherwise the first value is returned.
            return values == null || values.isEmpty() ? null : (String) values.get(0);
        }
        return super.getHeader(name);
    }

    public Enumeration getHeaders(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            List values = (List) c.headers.get(name == null ? null : name.toLowerCase());
            // A missing header gives an empty enumeration, not null.
            return Collections.enumeration(values == null ? Collections.EMPTY_LIST : values);
        }
        return super.getHeaders(name);
    }

    public Enumeration getHeaderNames()
    {
        Copy c = copy;
        // Names keep the case and order in which the container listed them, unlike the lower-cased
        // keys of the headers map.
        return c != null ? Collections.enumeration(c.headerNames) : super.getHeaderNames();
    }

    public int getIntHeader(String name)
    {
        if (copy != null)
        {
            // Goes through getHeader against the copy. A missing header gives -1, " 42 " gives 42
            // after trim, and a non-numeric value throws NumberFormatException from parseInt.
            String value = getHeader(name);
            return value == null ? -1 : Integer.parseInt(value.trim());
        }
        return super.getIntHeader(name);
    }

    public long getDateHeader(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            // These longs were produced during take by the container's own getDateHeader, so only
            // headers that it accepted as dates are present.
            Long value = (Long) c.dateHeaders.get(name == null ? null : name.toLowerCase());
            if (value != null)
            {
                return value.longValue();
            }
            // With no stored date, an absent header gives -1. A header that exists but was not
            // parsed as a date throws IllegalArgumentException, as the servlet API does for such
            // headers.
            if (getHeader(name) == null)
            {
                return -1;
            }
            throw new IllegalArgumentException("Header " + name + " is not a date");
        }
        return super.getDateHeader(name);
    }

    /*
     * Parameters
     */

    public String getParameter(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            // Parameters are looked up by their exact name, with no case folding, unlike headers.
            String[] values = (String[]) c.parameters.get(name);
            return values == null || values.length == 0 ? null : values[0];
        }
        return super.getParameter(name);
    }

    public String[] getParameterValues(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            String[] values = (String[]) c.parameters.get(name);
            // The array is cloned so callers cannot alter the values other threads read.
            return values == null ? null : values.clone();
        }
        return super.getParameterValues(name);
    }

    public Map getParameterMap()
    {
        Copy c = copy;
        // A read-only view: put and remove fail, and its values are the same arrays that
        // getParameter reads.
        return c != null ? Collections.unmodifiableMap(c.parameters) : super.getParameterMap();
    }

    public Enumeration getParameterNames()
    {
        Copy c = copy;
        // Names come in the order of the container's parameter map, which the LinkedHashMap in
        // Copy keeps.
        return c != null ? Collections.enumeration(c.parameters.keySet()) : super.getParameterNames();
    }

    /*
     * Attributes, kept live in the copy
     */

    public Object getAttribute(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            // Attributes stay writable after the end, so every access locks the copy's attribute
            // map, which is a plain HashMap.
            synchronized (c.attributes)
            {
                return c.attributes.get(name);
            }
        }
        return super.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        Copy c = copy;
        if (c != null)
        {
            synchronized (c.attributes)
            {
                // The names are snapshotted under the lock, so iterating the enumeration later
                // cannot race with setAttribute.
                return Collections.enumeration(new ArrayList(c.attributes.keySet()));
            }
        }
        return super.getAttributeNames();
    }

    public void setAttribute(String name, Object value)
    {
        Copy c = copy;
        if (c != null)
        {
            synchronized (c.attributes)
            {
                // A null value removes the attribute, following the servlet rule that
                // setAttribute(name, null) acts as removeAttribute.
                if (value == null)
                {
                    c.attributes.remove(name);
                }
                else
                {
                    c.attributes.put(name, value);
                }
            }
            return;
        }
        // Before the end the write must reach the container request, but onRequestEnd may be
        // copying at that moment. Locking this object, which onRequestEnd also holds, means the
        // write either happens before the copy and is copied, or sees the copy already set.
        synchronized (this)
        {
            if (copy == null)
            {
                super.setAttribute(name, value);
                return;
            }
        }
        // The copy appeared between the first check and the lock. Calling again now takes the copy
        // branch, so the recursion goes at most one level deep.
        setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        Copy c = copy;
        if (c != null)
        {
            synchronized (c.attributes)
            {
                c.attributes.remove(name);
            }
            return;
        }
        synchronized (this)
        {
            if (copy == null)
            {
                super.removeAttribute(name);
                return;
            }
        }
        // Same race as in setAttribute: the repeated call removes the name from the copy.
        removeAttribute(name);
    }

    /**
     * What the request held when it ended.
     */
    private static final class Copy
    {
        /**
         * Every field is written only by take and read only after the copy is published.
         */
        String method, requestURI, requestURL, queryString, contextPath, servletPath, pathInfo, pathTranslated;
        String protocol, scheme, serverName, remoteAddr, remoteHost, remoteUser, authType;
        String characterEncoding, contentType;
        /**
         * contentLength starts at -1, the servlet value for unknown, so a take that fails before
         * reading it still reports unknown.
         */
        int serverPort, remotePort, contentLength = -1;
        boolean secure;
        /**
         * Kept when take fails before reading the locale, so getLocale never returns null in that
         * case.
         */
        Locale locale = Locale.getDefault();
        List locales = new ArrayList();
        Cookie[] cookies;
        /**
         * Lower-cased header name to a List of its values.
         */
        final Map headers = new HashMap();
        final List headerNames = new ArrayList();
        /**
         * Lower-cased header name to a Long of milliseconds, only for headers the container parsed
         * as dates.
         */
        final Map dateHeaders = new HashMap();
        /**
         * LinkedHashMap so getParameterNames keeps the container's order.
         */
        final Map parameters = new LinkedHashMap();
        /**
         * The only part that changes after publication; guarded by its own monitor.
         */
        final Map attributes = new HashMap();

        void take(HttpServletRequest r)
        {
            method = r.getMethod();
            requestURI = r.getRequestURI();
            StringBuffer url = r.getRequestURL();
            // Stored as a String so each getRequestURL call can build a new buffer from it.
            requestURL = url == null ? null : url.toString();
            queryString = r.getQueryString();
            contextPath = r.getContextPath();
            servletPath = r.getServletPath();
            pathInfo = r.getPathInfo();
            pathTranslated = r.getPathTranslated();
            protocol = r.getProtocol();
            scheme = r.getScheme();
            serverName = r.getServerName();
            serverPort = r.getServerPort();
            secure = r.isSecure();
            remoteAddr = r.getRemoteAddr();
            remoteHost = r.getRemoteHost();
            remotePort = r.getRemotePort();
            remoteUser = r.getRemoteUser();
            authType = r.getAuthType();
            characterEncoding = r.getCharacterEncoding();
            contentType = r.getContentType();
            contentLength = r.getContentLength();
            locale = r.getLocale();
            // Null enumerations are tolerated here and in the loops below; they leave the
            // collection empty.
            for (Enumeration e = r.getLocales(); e != null && e.hasMoreElements();)
            {
                locales.add(e.nextElement());
            }
            Cookie[] c = r.getCookies();
            cookies = c == null ? null : c.clone();
            for (Enumeration names = r.getHeaderNames(); names != null && names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                headerNames.add(name);
                List values = new ArrayList();
                for (Enumeration v = r.getHeaders(name); v != null && v.hasMoreElements();)
                {
                    values.add(v.nextElement());
                }
                // If two names differ only in case, the later one's values replace the earlier
                // one's under the shared key, while both names stay in headerNames.
                headers.put(name.toLowerCase(), values);
                try
                {
                    // The container throws IllegalArgumentException for a header that is not a
                    // date; the catch keeps that header as text only.
                    long date = r.getDateHeader(name);
                    if (date != -1)
                    {
                        dateHeaders.put(name.toLowerCase(), new Long(date));
                    }
                }
                catch (IllegalArgumentException notADate)
                {
                    // Read as text only.
                }
            }
            Map params = r.getParameterMap();
            if (params != null)
            {
                // putAll copies the entries, but the String[] values are the same arrays held by
                // the container's map.
                parameters.putAll(params);
            }
            for (Enumeration names = r.getAttributeNames(); names != null && names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                // The attributes are read last, so a failure in any earlier step leaves this map
                // empty.
                attributes.put(name, r.getAttribute(name));
            }
        }
    }
}
