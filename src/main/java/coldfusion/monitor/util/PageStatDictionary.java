/*
 * Keeps one server-wide table of template and function stats and a separate table of cfthread
 * stats, each guarded by its own map's lock. The get methods create a stat on first use, and the
 * find methods only look one up. The getAll methods return iterators over snapshots. Query
 * aggregates are reached through the page stats alone, so cfthread stats never contribute queries.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.sql.QueryStat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The server-wide table of PageStats: one per template and function, and one per cfthread tag
 * (spawning template and line).
 */
public final class PageStatDictionary
{
    private static final PageStatDictionary instance = new PageStatDictionary();

    private final Map pageStats = new HashMap();
    private final Map threadStats = new HashMap();

    private PageStatDictionary()
    {
    }

    public static PageStatDictionary getInstance()
    {
        return instance;
    }

    private static String pageKey(String templatePath, String functionName)
    {
        // A null path or function counts as empty, and the function name is upper-cased, so "foo"
        // and "FOO" share one stat and a null function shares its key with "". The stat keeps
        // whichever spelling created it.
        return (templatePath == null ? "" : templatePath) + "|" + (functionName == null ? "" : functionName.toUpperCase());
    }

    private static String threadKey(String templatePath, int lineNo)
    {
        // For example "/app/t.cfm|12". The separate map keeps this key from clashing with a page
        // key whose function is named "12".
        return (templatePath == null ? "" : templatePath) + "|" + lineNo;
    }

    /**
     * The stat of a template and function, created on first use.
     */
    public PageStat getPageStat(String templatePath, String functionName)
    {
        String key = pageKey(templatePath, functionName);
        // The lookup and the creation share one lock, so concurrent first calls for a key get the
        // same PageStat.
        synchronized (pageStats)
        {
            PageStat stat = (PageStat) pageStats.get(key);
            if (stat == null)
            {
                stat = new PageStat(templatePath, functionName);
                pageStats.put(key, stat);
            }
            return stat;
        }
    }

    public PageStat findPageStat(String templatePath, String functionName)
    {
        synchronized (pageStats)
        {
            return (PageStat) pageStats.get(pageKey(templatePath, functionName));
        }
    }

    public Iterator getAllPageStats()
    {
        synchronized (pageStats)
        {
            // Iterates a copy, so callers need no lock and do not see stats added later.
            return new ArrayList(pageStats.values()).iterator();
        }
    }

    /**
     * The stat of a cfthread tag, created on first use.
     */
    public PageStat getThreadStat(String spawnedTemplate, int lineNo)
    {
        String key = threadKey(spawnedTemplate, lineNo);
        synchronized (threadStats)
        {
            PageStat stat = (PageStat) threadStats.get(key);
            if (stat == null)
            {
                stat = new PageStat(spawnedTemplate, lineNo);
                threadStats.put(key, stat);
            }
            return stat;
        }
    }

    public PageStat findThreadStat(String spawnedTemplate, int lineNo)
    {
        synchronized (threadStats)
        {
            return (PageStat) threadStats.get(threadKey(spawnedTemplate, lineNo));
        }
    }

    public Iterator getAllThreadStats()
    {
        synchronized (threadStats)
        {
            return new ArrayList(threadStats.values()).iterator();
        }
    }

    /**
     * Every per-line query aggregate of every page.
     */
    public Iterator getAllQueryStats()
    {
        List all = new ArrayList();
        // Only page stats are walked; queries held by cfthread stats are not included.
        for (Iterator pages = getAllPageStats(); pages.hasNext();)
        {
            all.addAll(((PageStat) pages.next()).getQueryStats());
        }
        return all.iterator();
    }

    /**
     * The query aggregates of a template and function; a lineNo of 0 or less matches every line.
     */
    public Iterator findQueryStats(String templatePath, String functionName, int lineNo)
    {
        List found = new ArrayList();
        PageStat page = findPageStat(templatePath, functionName);
        if (page != null)
        {
            List stats = page.getQueryStats();
            for (int i = 0; i < stats.size(); i++)
            {
                QueryStat stat = (QueryStat) stats.get(i);
                if (lineNo <= 0 || stat.getLineNo() == lineNo)
                {
                    found.add(stat);
                }
            }
        }
        return found.iterator();
    }

    public void clearQueryStats()
    {
        // Empties each page's query map but keeps the page stats and their other figures.
        for (Iterator pages = getAllPageStats(); pages.hasNext();)
        {
            ((PageStat) pages.next()).clearQueryStats();
        }
    }

    /**
     * Drops every stat.
     */
    public void clear()
    {
        // Each map is cleared under its own lock. A PageStat a caller still holds stays usable,
        // but the next get call creates a fresh one.
        synchronized (pageStats)
        {
            pageStats.clear();
        }
        synchronized (threadStats)
        {
            threadStats.clear();
        }
    }
}
