/*
 * Collects a live view of a running server from shared registries: running requests come from
 * ThreadDictionary, cfthreads from CFthreadDictionary, and sessions from SessionTracker. Each item
 * is returned as a Struct with fixed upper-case keys, and text fields are turned into empty
 * strings when null. The single enum instance holds two pieces of shared state: a counter of
 * waiting requests and a flag for refusing new requests. Callers that queue requests must pair
 * each requestQueued with a requestDequeued. The abort and detail methods look an entry up by
 * thread name and return false or an empty Struct when nothing matches.
 */
package coldfusion.monitor.active;

import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What is running now: requests, cfthreads, their queries and the live sessions. Requests can be
 * aborted from here, and new requests refused for a while.
 */
public enum ActiveRequestMonitor
{
    INSTANCE;

    /**
     * Raised by requestQueued and lowered by requestDequeued, so its value is right only if each
     * queued request is dequeued exactly once.
     */
    private final AtomicInteger queuedRequests = new AtomicInteger();
    /**
     * Volatile so a change made by one thread through rejectNewRequests or acceptNewRequests is
     * seen by other threads calling isRejectNewRequests without a lock; this class only stores the
     * flag and refuses nothing itself.
     */
    private volatile boolean rejectNewRequests = false;

    public static ActiveRequestMonitor getInstance()
    {
        return INSTANCE;
    }

    /*
     * Requests
     */

    /**
     * A request starts waiting for a free request slot.
     */
    public void requestQueued()
    {
        queuedRequests.incrementAndGet();
    }

    /**
     * A waiting request got its slot, or gave up.
     */
    public void requestDequeued()
    {
        queuedRequests.decrementAndGet();
    }

    /**
     * req_running and req_queued: requests running and waiting now.
     */
    public Map getRequestQueueStats()
    {
        Map stats = new Struct();
        stats.put("req_running", new Integer(ThreadDictionary.getInstance().size()));
        // The count is clamped at zero, so if dequeues have outrun queues and the counter reads
        // -1, req_queued reports 0.
        stats.put("req_queued", new Integer(Math.max(0, queuedRequests.get())));
        return stats;
    }

    /**
     * One entry per running request, oldest first.
     */
    public List getAllActiveRequests()
    {
        // The array is a snapshot, so requests that start or finish during the loop do not change
        // this list, and its order is kept.
        ThreadDictionary.FusionContextExtraInfo[] infos = ThreadDictionary.getInstance().getCurrentValues();
        List requests = new ArrayList(infos.length);
        for (int i = 0; i < infos.length; i++)
        {
            requests.add(toRequestMap(infos[i]));
        }
        return requests;
    }

    /**
     * Builds one row from the request's monitor data; text fields go through nonNull so callers
     * never see null, while REQUESTTYPE is stored as returned.
     */
    private Map toRequestMap(ThreadDictionary.FusionContextExtraInfo info)
    {
        RequestMonitorData rmd = info.getMonitorData();
        Map map = new Struct();
        map.put("THREADNAME", info.getThreadName());
        map.put("TEMPLATEPATH", nonNull(rmd.getTemplatePath()));
        map.put("FUNCTIONNAME", nonNull(rmd.getRequestFunctionName()));
        map.put("URI", nonNull(rmd.getUri()));
        map.put("URL", nonNull(rmd.getUrl()));
        map.put("QUERYSTRING", nonNull(rmd.getQueryParameters()));
        map.put("METHOD", nonNull(rmd.getHttpMethod()));
        map.put("CLIENTIP", nonNull(rmd.getClientIp()));
        map.put("APPLICATIONNAME", nonNull(rmd.getApplicationName()));
        map.put("REQUESTTYPE", rmd.getReqType());
        // Date(long) reads the start time as milliseconds since the epoch.
        map.put("STARTTIME", new Date(rmd.getRequestStartTime()));
        map.put("ELAPSEDTIME", new Long(rmd.getResponseTime()));
        map.put("MEMORY", new Long(rmd.getEstimatedMaxMemory()));
        map.put("ABORTED", Boolean.valueOf(rmd.isAborted()));
        return map;
    }

    /**
     * Asks the request running on the named thread to stop. Returns false when no request runs
     * there.
     */
    public boolean abortRequest(String threadName)
    {
        ThreadDictionary.FusionContextExtraInfo info = ThreadDictionary.getInstance().find(threadName);
        if (info == null)
        {
            return false;
        }
        // The flag is set before the abort call and stays set even when that call returns false,
        // so ABORTED in getAllActiveRequests shows that an abort was asked for.
        info.getMonitorData().setAborted(true);
        return RequestMonitor.abortRequest(info.getThread());
    }

    /**
     * THREADNAME, CFSTACK (the tags and functions running) and JAVASTACK of the request on the
     * named thread; empty when no request runs there.
     */
    public Map getActiveRequestStackTrace(String threadName)
    {
        Map map = new Struct();
        ThreadDictionary.FusionContextExtraInfo info = ThreadDictionary.getInstance().find(threadName);
        if (info == null)
        {
            return map;
        }
        map.put("THREADNAME", info.getThreadName());
        map.put("TEMPLATEPATH", nonNull(info.getMonitorData().getTemplatePath()));
        String cfStack;
        // The lock is taken on the object returned by getCFStack; the next line must get that same
        // object for the lock to cover the toString.
        synchronized (info.getMonitorData().getCFStack())
        {
            cfStack = info.getMonitorData().getCFStack().toString();
        }
        map.put("CFSTACK", cfStack);
        map.put("JAVASTACK", javaStack(info.getThread()));
        return map;
    }

    /**
     * Formats a thread the way a thread dump does: a first line with the quoted name and state,
     * then one tab-indented "at" line per frame; for a thread named worker-1 that is RUNNABLE with
     * two frames, the result has three lines.
     */
    static String javaStack(Thread thread)
    {
        StackTraceElement[] frames = thread.getStackTrace();
        StringBuffer buffer = new StringBuffer();
        buffer.append('"').append(thread.getName()).append("\" ").append(thread.getState());
        for (int i = 0; i < frames.length; i++)
        {
            // The platform line separator is used, so the text differs between operating systems.
            buffer.append(System.getProperty("line.separator")).append("\tat ").append(frames[i]);
        }
        return buffer.toString();
    }

    /**
     * The queries running now, one per request at most.
     */
    public List getActiveQueries()
    {
        List queries = new ArrayList();
        ThreadDictionary.FusionContextExtraInfo[] infos = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < infos.length; i++)
        {
            // Requests that are not running a query give null and are skipped, so the list can be
            // shorter than the number of running requests.
            QueryStat stat = infos[i].getMonitorData().getActiveQueryStat();
            if (stat != null)
            {
                Map map = stat.toResponseMap();
                // THREADNAME lets a caller match the query to a request row or pass it to
                // abortRequest.
                map.put("THREADNAME", infos[i].getThreadName());
                queries.add(map);
            }
        }
        return queries;
    }

    /*
     * Refusing new requests
     */

    public void rejectNewRequests()
    {
        rejectNewRequests = true;
    }

    public void acceptNewRequests()
    {
        rejectNewRequests = false;
    }

    public boolean isRejectNewRequests()
    {
        return rejectNewRequests;
    }

    /*
     * cfthreads
     */

    public List getAllActiveCFThreads()
    {
        // Passing null turns off the application filter, so every cfthread is listed.
        return getActiveCFThreads(null);
    }

    /**
     * The cfthreads of an application (all when applicationName is null).
     */
    public List getActiveCFThreads(String applicationName)
    {
        List all = CFthreadDictionary.getInstance().getAll();
        List threads = new ArrayList(all.size());
        for (int i = 0; i < all.size(); i++)
        {
            CFthreadDictionary.CFthread thread = (CFthreadDictionary.CFthread) all.get(i);
            // The match ignores case; a thread whose application name is null never matches a
            // non-null filter, because equalsIgnoreCase returns false for null.
            if (applicationName == null || applicationName.equalsIgnoreCase(thread.getApplicationName()))
            {
                threads.add(thread.getThreadInfo());
            }
        }
        return threads;
    }

    public Map getCFThreadDetails(String threadName)
    {
        CFthreadDictionary.CFthread thread = CFthreadDictionary.getInstance().find(threadName);
        // An unknown name gives an empty Struct rather than null.
        return thread != null ? thread.getThreadInfo() : new Struct();
    }

    /**
     * Stops the named cfthread. Returns false when there is no such thread.
     */
    public boolean abortCFThread(String threadName)
    {
        CFthreadDictionary.CFthread thread = CFthreadDictionary.getInstance().find(threadName);
        if (thread == null)
        {
            return false;
        }
        // Returns true once cancel has been called, whether or not the thread has actually stopped
        // yet.
        thread.cancel();
        return true;
    }

    /**
     * cfthread_running and cfthread_queued: cfthreads running and waiting to start.
     */
    public Map getCFThreadQueueStats()
    {
        CFthreadDictionary threads = CFthreadDictionary.getInstance();
        Map stats = new Struct();
        stats.put("cfthread_running", new Integer(threads.getActiveThreadCount()));
        stats.put("cfthread_queued", new Integer(threads.getQueuedThreadCount()));
        return stats;
    }

    /*
     * Sessions
     */

    private List liveSessions(String applicationName)
    {
        List sessions = new ArrayList();
        Enumeration keys = SessionTracker.getSessionKeys();
        // A null enumeration is treated as no sessions rather than an error.
        while (keys != null && keys.hasMoreElements())
        {
            SessionScope session = SessionTracker.getSession((String) keys.nextElement());
            // A key whose lookup gives null is skipped, as is any expired session.
            if (session == null || session.expired())
            {
                continue;
            }
            if (applicationName == null || applicationName.equalsIgnoreCase(session.getAppName()))
            {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * Sessions with a logged-in user.
     */
    public int getLoggedInUserCount()
    {
        List sessions = liveSessions(null);
        int count = 0;
        for (int i = 0; i < sessions.size(); i++)
        {
            // A session counts as logged in when its CFAUTHORIZATION entry is not null;
            // getAllActiveSessions uses the same test for LOGGEDIN.
            if (((SessionScope) sessions.get(i)).get("CFAUTHORIZATION") != null)
            {
                count++;
            }
        }
        return count;
    }

    public int getActiveSessionCount(String applicationName)
    {
        return liveSessions(applicationName).size();
    }

    public List getAllActiveSessions(String applicationName)
    {
        // Delegates with withSize false, so the rows have no SESSIONSIZE key.
        return getAllActiveSessions(applicationName, false);
    }

    /**
     * The live sessions of an application (all when applicationName is null). With withSize each
     * entry also has the session's estimated size, when memory is tracked.
     */
    public List getAllActiveSessions(String applicationName, boolean withSize)
    {
        List sessions = liveSessions(applicationName);
        List result = new ArrayList(sessions.size());
        for (int i = 0; i < sessions.size(); i++)
        {
            SessionScope session = (SessionScope) sessions.get(i);
            Map map = new Struct();
            map.put("SESSIONID", nonNull(session.getSessionId()));
            map.put("CFSESSIONID", nonNull(session.getTrackerSessionId()));
            map.put("APPNAME", nonNull(session.getAppName()));
            map.put("CLIENTIPADDRESS", nonNull(session.getClientIp()));
            map.put("ELAPSEDTIME", new Long(session.getElapsedTime()));
            map.put("LASTACCESSED", new Long(session.getTimeSinceLastAccess()));
            map.put("TIMEOUT", new Long(session.getMaxInactiveInterval()));
            map.put("LOGGEDIN", Boolean.valueOf(session.get("CFAUTHORIZATION") != null));
            if (withSize)
            {
                MemoryTracker tracker = session.getMemoryTracker();
                // A session with no memory tracker reports 0, so a size of 0 can also mean the
                // size is not tracked.
                map.put("SESSIONSIZE", new Long(tracker != null ? tracker.getEstimatedMemory() : 0));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Maps null to the empty string so every text field in the rows is present and non-null.
     */
    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }
}
