/*
 * Collects the metric values of one sample, under its type and the id of the instance it came
 * from. put, get and getMetrics lock on the object, and getMetrics hands out a copy that callers
 * can walk while other threads keep adding values.
 */
package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sample of server metrics not tied to a request (system, network, JVM), by metric name.
 */
public class NonRequestData
{
    private String type;
    /**
     * Taken when the object is built, so a sample meant for another moment needs setTimeStamp.
     */
    private long timeStamp = System.currentTimeMillis();
    private String instanceId;
    /**
     * Insertion-ordered, so metrics come back in the order first put; putting an existing name
     * replaces its value in place.
     */
    private final Map<String, Object> metrics = new LinkedHashMap<String, Object>();

    public NonRequestData()
    {
    }

    public NonRequestData(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public synchronized void put(String metric, Object value)
    {
        metrics.put(metric, value);
    }

    public synchronized Object get(String metric)
    {
        return metrics.get(metric);
    }

    public synchronized Map<String, Object> getMetrics()
    {
        return new LinkedHashMap<String, Object>(metrics);
    }
}
