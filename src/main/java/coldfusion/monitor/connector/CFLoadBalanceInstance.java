/*
 * One back-end instance of a load-balanced site, read from JSON, with fields unknown to this class
 * skipped instead of failing the read. ConnectorData keeps a list of these for each site.
 */
package coldfusion.monitor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One server instance behind a load-balancing web server connector, with its load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CFLoadBalanceInstance
{
    private String instanceName;
    private String instanceId;
    private String host;
    private int port;
    private int instanceBusy;
    /**
     * Like instanceBusy, this defaults to zero when the JSON lacks it, so a caller dividing busy
     * by pool size has to check for zero first.
     */
    private int instancePoolSize;

    public String getInstanceName()
    {
        return instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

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

    /**
     * Connections of the connector busy on this instance.
     */
    public int getInstanceBusy()
    {
        return instanceBusy;
    }

    public void setInstanceBusy(int instanceBusy)
    {
        this.instanceBusy = instanceBusy;
    }

    public int getInstancePoolSize()
    {
        return instancePoolSize;
    }

    public void setInstancePoolSize(int instancePoolSize)
    {
        this.instancePoolSize = instancePoolSize;
    }
}
