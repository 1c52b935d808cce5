/*
 * Tracks the estimated memory used by spawned threads, grouped by the template and line that
 * spawned them, and keeps a bounded list of the heaviest spawn points. `record` adds the maximum
 * estimated memory of a thread's thread-local scope and thread scope, and folds the sum into the
 * shared thread `PageStat` for that spawn point. It then offers that stat to the top list. When
 * the list takes the stat, request variable stats are copied into it; otherwise they are cleared.
 * `reset` empties the list and zeroes every thread stat's memory calculator and request-attribute
 * stats. The setters tune the list's threshold and size.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Scope;

import java.util.Iterator;
import java.util.List;

public class ThreadMemoryMonitor
{
    private TopMemoryUsedThreads topMemoryUsedThreads = new TopMemoryUsedThreads();

    public void record(ThreadEvent e)
    {
        // Nothing is recorded while memory monitoring is off, so thread stats only reflect threads
        // that end while it is on.
        if(!MemoryMonitor.isEnabled()) return;

        //first get the estimated memory for thread-local and thread scope
        long threadLocalScopeMaxMemory = getScopeMaxMemory(e.getThreadLocalScope());
        long threadScopeMaxMemory = getScopeMaxMemory(e.getThreadScope());

        //update PageStat
        PageStat stat = PageStatDictionary.getInstance().getThreadStat(e.getSpawnedTemplate(), e.getLineNo());
        // The two scope figures are summed before updating, e.g. a thread-local scope of 4096 and
        // no thread scope record 4096 for this spawn point.
        stat.updateEstimatedMemory(threadLocalScopeMaxMemory + threadScopeMaxMemory);

        //now also check if we have to save this stat in the top memory used list
        if(topMemoryUsedThreads.add(stat))
        {
            //keep a bit of request.attributes stats as well for this particular stat
            recordRequestAttributesStats(stat, e.getRequestMonitorData());
        }
        else
        {
            //clean up the stats
            stat.clearRequestAttributeStats();
        }
    }

    /**
     * Reads the peak estimate from the scope's built-in tracker; a null scope or a scope without a
     * tracker counts as 0 rather than failing.
     */
    private long getScopeMaxMemory(Scope scope)
    {
        if(scope != null)
        {
            MemoryTrackerProxy mtp = scope.getMemoryTrackerProxy();
            if(mtp != null)
            {
                return mtp.getBuiltInMemoryTracker().getEstimatedMaxMemory();
            }
        }
        return 0;
    }

    private void recordRequestAttributesStats(PageStat stat, RequestMonitorData rmd)
    {
        // Copying variable stats is a second gate on top of memory monitoring: it needs profiling
        // enabled too.
        if(!MemoryMonitor.isProfilingEnabled()) return;

        Iterator variableStats = rmd.getVariableStatsIterator();
        // A request with no variable stats yields a null iterator, which leaves the stat
        // unchanged.
        if(variableStats != null)
        {
            while(variableStats.hasNext())
            {
                stat.updateRequestAttributeStat((VariableStat) variableStats.next());
            }
        }
    }

    public void reset()
    {
        topMemoryUsedThreads.clear();

        //now clear EstimatedMemoryCalculator
        Iterator pages = PageStatDictionary.getInstance().getAllThreadStats();
        // Walks every thread stat in the shared dictionary so averages start again from nothing,
        // not just the stats that were in the top list.
        while(pages.hasNext())
        {
            PageStat stat = (PageStat) pages.next();
            stat.getEstimatedMemoryCalc().reset();
            stat.getRequestAttributeStats().clear();
        }
    }

    public List getTopMemoryUsedThreads()
    {
        return topMemoryUsedThreads.getList();
    }

    public void setTrackedMemoryThreshold(long threshold)
    {
        topMemoryUsedThreads.setThreshold(threshold);
    }

    public long getTrackedMemoryThreshold()
    {
        return topMemoryUsedThreads.getThreshold();
    }

    public void setMonitoredListSize(int size)
    {
        topMemoryUsedThreads.setMaxSize(size);
    }

    public int getMonitoredListSize()
    {
        return topMemoryUsedThreads.getMaxSize();
    }

    public void reload()
    {
        topMemoryUsedThreads.reload(false);
    }

    /**
     * Ranks thread stats by their average estimated memory; `compare` is true when the candidate's
     * average is below the listed one's, and reload draws from all thread stats.
     */
    private class TopMemoryUsedThreads extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            PageStat toInsertStat = (PageStat) toInsert;
            PageStat fromListStat = (PageStat) fromList;
            return toInsertStat.getEstimatedMemoryCalc().getAvg() < fromListStat.getEstimatedMemoryCalc().getAvg();
        }
        protected Iterator getSourceData()
        {
            return PageStatDictionary.getInstance().getAllThreadStats();
        }
        protected boolean compareThreshold(Object toInsert)
        {
            double avgMem = ((PageStat) toInsert).getEstimatedMemoryCalc().getAvg();
            // A zero average is reported like an under-threshold one, so a spawn point with no
            // tracked memory is flagged whatever the threshold is.
            return (avgMem == 0 || avgMem < threshold);
        }
    }
}
