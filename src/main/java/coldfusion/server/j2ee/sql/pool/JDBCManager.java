package coldfusion.server.j2ee.sql.pool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The connection pools of the server, by name (names match without regard to case). A skimmer
 * thread closes the connections that stayed idle past their pool's connection timeout, every
 * skimmer frequency of that pool.
 */
public class JDBCManager
{
    private static final JDBCManager instance = new JDBCManager();

    private final Map pools = new LinkedHashMap();
    private final Map skimmers = new LinkedHashMap();
    private Timer timer;

    protected JDBCManager()
    {
    }

    public static JDBCManager getInstance()
    {
        return instance;
    }

    private static String key(String name)
    {
        return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
    }

    /** The names of the pools, as they were created. */
    public synchronized Enumeration getAllPoolnames()
    {
        List names = new ArrayList();
        for (Iterator it = pools.values().iterator(); it.hasNext();)
            names.add(((JDBCPool) it.next()).getName());
        return Collections.enumeration(names);
    }

    /**
     * The pool of that name.
     *
     * @throws SQLException when there is no such pool
     */
    public synchronized JDBCPool getPool(String name) throws SQLException
    {
        JDBCPool pool = (JDBCPool) pools.get(key(name));
        if (pool == null)
            throw new SQLException("There is no connection pool named " + name + ".", "08001");
        return pool;
    }

    /** Creates the pool the settings describe, in place of a pool of the same name. */
    public JDBCPool createPool(JDBCPoolMetaData md)
    {
        JDBCPool pool = new JDBCPool(md);
        JDBCPool old;
        synchronized (this)
        {
            old = (JDBCPool) pools.put(key(md.getName()), pool);
            cancelSkimmer(md.getName());
            int every = md.getSkimmerFrequency();
            if (every > 0 && md.getConnectionTimeout() > 0 && !md.isDisablePooling())
            {
                final JDBCPool p = pool;
                TimerTask task = new TimerTask()
                {
                    public void run()
                    {
                        p.skim();
                    }
                };
                if (timer == null)
                    timer = new Timer("JDBC pool skimmer", true);
                timer.schedule(task, every * 1000L, every * 1000L);
                skimmers.put(key(md.getName()), task);
            }
        }
        if (old != null && old != pool)
            old.close();
        return pool;
    }

    /** Removes the pool of that name and closes its connections; no pool of that name is a no-op. */
    public void removePool(String name)
    {
        JDBCPool old;
        synchronized (this)
        {
            old = (JDBCPool) pools.remove(key(name));
            cancelSkimmer(name);
        }
        if (old != null)
            old.close();
    }

    private void cancelSkimmer(String name)
    {
        TimerTask task = (TimerTask) skimmers.remove(key(name));
        if (task != null)
            task.cancel();
    }
}
