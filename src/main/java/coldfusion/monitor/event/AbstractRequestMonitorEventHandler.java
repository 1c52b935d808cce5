package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringService;

/**
 * Base of the monitor's event handlers. Each event is ignored unless a subclass overrides it.
 * monitoringService is the service that loaded the handlers into the RequestMonitorEventProcessor.
 */
public abstract class AbstractRequestMonitorEventHandler implements RequestMonitorEventHandler
{
    protected static MonitoringService monitoringService = loadedService();

    private static MonitoringService loadedService()
    {
        Object service = RequestMonitorEventProcessor.getMonitoringService();
        if (!(service instanceof MonitoringService))
        {
            throw new IllegalStateException("Monitoring event handlers need the monitoring service, not " + service);
        }
        return (MonitoringService) service;
    }

    public void onRequestStart(RequestEvent e)
    {
        // not of interest to this handler
    }

    public void onRequestEnd(RequestEvent e)
    {
        // not of interest to this handler
    }

    public void onRequestComplete(RequestEvent e)
    {
        // not of interest to this handler
    }

    public void onThreadStart(ThreadEvent e)
    {
        // not of interest to this handler
    }

    public void onThreadEnd(ThreadEvent e)
    {
        // not of interest to this handler
    }

    public void onFunctionStart(FunctionEvent e)
    {
        // not of interest to this handler
    }

    public void onFunctionEnd(FunctionEvent e)
    {
        // not of interest to this handler
    }

    public void onTagStart(TagEvent e)
    {
        // not of interest to this handler
    }

    public void onTagEnd(TagEvent e)
    {
        // not of interest to this handler
    }

    public void onTemplateChanged(String templatePath)
    {
        // not of interest to this handler
    }
}
