/*
 * Holds the settings for reaching the monitoring store in plain mutable fields that the setters
 * fill and the getters return unchanged. getUrl is the only derived value, joining the protocol,
 * host and port.
 */
package coldfusion.monitor.beans;

/**
 * How to reach the monitoring store: host, port, protocol and credentials, with the address of
 * its dashboard.
 */
public class ESDetails
{
    private String host;
    private int port;
    /**
     * When true, getUrl starts with the https scheme instead of http.
     */
    private boolean ssl;
    private String username;
    private String password;
    private String dashboardUrl;

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isSsl()
    {
        return ssl;
    }

    public void setSsl(boolean ssl)
    {
        this.ssl = ssl;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDashboardUrl()
    {
        return dashboardUrl;
    }

    public void setDashboardUrl(String dashboardUrl)
    {
        this.dashboardUrl = dashboardUrl;
    }

    /**
     * The store's base address, such as "http://localhost:9200".
     */
    public String getUrl()
    {
        // Built afresh on each call, so it always reflects the latest setters and adds no path or
        // trailing slash; a host never set shows as the text "null" and an unset port as ":0".
        return (ssl ? "https://" : "http://") + host + ":" + port;
    }
}
