/*
 * Holds a lock around its body. The lock is a named lock, a counting named lock, a scope lock or a
 * supplied anonymous RWLock, all requested through LockManager except the last. doStartTag
 * acquires the lock and records success in gotLock. doFinally, which the JSP container calls
 * through TryCatchFinally, releases the same kind of lock only when gotLock is set. When a request
 * throws InterruptedException, the tag either throws a timeout exception naming the lock or skips
 * the body, depending on throwontimeout.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.LockException;
import coldfusion.runtime.LockManager;
import coldfusion.runtime.RWLock;
import coldfusion.tagext.GenericTag;
import coldfusion.util.WrappedException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class LockTag extends GenericTag implements TryCatchFinally {
    private boolean isReadOnly;
    private boolean throwontimeout = true;
    private String lockName;
    private String lockScope;
    private boolean gotLock;
    private RWLock anonymousLock = null;
    /**
     * True only for type CONCURRENT, which requires a name and passes count to LockManager.
     */
    private boolean isCounting = false;
    /**
     * Used only by counting locks.
     */
    private int count = 1;
    // locktimeout is in milliseconds; taglib is in seconds
    private long timeout;

    /**
     * Matching ignores case, so readonly works. An unrecognized type still clears isCounting but
     * leaves isReadOnly unchanged, and a null type throws NullPointerException.
     */
    public void setType(String strType) {

        isCounting = false;
        if (strType.equalsIgnoreCase("READONLY")) {
            isReadOnly = true;
        } else if (strType.equalsIgnoreCase("EXCLUSIVE")) {
            isReadOnly = false;
        } else if (strType.equalsIgnoreCase("CONCURRENT")) {
            isCounting = true;
            isReadOnly = false;
        }
    }

    public void setThrowontimeout(boolean b) {
        throwontimeout = b;
    }

    public void setName(String lockName) {
        this.lockName = lockName;
    }

    public void setScope(String lockScope) {
        this.lockScope = lockScope;
    }

    public void setTimeout(int timeout) {
        // For example, 5 becomes 5000. The product is computed in int before widening, so values
        // above 2147483 seconds wrap.
        this.timeout = 1000 * timeout; // lm time out is in milliseconds
    }

    /**
     * Special internal attribute. Is never set via cfml. Supplies the lock
     * used when neither a name nor a scope is given.
     */
    public void setGeneratedLock(RWLock generatedLock) {
        anonymousLock = generatedLock;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public static class TimeoutException extends LockException implements WrappedException {
        private Throwable rootCause;

        TimeoutException(Throwable ex, String name) {
            super(name);
            rootCause = ex;
        }

        public Throwable getRootCause() {
            return rootCause;
        }
    }

    /* Handles tag. Delegates lock request to LockManager.
     */
    public int doStartTag() throws JspException {
        onTagStart();
        int result = Tag.EVAL_BODY_INCLUDE;
        // Counting locks are identified only by name, so a missing name is rejected before any
        // lock is requested.
        if (isCounting && lockName == null) {
            throw new MissingLockNameException(this);
        }

        try {
            // If there is a named/scoped lock requested, honor it.
            if (this.lockName != null) {
                if (isCounting) {
                    LockManager.get().requestConcurrentLock(lockName, count, timeout);
                } else {
                    LockManager.get().requestNamedLock(lockName, isReadOnly, timeout);
                }
            } else if (this.lockScope != null) {
                LockManager.get().requestScopedLock(this.lockScope, pageContext, isReadOnly, timeout);
            } else {
                // It isn't a named/scoped lock so either abort or get the anonymous lock
                if (anonymousLock == null) {
                    throw new JspException("NAME or SCOPE must be specified.");
                } else {
                    // Anonymous locks are exclusive only, so the requestLock call below always
                    // receives false.
                    if (isReadOnly) {
                        throw new AnonymousReadOnlyLockException(this);
                    } else {
                        anonymousLock.requestLock(isReadOnly, timeout);
                    }
                }
            }
            // Set only when a request returns normally; doFinally relies on it to release only
            // what was acquired.
            gotLock = true;
        } catch (InterruptedException ex) {
            gotLock = false;
            // The exception chosen follows the same precedence as acquisition: name, then scope,
            // then anonymous.
            if (throwontimeout) {
                if (lockName != null) {
                    throw new TimeoutException(ex, lockName);
                } else if (lockScope != null) {
                    throw new ScopedLockTimeoutException(this, ex, lockScope);
                } else {
                    throw new AnonymousLockTimeoutException(this, ex);
                }
            } else {
                // Don't go into the lock body.
                result = Tag.SKIP_BODY;
            }
        }
        return result;
    }

    public int doEndTag() throws JspException {
        // Only generic end handling happens here; the lock is released in doFinally, not in this
        // method.
        int retVal =  super.doEndTag();
        onTagEnd();
        return retVal;
    }

    // TryCatchFinally methods
    public void doCatch(Throwable t) throws Throwable {
        // Rethrows unchanged; the container still calls doFinally, which releases the lock.
        throw t;
    }

    /* Unwinds locks acquired in doStartTag(). Delegates to LockManager.
     */
    public void doFinally() {
        if (gotLock) {
            // Clearing the flag first means a repeated doFinally call releases nothing.
            gotLock = false;
            // Uses the same precedence as doStartTag, so it releases the kind of lock that was
            // acquired.
            if (lockName != null) {
                if (isCounting) {
                    LockManager.get().releaseConcurrentLock(lockName);
                } else {
                    LockManager.get().releaseNamedLock(lockName, isReadOnly);
                }
            } else if (lockScope != null) {
                LockManager.get().releaseScopedLock(lockScope, pageContext, isReadOnly);
            } else {
                if (anonymousLock != null) {
                    anonymousLock.releaseLock(isReadOnly);
                }
            }
        }
    }

    public static class ScopedLockTimeoutException extends TimeoutException {
        private final LockTag lockTag;

        ScopedLockTimeoutException(LockTag lockTag, Exception ex, String scopeName) {
            super(ex, scopeName);
            this.lockTag = lockTag;
        }
    }

    public static class AnonymousReadOnlyLockException extends LockException {
        private final LockTag lockTag;

        AnonymousReadOnlyLockException(LockTag lockTag) {
            super(null);
            this.lockTag = lockTag;
        }
    }

    public static class AnonymousLockTimeoutException extends TimeoutException {
        private final LockTag lockTag;

        AnonymousLockTimeoutException(LockTag lockTag, Throwable ex) {
            super(ex, "an anonymous lock");
            this.lockTag = lockTag;
        }
    }

    public static class MissingLockNameException extends LockException {
        private final LockTag lockTag;

        MissingLockNameException(LockTag lockTag) {
            super(null);
            this.lockTag = lockTag;
        }

    }
}
