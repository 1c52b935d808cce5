package coldfusion.featurerouter;

import coldfusion.featurerouter.edition.ServerEdition;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Per-request state of the feature router, shared by the request thread and the cfthreads it
 * spawns. It remembers whether the request holds the enterprise feature lock and counts the
 * request's cfthreads. The lock is given back once the request thread has ended and the last of
 * its cfthreads has ended, since those threads run under the same lock.
 */
public class EFRContext {

	private static final ThreadLocal threadLocal = new ThreadLocal();

	private boolean enterpriseLockTaken = false;
	private boolean requestEnded = false;
	private boolean finished = false;
	// cfthreads created and not yet ended (queued ones included)
	private int cfThreadCount = 0;
	// cfthreads currently running
	private int runningCFThreads = 0;
	// slots held by cfthreads admitted through admitCFThread, and the tasks waiting for one
	private int admittedCFThreads = 0;
	private final LinkedList waitingCFThreads = new LinkedList();
	private final Set usedFeatures = new HashSet();

	public static EFRContext getThreadLocal() {
		return (EFRContext)threadLocal.get();
	}

	public static void setThreadLocal(EFRContext ctx) {
		if (ctx == null) {
			threadLocal.remove();
		}
		else {
			threadLocal.set(ctx);
		}
	}

	public synchronized boolean isEnterpriseLockTaken() {
		return enterpriseLockTaken;
	}

	public synchronized void setEnterpriseLockTaken(boolean taken) {
		enterpriseLockTaken = taken;
	}

	public synchronized void featureUsed(int featureCode) {
		usedFeatures.add(new Integer(featureCode));
	}

	public synchronized boolean isFeatureUsed(int featureCode) {
		return usedFeatures.contains(new Integer(featureCode));
	}

	public synchronized int getCFThreadCount() {
		return cfThreadCount;
	}

	public synchronized int getRunningCFThreadCount() {
		return runningCFThreads;
	}

	public synchronized boolean isRequestEnded() {
		return requestEnded;
	}

	public synchronized void onCFThreadCreated() {
		cfThreadCount++;
	}

	public synchronized void onCFThreadStarted() {
		runningCFThreads++;
	}

	public void onCFThreadEnd() {
		boolean finish;
		synchronized (this) {
			if (runningCFThreads > 0) {
				runningCFThreads--;
			}
			if (cfThreadCount > 0) {
				cfThreadCount--;
			}
			finish = requestEnded && cfThreadCount == 0;
		}
		if (finish) {
			finish();
		}
	}

	/**
	 * Called on the request thread when its request ends. The thread forgets this context, so a
	 * pooled thread starts its next request without one.
	 */
	public void onRequestThreadEnd() {
		boolean finish;
		synchronized (this) {
			requestEnded = true;
			finish = cfThreadCount == 0;
		}
		if (getThreadLocal() == this) {
			setThreadLocal(null);
		}
		if (finish) {
			finish();
		}
	}

	/**
	 * Admits a cfthread task when fewer than limit admitted tasks are running (a negative limit
	 * admits all). Returns the task to start now, or null when it was queued to wait for a slot.
	 */
	public synchronized Runnable admitCFThread(Runnable task, int limit) {
		if (limit < 0 || admittedCFThreads < limit) {
			admittedCFThreads++;
			return task;
		}
		waitingCFThreads.addLast(task);
		return null;
	}

	/**
	 * Called when an admitted task ends. Its slot passes to the oldest waiting task, which is
	 * returned to be started; null when none waits and the slot is freed.
	 */
	public synchronized Runnable nextCFThread() {
		if (!waitingCFThreads.isEmpty()) {
			return (Runnable)waitingCFThreads.removeFirst();
		}
		if (admittedCFThreads > 0) {
			admittedCFThreads--;
		}
		return null;
	}

	/**
	 * Gives the enterprise feature lock back, once.
	 */
	private void finish() {
		boolean release;
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
			release = enterpriseLockTaken;
			enterpriseLockTaken = false;
		}
		if (release) {
			ServerEdition edition = FeatureRouter.getInstance().getServerEdition();
			if (edition != null) {
				edition.releaseEnterpriseFeatureLock();
			}
		}
	}
}
