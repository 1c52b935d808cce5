/*
 * One connector alert as written to and read from the data store through Jackson. It records which
 * site and instance, in which cluster, the alert state, when it was raised and how busy the site
 * was at that time.
 */
package coldfusion.monitor.connector;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A connector load alert as stored in the data store.
 */
public class ConnectorAlertBean
{
    private String alertState;
    private String siteName;
    private String instanceName;
    private String instanceId;
    private String clusterId;
    /**
     * Both accessors map this field to the same JSON name, so a stored document must use exactly
     * that spelling to be read back or matched by the alert query.
     */
    private long alertTimeStamp;
    private int siteBusy;

    public String getAlertState()
    {
        return alertState;
    }

    public void setAlertState(String alertState)
    {
        this.alertState = alertState;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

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

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    /**
     * Stored under the field name the active-alert query ranges over.
     */
    @JsonProperty("alertTimeStatmp")
    public long getAlertTimeStamp()
    {
        return alertTimeStamp;
    }

    /**
     * Getter and setter carry the same name so that a document written by this class reads back
     * into this field; renaming only one side would drop the value on the round trip.
     */
    @JsonProperty("alertTimeStatmp")
    public void setAlertTimeStamp(long alertTimeStamp)
    {
        this.alertTimeStamp = alertTimeStamp;
    }

    public int getSiteBusy()
    {
        return siteBusy;
    }

    public void setSiteBusy(int siteBusy)
    {
        this.siteBusy = siteBusy;
    }
}
