/*
 * Folds each request's estimated peak memory into the PageStat of its template and function, then
 * offers that stat to a ranked list whose size and threshold callers can set. Per-variable stats
 * are gathered only while a page is in that list and profiling is on; otherwise they are cleared.
 * reset wipes both the list and every page's figures, and reload rebuilds the list from all page
 * stats.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.Iterator;
import java.util.List;

/**
 * Ranks pages by the average of the peak memory their requests reached.
 */
public class RequestMemoryMonitor
{
    /**
     * Holds the page ranking; the add, reload and threshold checks all go through it.
     */
    private final TopMemoryUsedRequests topMemoryUsedRequests = new TopMemoryUsedRequests();

    public void record(RequestEvent e)
    {
        if (!MemoryMonitor.isEnabled())
        {
            return;
        }
        RequestMonitorData rmd = e.getRequestMonitorData();
        MemoryTrackerProxy mtp = rmd.getRequestMTProxy();
        // Requests with no memory tracker or no template have no page to charge and are skipped.
        if (mtp == null || rmd.getTemplatePath() == null)
        {
            return;
        }
        PageStat stat = PageStatDictionary.getInstance().getPageStat(rmd.getTemplatePath(), rmd.getRequestFunctionName());
        stat.updateEstimatedMemory(mtp.getBuiltInMemoryTracker().getEstimatedMaxMemory());
        // When the list takes the stat, the request's variable sizes are added; when it does not,
        // they are dropped so that pages outside the ranking keep no variable detail.
        if (topMemoryUsedRequests.add(stat))
        {
            recordRequestAttributesStats(stat, rmd);
        }
        else
        {
            stat.clearRequestAttributeStats();
        }
    }

    private void recordRequestAttributesStats(PageStat stat, RequestMonitorData rmd)
    {
        if (!MemoryMonitor.isProfilingEnabled())
        {
            return;
        }
        Iterator variableStats = rmd.getVariableStatsIterator();
        // The iterator may be null when the request tracked no variables.
        while (variableStats != null && variableStats.hasNext())
        {
            stat.updateRequestAttributeStat((VariableStat) variableStats.next());
        }
    }

    public void reset()
    {
        topMemoryUsedRequests.clear();
        // Resets every known page, not just the ranked ones, so that averages start again from
        // zero everywhere.
        for (Iterator pages = PageStatDictionary.getInstance().getAllPageStats(); pages.hasNext();)
        {
            PageStat stat = (PageStat) pages.next();
            stat.getEstimatedMemoryCalc().reset();
            stat.clearRequestAttributeStats();
        }
    }

    public List getTopMemoryUsedRequests()
    {
        return topMemoryUsedRequests.getList();
    }

    public void setTrackedMemoryThreshold(long threshold)
    {
        topMemoryUsedRequests.setThreshold(threshold);
    }

    public long getTrackedMemoryThreshold()
    {
        return topMemoryUsedRequests.getThreshold();
    }

    public void setMonitoredListSize(int size)
    {
        topMemoryUsedRequests.setMaxSize(size);
    }

    public int getMonitoredListSize()
    {
        return topMemoryUsedRequests.getMaxSize();
    }

    public void reload()
    {
        topMemoryUsedRequests.reload(false);
    }

    private static class TopMemoryUsedRequests extends LongThresholdMonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            // True when the new page's average peak memory is below the listed page's average.
            return ((PageStat) toInsert).getEstimatedMemoryCalc().getAvg() < ((PageStat) fromList).getEstimatedMemoryCalc().getAvg();
        }

        protected Iterator getSourceData()
        {
            return PageStatDictionary.getInstance().getAllPageStats();
        }

        protected boolean compareThreshold(Object toInsert)
        {
            double avg = ((PageStat) toInsert).getEstimatedMemoryCalc().getAvg();
            // True for a page with no samples (average 0) or one below the threshold; with a
            // threshold of 1000, an average of 500 gives true and 1500 gives false.
            return avg == 0 || avg < threshold;
        }
    }
}
