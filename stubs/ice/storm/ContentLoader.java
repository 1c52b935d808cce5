// Stand-in for the ICEbrowser content API (not available from a registry): where a document comes
// from (a URL, an open connection or a stream) and how it is read. Subclasses choose the connection
// a URL is opened with.
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentLoader {

    private URL url;
    private String location;
    private URL base;
    private URLConnection connection;
    private InputStream input;
    private String contentType;
    private int timeout;
    private int responseCode = -1;
    private final List requestProperties = new ArrayList();

    public ContentLoader(URL url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }

    /** url is the location of the document, resolved when it is loaded. */
    public ContentLoader(String url, String contentType) {
        this.location = url;
        this.contentType = contentType;
    }

    /** loc is resolved against base when the document is loaded. */
    public ContentLoader(URL base, String loc, String contentType) {
        this.base = base;
        this.location = loc;
        this.contentType = contentType;
    }

    public ContentLoader(URLConnection connection, String contentType) {
        this.connection = connection;
        this.url = connection.getURL();
        this.contentType = contentType;
    }

    /** The document is read from input; base resolves its relative links. */
    public ContentLoader(URL base, InputStream input, String contentType) {
        this.base = base;
        this.input = input;
        this.contentType = contentType;
    }

    /** Opens the connection a URL is read through. */
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    /** Connect and read time limit in milliseconds; 0 waits as long as it takes. */
    public void setTimeout(int millis) {
        this.timeout = Math.max(0, millis);
    }

    public int getTimeout() {
        return timeout;
    }

    /** A header sent with the request when a URL is opened. */
    public void setRequestProperty(String name, String value) {
        requestProperties.add(new String[] {name, value});
    }

    /** The location of the document: the URL it was read from, after redirects, or the base. */
    public URL getURL() {
        if (connection != null) {
            return connection.getURL();
        }
        if (url != null) {
            return url;
        }
        try {
            return resolve();
        } catch (MalformedURLException e) {
            return base;
        }
    }

    private URL resolve() throws MalformedURLException {
        if (url == null && location != null) {
            url = base != null ? new URL(base, location) : new URL(location);
        }
        return url != null ? url : base;
    }

    /** The type given to the loader, else the one the connection reports. */
    public String getContentType() {
        if (contentType != null) {
            return contentType;
        }
        return connection != null ? connection.getContentType() : null;
    }

    /** The HTTP status of the response once read; -1 for anything but HTTP. */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The content of the document. For HTTP an error response is read as well; its status is left
     * in getResponseCode().
     */
    public InputStream getInputStream() throws IOException {
        if (input != null) {
            return input;
        }
        if (connection == null) {
            URL u = resolve();
            if (u == null) {
                throw new MalformedURLException("No location to load");
            }
            connection = openConnection(u);
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        for (Iterator it = requestProperties.iterator(); it.hasNext();) {
            String[] p = (String[]) it.next();
            try {
                connection.setRequestProperty(p[0], p[1]);
            } catch (IllegalStateException alreadyConnected) {
                break;
            }
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            responseCode = http.getResponseCode();
            if (responseCode >= 400) {
                InputStream err = http.getErrorStream();
                input = err != null ? err : new ByteArrayInputStream(new byte[0]);
                return input;
            }
        }
        input = connection.getInputStream();
        return input;
    }

    public void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            // the content has been read or given up on
        }
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }
}
