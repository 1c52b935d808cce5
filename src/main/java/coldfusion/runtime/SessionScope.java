/*
 * Holds one client's session variables in a FastHashtable behind the AbstractScope storage hooks.
 * Every bind, unbind and resolve stamps mLastAccess, and expired() compares the idle time against
 * mMaxInterval, so reading a variable keeps the session alive. SessionTracker files each scope
 * under getTrackerSessionId() and under its app name and session id, and its clean-up polls
 * expired(). getValueWIthoutChange and getNames read the table without stamping the access time.
 * The read/write lock is created lazily on first request.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.FastHashtable;

import java.util.Enumeration;

/**
 * The SESSION scope of one client in one application. Reads and writes count as accesses; the
 * session expires once it has gone unused for longer than its timeout (20 minutes unless set).
 * The session id is also bound as SESSIONID.
 */
public class SessionScope extends AbstractScope
        implements LockableScope, MemoryTrackableRoot, TimedScope {

    private final String appName;

    private final String sessionId;

    private String trackerSessionId;

    private String clientIp;

    protected FastHashtable mTable = new FastHashtable();

    private final long mStartTime;

    private long mLastAccess;

    /**
     * Milliseconds: 20 * 60 * 1000 = 1,200,000.
     */
    private long mMaxInterval = 20L * 60 * 1000;

    private boolean mIsNew = true;

    /**
     * Created on first use by getLock; transient, so it is not serialized with the scope.
     */
    private transient RWLock lock;

    public SessionScope(String appName, String sessionId) {
        this.appName = appName;
        this.sessionId = sessionId;
        setScopeType(6);
        mStartTime = System.currentTimeMillis();
        mLastAccess = mStartTime;
        // A null id is not bound, so SESSIONID is then absent rather than null.
        if (sessionId != null) {
            put("SESSIONID", sessionId);
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The key the session tracker files this session under; the session id unless set.
     */
    public String getTrackerSessionId() {
        // Falls back to the session id, so SessionTracker files a session that never had this set
        // under its plain id.
        return (trackerSessionId != null) ? trackerSessionId : sessionId;
    }

    public void setTrackerSessionId(String trackerSessionId) {
        this.trackerSessionId = trackerSessionId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean status) {
        mIsNew = status;
    }

    /*
     * Storage
     */

    protected void bind(String name, Object value) {
        mLastAccess = System.currentTimeMillis();
        mTable.put(name, value);
    }

    protected void unbind(String name) {
        mLastAccess = System.currentTimeMillis();
        mTable.remove(name);
    }

    protected Object resolve(String name) {
        mLastAccess = System.currentTimeMillis();
        return mTable.get(name);
    }

    /**
     * Does not stamp mLastAccess, so monitoring reads do not extend the session's life.
     */
    public Object getValueWIthoutChange(String name) {
        return mTable.get(name);
    }

    public Enumeration getNames() {
        return mTable.keys();
    }

    public Object clone() throws CloneNotSupportedException {
        return cloneAsStruct();
    }

    /*
     * Timing
     */

    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public long getTimeSinceLastAccess() {
        return System.currentTimeMillis() - mLastAccess;
    }

    public long getMaxInactiveInterval() {
        return mMaxInterval;
    }

    /**
     * Takes seconds but stores milliseconds, so getMaxInactiveInterval returns a value 1000 times
     * larger: passing 30 stores 30000.
     */
    public void SetMaxInactiveInterval(long seconds) {
        mMaxInterval = seconds * 1000;
    }

    public void setLastAccess() {
        mLastAccess = System.currentTimeMillis();
    }

    /**
     * Strictly greater: a session idle for exactly the interval has not yet expired. An interval
     * of 0 expires it one millisecond after the last access.
     */
    public boolean expired() {
        return (System.currentTimeMillis() - mLastAccess) > mMaxInterval;
    }

    /*
     * Locking and memory tracking
     */

    public synchronized RWLock getLock() {
        // synchronized on the scope, so concurrent first callers all get the same lock.
        if (lock == null) {
            lock = new RWLock();
        }
        return lock;
    }

    public MemoryTracker getMemoryTracker() {
        MemoryTrackerProxy mtp = getMemoryTrackerProxy();
        // null when no memory-tracker proxy is attached to the scope.
        return (mtp != null) ? mtp.getBuiltInMemoryTracker() : null;
    }
}
