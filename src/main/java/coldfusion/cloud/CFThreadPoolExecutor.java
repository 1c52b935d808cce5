package coldfusion.cloud;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool that adds threads up to the maximum before it queues work, and that queues instead of
 * rejecting while it is running.
 */
public class CFThreadPoolExecutor extends ThreadPoolExecutor {
	private CFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
	/**
	 * The threadFactory argument is passed to the constructor, so threads come from the
	 * given factory.
	 */
	public static ThreadPoolExecutor get(int corePoolSize,
										 int maximumPoolSize,
										 long keepAliveTime,
										 TimeUnit unit,
										 ThreadFactory threadFactory ){
		// below taskQueue and addition executor.getQueue().put(r) is needed to enforce maxPoolSize
		// correctly, see the comment on CFTaskQueue.
		CFTaskQueue<Runnable> taskQueue = new CFTaskQueue<>();
		ThreadPoolExecutor executor = new CFThreadPoolExecutor(corePoolSize,maximumPoolSize,keepAliveTime,unit,taskQueue,threadFactory) ;
		// offer() reads this field, so it must be set before any task is submitted.
		taskQueue.executor = executor ;
		// A task refused by the queue while the pool is already at its maximum size is rejected by the executor.
		// In this case, this will force task to put on pending queue of executor.
		// Basically, we want to make sure no task should be rejected by a running executor. At the end we want to make sure
		// that service bus related work in ColdFusion won't interrupt otherwise. Hence taking above extreme action.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler(){
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				// Reached when the queue refuses a task and no thread can be added, for example
				// after the pool has grown to its maximum since offer() checked.
				if (executor.isShutdown()) {
					throw new RejectedExecutionException("Executor has been shut down");
				}
				try {
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					// The task is refused here; the interrupt flag is restored so the submitting
					// thread still sees it.
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException("Interrupted while queueing task", e);
				}
			}
		});
		return executor;
	}
	private static class CFTaskQueue<Runnable> extends LinkedBlockingQueue<Runnable> {
		// The default thread pool only starts threads beyond corePoolSize when the queue refuses a task.
		// With an unbounded queue that never happens, so runnables keep queueing in "queue" instead of
		// running on new threads up to maximumPoolSize. Basically,
		// below code is needed to keep check on pooling runnable queue.
		CFTaskQueue(){
			super();
		}
		public ThreadPoolExecutor executor ;
		@Override
		public boolean offer(Runnable e) {
            // Example with core 5 and max 10: pool 5 with 5 busy means refuse, so a sixth thread
            // starts. Pool 7 with 6 busy means queue for the idle thread. Pool 10 means queue.
            int currentPoolSize = executor.getPoolSize();
            int maximumPoolSize = executor.getMaximumPoolSize();
            int activeThreads = executor.getActiveCount();
            // refuse the task when current pool size < max pool size and there is no free thread,
            // so that the executor creates a new thread
            if (currentPoolSize < maximumPoolSize && activeThreads == currentPoolSize) {
            	return false ;
			}
			// otherwise super and put into queue here.
			return super.offer(e);
		}
	}
}
