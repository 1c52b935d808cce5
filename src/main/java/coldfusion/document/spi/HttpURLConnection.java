/*
 * A URL connection on the HTTPClient library that applies per-thread settings. Callers store
 * URLConnectionSettings in a ThreadLocal before constructing it. The constructor then sets fixed
 * request headers, a timeout derived from the server's request timeout, and proxy and basic
 * authorization headers. getConnection reads the same thread's settings to pick the proxy. A
 * static block resolves the HTTPClient authorization module class at load time.
 */
package coldfusion.document.spi;

import HTTPClient.HTTPConnection;
import HTTPClient.ProtocolNotSuppException;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class HttpURLConnection extends HTTPClient.HttpURLConnection
{
    /**
     * Holds settings for the current thread only. Nothing in this class clears it, so a value
     * stays until it is overwritten on that thread.
     */
    public static ThreadLocal urlConnSetting = new ThreadLocal();

    public static void setCurrentConnectionSettings(URLConnectionSettings connSettings)
    {
        urlConnSetting.set(connSettings);
    }

    public HttpURLConnection(URL url) 
        throws ProtocolNotSuppException, IOException
    {
        super(url);
        setupConnectionProperties();
        setupAuthorization();
    }

    private void setupConnectionProperties() 
    {
        setInstanceFollowRedirects(true);
        setRequestProperty("Connection", "close");
        setRequestProperty("Accept-Encoding", "deflate;q=0");
        setRequestProperty("TE", "deflate;q=0");


        // connection timeout configuration
        int timeout = defaultTimeOut;
        try
        {
            RuntimeService runtimeService = ServiceFactory.getRuntimeService();
            if(runtimeService.timeoutRequests())
            {
                timeout = (int)runtimeService.getRequestTimeoutLimit();
                timeout = timeout > 0 ? timeout : defaultTimeOut;
            }
        }
        catch(Exception e) {}

        // Converts seconds to milliseconds: a limit of 60 gives 60000, and a limit of 0 falls back
        // to 180 and gives 180000.
        timeout *= 1000;
        con.setTimeout(timeout);

        con.setAllowUserInteraction(false);
    }

    protected HTTPConnection getConnection(URL url) 
        throws ProtocolNotSuppException
    {
        HTTPConnection connection = super.getConnection(url);
        URLConnectionSettings setting = (URLConnectionSettings)urlConnSetting.get();
        if(setting != null)
        {
            connection.setCurrentProxy(setting.getProxyHost(), setting.getProxyPort());
        }
        return connection;
    }

    private void setupAuthorization()
    {
        URLConnectionSettings setting = (URLConnectionSettings)urlConnSetting.get();
        // With no settings on this thread, no proxy, authorization or user-agent headers are added
        // and the authorization module stays in place.
        if(setting == null)
        {
            return;
        }

        String socketEncoding = RuntimeServiceImpl.getDefaultCharset();

        String proxyUser = setting.getProxyUser();

        con.removeModule(auth_mod);

        if(proxyUser != null)
        {
            String proxyPassword = setting.getProxyPassword();
            // A proxy user without a password is sent alone, with no colon. With user u and
            // password p, the text u:p is encoded in the default charset.
            String auth = proxyPassword == null ? proxyUser : proxyUser + ":" + proxyPassword;
            try
            {
                setRequestProperty("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes(socketEncoding)));
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }

        String userName = setting.getAuthUserName();
        String password = setting.getAuthPassword();
        try
        {
            // Both name and password are required. If the charset is unsupported, the header is
            // silently left out.
            if(userName != null && password != null)
                setRequestProperty("Authorization", "Basic " + Base64Encoder.encode((userName + ":" + password).getBytes(socketEncoding)));
        }
        catch (UnsupportedEncodingException e)
        {
        }

        String userAgent = setting.getUserAgent();
        if(userAgent != null)
        {
           setRequestProperty("User-Agent", userAgent);
        }
    }

    /**
     * Manual check: installs proxy settings for the current thread, fetches a page, prints the
     * body in 1024-byte chunks and then prints the content length.
     */
    public static void main(String args[]) throws Exception
    {
      URLConnectionSettings settings = new URLConnectionSettings();
      settings.setProxyHost("203.0.113.10");
      settings.setProxyPort(8081);
      settings.setProxyUser ("administrator");
      settings.setProxyPassword("PROXY_PASSWORD");
      HttpURLConnection.setCurrentConnectionSettings(settings);
      URL url = new URL("http://www.rediff.com");

      HttpURLConnection conn = new HttpURLConnection (url);
      
      conn.connect();
      int length = conn.getContentLength();
      InputStream in = conn.getInputStream();
      byte[] bytes = new byte[1024];
      int read = 0;
      while ((read=in.read(bytes)) != -1)
      {
        System.out.println(new String(bytes, 0, read));
      }
      
      System.out.println("length = " + length);
    }

    private static Class auth_mod = null;
    private static int defaultTimeOut = 180;
    static
    {
        try
        {
            auth_mod = Class.forName("HTTPClient.AuthorizationModule");
        }
        catch(ClassNotFoundException cnfe)
        {
            // Rethrown as an Error, so if the module class is missing, this class fails to
            // initialize.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
