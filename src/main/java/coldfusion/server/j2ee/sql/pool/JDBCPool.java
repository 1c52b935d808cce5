/*
 * Hands out JDBC connections wrapped in proxies whose Handle sends close() to release, which
 * resets a pooled physical connection and appends it to the idle list, or discards it.
 * getConnection takes the most recently used idle connection, checking it when it rested 10
 * seconds or more, otherwise opens one through connect while under the maximum, otherwise waits on
 * the pool's monitor. The counters open and checkedOut, the idle list and the closed flag change
 * only under that monitor, and each change that can free a slot calls notifyAll. skim and close
 * drop idle connections.
 */
package coldfusion.server.j2ee.sql.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A pool of JDBC connections to one database, made with the settings of a JDBCPoolMetaData.
 * When the pool is at its maximum size a caller waits for a connection to come back, at most the
 * login timeout (30 seconds when none is set).
 * Its DataSource hands out connections whose close() gives the connection back to the pool
 * (rolled back if a transaction is left open, with auto-commit and isolation set back). With
 * pooling disabled every connection is opened for its caller and closed by close(). Connections
 * asked for with other credentials than the pool's are never pooled.
 */
public class JDBCPool
{
    /** Idle time after which a pooled connection is checked before it is handed out again. */
    private static final long VALIDATE_AFTER_MILLIS = 10000L;

    /** Seconds a caller waits for a connection of a full pool when no login timeout is set. */
    private static final int DEFAULT_WAIT_SECONDS = 30;

    private final JDBCPoolMetaData md;
    private final PoolDataSource dataSource = new PoolDataSource();

    // idle connections, the most recently used last
    private final LinkedList idle = new LinkedList();
    /**
     * Counts only pooled physical connections, idle or in use; unpooled ones never enter it, so
     * they do not count against the maximum size.
     */
    private int open;
    private int checkedOut;
    /**
     * Set once by close and never cleared; afterwards getConnection throws and connections given
     * back are closed.
     */
    private boolean closed;

    /**
     * Volatile because the DataSource setters write these without the pool's lock.
     */
    private volatile int loginTimeout;
    private volatile PrintWriter logWriter;
    /**
     * Created lazily under the pool's lock in driver() and reused for every connection.
     */
    private Driver driver;

    JDBCPool(JDBCPoolMetaData md)
    {
        this.md = md;
    }

    public String getName()
    {
        return md.getName();
    }

    public JDBCPoolMetaData getJDBCPoolMetaData()
    {
        return md;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    /** Physical connections of the pool now open, idle or in use. */
    public synchronized int getNumConnections()
    {
        return open;
    }

    /** Connections handed out and not yet given back. */
    public synchronized int getNumCheckedOut()
    {
        return checkedOut;
    }

    /** Idle connections waiting in the pool. */
    public synchronized int getNumIdle()
    {
        return idle.size();
    }

    // ---- handing out and taking back ----

    private Connection getConnection(String user, String pwd) throws SQLException
    {
        String poolUser = md.getUserName();
        String poolPwd = md.getPassword();
        // same treats null and "" alike, so a caller passing "" where the pool has no user still
        // gets a pooled connection.
        boolean own = same(user, poolUser) && same(pwd, poolPwd);
        // Unpooled path: counted in checkedOut only, so it never waits for a free slot, and the
        // entry is made with pooled false so release closes it.
        if (!own || md.isDisablePooling())
        {
            synchronized (this)
            {
                if (closed)
                    throw new SQLException("The connection pool " + md.getName() + " has been closed.", "08003");
                checkedOut++;
            }
            try
            {
                return wrap(connect(user, pwd, false));
            }
            catch (SQLException e)
            {
                synchronized (this)
                {
                    // Undoes the checkout when the connect fails, so the count stays equal to the
                    // handles outstanding.
                    checkedOut--;
                }
                throw e;
            }
        }

        // With loginTimeout 0 the wait is 30 * 1000 = 30000 ms, with 5 it is 5000 ms; the deadline
        // is fixed once, so repeated wake-ups do not extend the total wait.
        long waitMillis = (loginTimeout > 0 ? loginTimeout : DEFAULT_WAIT_SECONDS) * 1000L;
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true)
        {
            Entry e = null;
            boolean create = false;
            synchronized (this)
            {
                if (closed)
                    throw new SQLException("The connection pool " + md.getName() + " has been closed.", "08003");
                if (!idle.isEmpty())
                {
                    // Taking the most recently used keeps a few connections busy and lets the rest
                    // age toward the skimmer's timeout.
                    e = (Entry) idle.removeLast();
                }
                else if (open < md.getMaximumSize() || md.isMaximumSoft())
                {
                    // The slot is reserved under the lock before the slow connect runs outside it,
                    // so two callers cannot both take the last free slot.
                    open++;
                    create = true;
                }
                else
                {
                    // The time left is recomputed on each pass, so an early or spurious wake-up
                    // waits only for the rest; woken after 12 of 30 seconds, the next wait is 18
                    // seconds.
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0)
                        throw new SQLException("No connection of data source " + md.getName()
                                + " became free within " + (waitMillis / 1000) + " seconds; all "
                                + md.getMaximumSize() + " connections are in use.", "08004");
                    try
                    {
                        // wait releases the monitor; release, discard, close and a failed create
                        // all call notifyAll to wake it.
                        wait(left);
                    }
                    catch (InterruptedException ie)
                    {
                        Thread.currentThread().interrupt();
                        throw new SQLException("Interrupted while waiting for a connection of data source " + md.getName(), "08004");
                    }
                    continue;
                }
                checkedOut++;
            }

            if (create)
            {
                try
                {
                    return wrap(connect(user, pwd, true));
                }
                catch (SQLException ex)
                {
                    synchronized (this)
                    {
                        // Returns the reserved slot and wakes a waiter, which may now create its
                        // own connection.
                        open--;
                        checkedOut--;
                        notifyAll();
                    }
                    throw ex;
                }
            }

            // an idle connection: check it when it has rested a while
            if (System.currentTimeMillis() - e.lastUsed < VALIDATE_AFTER_MILLIS || isValid(e.physical))
                return wrap(e);
            // An idle connection that rested 10 seconds or more and failed isValid is closed,
            // which frees its slot, and the loop tries again.
            discard(e);
            synchronized (this)
            {
                checkedOut--;
            }
        }
    }

    /**
     * Empty and null are equal here: same(null, "") is true, same("", "x") and same("a", null) are
     * false.
     */
    private static boolean same(String a, String b)
    {
        if (a == null || a.length() == 0)
            return b == null || b.length() == 0;
        return a.equals(b);
    }

    private static boolean isValid(Connection c)
    {
        try
        {
            // Checks with a five-second timeout; a closed connection or a throwing check counts as
            // invalid.
            return !c.isClosed() && c.isValid(5);
        }
        catch (SQLException e)
        {
            return false;
        }
        catch (AbstractMethodError e)
        {
            // a driver older than JDBC 4
            return true;
        }
    }

    /** Takes back a connection its user closed. */
    private void release(Entry e, boolean suspect)
    {
        // An entry opened unpooled, or any entry when pooling is disabled, goes straight to
        // discard.
        boolean keep = e.pooled && !md.isDisablePooling();
        if (keep)
        {
            try
            {
                Connection c = e.physical;
                if (c.isClosed())
                {
                    keep = false;
                }
                else
                {
                    // An open transaction is rolled back so the next user neither commits nor sees
                    // the previous user's work.
                    if (!c.getAutoCommit())
                    {
                        c.rollback();
                        c.setAutoCommit(true);
                    }
                    // Restores the isolation level read at open, so a user's change, such as to
                    // SERIALIZABLE, does not carry over to the next user.
                    if (e.isolation != -1 && c.getTransactionIsolation() != e.isolation)
                        c.setTransactionIsolation(e.isolation);
                    if (c.isReadOnly())
                        c.setReadOnly(false);
                    c.clearWarnings();
                    // suspect is set when a call through the handle threw SQLException; only then,
                    // and only with remove-on-exceptions on, is the connection tested and dropped
                    // when invalid.
                    if (suspect && md.isRemoveOnExceptions() && !isValid(c))
                        keep = false;
                }
            }
            catch (SQLException ex)
            {
                // A reset that fails leaves the connection in an unknown state, so it is discarded
                // rather than reused.
                keep = false;
            }
        }

        synchronized (this)
        {
            checkedOut--;
            if (keep && !closed)
            {
                // This stamp drives both the 10-second check in getConnection and skim's timeout.
                e.lastUsed = System.currentTimeMillis();
                idle.addLast(e);
                notifyAll();
                return;
            }
        }
        discard(e);
    }

    /** Closes a physical connection that leaves the pool. */
    private void discard(Entry e)
    {
        // Only pooled entries were counted in open, so only they free a slot and wake waiters.
        if (e.pooled)
        {
            synchronized (this)
            {
                open--;
                notifyAll();
            }
        }
        // The physical close runs outside the lock so a slow driver cannot hold up other callers.
        try
        {
            e.physical.close();
        }
        catch (SQLException ex)
        {
            log("Closing a connection of " + md.getName() + " failed: " + ex);
        }
    }

    /** Closes the idle connections that rested longer than the connection timeout. */
    void skim()
    {
        // A connection timeout of 1800 seconds gives 1,800,000 ms; idle entries older than that
        // are removed, and zero or less disables skimming.
        long timeout = md.getConnectionTimeout() * 1000L;
        if (timeout <= 0)
            return;
        long now = System.currentTimeMillis();
        List stale = new ArrayList();
        // Stale entries are taken out under the lock and closed after it is released.
        synchronized (this)
        {
            for (Iterator it = idle.iterator(); it.hasNext();)
            {
                Entry e = (Entry) it.next();
                if (now - e.lastUsed > timeout)
                {
                    it.remove();
                    stale.add(e);
                }
            }
        }
        for (int i = 0; i < stale.size(); i++)
            discard((Entry) stale.get(i));
    }

    /** Closes the idle connections; those in use are closed when they are given back. */
    void close()
    {
        List all;
        synchronized (this)
        {
            // After this, waiters woken by notifyAll see closed and throw, and later getConnection
            // calls fail.
            closed = true;
            all = new ArrayList(idle);
            idle.clear();
            notifyAll();
        }
        for (int i = 0; i < all.size(); i++)
            discard((Entry) all.get(i));
    }

    // ---- physical connections ----

    private Entry connect(String user, String pwd, boolean pooled) throws SQLException
    {
        String url = md.getURL();
        if (url == null || url.trim().length() == 0)
            throw new SQLException("Data source " + md.getName() + " has no JDBC URL.", "08001");
        Properties p = new Properties();
        if (user != null && user.length() > 0)
            p.put("user", user);
        if (pwd != null && pwd.length() > 0)
            p.put("password", pwd);
        if (loginTimeout > 0)
            p.put("loginTimeout", String.valueOf(loginTimeout));
        try
        {
            // the driver connects, and runs first, with the server's permissions, not those of the page's sandbox
            return (Entry) java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction()
            {
                public Object run() throws SQLException
                {
                    Driver d = driver();
                    // With no driver class configured, DriverManager picks the driver by URL;
                    // Driver.connect returns null for a URL it does not accept, which the next
                    // check turns into an error.
                    Connection c = d != null ? d.connect(url.trim(), p) : DriverManager.getConnection(url.trim(), p);
                    if (c == null)
                        throw new SQLException("The JDBC driver " + md.getDriver() + " does not take the URL " + url + ".", "08001");
                    return new Entry(c, pooled);
                }
            });
        }
        catch (java.security.PrivilegedActionException e)
        {
            throw (SQLException) e.getException();
        }
    }

    private synchronized Driver driver() throws SQLException
    {
        String cls = md.getDriver();
        if (cls == null || cls.trim().length() == 0)
            return null;
        // A failed load or instantiation leaves driver null, so the next connect tries again.
        if (driver == null)
        {
            Class c = loadClass(cls.trim());
            if (!Driver.class.isAssignableFrom(c))
                throw new SQLException("The class " + cls + " of data source " + md.getName() + " is not a JDBC driver.", "08001");
            try
            {
                driver = (Driver) c.getDeclaredConstructor().newInstance();
            }
            catch (InvocationTargetException e)
            {
                // Must stay before the ReflectiveOperationException catch, its superclass, so the
                // constructor's own exception is reported as the cause.
                throw new SQLException("The JDBC driver " + cls + " could not be created: " + e.getTargetException(), "08001", e.getTargetException());
            }
            catch (ReflectiveOperationException e)
            {
                throw new SQLException("The JDBC driver " + cls + " could not be created: " + e, "08001", e);
            }
        }
        return driver;
    }

    private static Class loadClass(String name) throws SQLException
    {
        // The context class loader is tried first, then the loader of this class; only when both
        // miss is an error thrown.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null)
        {
            try
            {
                return Class.forName(name, true, context);
            }
            catch (ClassNotFoundException e)
            {
                // try the server's own loader
            }
        }
        try
        {
            return Class.forName(name, true, JDBCPool.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("The JDBC driver class " + name + " was not found.", "08001", e);
        }
    }

    private void log(String s)
    {
        // Reads the volatile field once so a concurrent setLogWriter(null) cannot change it
        // between the check and the print.
        PrintWriter w = logWriter;
        if (w != null)
        {
            w.println(s);
            w.flush();
        }
    }

    private Connection wrap(Entry e)
    {
        return (Connection) Proxy.newProxyInstance(JDBCPool.class.getClassLoader(),
                new Class[] { Connection.class }, new Handle(e));
    }

    /** A physical connection and its pool state. */
    private static final class Entry
    {
        final Connection physical;
        final boolean pooled;
        final int isolation;
        /**
         * Starts at creation and is reset on each release; getConnection and skim measure rest
         * time from it.
         */
        long lastUsed = System.currentTimeMillis();

        Entry(Connection physical, boolean pooled)
        {
            this.physical = physical;
            this.pooled = pooled;
            int level = -1;
            try
            {
                level = physical.getTransactionIsolation();
            }
            catch (SQLException e)
            {
                // not known: left as the user sets it
            }
            this.isolation = level;
        }
    }

    /** The connection a caller holds: close() gives the physical connection back. */
    private final class Handle implements InvocationHandler
    {
        private final Entry entry;
        /**
         * Per handle: only the first close releases the entry, so closing twice cannot return the
         * same connection to the pool twice.
         */
        private boolean closed;
        /**
         * Remembers that any forwarded call threw SQLException, for release to decide whether to
         * test the connection.
         */
        private boolean suspect;

        Handle(Entry entry)
        {
            this.entry = entry;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
            String name = m.getName();
            int n = args == null ? 0 : args.length;
            if (name.equals("close") && n == 0)
            {
                boolean first;
                synchronized (this)
                {
                    first = !closed;
                    closed = true;
                }
                if (first)
                    release(entry, suspect);
                return null;
            }
            if (name.equals("isClosed") && n == 0)
                return Boolean.valueOf(closed || entry.physical.isClosed());
            if (name.equals("equals") && n == 1)
                return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode") && n == 0)
                return Integer.valueOf(System.identityHashCode(proxy));
            if (name.equals("toString") && n == 0)
                return "Pooled connection of " + md.getName() + (closed ? " (closed)" : "");
            if (closed)
            {
                // isValid on a closed handle answers false instead of throwing; every other call
                // throws.
                if (name.equals("isValid"))
                    return Boolean.FALSE;
                throw new SQLException("The connection is closed.", "08003");
            }
            try
            {
                return m.invoke(entry.physical, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getTargetException();
                if (t instanceof SQLException)
                    suspect = true;
                throw t;
            }
        }
    }

    /** The pool as a javax.sql.DataSource. */
    private final class PoolDataSource implements DataSource
    {
        public Connection getConnection() throws SQLException
        {
            // Uses the pool's own credentials, so this call always takes the pooled path unless
            // pooling is disabled.
            return JDBCPool.this.getConnection(md.getUserName(), md.getPassword());
        }

        public Connection getConnection(String user, String pwd) throws SQLException
        {
            return JDBCPool.this.getConnection(user, pwd);
        }

        public PrintWriter getLogWriter()
        {
            return logWriter;
        }

        public void setLogWriter(PrintWriter out)
        {
            logWriter = out;
        }

        public void setLoginTimeout(int seconds)
        {
            // Negative values become 0, which getConnection treats as the 30-second default wait.
            loginTimeout = Math.max(0, seconds);
        }

        public int getLoginTimeout()
        {
            return loginTimeout;
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("The pool logs through its log writer.");
        }

        public Object unwrap(Class iface) throws SQLException
        {
            // unwrap(JDBCPool.class) returns the pool itself; an interface that neither object
            // implements fails.
            if (iface.isInstance(this))
                return this;
            if (iface.isInstance(JDBCPool.this))
                return JDBCPool.this;
            throw new SQLException("Not a wrapper of " + iface.getName());
        }

        public boolean isWrapperFor(Class iface)
        {
            return iface.isInstance(this) || iface.isInstance(JDBCPool.this);
        }

        public String toString()
        {
            return "DataSource of pool " + md.getName();
        }
    }
}
