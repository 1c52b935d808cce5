package coldfusion.featurerouter.handler;

import coldfusion.featurerouter.EFRContext;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.featurerouter.edition.ServerEdition;
import coldfusion.thread.CFThreadHandler;
import coldfusion.thread.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs cfthread tasks on a shared pool of daemon threads. The edition is told when a task is
 * created (on the spawning thread), started and ended (on the worker), and the worker runs with
 * the spawning request's EFRContext. At most getMaxTasksPerRequest() tasks of one request run at
 * a time; the others wait in the request's context, in the order they were created.
 */
public abstract class AbstractCFThreadHandler implements CFThreadHandler {

	private static final AtomicInteger threadNumber = new AtomicInteger();

	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cfthread-" + threadNumber.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * A negative count means no limit.
	 */
	protected abstract int getMaxTasksPerRequest();

	public void handleTask(Task task) {
		ServerEdition edition = FeatureRouter.getInstance().getServerEdition();
		edition.onCFThreadCreated();
		EFRContext ctx = EFRContext.getThreadLocal();
		Runnable work = new TaskRunner(task, edition, ctx);
		if (ctx != null) {
			work = ctx.admitCFThread(work, getMaxTasksPerRequest());
			if (work == null) {
				return; // queued; started when a running task of this request ends
			}
		}
		start(work, edition, ctx);
	}

	private static void start(Runnable work, ServerEdition edition, EFRContext ctx) {
		try {
			pool.execute(work);
		}
		catch (RuntimeException e) {
			// never started: end the task, give the slot and the count back
			if (work instanceof TaskRunner) {
				((TaskRunner) work).task.cancel();
			}
			if (ctx != null) {
				Runnable next = ctx.nextCFThread();
				if (next != null) {
					start(next, edition, ctx);
				}
			}
			EFRContext prev = EFRContext.getThreadLocal();
			EFRContext.setThreadLocal(ctx);
			try {
				edition.onCFThreadEnd();
			}
			finally {
				EFRContext.setThreadLocal(prev);
			}
			throw e;
		}
	}

	private static final class TaskRunner implements Runnable {
		private final Task task;
		private final ServerEdition edition;
		private final EFRContext ctx;

		TaskRunner(Task task, ServerEdition edition, EFRContext ctx) {
			this.task = task;
			this.edition = edition;
			this.ctx = ctx;
		}

		public void run() {
			EFRContext.setThreadLocal(ctx);
			try {
				edition.onCFThreadStarted();
				task.run();
			}
			finally {
				try {
					if (ctx != null) {
						Runnable next = ctx.nextCFThread();
						if (next != null) {
							start(next, edition, ctx);
						}
					}
				}
				finally {
					try {
						edition.onCFThreadEnd();
					}
					finally {
						EFRContext.setThreadLocal(null);
					}
				}
			}
		}
	}
}
