package coldfusion.document;

import coldfusion.document.spi.URLConnectionSettings;

import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CFContentLoader extends ContentLoader {
    private Proxy proxy;
    private URLConnectionSettings connSettings;
    /**
     * Read once when the class loads. The property must be "true" (any case) before then to take
     * effect.
     */
    private static boolean useIce = Boolean.getBoolean("coldfusion.document.useIceHttpConnection");

    public CFContentLoader(URL url, String contentType, Proxy _proxy,
            URLConnectionSettings _connSettings) {
        super(url, contentType);
        init(_proxy, _connSettings);
    }

    /**
     * Shared by every constructor. Stores the proxy and settings as given.
     */
    private void init(Proxy _proxy, URLConnectionSettings _connSettings) {
        proxy = _proxy;
        connSettings = _connSettings;
    }

    public CFContentLoader(String url, String contentType, Proxy _proxy,
            URLConnectionSettings _connSettings) {
        super(url, contentType);
        init(_proxy, _connSettings);
    }

    public CFContentLoader(URL base, String loc, String contentType, Proxy _proxy,
            URLConnectionSettings _connSettings) {
        super(base, loc, contentType);
        init(_proxy, _connSettings);
    }

    /**
     * Constructs a new <code>ContentLoader</code> given a
     * <code>URLConnection</code> to load the initial content.
     * 
     * @param connection
     *            the connection to initially load the content
     * @param contentType
     *            the content type
     */

    public CFContentLoader(URLConnection connection, String contentType,
            Proxy _proxy, URLConnectionSettings _connSettings) {
        super(connection, contentType);
        init(_proxy, _connSettings);
    }

    /**
     * Constructs a new <code>ContentLoader</code> with the specified
     * <code>InputStream</code> and <code>URL</code> context.
     * 
     * @param base
     *            the context within which to resolve relative URLs
     * @param input
     *            the <code>InputStream</code> to read from
     * @param contentType
     *            the content type
     */
    public CFContentLoader(URL base, InputStream input, String contentType,
            Proxy _proxy, URLConnectionSettings _connSettings) {
        super(base, input, contentType);
        init(_proxy, _connSettings);
    }

    /**
     * Opens a connection for the URL. For HTTP URLs with a proxy or
     * user authorization, an ice or coldfusion.document.spi.HttpURLConnection
     * is used; otherwise the superclass implementation is called.
     * 
     * @throws IOException
     */
    protected URLConnection openConnection(URL url) throws IOException {
        String protocol = url.getProtocol();

        // Only plain http is rerouted. https always uses the superclass, even with a proxy or
        // credentials. When proxy is null, connSettings must be non-null.
        if (protocol.equalsIgnoreCase("http")
                && (proxy != null || connSettings.getAuthUserName() != null)) {
            if (useIce) {
                // The ice connection receives only the proxy. Credentials in connSettings are not
                // applied on this path.
                URLConnection conn = new HttpURLConnection(url);
                if (proxy != null) {
                    ((HttpURLConnection) conn).setProxy(proxy);
                }
                return conn;
            } else {
                // Settings must be set before the connection is constructed.
                coldfusion.document.spi.HttpURLConnection.setCurrentConnectionSettings(connSettings);
                return new coldfusion.document.spi.HttpURLConnection(url);
            }
        }
        return super.openConnection(url);
    }
}
