/*
 * Turns request events for failed and timed-out requests into per-template counts and newest-first
 * histories, one set for errors and one for timeouts; timeouts are also passed to the timeouts
 * alert. All shared state is changed and read under the enum's monitor. The list and map readers
 * return fresh Struct copies, never the live collections. A request that both errored and timed
 * out is counted only as a timeout. Only reset also forgets the last error; the two narrower
 * resets leave it.
 */
package coldfusion.monitor.error;

import coldfusion.monitor.Settings;
import coldfusion.monitor.alert.TimeoutsAlert;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Counts the requests that end in an error or a timeout, per template, and keeps a bounded
 * history of them (newest first) for the error and timeout reports.
 */
public enum RequestErrorMonitor
{
    INSTANCE;

    /**
     * Entries kept in each history list.
     */
    public static final int MAX_HISTORY = 500;

    /**
     * Running totals since the last reset; unlike the histories they are not capped at
     * MAX_HISTORY.
     */
    private long requestErrorsCount;
    private long timedOutRequestsCount;

    /**
     * Keyed by keyOf, so the same template failing under different functions gets separate
     * entries. Insertion order makes the reports list keys in the order they first failed.
     */
    private final Map errorsByTemplate = new LinkedHashMap();
    private final Map timeoutsByTemplate = new LinkedHashMap();
    private final LinkedList errorHistory = new LinkedList();
    private final LinkedList timeoutHistory = new LinkedList();
    /**
     * Shared by both kinds, holding whichever came last, an error or a timeout.
     */
    private Map lastError;

    public void record(RequestEvent e)
    {
        RequestMonitorData rmd = e.getRequestMonitorData();
        // Returns before taking the lock when there is no monitor data or the request neither
        // errored nor timed out.
        if (rmd == null || !(rmd.isError() || rmd.isTimeOut()))
        {
            return;
        }
        // Entry and key are built outside the lock because they read only this request's own data.
        Map entry = toEntry(rmd, e.getTimeStamp());
        String key = keyOf(rmd);
        synchronized (this)
        {
            if (rmd.isTimeOut())
            {
                timedOutRequestsCount++;
                count(timeoutsByTemplate, key, rmd, entry);
                addHistory(timeoutHistory, entry);
                // the timeouts alert counts them over its interval
                Object alert = ServiceFactory.getMonitoringService().getAlertManager().getAlertInstance(Settings.TIMEOUTSALERT);
                // The alert is looked up on every timeout; when it is missing or of another type,
                // the count here still goes up and only the alert misses it.
                if (alert instanceof TimeoutsAlert)
                {
                    ((TimeoutsAlert) alert).incrementTimeoutsCount();
                }
            }
            else
            {
                requestErrorsCount++;
                count(errorsByTemplate, key, rmd, entry);
                addHistory(errorHistory, entry);
            }
            lastError = entry;
        }
    }

    public synchronized long getRequestErrorsCount()
    {
        return requestErrorsCount;
    }

    public synchronized long getTimedOutRequestsCount()
    {
        return timedOutRequestsCount;
    }

    /**
     * One entry per template and function that failed: TEMPLATEPATH, FUNCTIONNAME, ERRORCOUNT,
     * LASTERRORAT, LASTERRORMESSAGE.
     */
    public synchronized List getRequestWithErrors()
    {
        return copyCounts(errorsByTemplate);
    }

    public synchronized List getTimedOutRequests()
    {
        return copyCounts(timeoutsByTemplate);
    }

    /**
     * The last error or timeout, empty when there was none.
     */
    public synchronized Map getLastError()
    {
        Struct result = new Struct();
        if (lastError != null)
        {
            result.putAll(lastError);
        }
        return result;
    }

    /**
     * Errors that happened between the two dates (either may be null for an open end).
     */
    public synchronized List getErrorHistoryData(Date start, Date end)
    {
        return between(errorHistory, start, end);
    }

    public synchronized List getTimeOutHistoryData(Date start, Date end)
    {
        return between(timeoutHistory, start, end);
    }

    public synchronized void resetErrorStats()
    {
        requestErrorsCount = 0;
        errorsByTemplate.clear();
        errorHistory.clear();
    }

    public synchronized void resetTimedOutStats()
    {
        timedOutRequestsCount = 0;
        timeoutsByTemplate.clear();
        timeoutHistory.clear();
    }

    public synchronized void reset()
    {
        resetErrorStats();
        resetTimedOutStats();
        lastError = null;
    }

    private static String keyOf(RequestMonitorData rmd)
    {
        String fn = rmd.getRequestFunctionName();
        // Example: path "/app/index.cfm" with function "getUser" gives "/app/index.cfm|GETUSER".
        // Function names differing only in case share one count. A null path becomes the text
        // "null", and a null function leaves the part after the bar empty.
        return String.valueOf(rmd.getTemplatePath()) + "|" + (fn == null ? "" : fn.toUpperCase());
    }

    private static Map toEntry(RequestMonitorData rmd, long time)
    {
        Struct entry = new Struct();
        entry.put("TEMPLATEPATH", rmd.getTemplatePath() == null ? "" : rmd.getTemplatePath());
        entry.put("FUNCTIONNAME", rmd.getRequestFunctionName() == null ? "" : rmd.getRequestFunctionName());
        entry.put("APPLICATIONNAME", rmd.getApplicationName() == null ? "" : rmd.getApplicationName());
        entry.put("REQUESTTYPE", rmd.getReqType());
        entry.put("URL", rmd.getUrl() == null ? "" : rmd.getUrl());
        entry.put("THREADNAME", rmd.getThreadId() == null ? "" : rmd.getThreadId());
        entry.put("TIMEDOUT", Boolean.valueOf(rmd.isTimeOut()));
        // Negative response times are stored as 0.
        entry.put("RESPONSETIME", new Long(Math.max(0, rmd.getResponseTime())));
        entry.put("OCCUREDAT", new Date(time));
        Throwable t = rmd.getThrowable();
        // The error type and message come from the cause NeoException.unwrap finds, or from the
        // throwable itself when it finds none. A cause without a message falls back to its
        // toString, and a request with no throwable gets empty strings.
        Throwable cause = t == null ? null : NeoException.unwrap(t);
        if (cause == null)
        {
            cause = t;
        }
        entry.put("ERRORTYPE", cause == null ? "" : cause.getClass().getName());
        String message = cause == null ? null : cause.getMessage();
        entry.put("ERRORMESSAGE", message == null ? (cause == null ? "" : cause.toString()) : message);
        return entry;
    }

    private static void count(Map counts, String key, RequestMonitorData rmd, Map entry)
    {
        Struct stat = (Struct) counts.get(key);
        if (stat == null)
        {
            stat = new Struct();
            stat.put("TEMPLATEPATH", entry.get("TEMPLATEPATH"));
            stat.put("FUNCTIONNAME", entry.get("FUNCTIONNAME"));
            stat.put("ERRORCOUNT", new Long(0));
            counts.put(key, stat);
        }
        // Each increment stores a new Long, so a third failure on a key moves ERRORCOUNT from 2 to
        // 3. The last-failure fields are overwritten, so the stat always shows the latest one.
        stat.put("ERRORCOUNT", new Long(((Long) stat.get("ERRORCOUNT")).longValue() + 1));
        stat.put("LASTERRORAT", entry.get("OCCUREDAT"));
        stat.put("LASTERRORMESSAGE", entry.get("ERRORMESSAGE"));
        stat.put("LASTERRORTYPE", entry.get("ERRORTYPE"));
    }

    private static void addHistory(LinkedList history, Map entry)
    {
        // The newest entry goes first. Once the list passes MAX_HISTORY the oldest are dropped
        // from the end, so the 501st entry pushes out the first one recorded.
        history.addFirst(entry);
        while (history.size() > MAX_HISTORY)
        {
            history.removeLast();
        }
    }

    private static List copyCounts(Map counts)
    {
        List result = new ArrayList();
        Iterator it = counts.values().iterator();
        while (it.hasNext())
        {
            Struct copy = new Struct();
            // The copies are shallow: values such as the Date objects are the same ones held in
            // the stored entries.
            copy.putAll((Map) it.next());
            result.add(copy);
        }
        return result;
    }

    private static List between(List history, Date start, Date end)
    {
        List result = new ArrayList();
        Iterator it = history.iterator();
        while (it.hasNext())
        {
            Map entry = (Map) it.next();
            Date at = (Date) entry.get("OCCUREDAT");
            // Both bounds are inclusive, so an entry exactly at start or end is kept. Results keep
            // the history's newest-first order.
            if ((start == null || !at.before(start)) && (end == null || !at.after(end)))
            {
                Struct copy = new Struct();
                copy.putAll(entry);
                result.add(copy);
            }
        }
        return result;
    }
}
