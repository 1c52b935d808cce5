package coldfusion.cloud;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executor {

	/**
	 * This is null until the first getInstance() and again after shutdown, so the next call builds
	 * a fresh pool.
	 */
	private static volatile ExecutorService executor = null;

	/**
	 * Set under the class lock once the JVM shutdown hook has been added.
	 */
	private static boolean shutdownHookAdded = false;

	public static ExecutorService getInstance() {
		if(executor == null) {
			synchronized (Executor.class) {
				// Checked again under the lock so that racing callers build only one pool.
				if(executor == null) {
					// Below each try block is present so that,
					// if a setting read from RuntimeService fails validation,
					// the default value is used for that setting.
					RuntimeService runtimeSvc = ServiceFactory.getRuntimeService();
					try {
						validateSBCorePoolSize(runtimeSvc.getSBThreadPoolCorePoolSize(), false);
					} catch (Exception ex) {
						CFLogs.SERVER_LOG.info(ex);
						CFLogs.SERVER_LOG.info(
								RB.getString(
										Executor.class,
										"Executor.CorePoolSize.DefaultingForStdEdition",
										Integer.valueOf(Constants.DEFAULT_CORE_POOL_SIZE_STD_EDITION)
								)
						);
						// The default is written back so that the pool below and the later change
						// checks read the same value.
						runtimeSvc.setCorePoolSize(Constants.DEFAULT_CORE_POOL_SIZE_STD_EDITION);
					}
					try {
						validateSBMaxPoolSize(runtimeSvc.getSBThreadPoolMaxPoolSize(), false);
					} catch (Exception ex) {
						CFLogs.SERVER_LOG.info(ex);
						CFLogs.SERVER_LOG.info(
								RB.getString(
										Executor.class,
										"Executor.MaxPoolSize.DefaultingForStdEdition",
										Integer.valueOf(Constants.DEFAULT_MAX_POOL_SIZE_STD_EDITION)
								)
						);
						runtimeSvc.setMaxPoolSize(Constants.DEFAULT_MAX_POOL_SIZE_STD_EDITION);
					}
					try {
						validateKeepAliveTime(runtimeSvc.getSBThreadPoolKeepAliveTime(), false);
					} catch (Exception ex) {
						CFLogs.SERVER_LOG.info(ex);
						CFLogs.SERVER_LOG.info(
								RB.getString(Executor.class, "Executor.KeepAliveTime.Defaulting", Integer.valueOf(Constants.DEFAULT_KEEP_ALIVE_TIME))
						);
						runtimeSvc.setKeepAliveTime(Constants.DEFAULT_KEEP_ALIVE_TIME);
					}
					// The settings are read again here so that any defaults applied above are
					// used.
					executor = CFThreadPoolExecutor.get(
							runtimeSvc.getSBThreadPoolCorePoolSize(),
							runtimeSvc.getSBThreadPoolMaxPoolSize(),
							runtimeSvc.getSBThreadPoolKeepAliveTime(),
							TimeUnit.MILLISECONDS,
							new ExecutorThreadFactory(RB.getString(Executor.class,"Executor.ThreadFactory.ThreadName"))
					);
					CFLogs.SERVER_LOG.info(RB.getString(Executor.class,"Executor.Initialization",
							runtimeSvc.getSBThreadPoolCorePoolSize(),
							runtimeSvc.getSBThreadPoolMaxPoolSize(),
							runtimeSvc.getSBThreadPoolKeepAliveTime()
					));
				}
				// Shut the executor down when the JVM exits. The hook is added only once.
				if(!shutdownHookAdded) {
					shutdownHookAdded = true;
					Runtime.getRuntime().addShutdownHook(new Thread() {
						@Override
						public void run() {
							synchronized (Executor.class) {
								if(executor != null) {
									shutdown(Constants.EXECUTOR_JVM_SHUTDOWN_TIME);
								}
							}
						}
					});
				}
			}
		}
		return executor;
	}

	/**
	 * These getters return 0 when no pool exists and never create one.
	 */
	public static int getActiveThreadCount() {
		int defaultActive = 0;
		if(executor == null) { return defaultActive; }
		else {
			return ((ThreadPoolExecutor)executor).getActiveCount();
		}
	}

	public static int getQueuedThreadCount() {
		int defaultActive = 0;
		if(executor == null) { return defaultActive; }
		else {
			return ((ThreadPoolExecutor)executor).getQueue().size();
		}
	}

	public static int getCurrentPoolSize() {
		int defaultCurrentPoolSize = 0;
		if(executor == null) { return defaultCurrentPoolSize; }
		else {
			return ((ThreadPoolExecutor)executor).getPoolSize();
		}
	}

	public static int getLargestPoolSize() {
		int defaultLargestPoolSize = 0;
		if(executor == null) { return defaultLargestPoolSize; }
		else {
			return ((ThreadPoolExecutor)executor).getLargestPoolSize();
		}
	}

	public static long getCompletedTaskCount() {
		long defaultCompletedTasks = 0;
		if(executor == null) { return defaultCompletedTasks; }
		else {
			return ((ThreadPoolExecutor)executor).getCompletedTaskCount();
		}
	}

	public static long getTotalTaskCount() {
		long defaultTotalTasks = 0;
		if(executor == null) { return defaultTotalTasks; }
		else {
			return ((ThreadPoolExecutor)executor).getTaskCount();
		}
	}

	/**
	 * Waits up to shutdownTime ms, then interrupts running tasks. The field is cleared even if
	 * waiting is interrupted.
	 */
	private static void shutdown(long shutdownTime) {
		executor.shutdown();
		try {
			if(!executor.awaitTermination(shutdownTime, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			executor = null;
		}
	}

	/**
	* return true if
	* 1. current core pool size of executor is different from what it is in RuntimeService
	* 2. current max pool size of executor is different from what it is in RuntimeService
	* 3. current keep alive time of executor is different from what it is in RuntimeService
	* else false
	*/
	public static boolean hasConfigChanged() {
		boolean hasChanged = false;
		RuntimeService runtimeSvc = ServiceFactory.getRuntimeService();
		// The executor must be non-null here; the only caller checks it first.
		if(((ThreadPoolExecutor)executor).getCorePoolSize() != runtimeSvc.getSBThreadPoolCorePoolSize() ||
		((ThreadPoolExecutor)executor).getMaximumPoolSize() != runtimeSvc.getSBThreadPoolMaxPoolSize() ||
		((ThreadPoolExecutor)executor).getKeepAliveTime(TimeUnit.MILLISECONDS) != runtimeSvc.getSBThreadPoolKeepAliveTime()) {
			hasChanged = true;
		}
		return hasChanged;
	}

	/**
	* This method will basically restart executor.
	* The next call to getInstance() i.e. when new request comes, the executor will grab new
	* count of core etc from ServiceFactory.getRuntimeService
	*/
	public static void restartExecutorWithChangedParams() {
			// if executor is not set or is set and is in shutdown state or in terminated state, then do nothing.
		if(executor != null && !executor.isShutdown() && !executor.isTerminated()
							&& hasConfigChanged()) {
			synchronized(Executor.class) {
				if(executor != null) {
					shutdown(Constants.EXECUTOR_CONFIG_CHANGE_SHUTDOWN_TIME);
				}
			}
		}
	}

	/**
	* validates azure service bus related core pool size
	* if corePoolSize > max allowed by Standard Edition => exception
	* if corePoolSize > maxPoolSize of currently used runtimeSvc => exception
	* 2 cases for calls in this method
	* One case is inside getInstance() where it validates core pool size, validate max pool size, validate keep alive time ->
	* in this case setToExecutor is false because, executor object is of no use at this time (as we are still building executor using them)
	* Another case is when admin user update service bus settings, we validate
	* this setting by calling following method with setToExecutor = true. The value is then applied
	* to the executor if it exists.
	*/
	public static void validateSBCorePoolSize(int corePoolSize, boolean setToExecutor) {
		RuntimeService runtimeSvc = ServiceFactory.getRuntimeService();
		int rtMaxPoolSize = runtimeSvc.getSBThreadPoolMaxPoolSize();
		// Order of checks: negative, then the edition limit, then the stored maximum.
		if(corePoolSize < 0) {
			throw new CorePoolSizeNegativeException();
		}
		if("standard".equals(FeatureRouter.getInstance().getServerEdition().getEditionName())) {
			int maxThreads = FeatureRouter.getInstance().getServerEdition().getPoolSizeLimitForAzureServiceBus();
			if(corePoolSize > maxThreads) {
				throw new CorePoolSizeExceedsLimitException(maxThreads);
			}
		}
		// This compares against the stored maximum, not the executor's. When raising both values,
		// the maximum must be validated and stored first.
		if(corePoolSize > rtMaxPoolSize) {
			throw new CorePoolSizeExceedsMaxPoolSizeException();
		}
		// A running pool is only changed after every check has passed.
		if(setToExecutor && executor != null) {
			((ThreadPoolExecutor)executor).setCorePoolSize(corePoolSize);
		}
	}

	public static void validateSBMaxPoolSize(int maxPoolSize, boolean setToExecutor) {
		RuntimeService runtimeSvc = ServiceFactory.getRuntimeService();
		int rtCorePoolSize = runtimeSvc.getSBThreadPoolCorePoolSize();
		if(maxPoolSize <= 0) {
			throw new MaxPoolSizeNegativeException();
		}
		if("standard".equals(FeatureRouter.getInstance().getServerEdition().getEditionName())) {
			int maxThreads = FeatureRouter.getInstance().getServerEdition().getPoolSizeLimitForAzureServiceBus();
			if(maxPoolSize > maxThreads) {
				throw new MaxPoolSizeExceedsLimitException(maxThreads);
			}
		}
		// This compares against the stored core size. When lowering both values, the core must be
		// lowered first.
		if(rtCorePoolSize > maxPoolSize) {
			throw new CorePoolSizeExceedsMaxPoolSizeException();
		}
		if(setToExecutor && executor != null) {
			((ThreadPoolExecutor)executor).setMaximumPoolSize(maxPoolSize);
		}
	}

	/**
	 * Zero is allowed; only negative values are refused.
	 */
	public static void validateKeepAliveTime(long keepAliveTime, boolean setToExecutor) {
		if(keepAliveTime < 0) {
			throw new KeepAliveTimeNegativeException();
		}
		if(setToExecutor && executor != null) {
			((ThreadPoolExecutor)executor).setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The edition limit is kept on the exception so that callers can report it.
	 */
	public static class MaxPoolSizeExceedsLimitException extends ApplicationException {
		public int limit;
		MaxPoolSizeExceedsLimitException(int limit) { super(); this.limit = limit; }
	}

	public static class CorePoolSizeExceedsLimitException extends ApplicationException {
		public int limit;
		CorePoolSizeExceedsLimitException(int limit) { super(); this.limit = limit; }
	}

	public static class CorePoolSizeExceedsMaxPoolSizeException extends ApplicationException {
		CorePoolSizeExceedsMaxPoolSizeException() { super(); }
	}

	public static class CorePoolSizeNegativeException extends ApplicationException {
		CorePoolSizeNegativeException() { super(); }
	}

	public static class MaxPoolSizeNegativeException extends ApplicationException {
		MaxPoolSizeNegativeException() { super(); }
	}

	public static class KeepAliveTimeNegativeException extends ApplicationException {
		KeepAliveTimeNegativeException() { super(); }
	}

}
