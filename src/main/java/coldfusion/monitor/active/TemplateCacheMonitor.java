package coldfusion.monitor.active;

import coldfusion.runtime.Struct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts the compiled templates loaded into the template cache and the size of their class
 * bytes. A template compiled again replaces its earlier entry.
 */
public final class TemplateCacheMonitor
{
    private static final Map classSizes = new HashMap();
    private static long totalSize = 0;
    private static long compileCount = 0;

    private TemplateCacheMonitor()
    {
    }

    /**
     * A template class was compiled and loaded; bytes are its class file.
     */
    public static void record(Class c, byte[] bytes)
    {
        if (c == null)
        {
            return;
        }
        long size = bytes != null ? bytes.length : 0;
        synchronized (classSizes)
        {
            Long old = (Long) classSizes.put(c.getName(), new Long(size));
            if (old != null)
            {
                totalSize -= old.longValue();
            }
            totalSize += size;
            compileCount++;
        }
    }

    /**
     * A template was dropped from the cache.
     */
    public static void remove(String className)
    {
        synchronized (classSizes)
        {
            Long old = (Long) classSizes.remove(className);
            if (old != null)
            {
                totalSize -= old.longValue();
            }
        }
    }

    public static void reset()
    {
        synchronized (classSizes)
        {
            classSizes.clear();
            totalSize = 0;
            compileCount = 0;
        }
    }

    /**
     * CACHEDPAGECOUNT (templates now cached), CACHESIZE (their class bytes) and COMPILECOUNT
     * (compilations since the start).
     */
    public static Map getTemplateCacheStats()
    {
        Map stats = new Struct();
        synchronized (classSizes)
        {
            stats.put("CACHEDPAGECOUNT", new Long(classSizes.size()));
            stats.put("CACHESIZE", new Long(totalSize));
            stats.put("COMPILECOUNT", new Long(compileCount));
        }
        return stats;
    }

    /**
     * Class names and class byte sizes of the cached templates.
     */
    public static Map getCachedTemplates()
    {
        Map copy = new Struct();
        synchronized (classSizes)
        {
            for (Iterator it = classSizes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
