package coldfusion.runtime;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock as cflock uses it: any number of readers (type="readonly") or one writer
 * (type="exclusive"). A thread may take a lock it already holds again. Waiting is bounded by a
 * timeout in milliseconds (0 or less waits as long as it takes); when it runs out an
 * InterruptedException is thrown, as for an interrupted wait.
 */
public class RWLock {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public RWLock() {
    }

    public void requestLock(boolean readOnly, long timeout) throws InterruptedException {
        java.util.concurrent.locks.Lock l = readOnly ? (java.util.concurrent.locks.Lock) lock.readLock()
                : lock.writeLock();
        if (timeout <= 0) {
            l.lockInterruptibly();
        } else if (!l.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            throw new InterruptedException("lock timed out after " + timeout + " ms");
        }
    }

    /**
     * Gives back one hold of the lock taken with the same readOnly value; a release by a thread
     * that holds nothing is ignored.
     */
    public void releaseLock(boolean readOnly) {
        if (readOnly) {
            if (lock.getReadHoldCount() > 0) {
                lock.readLock().unlock();
            }
        } else if (lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }

    public boolean isLocked() {
        return lock.isWriteLocked() || lock.getReadLockCount() > 0;
    }

    public boolean isWriteLocked() {
        return lock.isWriteLocked();
    }

    public int getReadLockCount() {
        return lock.getReadLockCount();
    }

    /** Threads waiting for this lock. */
    public int getQueueLength() {
        return lock.getQueueLength();
    }

    public String toString() {
        return "RWLock[" + (lock.isWriteLocked() ? "exclusive" : lock.getReadLockCount() + " readers") + "]";
    }
}
