/*
 * Makes pool threads with numbered names and logs exceptions that escape them.
 */
package coldfusion.cloud;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.util.RB;

import java.util.concurrent.ThreadFactory;

public class ExecutorThreadFactory implements ThreadFactory {
	private Logger logger = CFLogs.SERVER_LOG;
	private int counter = 1;
	private String name;

	public ExecutorThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public synchronized Thread newThread(Runnable runnable) {
		// The name joins the prefix, a localized separator and a counter starting at 1;
		// synchronized keeps the numbers unique.
		Thread thread = new Thread(runnable, this.name + RB.getString(this, "Executor.Thread") + this.counter);
		this.counter++;
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.error(t.getName(), e);
			}
		});
		return thread;
	}
}
