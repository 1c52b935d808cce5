/*
 * A holder of HTTP fetch settings, with only getters, setters and a field-by-field clone. Every
 * field is a String or an int, so a clone shares nothing that can be changed with its original.
 */
package coldfusion.document.spi.core;

import java.io.Serializable;

/**
 * How documents are fetched over HTTP: the proxy and its credentials, the credentials of the server
 * and the user agent sent. Null means not set.
 */
public class URLConnectionSettings implements Cloneable, Serializable
{
    private String proxyHost;
    /**
     * Defaults to 80 when no port is set; the String fields start as null.
     */
    private int proxyPort = 80;
    private String proxyUser;
    private String proxyPassword;
    private String authUserName;
    private String authPassword;
    private String userAgent;

    public String getProxyHost()
    {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser()
    {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword()
    {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

    public String getAuthUserName()
    {
        return authUserName;
    }

    public void setAuthUserName(String authUserName)
    {
        this.authUserName = authUserName;
    }

    public String getAuthPassword()
    {
        return authPassword;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /** A copy that can be changed without touching this one. */
    public Object clone()
    {
        try
        {
            // Copies each field. The Strings cannot change, so setting a field on the copy leaves
            // the original as it was.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since the class implements Cloneable. It becomes an Error rather than
            // a checked exception, so clone needs no throws clause.
            throw new InternalError(e.getMessage());
        }
    }
}
