package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Scope;

/**
 * Start or end of a cfthread. The monitor data is the thread's own; the spawned template and
 * line locate the cfthread tag.
 */
public class ThreadEvent extends RequestEvent
{
    private final String threadName;
    private final String spawnedTemplate;
    private final int lineNo;
    private final Scope threadScope;
    private final Scope threadLocalScope;

    public ThreadEvent(RequestMonitorData rmd, String threadName, String spawnedTemplate, int lineNo, Scope threadScope,
            Scope threadLocalScope)
    {
        super(rmd);
        this.threadName = threadName;
        this.spawnedTemplate = spawnedTemplate;
        this.lineNo = lineNo;
        this.threadScope = threadScope;
        this.threadLocalScope = threadLocalScope;
    }

    public String getThreadName()
    {
        return threadName;
    }

    public String getSpawnedTemplate()
    {
        return spawnedTemplate;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    /**
     * The THREAD scope of the cfthread.
     */
    public Scope getThreadScope()
    {
        return threadScope;
    }

    /**
     * The thread's local scope; null until the thread body has run.
     */
    public Scope getThreadLocalScope()
    {
        return threadLocalScope;
    }
}
