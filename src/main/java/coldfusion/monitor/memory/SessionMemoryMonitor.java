/*
 * Ranks sessions by the memory their trackers estimate, keyed by the id that SessionTracker finds
 * them by. Sizes arrive one session at a time from requests, or for every live session when reload
 * walks SessionTracker's keys. Each entry is a snapshot of one session's id and size at the moment
 * it was taken. Callers read back only the ids, in the list's order, and the size limit and
 * threshold pass straight through to the list.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Ranks the live sessions by their estimated memory.
 */
public class SessionMemoryMonitor
{
    private final TopMemoryUsedSessions topMemoryUsedSessions = new TopMemoryUsedSessions();

    /**
     * Offers the session the request used, if any.
     */
    public void record(RequestEvent e)
    {
        // The request's session scope may be null or another type; only a SessionScope is offered.
        Object session = e.getRequestMonitorData().getSessionScope();
        if (session instanceof SessionScope)
        {
            record((SessionScope) session);
        }
    }

    public void record(SessionScope session)
    {
        // Without a key the session could not be found again from the list, so it is skipped.
        if (!MemoryMonitor.isEnabled() || session == null || key(session) == null)
        {
            return;
        }
        MemoryTracker tracker = session.getMemoryTracker();
        // A session with no memory tracker has no size to rank.
        if (tracker != null)
        {
            topMemoryUsedSessions.add(new SessionSize(key(session), tracker.getEstimatedMemory()));
        }
    }

    public void reset()
    {
        topMemoryUsedSessions.clear();
    }

    /**
     * The key SessionTracker finds the session by: its tracker id, else its session id.
     */
    private static String key(SessionScope session)
    {
        String id = session.getTrackerSessionId();
        return id != null ? id : session.getSessionId();
    }

    /**
     * Keys (tracker ids) of the largest sessions, largest first.
     */
    public List getTopMemoryUsedSessions()
    {
        // The entries are copied out while holding the list object's lock, so the caller gets a
        // separate list of ids.
        List entries = topMemoryUsedSessions.getList();
        List ids = new ArrayList(entries.size());
        synchronized (topMemoryUsedSessions)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                ids.add(((SessionSize) entries.get(i)).sessionId);
            }
        }
        return ids;
    }

    public void setTrackedMemoryThreshold(long threshold)
    {
        topMemoryUsedSessions.setThreshold(threshold);
    }

    public long getTrackedMemoryThreshold()
    {
        return topMemoryUsedSessions.getThreshold();
    }

    public void setMonitoredListSize(int size)
    {
        topMemoryUsedSessions.setMaxSize(size);
    }

    public int getMonitoredListSize()
    {
        return topMemoryUsedSessions.getMaxSize();
    }

    /**
     * Ranks every live session afresh.
     */
    public void reload()
    {
        topMemoryUsedSessions.reload(false);
    }

    /**
     * A session id with the size it had when ranked. Equal ids are the same entry.
     */
    private static final class SessionSize
    {
        /**
         * Equality and hash use only this id, so two sizes taken from one session are equal
         * whatever their values.
         */
        final String sessionId;
        final long size;

        SessionSize(String sessionId, long size)
        {
            this.sessionId = sessionId;
            this.size = size;
        }

        public boolean equals(Object o)
        {
            return o instanceof SessionSize && ((SessionSize) o).sessionId.equals(sessionId);
        }

        public int hashCode()
        {
            return sessionId.hashCode();
        }
    }

    private static class TopMemoryUsedSessions extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            return ((SessionSize) toInsert).size < ((SessionSize) fromList).size;
        }

        protected Iterator getSourceData()
        {
            // Builds fresh snapshots of every session that is live, keyed and tracked; expired
            // sessions and sessions that cannot be found are left out.
            List sizes = new ArrayList();
            Enumeration keys = SessionTracker.getSessionKeys();
            // A null enumeration means there are no sessions, and the result is an empty iterator.
            while (keys != null && keys.hasMoreElements())
            {
                SessionScope session = SessionTracker.getSession((String) keys.nextElement());
                if (session != null && !session.expired() && key(session) != null)
                {
                    MemoryTracker tracker = session.getMemoryTracker();
                    if (tracker != null)
                    {
                        sizes.add(new SessionSize(key(session), tracker.getEstimatedMemory()));
                    }
                }
            }
            return sizes.iterator();
        }

        protected boolean compareThreshold(Object toInsert)
        {
            long size = ((SessionSize) toInsert).size;
            // True for a zero size or one below the threshold; with a threshold of 1024, a size of
            // 512 gives true and 2048 gives false.
            return size == 0 || size < threshold;
        }
    }
}
