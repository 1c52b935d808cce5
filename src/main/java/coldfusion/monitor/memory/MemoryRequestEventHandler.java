package coldfusion.monitor.memory;

import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.ThreadEvent;

/**
 * Event handler that passes completed request and thread events to the memory monitor.
 */
public class MemoryRequestEventHandler extends AbstractRequestMonitorEventHandler
{
    /**
     * This is resolved once when the class loads, so every handler instance records into the same
     * MemoryMonitor.
     */
    static MemoryMonitor memoryMonitor = monitoringService.getMemoryMonitor();

    public void onRequestComplete(RequestEvent event)
    {
        memoryMonitor.record(event);
    }

    public void onThreadEnd(ThreadEvent event)
    {
        memoryMonitor.record(event);
    }
}
