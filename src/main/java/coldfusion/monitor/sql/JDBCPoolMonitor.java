package coldfusion.monitor.sql;

import coldfusion.runtime.Struct;
import coldfusion.server.j2ee.sql.pool.JDBCManager;
import coldfusion.server.j2ee.sql.pool.JDBCPool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connection pool statistics per data source: the pools of the server's JDBCManager, and any
 * other pool registered as a PoolStatistics view of itself. The monitor samples them when asked,
 * keeping the peak and average use since the last reset.
 */
public class JDBCPoolMonitor
{
    /**
     * What a connection pool tells the monitor about itself.
     */
    public interface PoolStatistics
    {
        /**
         * The data source name.
         */
        public String getName();

        /**
         * Connections open now, in use or idle.
         */
        public int getOpenConnections();

        /**
         * Connections handed out and not yet returned.
         */
        public int getActiveConnections();

        /**
         * The most connections the pool opens; 0 or less when unlimited.
         */
        public int getMaxConnections();
    }

    private static final JDBCPoolMonitor INSTANCE = new JDBCPoolMonitor();

    private final Map pools = new LinkedHashMap();
    private final Map samples = new LinkedHashMap();

    public static JDBCPoolMonitor getInstance()
    {
        return INSTANCE;
    }

    public synchronized void register(PoolStatistics pool)
    {
        if (pool != null && pool.getName() != null)
        {
            pools.put(pool.getName().toLowerCase(), pool);
        }
    }

    public synchronized void unregister(String name)
    {
        if (name != null)
        {
            pools.remove(name.toLowerCase());
            samples.remove(name.toLowerCase());
        }
    }

    /**
     * One Struct per pool for the in-memory reports: DSNAME, OPENCONNECTIONS, ACTIVECONNECTIONS,
     * IDLECONNECTIONS, MAXCONNECTIONS, PEAKACTIVECONNECTIONS, AVGACTIVECONNECTIONS.
     */
    public synchronized List getInMemoryDbPoolStats()
    {
        List result = new ArrayList();
        Iterator it = allPools().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            Sample sample = sample((String) e.getKey(), (PoolStatistics) e.getValue());
            Struct stat = new Struct();
            stat.put("DSNAME", sample.name);
            stat.put("OPENCONNECTIONS", new Integer(sample.open));
            stat.put("ACTIVECONNECTIONS", new Integer(sample.active));
            stat.put("IDLECONNECTIONS", new Integer(Math.max(0, sample.open - sample.active)));
            stat.put("MAXCONNECTIONS", new Integer(sample.max));
            stat.put("PEAKACTIVECONNECTIONS", new Integer(sample.peak));
            stat.put("AVGACTIVECONNECTIONS", new Double(sample.average()));
            result.add(stat);
        }
        return result;
    }

    /**
     * The same figures with the lower-case keys of the monitoring data store.
     */
    public synchronized List getDbPoolStats()
    {
        List result = new ArrayList();
        Iterator it = allPools().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            Sample sample = sample((String) e.getKey(), (PoolStatistics) e.getValue());
            Struct stat = new Struct();
            stat.put("name", sample.name);
            stat.put("open_connections", new Integer(sample.open));
            stat.put("active_connections", new Integer(sample.active));
            stat.put("idle_connections", new Integer(Math.max(0, sample.open - sample.active)));
            stat.put("max_connections", new Integer(sample.max));
            stat.put("peak_active_connections", new Integer(sample.peak));
            result.add(stat);
        }
        return result;
    }

    /**
     * The registered pools and those of the JDBCManager, by lower-case name.
     */
    private Map allPools()
    {
        Map all = new LinkedHashMap();
        try
        {
            JDBCManager manager = JDBCManager.getInstance();
            Enumeration names = manager.getAllPoolnames();
            while (names.hasMoreElements())
            {
                String name = (String) names.nextElement();
                try
                {
                    all.put(name.toLowerCase(), new ManagedPool(manager.getPool(name)));
                }
                catch (java.sql.SQLException removed)
                {
                    // the pool went away meanwhile
                }
            }
        }
        catch (RuntimeException e)
        {
            // no pool manager
        }
        all.putAll(pools);
        return all;
    }

    /**
     * A pool of the JDBCManager.
     */
    private static final class ManagedPool implements PoolStatistics
    {
        private final JDBCPool pool;

        ManagedPool(JDBCPool pool)
        {
            this.pool = pool;
        }

        public String getName()
        {
            return pool.getName();
        }

        public int getOpenConnections()
        {
            return pool.getNumConnections();
        }

        public int getActiveConnections()
        {
            return pool.getNumCheckedOut();
        }

        public int getMaxConnections()
        {
            int max = pool.getJDBCPoolMetaData().getMaximumSize();
            return max == Integer.MAX_VALUE ? 0 : max;
        }
    }

    /**
     * Forgets the peaks and averages.
     */
    public synchronized void reset()
    {
        samples.clear();
    }

    private Sample sample(String key, PoolStatistics pool)
    {
        Sample sample = (Sample) samples.get(key);
        if (sample == null)
        {
            sample = new Sample();
            samples.put(key, sample);
        }
        sample.name = pool.getName();
        try
        {
            sample.open = pool.getOpenConnections();
            sample.active = pool.getActiveConnections();
            sample.max = pool.getMaxConnections();
        }
        catch (RuntimeException e)
        {
            // a pool being closed reports nothing new
        }
        sample.count++;
        sample.totalActive += sample.active;
        sample.peak = Math.max(sample.peak, sample.active);
        return sample;
    }

    private static class Sample
    {
        String name;
        int open;
        int active;
        int max;
        int peak;
        long count;
        long totalActive;

        double average()
        {
            return count == 0 ? 0 : (double) totalActive / count;
        }
    }
}
