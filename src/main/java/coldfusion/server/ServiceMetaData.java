/*
 * Holds a read-only record of one service's name, class name, status code, start time and
 * properties, and turns the numeric status into a word for display; toString combines name, class
 * and that word.
 */
package coldfusion.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot describing a service: its name, implementing class, status and properties.
 */
public class ServiceMetaData implements Serializable
{
    private final String name;
    private final String className;
    private final int status;
    private final Date startTime;
    private final Map properties;

    public ServiceMetaData(String name, String className, int status, Date startTime, Map properties)
    {
        this.name = name;
        this.className = className;
        this.status = status;
        this.startTime = startTime;
        // The given map is copied into a LinkedHashMap, so later changes to the caller's map do
        // not show here and its iteration order is kept; the copy is read-only, and null becomes
        // an empty map.
        this.properties = properties == null
                ? Collections.EMPTY_MAP
                : Collections.unmodifiableMap(new LinkedHashMap(properties));
    }

    public String getName()
    {
        return name;
    }

    public String getClassName()
    {
        return className;
    }

    public int getStatus()
    {
        return status;
    }

    public String getStatusName()
    {
        return statusName(status);
    }

    /**
     * When the service last started, or null if it never did.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    public Map getProperties()
    {
        return properties;
    }

    public static String statusName(int status)
    {
        switch (status)
        {
            case Service.STARTING: return "starting";
            case Service.STARTED: return "started";
            case Service.STOPPING: return "stopping";
            case Service.STOPPED: return "stopped";
            case Service.FAILED: return "failed";
            // Any code other than the five Service constants maps to "unknown" rather than
            // throwing.
            default: return "unknown";
        }
    }

    public String toString()
    {
        return name + " (" + className + ") " + getStatusName();
    }
}
