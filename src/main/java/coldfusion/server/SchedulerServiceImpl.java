/*
 * Runs each scheduled Runnable once, after a delay, on a four-thread daemon pool that start
 * creates and stop shuts down. Outside that window, schedule throws IllegalStateException. The
 * pending map keeps each task's not-yet-run futures so that cancel can reach them. Every access to
 * it, including the removal done by a starting run, locks the service instance.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks once at a given time, on a few daemon threads (the mail spooler and the monitors
 * reschedule themselves after each run, so no task runs twice at once).
 */
public class SchedulerServiceImpl extends ServiceBase implements SchedulerService
{
    private ScheduledExecutorService executor;
    /**
     * Holds a list per task, since one Runnable can be scheduled more than once.
     */
    private final Map pending = new HashMap(); // task -> List of ScheduledFuture

    public synchronized void start() throws ServiceException
    {
        if (executor == null)
        {
            executor = Executors.newScheduledThreadPool(4, r -> {
                Thread t = new Thread(r, "scheduler");
                t.setDaemon(true);
                return t;
            });
        }
        super.start();
    }

    public synchronized void stop() throws ServiceException
    {
        if (executor != null)
            executor.shutdownNow();
        executor = null;
        pending.clear();
        super.stop();
    }

    public synchronized void schedule(final Runnable task, long time)
    {
        if (executor == null)
            throw new IllegalStateException("The scheduler service is not started.");
        // The lambda reads its own future through this array. Because schedule holds the lock, a
        // run that is due at once waits in its synchronized block until f[0] is set and listed.
        final ScheduledFuture[] f = new ScheduledFuture[1];
        // A time already past gives max(0, negative) = 0, so the run starts as soon as a thread is
        // free.
        f[0] = executor.schedule(() -> {
            synchronized (SchedulerServiceImpl.this)
            {
                List l = (List) pending.get(task);
                if (l != null && l.remove(f[0]) && l.isEmpty())
                    pending.remove(task);
            }
            // The task runs outside the lock, so a long task does not hold up schedule, cancel or
            // other runs.
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                CFLogs.SERVER_LOG.error(e);
            }
        }, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        List l = (List) pending.get(task);
        if (l == null)
            pending.put(task, l = new ArrayList());
        l.add(f[0]);
    }

    public synchronized void cancel(Runnable task)
    {
        List l = (List) pending.remove(task);
        if (l != null)
            for (Iterator it = l.iterator(); it.hasNext();)
                ((ScheduledFuture) it.next()).cancel(false);
    }
}
