package coldfusion.runtime;

/**
 * A scope that cflock can lock as a whole (SCOPE="application", "session", ...).
 */
public interface LockableScope {

    RWLock getLock();
}
