package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.jsp.PageContext;

/**
 * The locks of cflock: named read/write locks, named counting (concurrent) locks, and the locks
 * of the shared scopes. Named locks exist while some request holds or waits for them, and names
 * match without regard to case. Timeouts are in milliseconds (0 or less waits as long as it
 * takes); a wait that runs out throws InterruptedException.
 */
public final class LockManager {

    private static final LockManager instance = new LockManager();

    public static LockManager get() {
        return instance;
    }

    private final Map namedLocks = new HashMap();
    private final Map concurrentLocks = new HashMap();
    private final RWLock serverLock = new RWLock();

    private LockManager() {
    }

    private static final class NamedLock {
        final RWLock lock = new RWLock();
        int users;
    }

    private static final class CountingLock {
        final Semaphore permits;
        int users;

        CountingLock(int count) {
            permits = new Semaphore(count < 1 ? 1 : count, true);
        }
    }

    private static String key(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ named locks

    public void requestNamedLock(String name, boolean readOnly, long timeout) throws InterruptedException {
        String key = key(name);
        NamedLock entry;
        synchronized (namedLocks) {
            entry = (NamedLock) namedLocks.get(key);
            if (entry == null) {
                entry = new NamedLock();
                namedLocks.put(key, entry);
            }
            entry.users++;
        }
        boolean got = false;
        try {
            entry.lock.requestLock(readOnly, timeout);
            got = true;
        } finally {
            if (!got) {
                unuse(key, entry);
            }
        }
    }

    public void releaseNamedLock(String name, boolean readOnly) {
        String key = key(name);
        NamedLock entry;
        synchronized (namedLocks) {
            entry = (NamedLock) namedLocks.get(key);
        }
        if (entry == null) {
            return;
        }
        entry.lock.releaseLock(readOnly);
        unuse(key, entry);
    }

    private void unuse(String key, NamedLock entry) {
        synchronized (namedLocks) {
            if (--entry.users <= 0 && namedLocks.get(key) == entry) {
                namedLocks.remove(key);
            }
        }
    }

    // ------------------------------------------------------------------ concurrent locks

    /**
     * At most count holders at a time; the count given by the first request of the name holds
     * while the lock is in use.
     */
    public void requestConcurrentLock(String name, int count, long timeout) throws InterruptedException {
        String key = key(name);
        CountingLock entry;
        synchronized (concurrentLocks) {
            entry = (CountingLock) concurrentLocks.get(key);
            if (entry == null) {
                entry = new CountingLock(count);
                concurrentLocks.put(key, entry);
            }
            entry.users++;
        }
        boolean got = false;
        try {
            if (timeout <= 0) {
                entry.permits.acquire();
            } else if (!entry.permits.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                throw new InterruptedException("lock " + name + " timed out after " + timeout + " ms");
            }
            got = true;
        } finally {
            if (!got) {
                unuse(key, entry);
            }
        }
    }

    public void releaseConcurrentLock(String name) {
        String key = key(name);
        CountingLock entry;
        synchronized (concurrentLocks) {
            entry = (CountingLock) concurrentLocks.get(key);
        }
        if (entry == null) {
            return;
        }
        entry.permits.release();
        unuse(key, entry);
    }

    private void unuse(String key, CountingLock entry) {
        synchronized (concurrentLocks) {
            if (--entry.users <= 0 && concurrentLocks.get(key) == entry) {
                concurrentLocks.remove(key);
            }
        }
    }

    // ------------------------------------------------------------------ scope locks

    /**
     * Locks one of the shared scopes of the request: application, session, server or request.
     * A scope that keeps its own lock (LockableScope) is locked through it; the server scope has
     * one lock for the whole server; any other scope is locked by name and identity.
     */
    public void requestScopedLock(String scope, PageContext pageContext, boolean readOnly, long timeout)
            throws InterruptedException {
        Object lock = scopeLock(scope, pageContext);
        if (lock instanceof RWLock) {
            ((RWLock) lock).requestLock(readOnly, timeout);
        } else {
            requestNamedLock((String) lock, readOnly, timeout);
        }
    }

    public void releaseScopedLock(String scope, PageContext pageContext, boolean readOnly) {
        Object lock = scopeLock(scope, pageContext);
        if (lock instanceof RWLock) {
            ((RWLock) lock).releaseLock(readOnly);
        } else {
            releaseNamedLock((String) lock, readOnly);
        }
    }

    /** The RWLock of the scope, or the name of the named lock that stands for it. */
    private Object scopeLock(String scope, PageContext pageContext) {
        String name = scope == null ? "" : scope.trim().toUpperCase(Locale.ROOT);
        if (!name.equals("APPLICATION") && !name.equals("SESSION") && !name.equals("SERVER")
                && !name.equals("REQUEST")) {
            throw new InvalidLockScopeException(scope);
        }
        Object scopeObject = findScope(name, pageContext);
        if (scopeObject instanceof LockableScope) {
            return ((LockableScope) scopeObject).getLock();
        }
        if (name.equals("SERVER")) {
            return serverLock;
        }
        return "__CFSCOPE_" + name + (scopeObject == null ? "" : "_" + System.identityHashCode(scopeObject));
    }

    private static Object findScope(String name, PageContext pageContext) {
        Scope builtins = null;
        if (pageContext instanceof NeoPageContext) {
            builtins = ((NeoPageContext) pageContext).getBuiltInScopes();
        }
        if (builtins == null) {
            FusionContext fc = FusionContext.getCurrent();
            if (fc != null) {
                builtins = fc.hiddenScope;
            }
        }
        Object result = builtins == null ? null : builtins.get(name);
        if (result == null && name.equals("SERVER")) {
            result = ServiceFactory.getRuntimeService().getServerScope();
        }
        return result;
    }

    /** The scope of a scoped lock must be application, session, server or request. */
    public static class InvalidLockScopeException extends LockException {
        public String scope;

        public InvalidLockScopeException(String scope) {
            super(scope);
            this.scope = scope;
        }
    }
}
