// Stand-in for the ICEbrowser network API (not available from a registry): an HTTP connection that
// may go through a proxy; the work is handed on to the JDK's own HTTP connection.
package ice.net;

import ice.net.proxy.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpURLConnection extends java.net.HttpURLConnection {

    private Proxy proxy;
    private java.net.HttpURLConnection delegate;
    // request headers set before the connection is opened: name, value pairs
    private final List headers = new ArrayList();

    public HttpURLConnection(URL url) {
        super(url);
    }

    public void setProxy(Proxy proxy) {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        // Each call is also kept in the list and replayed through addRequestProperty in connect,
        // so a key set twice reaches the server with both values, whereas
        // java.net.HttpURLConnection's setRequestProperty keeps only the last one.
        headers.add(new String[] {key, value});
    }

    public void addRequestProperty(String key, String value) {
        super.addRequestProperty(key, value);
        headers.add(new String[] {key, value});
    }

    public void connect() throws IOException {
        if (connected) {
            return;
        }
        delegate = (java.net.HttpURLConnection) (proxy != null ? url.openConnection(proxy.toProxy()) : url.openConnection());
        delegate.setRequestMethod(getRequestMethod());
        delegate.setInstanceFollowRedirects(getInstanceFollowRedirects());
        delegate.setConnectTimeout(getConnectTimeout());
        delegate.setReadTimeout(getReadTimeout());
        delegate.setDoOutput(getDoOutput());
        delegate.setDoInput(getDoInput());
        delegate.setUseCaches(getUseCaches());
        delegate.setAllowUserInteraction(getAllowUserInteraction());
        if (getIfModifiedSince() != 0) {
            delegate.setIfModifiedSince(getIfModifiedSince());
        }
        for (Iterator it = headers.iterator(); it.hasNext();) {
            String[] h = (String[]) it.next();
            delegate.addRequestProperty(h[0], h[1]);
        }
        delegate.connect();
        connected = true;
    }

    private java.net.HttpURLConnection connection() throws IOException {
        connect();
        return delegate;
    }

    public void disconnect() {
        if (delegate != null) {
            delegate.disconnect();
        }
        connected = false;
    }

    public boolean usingProxy() {
        return proxy != null;
    }

    public InputStream getInputStream() throws IOException {
        return connection().getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection().getOutputStream();
    }

    public InputStream getErrorStream() {
        return delegate == null ? null : delegate.getErrorStream();
    }

    public int getResponseCode() throws IOException {
        return connection().getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection().getResponseMessage();
    }

    public URL getURL() {
        return delegate != null ? delegate.getURL() : url;
    }

    public String getHeaderField(String name) {
        try {
            return connection().getHeaderField(name);
        } catch (IOException e) {
            return null;
        }
    }

    public String getHeaderField(int n) {
        try {
            return connection().getHeaderField(n);
        } catch (IOException e) {
            return null;
        }
    }

    public String getHeaderFieldKey(int n) {
        try {
            return connection().getHeaderFieldKey(n);
        } catch (IOException e) {
            return null;
        }
    }

    public Map getHeaderFields() {
        try {
            return connection().getHeaderFields();
        } catch (IOException e) {
            return java.util.Collections.EMPTY_MAP;
        }
    }
}
