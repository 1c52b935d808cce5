/*
 * Keeps one process-wide registry that maps each thread to an entry pairing it with its
 * RequestMonitorData; put creates the entry and remove drops it. Every read and write locks the
 * map itself. The snapshot methods return new arrays or lists, so callers can iterate them without
 * holding that lock.
 */
package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The requests running now, by thread.
 */
public final class ThreadDictionary
{
    private static final ThreadDictionary instance = new ThreadDictionary();

    /**
     * The map keeps insertion order, so snapshots list threads in the order they were first put.
     * Putting a thread again replaces its entry but keeps its old position.
     */
    private final Map entries = new LinkedHashMap();

    private ThreadDictionary()
    {
    }

    public static ThreadDictionary getInstance()
    {
        return instance;
    }

    public FusionContextExtraInfo put(Thread thread, RequestMonitorData rmd)
    {
        // The entry is built before the lock is taken. It captures the thread's name at this
        // moment.
        FusionContextExtraInfo info = new FusionContextExtraInfo(thread, rmd);
        synchronized (entries)
        {
            entries.put(thread, info);
        }
        return info;
    }

    public FusionContextExtraInfo get(Thread thread)
    {
        synchronized (entries)
        {
            return (FusionContextExtraInfo) entries.get(thread);
        }
    }

    public FusionContextExtraInfo remove(Thread thread)
    {
        synchronized (entries)
        {
            return (FusionContextExtraInfo) entries.remove(thread);
        }
    }

    /**
     * The entry of the thread with this name, or null.
     */
    public FusionContextExtraInfo find(String threadName)
    {
        synchronized (entries)
        {
            for (Iterator it = entries.values().iterator(); it.hasNext();)
            {
                FusionContextExtraInfo info = (FusionContextExtraInfo) it.next();
                // This compares the name captured when the entry was made, so a thread renamed
                // later is found only by its old name. If two entries share a name, the one
                // earlier in map order is returned.
                if (info.getThreadName().equals(threadName))
                {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * A copy of the current entries, oldest request first.
     */
    public FusionContextExtraInfo[] getCurrentValues()
    {
        synchronized (entries)
        {
            // The array is sized to the map inside the lock, so it is filled exactly, with no
            // trailing nulls.
            return (FusionContextExtraInfo[]) entries.values().toArray(new FusionContextExtraInfo[entries.size()]);
        }
    }

    public List getThreads()
    {
        synchronized (entries)
        {
            return new ArrayList(entries.keySet());
        }
    }

    public int size()
    {
        synchronized (entries)
        {
            return entries.size();
        }
    }

    /**
     * A running request: its thread and monitor data.
     */
    public static final class FusionContextExtraInfo
    {
        private final Thread thread;
        private final String threadName;
        private final RequestMonitorData monitorData;

        FusionContextExtraInfo(Thread thread, RequestMonitorData monitorData)
        {
            this.thread = thread;
            this.threadName = thread.getName();
            this.monitorData = monitorData;
        }

        public Thread getThread()
        {
            return thread;
        }

        public String getThreadName()
        {
            return threadName;
        }

        public RequestMonitorData getMonitorData()
        {
            return monitorData;
        }
    }
}
