package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cfthreads of the server that have been created and have not ended yet, waiting or running.
 */
public final class CFthreadDictionary
{
    private static final CFthreadDictionary instance = new CFthreadDictionary();

    private final Map threads = new LinkedHashMap();

    private CFthreadDictionary()
    {
    }

    public static CFthreadDictionary getInstance()
    {
        return instance;
    }

    public void add(CFthread thread)
    {
        synchronized (threads)
        {
            threads.put(thread.getId(), thread);
        }
    }

    public void remove(CFthread thread)
    {
        synchronized (threads)
        {
            threads.remove(thread.getId());
        }
    }

    public CFthread get(String id)
    {
        synchronized (threads)
        {
            return (CFthread) threads.get(id);
        }
    }

    /**
     * The entry whose id, Java thread name or cfthread name is name.
     */
    public CFthread find(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (threads)
        {
            CFthread found = (CFthread) threads.get(name);
            if (found != null)
            {
                return found;
            }
            for (Iterator it = threads.values().iterator(); it.hasNext();)
            {
                CFthread thread = (CFthread) it.next();
                if (name.equals(thread.getJavaThreadName()) || name.equalsIgnoreCase(thread.getName()))
                {
                    return thread;
                }
            }
        }
        return null;
    }

    public List getAll()
    {
        synchronized (threads)
        {
            return new ArrayList(threads.values());
        }
    }

    /**
     * cfthreads running now.
     */
    public int getActiveThreadCount()
    {
        int count = 0;
        synchronized (threads)
        {
            for (Iterator it = threads.values().iterator(); it.hasNext();)
            {
                if (((CFthread) it.next()).isRunning())
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * cfthreads created and not started yet.
     */
    public int getQueuedThreadCount()
    {
        synchronized (threads)
        {
            return threads.size() - getActiveThreadCount();
        }
    }

    /**
     * A cfthread as the monitor sees it.
     */
    public interface CFthread
    {
        /**
         * Unique over the server.
         */
        public String getId();

        /**
         * The name given in cfthread.
         */
        public String getName();

        /**
         * The Java thread running it; null while waiting.
         */
        public String getJavaThreadName();

        public String getApplicationName();

        public boolean isRunning();

        /**
         * Details for the monitor's reports.
         */
        public Map getThreadInfo();

        /**
         * Asks the thread to stop.
         */
        public void cancel();
    }
}
