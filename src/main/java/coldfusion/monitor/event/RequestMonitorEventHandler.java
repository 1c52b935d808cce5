package coldfusion.monitor.event;

/**
 * Receives the monitoring events of requests, cfthreads, functions and tags from the
 * RequestMonitorEventProcessor.
 */
public interface RequestMonitorEventHandler
{
    public void onRequestStart(RequestEvent e);

    /**
     * Raised when the request ends, before onRequestComplete.
     */
    public void onRequestEnd(RequestEvent e);

    /**
     * Raised after every handler has seen onRequestEnd.
     */
    public void onRequestComplete(RequestEvent e);

    public void onThreadStart(ThreadEvent e);

    public void onThreadEnd(ThreadEvent e);

    public void onFunctionStart(FunctionEvent e);

    public void onFunctionEnd(FunctionEvent e);

    public void onTagStart(TagEvent e);

    public void onTagEnd(TagEvent e);

    /**
     * A compiled template was replaced because its source changed.
     */
    public void onTemplateChanged(String templatePath);
}
