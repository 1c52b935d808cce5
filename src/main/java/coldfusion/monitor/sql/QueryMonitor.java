/*
 * Collects query execution statistics and keeps four bounded rankings: slowest single executions,
 * slowest average per query line, highest average memory, and most frequently run. `onQueryStart`
 * attaches a fresh per-execution stat to the request's monitor data, and `onQueryEnd` detaches it.
 * After a successful run, `onQueryEnd` folds it into a per-line aggregate held in the template's
 * `PageStat` and offers it to the lists. `onQuerySize` later adds result memory to that same
 * aggregate, so it must follow a successful end for the line. `load` applies the list settings
 * and, when the enabled flag changed, switches memory tracking on or off for cached query results.
 * The getters turn list contents into response maps.
 */
package coldfusion.monitor.sql;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.monitor.util.MonitorList;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.imq.imqTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryMonitor
{
    /**
     * 20*1024 gives 20480, compared against average estimated memory.
     */
    public static final long DEFAULT_TOPMEMORYUSEDQUERIESTHRESHOLD = 20*1024; //20KB
    public static final int DEFAULT_TOPMEMORYUSEDQUERIESCOUNT = 20;

    /**
     * Compared against a single execution's `getExecutionTime()` value.
     */
    public static final long DEFAULT_TOPSLOWQUERIESTHRESHOLD = 20000L;
    public static final int DEFAULT_TOPSLOWQUERIESCOUNT = 20;

    public static final long DEFAULT_TOPAVERAGESLOWQUERIESTHRESHOLD = 10000L;
    public static final int DEFAULT_TOPAVERAGESLOWQUERIESCOUNT = 20;

    public static final int DEFAULT_TOPFREQUENTLYRUNQUERIESCOUNT = 20;

    /**
     * The slow-query list holds individual executions, while the other three hold per-line
     * aggregate stats shared through the `PageStatDictionary`.
     */
    private TopSlowQueries topSlowQueries = new TopSlowQueries();
    private TopAverageSlowQueries topAverageSlowQueries = new TopAverageSlowQueries();
    private TopMemoryUsedQueries topMemoryUsedQueries = new TopMemoryUsedQueries();
    private TopFrequentlyRunQueries topFrequentlyRunQueries = new TopFrequentlyRunQueries();

    /**
     * Shared instance used through `getInstance`; the constructor stays public, so other instances
     * can still be created.
     */
    private static final QueryMonitor INSTANCE = new QueryMonitor();

    public static QueryMonitor getInstance()
    {
        return INSTANCE;
    }

    public QueryMonitor()
    {
    }

    /**
     * Reports only how many entries each list currently holds, boxed as `Long` under fixed
     * upper-case keys.
     */
    public Map getCurrentReportsSize()
    {
        Map map = new Struct();
        map.put("TOPAVERAGESLOWQUERYCNT", new Long(topAverageSlowQueries.getList().size()));
        map.put("TOPSLOWQUERYCNT", new Long(topSlowQueries.getList().size()));
        map.put("TOPMEMORYUSEDQUERYCNT", new Long(topMemoryUsedQueries.getList().size()));
        map.put("TOPFREQUENTLYRUNQUERYCNT", new Long(topFrequentlyRunQueries.getList().size()));
        return map;
    }

    /**
     * The new stat starts with an execution count of 1 and is stored as the request's one active
     * query; a second start before an end replaces it.
     */
    public QueryStat onQueryStart(String templatePath, String functionName, int lineNo, String name, boolean isCached, String DSN, String sql, RequestMonitorData rmd)
    {
        final QueryStat stat = new QueryStat(name, templatePath, functionName, lineNo, isCached, DSN, 1L);
        stat.setStarted();
        stat.setSql(sql);

        rmd.setActiveQueryStat(stat);
        return stat;
    }

    /**
     * Closes the query that `onQueryStart` registered, taking it from the monitor data rather than
     * from the arguments; `templatePath` is not read.
     */
    public void onQueryEnd(String templatePath, boolean isError, RequestMonitorData rmd)
    {
        final QueryStat stat = rmd.getActiveQueryStat();
        // No active query, for example an end without a start, means nothing to record.
        if(stat == null) return;

        //unregister the QueryStat from rmd
        rmd.setActiveQueryStat(null);

        //mark end time
        stat.setCompleted();

        // Failed queries are detached and timed but never reach the aggregates or any list.
        if(!isError)
        {
            //check if we've recorded a QueryStat for this page
            final int lineNo = stat.getLineNo();
            // The aggregate is keyed by template, function and line, so every execution of the
            // same query line shares one `avgStat`.
            final PageStat pStat = PageStatDictionary.getInstance().getPageStat(stat.getTemplatePath(), stat.getFunctionName());
            QueryStat avgStat = pStat.getQueryStat(lineNo);
            if(avgStat == null)
            {
                // Checked again under the page stat's lock so two threads finishing the first run
                // of a line at the same time create only one aggregate.
                synchronized(pStat)
                {
                    avgStat = pStat.getQueryStat(lineNo);
                    if(avgStat == null)
                    {
                        avgStat = new QueryStat(stat.getName(), stat.getTemplatePath(), stat.getFunctionName(), stat.getLineNo(), stat.isCached(), stat.getDSN(), true);
                        pStat.addQueryStat(avgStat);
                    }
                }
            }

            //update exec time
            avgStat.updateExecutionTime(stat.getExecutionTime());
            // Uses the execution's start time, not its end time, as the last time executed.
            avgStat.setLastTimeExecuted(stat.getStartedAtMillis());

            //top frequent queries collection must be updated always
            topFrequentlyRunQueries.add(avgStat);

            //check for top slow and top average slow queries collections if this is not cached query
            if(!stat.isCached())
            {
                // Cached queries are kept out of both slow lists but still counted as frequently
                // run.
                topSlowQueries.add(stat);
                topAverageSlowQueries.add(avgStat);
            }
        }
    }

    /**
     * Adds a non-cached execution's result size to its line aggregate; sizes for a line with no
     * aggregate yet are dropped.
     */
    public void onQuerySize(QueryStat stat)
    {
        //ignore cached queries
        if(stat.isCached()) return;

        //first locate their average counterpart
        final PageStat pStat = PageStatDictionary.getInstance().getPageStat(stat.getTemplatePath(), stat.getFunctionName());
        final QueryStat avgStat = pStat.getQueryStat(stat.getLineNo());
        if(avgStat != null)
        {
            avgStat.updateMemory(stat.getSize());

            // The size always feeds the aggregate's average, but the memory ranking only sees it
            // while memory monitoring is enabled.
            if(MemoryMonitor.isEnabled())
            {
                topMemoryUsedQueries.add(avgStat);
            }
        }
    }

    /**
     * Drops the stat from all four lists, unlike `onRemove`, which touches only the average-slow
     * and memory lists.
     */
    public synchronized void removeQueryStat(QueryStat qStat)
    {
        topAverageSlowQueries.remove(qStat);
        topMemoryUsedQueries.remove(qStat);
        topSlowQueries.remove(qStat);
        topFrequentlyRunQueries.remove(qStat);
    }

    public synchronized void reset()
    {
        //clear all lists
        topAverageSlowQueries.clear();
        topMemoryUsedQueries.clear();
        topSlowQueries.clear();
        topFrequentlyRunQueries.clear();
        // Besides the lists, this drops the query aggregates themselves, so later executions start
        // new ones.
        PageStatDictionary.getInstance().clearQueryStats();
    }

    /**
     * Only the list is cleared: single executions keep no running totals to reset.
     */
    public synchronized void resetTopSlowQueries()
    {
        topSlowQueries.clear();
    }

    /**
     * Averages are reset on every query stat in the dictionary, not just listed ones, so the list
     * refills from fresh timings.
     */
    public synchronized void resetTopAverageSlowQueries()
    {
        topAverageSlowQueries.clear();

        //also clear the ExecutionTimeCalculators
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        while(stats.hasNext())
        {
            QueryStat stat = (QueryStat) stats.next();
            stat.getExecutionTimeCalculator().reset();
        }
    }

    public synchronized void resetTopMemoryUsedQueries()
    {
        topMemoryUsedQueries.clear();

        //also clear the EstimatedMemoryCalculators
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        while(stats.hasNext())
        {
            QueryStat stat = (QueryStat) stats.next();
            stat.getEstimatedMemoryCalculator().reset();
        }
    }

    /**
     * Execution counts go back to zero, which `TopFrequentlyRunQueries` treats as a stat to leave
     * out until it runs again.
     */
    public synchronized void resetTopFrequentlyRunQueries()
    {
        topFrequentlyRunQueries.clear();

        //also reset execution counts
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        while(stats.hasNext())
        {
            QueryStat stat = (QueryStat) stats.next();
            stat.resetExecutionCount();
        }
    }

    /**
     * Leaves the slow and frequently-run lists as they are.
     */
    public synchronized void onRemove(QueryStat stat)
    {
        topAverageSlowQueries.remove(stat);
        topMemoryUsedQueries.remove(stat);
    }

    /**
     * Each list gets its size and threshold from the settings map, with the class defaults as
     * fallback, before any reload. The single-execution slow list is never reloaded because it has
     * no source data to draw from.
     */
    public void load(MonitoringService ms, boolean enabledChanged)
    {
        final Map monitorSettings = ms.getMonitorSettingsInternal();

        final int topSlowQueryListSize = Settings.toIntValue(monitorSettings, "topslowqueriescount", QueryMonitor.DEFAULT_TOPSLOWQUERIESCOUNT);
        final long topSlowQueryThreshold = Settings.toLongValue(monitorSettings, "topslowqueriesthreshold", QueryMonitor.DEFAULT_TOPSLOWQUERIESTHRESHOLD);
        topSlowQueries.setMaxSize(topSlowQueryListSize);
        topSlowQueries.setThreshold(topSlowQueryThreshold);

        final int topAverageSlowQueryListSize = Settings.toIntValue(monitorSettings, "topaverageslowqueriescount", QueryMonitor.DEFAULT_TOPAVERAGESLOWQUERIESCOUNT);
        final long topAverageSlowQueryThreshold = Settings.toLongValue(monitorSettings, "topaverageslowqueriesthreshold", QueryMonitor.DEFAULT_TOPAVERAGESLOWQUERIESTHRESHOLD);
        topAverageSlowQueries.setMaxSize(topAverageSlowQueryListSize);
        topAverageSlowQueries.setThreshold(topAverageSlowQueryThreshold);
        topAverageSlowQueries.reload(false);

        final int topMemoryUsedQueryListSize = Settings.toIntValue(monitorSettings, "topmemoryusedqueriescount", QueryMonitor.DEFAULT_TOPMEMORYUSEDQUERIESCOUNT);
        final long topMemoryUsedQueryThreshold = Settings.toLongValue(monitorSettings, "topmemoryusedqueriesthreshold", QueryMonitor.DEFAULT_TOPMEMORYUSEDQUERIESTHRESHOLD);
        topMemoryUsedQueries.setMaxSize(topMemoryUsedQueryListSize);
        topMemoryUsedQueries.setThreshold(topMemoryUsedQueryThreshold);
        topMemoryUsedQueries.reload(false);

        final int topFrequentlyRunQueriesListSize = Settings.toIntValue(monitorSettings, "topfrequentlyrunqueriescount", QueryMonitor.DEFAULT_TOPFREQUENTLYRUNQUERIESCOUNT);
        topFrequentlyRunQueries.setMaxSize(topFrequentlyRunQueriesListSize);
        topFrequentlyRunQueries.reload(false);

        // Memory tracking on cached results is only switched when the enabled state actually
        // changed, and it needs both general and memory monitoring on.
        if(enabledChanged)
        {
            if(ms.isMonitoringEnabled() && ms.isMemoryMonitoringEnabled())
            {
                onMonitoringEnabled();
            }
            else
            {
                onMonitoringDisabled();
            }
        }
    }

    /**
     * For each cached query, ensures its result table is tracked and gives it a stat if it has
     * none. The stat's size is then taken from the result's current estimated memory, so
     * `getQueryCacheStats` can total it.
     */
    private void onMonitoringEnabled()
    {
        //Now check for QueryTables that are cached
        final List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();
        for(int i = 0; i < cachedQueries.size(); i ++)
        {
            final CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);
            final imqTable table = cQuery.getResult();
            MemoryTrackerProxy.checkEnabled(table);
            QueryStat cStat = cQuery.getStats();
            if (cStat == null)
            {
                cStat = new QueryStat("", "", "", 0, true, "", 0L);
                cQuery.setStats(cStat);
            }
            cStat.setSize(cQuery.getResult().getMemoryTrackerProxy().getBuiltInMemoryTracker().getEstimatedMemory());
        }
    }

    /**
     * Turns off tracking on each cached result that has a tracker; results without one are
     * skipped.
     */
    private void onMonitoringDisabled()
    {
        //disable memory tracking on the cached query results
        final List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();
        for(int i = 0; i < cachedQueries.size(); i ++)
        {
            final CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);
            final MemoryTrackerProxy mtp = cQuery.getResult().getMemoryTrackerProxy();
            if (mtp != null)
            {
                mtp.disable();
            }
        }
    }

    /**
     * Returns a fresh list of response maps, so callers never hold the live ranking.
     */
    public List getTopSlowQueries()
    {
        final List response = new ArrayList();
        final List topSlowQueryList = topSlowQueries.getList();
        for(int i = 0; i < topSlowQueryList.size(); i++)
        {
            final QueryStat stat = (QueryStat) topSlowQueryList.get(i);
            response.add(stat.toResponseMap());
        }
        return response;
    }

    public List getTopAverageSlowQueries()
    {
        List response = new ArrayList();
        List topAvgSlowQueryList = topAverageSlowQueries.getList();
        for(int i = 0; i < topAvgSlowQueryList.size(); i ++)
        {
            QueryStat stat = (QueryStat) topAvgSlowQueryList.get(i);
            response.add(stat.toResponseMap());
        }
        return response;
    }

    public List getTopMemoryUsedQueries()
    {
        List response = new ArrayList();
        List topMemoryUsedQueryList = topMemoryUsedQueries.getList();
        for(int i = 0; i < topMemoryUsedQueryList.size(); i ++)
        {
            QueryStat stat = (QueryStat) topMemoryUsedQueryList.get(i);
            response.add(stat.toResponseMap());
        }
        return response;
    }

    public List getTopFrequentlyRunQueries()
    {
        List response = new ArrayList();
        List topFrequentlyRunQueryList = topFrequentlyRunQueries.getList();
        for(int i = 0; i < topFrequentlyRunQueryList.size(); i ++)
        {
            QueryStat stat = (QueryStat) topFrequentlyRunQueryList.get(i);
            response.add(stat.toResponseMap());
        }
        return response;
    }

    /**
     * Collects the query each monitored request thread is running now; threads without monitor
     * data or without an active query add nothing.
     */
    public List getActiveQueries()
    {
        final List queries = new ArrayList();
        final ThreadDictionary.FusionContextExtraInfo[] threadInfo = ThreadDictionary.getInstance().getCurrentValues();
        for(int i = 0; i < threadInfo.length; i ++)
        {
            final RequestMonitorData rmd = threadInfo[i].getMonitorData();
            if(rmd != null)
            {
                final QueryStat activeQueryStat = rmd.getActiveQueryStat();
                if(activeQueryStat != null)
                {
                    queries.add(activeQueryStat.toResponseMap());
                }
            }
        }
        return queries;
    }

    /**
     * Returns a response map for each stat the dictionary matches for the given template, function
     * and line; no match gives an empty list.
     */
    public List getQueryDetails(String templatePath, String functionName, int lineNo)
    {
        //result
        ArrayList response = new ArrayList();

        //find query stats
        Iterator qStats = PageStatDictionary.getInstance().findQueryStats(templatePath, functionName, lineNo);

        //iterate and collect details
        while(qStats.hasNext())
        {
            response.add(((QueryStat) qStats.next()).toResponseMap());
        }

        //return
        return response;
    }

    /**
     * Only cached queries that carry a stat are reported, and a null function name is sent as an
     * empty string.
     */
    public List getCachedQueries()
    {
        //result
        ArrayList response = new ArrayList();

        //get cached queries
        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();

        for(int i = 0; i < cachedQueries.size(); i ++)
        {
            CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);

            QueryStat cStat = cQuery.getStats();
            if(cStat != null)
            {
                Struct responseMap = new Struct();
                responseMap.put("TIMEEXECUTED", cStat.getStartedAt());
                responseMap.put("SIZE", new Long(cStat.getSize()));
                responseMap.put("TIMETAKEN", new Long(cStat.getExecutionTime()));
                responseMap.put("QUERYNAME", cStat.getName());
                responseMap.put("DSN", cStat.getDSN());
                responseMap.put("SQL", cStat.getSql());
                responseMap.put("TEMPLATEPATH", cStat.getTemplatePath());
                responseMap.put("LINENO", new Integer(cStat.getLineNo()));
                responseMap.put("HITCOUNT", new Long(cStat.getHitCount()));
                responseMap.put("EXECUTIONCOUNT", new Long(cStat.getExecutionCount()));

                String functionName = cStat.getFunctionName();
                if(functionName == null) functionName = ""; //return an empty string if no function name
                responseMap.put("FUNCTIONNAME", functionName);

                response.add(responseMap);
            }
        }

        return response;
    }

    public Map getQueryCacheStats()
    {
        //get cache hit ratio
        double hitRatio = ServiceFactory.getDataSourceService().getCacheHitRatio();

        //calculate cache size and count
        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();
        // The count covers every cached query, but the size sums only those with a stat. For
        // example, sizes 100 and 200 plus one query with no stat give COUNT 3 and SIZE 300.
        int cacheCount = cachedQueries.size();
        long cacheSize = 0;
        for(int i = 0; i < cacheCount; i ++)
        {
            QueryStat stat = ((CachedQuery) cachedQueries.get(i)).getStats();
            if(stat != null)
            {
                cacheSize += stat.getSize();
            }
        }

        //Prepare response
        Struct responseMap = new Struct();
        responseMap.put("HITRATIO", new Double(hitRatio));
        responseMap.put("SIZE", new Long(cacheSize));
        responseMap.put("COUNT", new Integer(cacheCount));

        //Return response
        return responseMap;
    }

    /**
     * Ranks single executions by raw execution time; `compare` is true when the candidate ran
     * faster than the listed entry.
     */
    private class TopSlowQueries extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            long toInsertTime = ((QueryStat) toInsert).getExecutionTime();
            long fromListTime = ((QueryStat) fromList).getExecutionTime();
            return toInsertTime < fromListTime;
        }
        /**
         * Returning null leaves the list nothing to rebuild from, so it only grows through `add`
         * calls in `onQueryEnd`.
         */
        protected Iterator getSourceData()
        {
            //we always add, thus no need for reading existing query stats
            return null;
        }
        protected boolean compareThreshold(Object toInsert)
        {
            double executionTime = ((QueryStat) toInsert).getExecutionTime();
            // A zero execution time is reported like an under-threshold one.
            return (executionTime == 0 || executionTime < threshold);
        }

        /**
         * Removes every listed execution with the same template path, ignoring case, and line
         * number, whatever the function. The walk runs backwards so removing an entry does not
         * shift the ones still to be checked.
         */
        public void remove(Object o)
        {
            QueryStat toRemove = (QueryStat) o;
            List qStats = getList();
            for(int i = qStats.size() - 1; i >= 0; i --)
            {
                QueryStat current = (QueryStat) qStats.get(i);
                if(current.getTemplatePath().equalsIgnoreCase(toRemove.getTemplatePath()) && current.getLineNo() == toRemove.getLineNo())
                {
                    qStats.remove(i);
                }
            }
        }
    }

    /**
     * Ranks line aggregates by average execution time, drawing on all query stats when reloaded.
     */
    private class TopAverageSlowQueries extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            // The averages are cut to `long` before comparing, so 10.2 and 10.9 count as equal and
            // neither ranks before the other.
            long toInsertTime = (long) ((QueryStat) toInsert).getExecutionTimeCalculator().getAvg();
            long fromListTime = (long) ((QueryStat) fromList).getExecutionTimeCalculator().getAvg();
            return toInsertTime < fromListTime;
        }
        protected Iterator getSourceData()
        {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        protected boolean compareThreshold(Object toInsert)
        {
            double avgTime = ((QueryStat) toInsert).getExecutionTimeCalculator().getAvg();
            return (avgTime == 0 || avgTime < threshold);
        }
    }

    private class TopMemoryUsedQueries extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            // Memory averages are cut to `long` the same way before comparing.
            long toInsertSize = (long) ((QueryStat) toInsert).getEstimatedMemoryCalculator().getAvg();
            long fromListSize = (long) ((QueryStat) fromList).getEstimatedMemoryCalculator().getAvg();
            return toInsertSize < fromListSize;
        }
        protected Iterator getSourceData()
        {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        protected boolean compareThreshold(Object toInsert)
        {
            double avgMem = ((QueryStat) toInsert).getEstimatedMemoryCalculator().getAvg();
            // Unlike `compare`, the threshold test uses the uncut `double` average, so 20479.9
            // falls under a 20480 threshold.
            return (avgMem == 0 || avgMem < threshold);
        }
    }

    /**
     * Ranks line aggregates by execution count. There is no threshold: `compareThreshold` flags a
     * stat only when its count is zero, such as right after `resetTopFrequentlyRunQueries`.
     */
    private class TopFrequentlyRunQueries extends MonitorList
    {
        protected Iterator getSourceData()
        {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        protected boolean compareThreshold(Object toInsert)
        {
            return ((QueryStat) toInsert).getExecutionCount() == 0;
        }
        protected boolean compare(Object toInsert, Object fromList)
        {
            long toInsertCount = ((QueryStat) toInsert).getExecutionCount();
            long fromListCount = ((QueryStat) fromList).getExecutionCount();
            return toInsertCount < fromListCount;
        }
    }
}
