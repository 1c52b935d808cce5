package coldfusion.monitor.util;

import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statistics kept for one page element: a template with a function name (null for the page
 * itself), or, for a cfthread, the template that spawned it with the line of the cfthread tag.
 */
public class PageStat
{
    /**
     * Number of variables getTopLargeRequestAttributes reports.
     */
    public static final int TOP_LARGE_ATTRIBUTES = 20;

    private final String templatePath;
    private final String functionName;
    private final int lineNo;
    /**
     * Set only by the second constructor; it adds LINENO to toResponseMap and the " : line" suffix
     * to toString.
     */
    private final boolean threadStat;

    private final AvgStatCalculator estimatedMemoryCalc = new AvgStatCalculator();
    private final AvgStatCalculator throttleSizeCalc = new AvgStatCalculator();
    private final AvgStatCalculator executionTimeCalc = new AvgStatCalculator();
    /**
     * Written just before the same value reaches throttleSizeCalc, so it can be read without
     * taking the calculator's lock.
     */
    private volatile double lastThrottleSize;

    /**
     * Keyed by VariableStat.getKey; the get-then-put in updateRequestAttributeStat holds this
     * map's lock so two threads cannot both create an entry for one key.
     */
    private final Map requestAttributeStats = Collections.synchronizedMap(new HashMap());
    /**
     * A TreeMap keyed by line number, so copies of its values come out in ascending line order.
     */
    private final Map queryStats = Collections.synchronizedMap(new TreeMap());

    public PageStat(String templatePath, String functionName)
    {
        this.templatePath = templatePath;
        this.functionName = functionName;
        this.lineNo = 0;
        this.threadStat = false;
    }

    public PageStat(String spawnedTemplate, int lineNo)
    {
        this.templatePath = spawnedTemplate;
        this.functionName = null;
        this.lineNo = lineNo;
        this.threadStat = true;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    public boolean isThreadStat()
    {
        return threadStat;
    }

    /*
     * Memory
     */

    public void updateEstimatedMemory(long size)
    {
        estimatedMemoryCalc.updateData(size);
    }

    public AvgStatCalculator getEstimatedMemoryCalc()
    {
        return estimatedMemoryCalc;
    }

    /**
     * Variables of the page keyed by scope type and name.
     */
    public Map getRequestAttributeStats()
    {
        return requestAttributeStats;
    }

    public void updateRequestAttributeStat(VariableStat stat)
    {
        synchronized (requestAttributeStats)
        {
            // The page keeps its own VariableStat per key, built from the incoming stat's name,
            // scope, template and function, and merges each sample into it, so the caller's object
            // is never stored.
            VariableStat own = (VariableStat) requestAttributeStats.get(stat.getKey());
            if (own == null)
            {
                own = new VariableStat(stat.getName(), stat.getScopeType(), stat.getTemplateName(), stat.getFunctionName());
                requestAttributeStats.put(stat.getKey(), own);
            }
            own.merge(stat);
        }
    }

    public void clearRequestAttributeStats()
    {
        requestAttributeStats.clear();
    }

    /**
     * The largest variables by average size, largest first.
     */
    public List getTopLargeRequestAttributes()
    {
        List stats;
        synchronized (requestAttributeStats)
        {
            // Iterating a synchronized map's values needs the map's lock, so the copy is taken
            // under it and the sort runs on the copy outside it.
            stats = new ArrayList(requestAttributeStats.values());
        }
        Collections.sort(stats, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                double a1 = ((VariableStat) o1).getAvgStatCalculator().getAvg();
                double a2 = ((VariableStat) o2).getAvgStatCalculator().getAvg();
                // Sorts by descending average: averages 10, 30 and 20 come out as 30, 20, 10, and
                // equal averages keep their relative order.
                return a1 < a2 ? 1 : (a1 > a2 ? -1 : 0);
            }
        });
        if (stats.size() > TOP_LARGE_ATTRIBUTES)
        {
            // With 25 variables, only the 20 largest are kept, in a new list rather than a view of
            // the larger one.
            stats = new ArrayList(stats.subList(0, TOP_LARGE_ATTRIBUTES));
        }
        return stats;
    }

    /*
     * Timing
     */

    public void updateExecutionTime(long millis)
    {
        executionTimeCalc.updateData(millis);
    }

    public AvgStatCalculator getExecutionTimeCalc()
    {
        return executionTimeCalc;
    }

    /*
     * Queries, one aggregate per line
     */

    public QueryStat getQueryStat(int lineNo)
    {
        // Returns null when no query has been recorded at that line.
        return (QueryStat) queryStats.get(new Integer(lineNo));
    }

    public void addQueryStat(QueryStat stat)
    {
        // A second stat for the same line replaces the first.
        queryStats.put(new Integer(stat.getLineNo()), stat);
    }

    public List getQueryStats()
    {
        synchronized (queryStats)
        {
            // The copy is taken under the map's lock and is ordered by line.
            return new ArrayList(queryStats.values());
        }
    }

    public void clearQueryStats()
    {
        queryStats.clear();
    }

    /*
     * Throttle, in megabytes
     */

    public void updateThrottleSize(double size)
    {
        lastThrottleSize = size;
        throttleSizeCalc.updateData(size);
    }

    public AvgStatCalculator getThrottleSizeCalc()
    {
        return throttleSizeCalc;
    }

    public AvgStatCalculator getThrottleSizeStats()
    {
        // Returns the same calculator as getThrottleSizeCalc.
        return throttleSizeCalc;
    }

    public double getLastThrottleSize()
    {
        return lastThrottleSize;
    }

    /**
     * The memory figures of this page, as reported in the top memory lists.
     */
    public Map toResponseMap()
    {
        Map map = new Struct();
        map.put("TEMPLATEPATH", templatePath);
        // A page-level stat has no function, so it reports an empty string.
        map.put("FUNCTIONNAME", functionName == null ? "" : functionName);
        if (threadStat)
        {
            map.put("LINENO", new Integer(lineNo));
        }
        // The figures are truncated to whole numbers, so an average of 1234.7 is reported as 1234;
        // with no samples every figure is 0.
        map.put("AVGSIZE", new Long((long) estimatedMemoryCalc.getAvg()));
        map.put("MAXSIZE", new Long((long) estimatedMemoryCalc.getMax()));
        map.put("MINSIZE", new Long((long) estimatedMemoryCalc.getMin()));
        map.put("LASTSIZE", new Long((long) estimatedMemoryCalc.getLastData()));
        map.put("HITCOUNT", new Long(estimatedMemoryCalc.getCount()));
        return map;
    }

    public String toString()
    {
        // For example "/app/a.cfm", "/app/a.cfm foo()", or "/app/t.cfm : 12" for a cfthread stat.
        return templatePath + (functionName != null ? " " + functionName + "()" : "") + (threadStat ? " : " + lineNo : "");
    }
}
