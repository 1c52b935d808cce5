package coldfusion.util;

/**
 * A counting semaphore whose number of permits (the limit) can be changed while it is in use.
 * Raising the limit releases the extra permits at once; lowering it takes permits away, so
 * holders beyond the new limit finish normally and no new acquirer gets in until enough have
 * released.
 */
public class DynamicSemaphore extends java.util.concurrent.Semaphore
{
    private int limit;

    public DynamicSemaphore(int limit)
    {
        this(limit, false);
    }

    public DynamicSemaphore(int limit, boolean fair)
    {
        super(limit, fair);
        this.limit = limit;
    }

    public synchronized void setLimit(int newLimit)
    {
        if (newLimit < 0)
            throw new IllegalArgumentException("limit < 0: " + newLimit);
        int delta = newLimit - limit;
        limit = newLimit;
        if (delta > 0)
            super.release(delta);
        else if (delta < 0)
            reducePermits(-delta);
    }

    public synchronized int getLimit()
    {
        return limit;
    }

    public boolean tryAcquire(long timeout, edu.emory.mathcs.backport.java.util.concurrent.TimeUnit unit)
        throws InterruptedException
    {
        return tryAcquire(unit.toMillis(timeout), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
