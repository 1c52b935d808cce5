package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * A monitoring event of a request, carrying the request's monitor data.
 */
public class RequestEvent
{
    private final RequestMonitorData requestMonitorData;
    private final long timeStamp = System.currentTimeMillis();

    public RequestEvent(RequestMonitorData requestMonitorData)
    {
        this.requestMonitorData = requestMonitorData;
    }

    public RequestMonitorData getRequestMonitorData()
    {
        return requestMonitorData;
    }

    /**
     * When the event was raised, in milliseconds.
     */
    public long getTimeStamp()
    {
        return timeStamp;
    }
}
