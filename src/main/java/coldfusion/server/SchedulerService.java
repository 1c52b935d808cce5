package coldfusion.server;

/**
 * Runs tasks once at a given time.
 */
public interface SchedulerService extends Service
{
    /**
     * Runs the task at the time given in milliseconds since 1970.
     */
    public void schedule(Runnable task, long time);

    /**
     * Removes every scheduled run of the task.
     */
    public void cancel(Runnable task);
}
