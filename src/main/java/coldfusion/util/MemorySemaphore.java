package coldfusion.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A semaphore counted in bytes rather than permits, shared by name. A caller asks for the memory
 * its work will take and waits while that would push the total in use past the limit; a single
 * request larger than the limit is let in when nothing else holds memory, so it cannot wait
 * forever.
 */
public class MemorySemaphore
{
    private static final Map instances = new HashMap();

    private long maxMemory;
    private long totalMemUsed = 0;
    private int queueSize = 0;

    public static MemorySemaphore getInstance(String name)
    {
        synchronized (instances)
        {
            MemorySemaphore s = (MemorySemaphore) instances.get(name);
            if (s == null)
            {
                s = new MemorySemaphore(Long.MAX_VALUE);
                instances.put(name, s);
            }
            return s;
        }
    }

    protected MemorySemaphore(long maxMemory)
    {
        this.maxMemory = maxMemory;
    }

    private boolean fits(long bytes)
    {
        return totalMemUsed == 0 || totalMemUsed + bytes <= maxMemory;
    }

    public synchronized void acquire(long bytes) throws InterruptedException
    {
        if (!fits(bytes))
        {
            queueSize++;
            try
            {
                while (!fits(bytes))
                    wait();
            }
            finally
            {
                queueSize--;
            }
        }
        totalMemUsed += bytes;
    }

    /**
     * Waits at most timeoutMillis; returns false, holding nothing, when the memory did not free up
     * in time.
     */
    public synchronized boolean tryAcquire(long bytes, long timeoutMillis) throws InterruptedException
    {
        if (!fits(bytes))
        {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            queueSize++;
            try
            {
                while (!fits(bytes))
                {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0)
                        return false;
                    wait(left);
                }
            }
            finally
            {
                queueSize--;
            }
        }
        totalMemUsed += bytes;
        return true;
    }

    public synchronized void release(long bytes)
    {
        totalMemUsed -= bytes;
        if (totalMemUsed < 0)
            totalMemUsed = 0;
        notifyAll();
    }

    public synchronized void setMaxMemory(long maxMemory)
    {
        this.maxMemory = maxMemory;
        notifyAll();
    }

    public synchronized long getMaxMemory()
    {
        return maxMemory;
    }

    /**
     * The number of callers waiting for memory now.
     */
    public synchronized int getQueueSize()
    {
        return queueSize;
    }

    /**
     * Bytes held by the callers that got in.
     */
    public synchronized long getTotalMemUsed()
    {
        return totalMemUsed;
    }
}
