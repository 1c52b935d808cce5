package coldfusion.monitor.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after the task they run, so the monitoring threads never keep the server
 * alive.
 */
public class PmsThreadFactory implements ThreadFactory
{
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public PmsThreadFactory(String name)
    {
        this.name = name;
    }

    public Thread newThread(Runnable r)
    {
        Thread t = new Thread(r, "PMS-" + name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
