package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bounded list kept in descending order ("top N" lists of the monitor). Subclasses say how two
 * entries compare, which entries stay out, and where a reload reads its entries from.
 */
public abstract class MonitorList
{
    public static final int DEFAULT_MAX_SIZE = 20;

    private List list = new ArrayList();
    private int maxSize = DEFAULT_MAX_SIZE;

    /**
     * True when toInsert ranks below fromList.
     */
    protected abstract boolean compare(Object toInsert, Object fromList);

    /**
     * The entries a reload starts from, or null when the list is fed only through add.
     */
    protected abstract Iterator getSourceData();

    /**
     * True when the entry must stay out of the list.
     */
    protected abstract boolean compareThreshold(Object toInsert);

    /**
     * Places the entry by rank, dropping an earlier place of the same entry and whatever falls
     * past the maximum size. Returns true when the entry is in the list afterwards.
     */
    public synchronized boolean add(Object toInsert)
    {
        if (toInsert == null)
        {
            return false;
        }
        list.remove(toInsert);
        if (maxSize <= 0 || compareThreshold(toInsert))
        {
            return false;
        }
        int i = 0;
        while (i < list.size() && compare(toInsert, list.get(i)))
        {
            i++;
        }
        if (i >= maxSize)
        {
            return false;
        }
        list.add(i, toInsert);
        while (list.size() > maxSize)
        {
            list.remove(list.size() - 1);
        }
        return true;
    }

    public synchronized void remove(Object toRemove)
    {
        list.remove(toRemove);
    }

    public synchronized boolean contains(Object o)
    {
        return list.contains(o);
    }

    /**
     * The live list; callers that walk it while others add should copy it first.
     */
    public synchronized List getList()
    {
        return list;
    }

    public synchronized void clear()
    {
        list.clear();
    }

    public synchronized int getMaxSize()
    {
        return maxSize;
    }

    public synchronized void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
        while (list.size() > Math.max(maxSize, 0))
        {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Rebuilds the list, after a change of size or threshold, from the source data, or from the
     * current entries when there is no source. With keepCurrent the current entries are offered
     * again as well.
     */
    public synchronized void reload(boolean keepCurrent)
    {
        List current = list;
        list = new ArrayList();
        Iterator source = getSourceData();
        if (source == null)
        {
            source = current.iterator();
            keepCurrent = false;
        }
        while (source.hasNext())
        {
            add(source.next());
        }
        if (keepCurrent)
        {
            for (int i = 0; i < current.size(); i++)
            {
                add(current.get(i));
            }
        }
    }
}
