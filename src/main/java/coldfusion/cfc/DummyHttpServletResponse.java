/*
 * Keeps in memory everything a servlet-style call would send to a client: body bytes, status,
 * status message, headers and cookies. Output goes through either the output stream or the writer,
 * never both, and both end in one byte buffer. The content getters flush the writer first, so
 * characters it still holds are included. Headers are looked up by lower-cased name. sendError,
 * sendRedirect and flushBuffer mark the response committed, after which sendError, sendRedirect,
 * resetBuffer and reset throw IllegalStateException.
 */
package coldfusion.cfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a component call that no client made. What the call writes, its status,
 * headers and cookies are kept here for the caller to read (getContentAsString, getStatus...).
 */
public class DummyHttpServletResponse implements HttpServletResponse {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Each value is an Object[] of {the name as last set, a List of String values}, keyed by the
     * lower-cased name, so lookups ignore case and getHeaderNames lists names in the order each
     * was first added.
     */
    private final Map headers = new LinkedHashMap();
    private final List cookies = new ArrayList();
    /**
     * Encodes the writer's characters and decodes getContentAsString, so the two always agree.
     */
    private String characterEncoding = "UTF-8";
    private String contentType;
    private Locale locale = Locale.getDefault();
    private int status = SC_OK;
    private String statusMessage;
    private int bufferSize = 8192;
    private boolean committed;
    private PrintWriter writer;
    private ServletOutputStream stream;

    public DummyHttpServletResponse() {
    }

    public byte[] getContentAsByteArray() {
        // The writer buffers characters; without this flush, text written since the last flush
        // would be missing from the result.
        flushWriter();
        return body.toByteArray();
    }

    public String getContentAsString() throws UnsupportedEncodingException {
        flushWriter();
        return body.toString(characterEncoding);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * A read-only view, so cookies added later still show through it.
     */
    public List getCookies() {
        return Collections.unmodifiableList(cookies);
    }

    private void flushWriter() {
        if (writer != null) {
            writer.flush();
        }
    }

    /*
     * HttpServletResponse
     */

    public void addCookie(Cookie cookie) {
        if (cookie != null) {
            cookies.add(cookie);
        }
    }

    public boolean containsHeader(String name) {
        return name != null && headers.containsKey(name.toLowerCase());
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    public void sendError(int sc, String msg) throws IOException {
        checkNotCommitted();
        // No error page is written to the body; only the code and message are kept for the caller.
        status = sc;
        statusMessage = msg;
        committed = true;
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    public void sendRedirect(String location) throws IOException {
        checkNotCommitted();
        // SC_FOUND is 302; the location is stored as given, not made absolute.
        status = SC_FOUND;
        setHeader("Location", location);
        committed = true;
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, httpDate(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, httpDate(date));
    }

    public synchronized void setHeader(String name, String value) {
        if (name == null) {
            return;
        }
        List values = new ArrayList();
        if (value != null) {
            values.add(value);
        }
        // Replaces every earlier value under this name. A null value leaves the header present
        // with no values, so containsHeader returns true while getHeader returns null.
        headers.put(name.toLowerCase(), new Object[] { name, values });
        // Routes the value through setContentType so that a charset in it changes the encoding.
        if ("content-type".equalsIgnoreCase(name)) {
            setContentType(value);
        }
    }

    public synchronized void addHeader(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        Object[] entry = (Object[]) headers.get(name.toLowerCase());
        // The first value for a name goes through setHeader, which also picks up the Content-Type
        // handling.
        if (entry == null) {
            setHeader(name, value);
        } else {
            ((List) entry[1]).add(value);
        }
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setStatus(int sc) {
        status = sc;
    }

    public void setStatus(int sc, String sm) {
        status = sc;
        statusMessage = sm;
    }

    public int getStatus() {
        return status;
    }

    public synchronized String getHeader(String name) {
        Object[] entry = name == null ? null : (Object[]) headers.get(name.toLowerCase());
        if (entry == null || ((List) entry[1]).isEmpty()) {
            return null;
        }
        return (String) ((List) entry[1]).get(0);
    }

    public synchronized Collection getHeaders(String name) {
        Object[] entry = name == null ? null : (Object[]) headers.get(name.toLowerCase());
        // A copy, so callers cannot change the stored values; an unknown or null name gives an
        // empty list.
        return entry == null ? new ArrayList() : new ArrayList((List) entry[1]);
    }

    public synchronized Collection getHeaderNames() {
        List names = new ArrayList();
        for (java.util.Iterator it = headers.values().iterator(); it.hasNext();) {
            names.add(((Object[]) it.next())[0]);
        }
        return names;
    }

    /*
     * ServletResponse
     */

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized ServletOutputStream getOutputStream() {
        // The stream and the writer exclude each other, as in a real response.
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called for this response.");
        }
        if (stream == null) {
            // Created once and then reused; writes go straight into body with no buffering of
            // their own.
            stream = new ServletOutputStream() {
                public void write(int b) {
                    body.write(b);
                }

                public void write(byte[] b, int off, int len) {
                    body.write(b, off, len);
                }

                public boolean isReady() {
                    return true;
                }

                // isReady is always true, so the listener is told at once. An IOException from
                // onWritePossible is passed to onError.
                public void setWriteListener(WriteListener listener) {
                    try {
                        listener.onWritePossible();
                    } catch (IOException e) {
                        listener.onError(e);
                    }
                }
            };
        }
        return stream;
    }

    public synchronized PrintWriter getWriter() throws UnsupportedEncodingException {
        if (stream != null) {
            throw new IllegalStateException("getOutputStream() has already been called for this response.");
        }
        if (writer == null) {
            // The writer is fixed to the encoding in force at this first call.
            writer = new PrintWriter(new OutputStreamWriter(body, characterEncoding));
        }
        return writer;
    }

    public void setCharacterEncoding(String charset) {
        // Ignored once the writer exists, because it already encodes with the old charset.
        if (charset != null && writer == null) {
            characterEncoding = charset;
        }
    }

    public void setContentLength(int len) {
        setIntHeader("Content-Length", len);
    }

    public void setContentLengthLong(long len) {
        setHeader("Content-Length", String.valueOf(len));
    }

    public void setContentType(String type) {
        contentType = type;
        if (type != null) {
            // For "text/html; Charset=\"UTF-16\"", the lower-cased search finds "charset=". The 8
            // characters after its start are skipped, and trimming and removing quotes give
            // UTF-16.
            int i = type.toLowerCase().indexOf("charset=");
            if (i != -1) {
                setCharacterEncoding(type.substring(i + 8).trim().replace("\"", ""));
            }
        }
    }

    public void setBufferSize(int size) {
        // Only stored and reported back; body grows without any limit.
        bufferSize = size;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void flushBuffer() {
        flushWriter();
        committed = true;
    }

    public void resetBuffer() {
        checkNotCommitted();
        flushWriter();
        // The writer or stream stays in place, so later writes start again at an empty body.
        body.reset();
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * The encoding, locale, buffer size and the chosen writer or stream survive a reset.
     */
    public synchronized void reset() {
        resetBuffer();
        headers.clear();
        cookies.clear();
        status = SC_OK;
        statusMessage = null;
        contentType = null;
    }

    public void setLocale(Locale loc) {
        if (loc != null) {
            locale = loc;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("The response has already been committed.");
        }
    }

    private static String httpDate(long date) {
        // Builds a new formatter on every call, so no formatter instance is shared. For example, 0
        // formats as "Thu, 01 Jan 1970 00:00:00 GMT".
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(date));
    }
}
