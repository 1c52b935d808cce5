/*
 * Wraps DynamicSemaphore so that a thread already holding a permit does not wait for another one.
 * Holders are recorded in requestMap and keyed by thread name. Both acquire methods skip the
 * semaphore for a name already recorded. Both release methods return permits only for a recorded
 * name and drop the record first.
 */
package coldfusion.featurerouter;

import coldfusion.util.DynamicSemaphore;

import java.util.HashMap;

public class EFRSemaphore extends DynamicSemaphore {
	HashMap requestMap = new HashMap();
	
	public EFRSemaphore(int limit) {
		super(limit);
	}

	public EFRSemaphore(int limit, boolean bool) {
		super(limit, bool);
	}

    public void acquire() {
		if (!needToAcquireLock()) {
			return;
		}
		try {
    		super.acquire();
		} catch (InterruptedException ie) {
			// An interrupted wait returns without recording the thread, so a later release from
			// that thread does nothing.
			return;
		}
		onLockAcquired();
    }

    public void acquire(int limit) throws InterruptedException {
		if (!needToAcquireLock()) {
			return;
		}
    	super.acquire(limit);
		onLockAcquired();
    }
    
    protected boolean needToAcquireLock() {
		String threadName = Thread.currentThread().getName();
		if (requestMap.containsKey(threadName)) {
			return false;
		}
		return true;
    }
    
    protected void onLockAcquired() {
		String threadName = Thread.currentThread().getName();
		requestMap.put(threadName, threadName);
    }

    protected void onLockReleased(String threadName) {
    	requestMap.remove(threadName);
    }
        
    public void release() {
    	String threadName = Thread.currentThread().getName();
    	if (!requestMap.containsKey(threadName)) {
    		return;
    	}
    	onLockReleased(threadName);
        super.release();
    }
    
    public void release(int permits) {
    	String threadName = Thread.currentThread().getName();
    	if (!requestMap.containsKey(threadName)) {
    		return;
    	}
    	// A single map entry stands for whatever number of permits is being released.
    	onLockReleased(Thread.currentThread().getName());
        super.release(permits);
    }
}
