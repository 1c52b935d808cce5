/*
 * A site's load report as read from the connector's JSON, with unknown fields skipped.
 * getConnectorLoad works out the busy share when the report leaves it out. The setter never leaves
 * the per-instance list null, so callers can iterate it without checking.
 */
package coldfusion.monitor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A load report of a web server connector for one site: how busy the site is and, when the
 * connector balances the site over several instances, the load of each.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorData
{
    private String siteName;
    private String clusterId;
    /**
     * Defaults to the moment the object is built, so a report without its own time stamp carries
     * the time it was read.
     */
    private long timeStamp = System.currentTimeMillis();
    private int siteBusy;
    private int sitePoolSize;
    /**
     * -1 means the load was not reported; any negative value set later also makes getConnectorLoad
     * compute the share itself.
     */
    private double connectorLoad = -1;
    private boolean loadBalanced;
    private List<CFLoadBalanceInstance> siteInstances = new ArrayList<CFLoadBalanceInstance>();

    public String getSiteName()
    {
        return siteName;
    }

    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public int getSiteBusy()
    {
        return siteBusy;
    }

    public void setSiteBusy(int siteBusy)
    {
        this.siteBusy = siteBusy;
    }

    public int getSitePoolSize()
    {
        return sitePoolSize;
    }

    public void setSitePoolSize(int sitePoolSize)
    {
        this.sitePoolSize = sitePoolSize;
    }

    /**
     * The busy share of the site (0 to 1): as reported, or busy over pool size.
     */
    public double getConnectorLoad()
    {
        if (connectorLoad >= 0)
        {
            return connectorLoad;
        }
        // For example, 3 busy in a pool of 12 gives 0.25; the cast keeps the fraction, which int
        // division would cut to 0. A pool size of zero or less gives 0 rather than dividing by
        // zero.
        return sitePoolSize > 0 ? (double) siteBusy / sitePoolSize : 0;
    }

    public void setConnectorLoad(double connectorLoad)
    {
        this.connectorLoad = connectorLoad;
    }

    public boolean isLoadBalanced()
    {
        return loadBalanced;
    }

    public void setLoadBalanced(boolean loadBalanced)
    {
        this.loadBalanced = loadBalanced;
    }

    public List<CFLoadBalanceInstance> getSiteInstances()
    {
        return siteInstances;
    }

    public void setSiteInstances(List<CFLoadBalanceInstance> siteInstances)
    {
        // A null list, as JSON may carry, is replaced with an empty one; a non-null list is kept
        // as the same object.
        this.siteInstances = siteInstances == null ? new ArrayList<CFLoadBalanceInstance>() : siteInstances;
    }
}
