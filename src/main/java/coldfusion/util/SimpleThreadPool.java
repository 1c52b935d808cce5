package coldfusion.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon worker threads fed from a bounded queue. assign queues a task, or
 * throws QueueSizeExceeded when the queue is full. Idle workers end after a minute and are
 * started again when work arrives.
 */
public class SimpleThreadPool
{
    private static final AtomicInteger poolNumber = new AtomicInteger(0);

    private final ThreadPoolExecutor executor;
    private final int maxQueueSize;

    /**
     * @param poolSize number of worker threads (at least 1)
     * @param maxQueueSize most tasks that may wait; zero or less means no limit
     */
    public SimpleThreadPool(int poolSize, int maxQueueSize)
    {
        if (poolSize < 1)
            poolSize = 1;
        this.maxQueueSize = maxQueueSize;
        BlockingQueue queue = maxQueueSize > 0 ? new LinkedBlockingQueue(maxQueueSize) : new LinkedBlockingQueue();
        final int pool = poolNumber.incrementAndGet();
        ThreadFactory factory = new ThreadFactory()
        {
            private final AtomicInteger count = new AtomicInteger(0);

            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "SimpleThreadPool-" + pool + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        executor = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS, queue, factory);
        executor.allowCoreThreadTimeOut(true);
    }

    public void assign(Runnable task) throws QueueSizeExceeded
    {
        try
        {
            executor.execute(task);
        }
        catch (RejectedExecutionException e)
        {
            throw new QueueSizeExceeded(maxQueueSize);
        }
    }

    /**
     * The number of tasks waiting for a worker.
     */
    public int getQueueSize()
    {
        return executor.getQueue().size();
    }

    public static class QueueSizeExceeded extends Exception
    {
        public QueueSizeExceeded(int maxQueueSize)
        {
            super("The queue is full (" + maxQueueSize + " tasks are waiting).");
        }
    }
}
