package coldfusion.monitor.inmemory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter of events, such as the hits of one kind of request.
 */
public class CountStatCalculator
{
    private final AtomicLong count = new AtomicLong();

    public void incrementCount()
    {
        count.incrementAndGet();
    }

    public void incrementCount(long by)
    {
        count.addAndGet(by);
    }

    public long getCount()
    {
        return count.get();
    }

    public void reset()
    {
        count.set(0);
    }
}
