/*
 * Runnable that performs one ApplicationScopeTracker.cleanUp pass each time run is invoked, on
 * whichever thread calls it.
 */
package coldfusion.runtime;

final class AppCleanUpAgent implements Runnable {

	private boolean mVMShutDown = false;

	/**
	 * Constructor
	 */
	public AppCleanUpAgent() {
	}

	/**
	 * Constructor
	 */
	public AppCleanUpAgent(boolean vmdown) {
		mVMShutDown = vmdown;
	}

	/**
	 * Implementation of run
	 * 
	 * @see java.lang.Runnable
	 */
	public void run() {
		ApplicationScopeTracker.cleanUp();
	}

}
