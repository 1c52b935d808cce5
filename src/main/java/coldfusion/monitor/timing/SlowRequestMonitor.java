/*
 * Builds the monitor's timing reports from the end events of requests and cfthreads. onRequestEnd
 * and onThreadEnd turn each finished run into a Run and feed its time to PageStatDictionary. Then,
 * under this object's lock, they record the run into a per-key Timing (average, cumulative total,
 * hit count and last runs) and offer it to a SlowRuns list of the slowest single runs. The getters
 * read those maps and lists under the same lock and return Struct maps, and the reset methods
 * clear them in whole or in part. load copies the settings into the fields and into both SlowRuns
 * lists, whose own thresholds stay 0 until it runs.
 */
package coldfusion.monitor.timing;

import coldfusion.monitor.Settings;
import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.RequestMonitorEventHandler;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.util.AvgStatCalculator;
import coldfusion.monitor.util.MonitorList;
import coldfusion.monitor.util.PageElementStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The timing reports of the monitor: the slowest single requests and cfthreads, the templates
 * with the highest average and cumulative time, and the most requested templates. It receives
 * the request and cfthread events of the RequestMonitorEventProcessor.
 */
public class SlowRequestMonitor implements RequestMonitorEventHandler
{
    public static final long DEFAULT_SLOWREQUESTTHRESHOLD = 30000L;
    public static final int DEFAULT_SLOWREQUESTCOUNT = 20;
    public static final long DEFAULT_AVGSLOWREQUESTTHRESHOLD = 10000L;
    public static final int DEFAULT_AVGSLOWREQUESTCOUNT = 20;
    public static final int DEFAULT_MAXSERVERTIMEREQUESTCOUNT = 20;
    public static final int DEFAULT_HITCOUNTCOUNT = 20;
    public static final long DEFAULT_SLOWTHREADTHRESHOLD = 30000L;
    public static final int DEFAULT_SLOWTHREADCOUNT = 20;
    public static final int DEFAULT_MAXSERVERTIMETHREADCOUNT = 20;
    public static final int DEFAULT_HITTHREADCOUNT = 20;

    /**
     * Runs kept per template for the invocation reports.
     */
    private static final int INVOCATIONS_KEPT = 20;

    private long slowRequestThreshold = DEFAULT_SLOWREQUESTTHRESHOLD;
    private long avgSlowRequestThreshold = DEFAULT_AVGSLOWREQUESTTHRESHOLD;
    private int avgSlowRequestCount = DEFAULT_AVGSLOWREQUESTCOUNT;
    private int maxServerTimeRequestCount = DEFAULT_MAXSERVERTIMEREQUESTCOUNT;
    private int hitCountCount = DEFAULT_HITCOUNTCOUNT;
    private long slowThreadThreshold = DEFAULT_SLOWTHREADTHRESHOLD;

    /**
     * With no include patterns, every path passes the include test in isMonitored.
     */
    private String[] includes = new String[0];
    private String[] excludes = new String[0];
    private boolean includeAdmin = false;

    private final SlowRuns topSlowRequests = new SlowRuns();
    private final SlowRuns topSlowThreads = new SlowRuns();

    /**
     * Template (and function) or cfthread tag, to its Timing.
     */
    private final Map requestTimings = new HashMap();
    /**
     * Keyed by template path and spawning line, so all runs of one cfthread tag share a Timing
     * whatever the thread is called.
     */
    private final Map threadTimings = new HashMap();

    /**
     * Reads the thresholds and list sizes from the monitor settings.
     */
    public synchronized void load(Map settings)
    {
        slowRequestThreshold = Settings.toLongValue(settings, Settings.SLOWREQUESTTHRESHOLD, DEFAULT_SLOWREQUESTTHRESHOLD);
        topSlowRequests.setMaxSize(Settings.toIntValue(settings, Settings.SLOWREQUESTCOUNT, DEFAULT_SLOWREQUESTCOUNT));
        avgSlowRequestThreshold = Settings.toLongValue(settings, Settings.AVGSLOWREQUESTTHRESHOLD, DEFAULT_AVGSLOWREQUESTTHRESHOLD);
        avgSlowRequestCount = Settings.toIntValue(settings, Settings.AVGSLOWREQUESTCOUNT, DEFAULT_AVGSLOWREQUESTCOUNT);
        maxServerTimeRequestCount = Settings.toIntValue(settings, Settings.MAXSERVERTIMEREQUESTCOUNT, DEFAULT_MAXSERVERTIMEREQUESTCOUNT);
        hitCountCount = Settings.toIntValue(settings, Settings.HITCOUNTCOUNT, DEFAULT_HITCOUNTCOUNT);
        slowThreadThreshold = Settings.toLongValue(settings, Settings.SLOWTHREADTHRESHOLD, DEFAULT_SLOWTHREADTHRESHOLD);
        topSlowThreads.setMaxSize(Settings.toIntValue(settings, Settings.SLOWTHREADCOUNT, DEFAULT_SLOWTHREADCOUNT));
        includes = Settings.toUniqueStrings(settings, Settings.INCLUDE, "");
        excludes = Settings.toUniqueStrings(settings, Settings.EXCLUDE, "");
        includeAdmin = Settings.toBooleanValue(settings, Settings.INCLUDECFADMIN, false);
        // SlowRuns.compareThreshold reads the list's own threshold field, not this class's, so the
        // values must be copied in here; before load they are 0.
        topSlowRequests.threshold = slowRequestThreshold;
        topSlowThreads.threshold = slowThreadThreshold;
        topSlowRequests.reload(false);
        topSlowThreads.reload(false);
    }

    /*
     * Events
     */

    public void onRequestEnd(RequestEvent e)
    {
        RequestMonitorData rmd = e.getRequestMonitorData();
        // Errored runs, runs with no template, and templates that fail the include, exclude or
        // administrator filter leave no trace in any report or in PageStatDictionary.
        if (rmd == null || rmd.isError() || rmd.getTemplatePath() == null || !isMonitored(rmd.getTemplatePath()))
        {
            return;
        }
        // A negative response time is recorded as 0.
        long time = Math.max(0, rmd.getResponseTime());
        String fn = rmd.getRequestFunctionName();
        Run run = new Run(rmd.getTemplatePath(), fn, 0, time, rmd.getRequestStartTime(), rmd.getUrl(),
                rmd.getThreadId(), rmd.getApplicationName(), elements(rmd));
        // The dictionary update happens outside this object's lock; only the maps and lists below
        // are guarded by it.
        PageStatDictionary.getInstance().getPageStat(rmd.getTemplatePath(), fn).updateExecutionTime(time);
        synchronized (this)
        {
            // Both updates share one locked block, so no report can see a run in its Timing before
            // it has been offered to the slow list.
            timing(requestTimings, run.key(), run).record(run);
            topSlowRequests.add(run);
        }
    }

    public void onThreadEnd(ThreadEvent e)
    {
        RequestMonitorData rmd = e.getRequestMonitorData();
        // cfthreads are not checked by isMonitored; only a missing or errored run is dropped.
        if (rmd == null || rmd.isError())
        {
            return;
        }
        long time = Math.max(0, rmd.getResponseTime());
        // The thread name fills the function-name slot and there is no URL, so thread maps carry
        // the name under FUNCTIONNAME.
        Run run = new Run(e.getSpawnedTemplate(), e.getThreadName(), e.getLineNo(), time, rmd.getRequestStartTime(), null,
                rmd.getThreadId(), rmd.getApplicationName(), elements(rmd));
        PageStatDictionary.getInstance().getThreadStat(e.getSpawnedTemplate(), e.getLineNo()).updateExecutionTime(time);
        synchronized (this)
        {
            // Uses threadKey instead of run.key(), so runs are grouped by spawning line rather
            // than by thread name.
            timing(threadTimings, threadKey(e.getSpawnedTemplate(), e.getLineNo()), run).record(run);
            topSlowThreads.add(run);
        }
    }

    public void onRequestStart(RequestEvent e)
    {
        // timing starts in the request's monitor data
    }

    public void onRequestComplete(RequestEvent e)
    {
        // recorded at onRequestEnd
    }

    public void onThreadStart(ThreadEvent e)
    {
        // timing starts in the thread's monitor data
    }

    public void onFunctionStart(FunctionEvent e)
    {
        // functions are timed by the timing event handler
    }

    public void onFunctionEnd(FunctionEvent e)
    {
        // functions are timed by the timing event handler
    }

    public void onTagStart(TagEvent e)
    {
        // tags are timed by the timing event handler
    }

    public void onTagEnd(TagEvent e)
    {
        // tags are timed by the timing event handler
    }

    public synchronized void onTemplateChanged(String templatePath)
    {
        // the figures of the old version of a template still describe what ran
    }

    /**
     * Whether a template is reported: it matches an include pattern (or there are none), no
     * exclude pattern, and is no administrator page unless those are included. A pattern matches
     * a path that starts with it, ignoring case and the kind of slash; "*" matches everything and
     * a trailing "*" is ignored.
     */
    public synchronized boolean isMonitored(String templatePath)
    {
        // Expects a non-null path. Example: C:\Web\CFIDE\Administrator\index.cfm becomes
        // c:/web/cfide/administrator/index.cfm, which the next test rejects unless includeAdmin is
        // set.
        String path = templatePath.replace('\\', '/').toLowerCase();
        if (!includeAdmin && (path.indexOf("/cfide/administrator/") >= 0 || path.indexOf("/cfide/adminapi/") >= 0))
        {
            return false;
        }
        if (includes.length > 0 && !matches(path, includes))
        {
            return false;
        }
        // Exclusion wins: a path that matches both an include and an exclude pattern is not
        // monitored.
        return !matches(path, excludes);
    }

    private static boolean matches(String path, String[] patterns)
    {
        for (int i = 0; i < patterns.length; i++)
        {
            // Patterns get the same slash and case normalization as the path, so C:\App\ and
            // c:/app/ are equal.
            String p = patterns[i].trim().replace('\\', '/').toLowerCase();
            if (p.endsWith("*"))
            {
                p = p.substring(0, p.length() - 1);
            }
            // An empty pattern, including a lone *, matches every path. Otherwise the pattern must
            // be a prefix of the path or appear inside it after a slash; e.g. app* becomes app and
            // matches c:/web/app/index.cfm through /app.
            if (p.length() == 0 || path.startsWith(p) || path.indexOf(p.startsWith("/") ? p : "/" + p) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Requests
     */

    public synchronized List getTopSlowRequests()
    {
        return toMaps(topSlowRequests.getList());
    }

    /**
     * Templates whose average time reaches the average threshold, slowest first.
     */
    public synchronized List getAverageTopSlowRequests()
    {
        // Unlike the cumulative and hit reports, this one applies a real threshold, so it can
        // return fewer than avgSlowRequestCount entries.
        return topTimings(requestTimings, AVERAGE, avgSlowRequestCount, avgSlowRequestThreshold);
    }

    public synchronized List getTopCumulativeServerTimeSpent()
    {
        return topTimings(requestTimings, CUMULATIVE, maxServerTimeRequestCount, 0);
    }

    public synchronized List getTopHitCounts()
    {
        return topTimings(requestTimings, HITS, hitCountCount, 0);
    }

    /**
     * The slow runs of one template and function that are in the slow request list.
     */
    public synchronized List getSlowRequestInvocationData(String templatePath, String functionName)
    {
        // Only runs still held in the slow list are found, so a run that has been pushed out
        // yields nothing here.
        List result = new ArrayList();
        List runs = topSlowRequests.getList();
        for (int i = 0; i < runs.size(); i++)
        {
            Run run = (Run) runs.get(i);
            if (run.matches(templatePath, functionName))
            {
                result.add(run.toDetailMap());
            }
        }
        return result;
    }

    /**
     * The last runs of one template and function, with their summary.
     */
    public synchronized List getAverageSlowRequestInvocationData(String templatePath, String functionName)
    {
        // key upper-cases the function name, so the function matches ignoring case while the path
        // must match exactly; the runs come newest first.
        Timing timing = (Timing) requestTimings.get(key(templatePath, functionName));
        return timing == null ? new ArrayList() : timing.invocations();
    }

    /**
     * The summary of one template and function followed by its last runs.
     */
    public synchronized List getRequestDetails(String templatePath, String functionName)
    {
        Timing timing = (Timing) requestTimings.get(key(templatePath, functionName));
        List result = new ArrayList();
        if (timing != null)
        {
            // The summary map is always the first element, followed by up to 20 runs, newest
            // first; an unknown key gives an empty list.
            result.add(timing.toMap());
            result.addAll(timing.invocations());
        }
        return result;
    }

    public synchronized void resetTopSlowRequests()
    {
        topSlowRequests.clear();
    }

    public synchronized void resetAverageTopSlowRequests()
    {
        // Resets only the all calculator. The hit-count report and HITCOUNT read that same
        // calculator, while the totals and the last runs are kept.
        Iterator it = requestTimings.values().iterator();
        while (it.hasNext())
        {
            ((Timing) it.next()).all.reset();
        }
    }

    public synchronized void resetCumulativeServerTimeSpentRequests()
    {
        // Only the cumulative calculator is reset, so averages, hit counts and the last runs
        // remain.
        Iterator it = requestTimings.values().iterator();
        while (it.hasNext())
        {
            ((Timing) it.next()).cumulative.reset();
        }
    }

    /*
     * cfthreads
     */

    public synchronized List getTopSlowThreads()
    {
        return toMaps(topSlowThreads.getList());
    }

    public synchronized List getSlowThreadInvocationData(String spawnedTemplate, int lineNo)
    {
        List result = new ArrayList();
        List runs = topSlowThreads.getList();
        for (int i = 0; i < runs.size(); i++)
        {
            Run run = (Run) runs.get(i);
            // Threads match by line and by template through same, not through Run.matches, because
            // their function slot holds the thread name.
            if (run.lineNo == lineNo && same(run.templatePath, spawnedTemplate))
            {
                result.add(run.toDetailMap());
            }
        }
        return result;
    }

    public synchronized List getThreadDetails(String spawnedTemplate, int lineNo)
    {
        Timing timing = (Timing) threadTimings.get(threadKey(spawnedTemplate, lineNo));
        List result = new ArrayList();
        if (timing != null)
        {
            result.add(timing.toMap());
            result.addAll(timing.invocations());
        }
        return result;
    }

    public synchronized void resetTopSlowCFThreads()
    {
        // Unlike the request resets, this also drops every cfthread Timing, which empties the
        // thread details.
        topSlowThreads.clear();
        threadTimings.clear();
    }

    public synchronized Map getCurrentReportsSize()
    {
        Map map = new Struct();
        map.put("TOPSLOWREQUESTCNT", new Long(topSlowRequests.getList().size()));
        // Counts by building the whole average report, because its threshold filter decides how
        // many entries there are.
        map.put("AVGTOPSLOWREQUESTCNT", new Long(getAverageTopSlowRequests().size()));
        // These two sizes are the smaller of the report limit and the number of keys, taken
        // without running the report.
        map.put("TOPCUMULATIVESERVERTIMECNT", new Long(Math.min(maxServerTimeRequestCount, requestTimings.size())));
        map.put("TOPHITCOUNTCNT", new Long(Math.min(hitCountCount, requestTimings.size())));
        map.put("TOPSLOWTHREADCNT", new Long(topSlowThreads.getList().size()));
        return map;
    }

    public synchronized void reset()
    {
        topSlowRequests.clear();
        topSlowThreads.clear();
        requestTimings.clear();
        threadTimings.clear();
    }

    /*
     * Helpers
     */

    private static final int AVERAGE = 0;
    private static final int CUMULATIVE = 1;
    private static final int HITS = 2;

    /**
     * Ranks Timings by the figure the kind selects through Timing.value: AVERAGE, CUMULATIVE or
     * HITS. It keeps those above 0 and at or above the threshold, sorts them highest first and
     * returns the summary maps of at most size of them.
     */
    private static List topTimings(Map timings, final int kind, int size, long threshold)
    {
        List candidates = new ArrayList();
        Iterator it = timings.values().iterator();
        while (it.hasNext())
        {
            Timing t = (Timing) it.next();
            // The test above 0 drops Timings whose value is 0, so the zero threshold of the
            // cumulative and hit reports still filters.
            if (t.value(kind) > 0 && t.value(kind) >= threshold)
            {
                candidates.add(t);
            }
        }
        Collections.sort(candidates, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                double a = ((Timing) o1).value(kind);
                double b = ((Timing) o2).value(kind);
                // Descending order; e.g. averages of 12000, 9000 and 15000 with a threshold of
                // 10000 leave 15000 then 12000.
                return a < b ? 1 : (a > b ? -1 : 0);
            }
        });
        List result = new ArrayList();
        // A negative size is treated as 0 and gives an empty list.
        for (int i = 0; i < candidates.size() && i < Math.max(size, 0); i++)
        {
            result.add(((Timing) candidates.get(i)).toMap());
        }
        return result;
    }

    private static Timing timing(Map timings, String key, Run run)
    {
        // Gets or creates the Timing for a key; a new Timing takes its path, function and line
        // from the first run recorded under it.
        Timing timing = (Timing) timings.get(key);
        if (timing == null)
        {
            timing = new Timing(run.templatePath, run.functionName, run.lineNo);
            timings.put(key, timing);
        }
        return timing;
    }

    private static List elements(RequestMonitorData rmd)
    {
        // Copies each page element into a map of its own at event time, so a run's detail never
        // reads the monitor data later.
        List result = new ArrayList();
        List stats = rmd.getPageElementList();
        for (int i = 0; i < stats.size(); i++)
        {
            PageElementStat stat = (PageElementStat) stats.get(i);
            Map m = new Struct();
            m.put("NAME", stat.getName() == null ? "" : stat.getName());
            m.put("TEMPLATEPATH", stat.getTemplatePath() == null ? "" : stat.getTemplatePath());
            m.put("LINENO", new Integer(stat.getLineNo()));
            m.put("EXECUTIONTIME", new Long(stat.getExecutionTime()));
            m.put("TYPE", stat.isTag() ? "TAG" : "FUNCTION");
            result.add(m);
        }
        return result;
    }

    private static List toMaps(List runs)
    {
        List result = new ArrayList();
        for (int i = 0; i < runs.size(); i++)
        {
            result.add(((Run) runs.get(i)).toMap());
        }
        return result;
    }

    private static String key(String templatePath, String functionName)
    {
        // A null and an empty string give the same key, and the function is upper-cased; e.g.
        // /a.cfm with getX gives /a.cfm|GETX.
        return (templatePath == null ? "" : templatePath) + "|" + (functionName == null ? "" : functionName.toUpperCase());
    }

    private static String threadKey(String templatePath, int lineNo)
    {
        return (templatePath == null ? "" : templatePath) + "|" + lineNo;
    }

    private static boolean same(String a, String b)
    {
        // A null first value equals a null or empty second value; otherwise the comparison is
        // exact and case-sensitive.
        return a == null ? b == null || b.length() == 0 : a.equals(b);
    }

    /**
     * One run of a request or cfthread.
     */
    private static final class Run
    {
        final String templatePath;
        final String functionName;
        final int lineNo;
        final long time;
        final long startedAt;
        final String url;
        final String threadName;
        final String applicationName;
        final List elements;

        Run(String templatePath, String functionName, int lineNo, long time, long startedAt, String url, String threadName,
                String applicationName, List elements)
        {
            this.templatePath = templatePath;
            this.functionName = functionName;
            this.lineNo = lineNo;
            this.time = time;
            this.startedAt = startedAt;
            this.url = url;
            this.threadName = threadName;
            this.applicationName = applicationName;
            this.elements = elements;
        }

        String key()
        {
            return SlowRequestMonitor.key(templatePath, functionName);
        }

        boolean matches(String path, String function)
        {
            // A null or empty function asks for runs with no function; otherwise the function is
            // compared ignoring case.
            return same(templatePath, path) && (function == null || function.length() == 0
                    ? functionName == null || functionName.length() == 0 : function.equalsIgnoreCase(functionName));
        }

        Map toMap()
        {
            Map m = new Struct();
            m.put("TEMPLATEPATH", templatePath == null ? "" : templatePath);
            m.put("FUNCTIONNAME", functionName == null ? "" : functionName);
            m.put("LINENO", new Integer(lineNo));
            m.put("REQUESTTIME", new Long(time));
            m.put("STARTEDAT", new Date(startedAt));
            m.put("URL", url == null ? "" : url);
            m.put("THREADNAME", threadName == null ? "" : threadName);
            m.put("APPLICATIONNAME", applicationName == null ? "" : applicationName);
            return m;
        }

        Map toDetailMap()
        {
            Map m = toMap();
            // Adds the run's own element list, not a copy.
            m.put("PAGEELEMENTS", elements);
            return m;
        }
    }

    /**
     * The figures of one template and function (or cfthread tag).
     */
    private static final class Timing
    {
        final String templatePath;
        final String functionName;
        final int lineNo;
        /**
         * Both calculators receive the same times, so the average and the cumulative total can be
         * reset separately.
         */
        final AvgStatCalculator all = new AvgStatCalculator();
        final AvgStatCalculator cumulative = new AvgStatCalculator();
        final java.util.LinkedList last = new java.util.LinkedList();

        Timing(String templatePath, String functionName, int lineNo)
        {
            this.templatePath = templatePath;
            this.functionName = functionName;
            this.lineNo = lineNo;
        }

        void record(Run run)
        {
            all.updateData(run.time);
            cumulative.updateData(run.time);
            // Newest first; once there are more than 20, the oldest runs are dropped.
            last.addFirst(run);
            while (last.size() > INVOCATIONS_KEPT)
            {
                last.removeLast();
            }
        }

        double value(int kind)
        {
            switch (kind)
            {
            case AVERAGE:
                return all.getAvg();
            case CUMULATIVE:
                return cumulative.getTotal();
            default:
                // HITS and any other kind fall through to here and rank by run count.
                return all.getCount();
            }
        }

        List invocations()
        {
            List result = new ArrayList();
            Iterator it = last.iterator();
            while (it.hasNext())
            {
                result.add(((Run) it.next()).toDetailMap());
            }
            return result;
        }

        Map toMap()
        {
            Map m = new Struct();
            m.put("TEMPLATEPATH", templatePath == null ? "" : templatePath);
            m.put("FUNCTIONNAME", functionName == null ? "" : functionName);
            m.put("LINENO", new Integer(lineNo));
            m.put("HITCOUNT", new Long(all.getCount()));
            m.put("AVGTIME", new Double(all.getAvg()));
            m.put("MAXTIME", new Double(all.getMax()));
            m.put("MINTIME", new Double(all.getMin()));
            m.put("LASTTIME", new Double(all.getLastData()));
            m.put("TOTALTIME", new Double(cumulative.getTotal()));
            return m;
        }
    }

    /**
     * Single runs at or above the threshold, slowest first.
     */
    private static final class SlowRuns extends MonitorList
    {
        long threshold;

        protected boolean compare(Object toInsert, Object fromList)
        {
            // True when the run being inserted is faster than the listed run; e.g. 5000 against
            // 8000 gives true.
            return ((Run) toInsert).time < ((Run) fromList).time;
        }

        protected Iterator getSourceData()
        {
            return null;
        }

        protected boolean compareThreshold(Object toInsert)
        {
            // True for a run under the threshold; with a threshold of 30000, a run of 29999 gives
            // true and a run of 30000 gives false.
            return ((Run) toInsert).time < threshold;
        }
    }
}
