package coldfusion.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache whose values are softly reachable, so the collector may drop them under memory
 * pressure; a dropped value is fetched again on the next get. setSize bounds the number of
 * entries, dropping the least recently used. A miss goes to fetchSerial, which by default calls
 * fetch; only one thread fetches a given key at a time. Null results are not cached.
 */
public class SoftCache extends AbstractCache
{
    private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);
    private final ReferenceQueue queue = new ReferenceQueue();
    private final ConcurrentHashMap pending = new ConcurrentHashMap();
    private int capacity;

    public SoftCache()
    {
        this(0);
    }

    public SoftCache(int capacity)
    {
        this.capacity = capacity;
    }

    private static final class Ref extends SoftReference
    {
        final Object key;

        Ref(Object key, Object value, ReferenceQueue queue)
        {
            super(value, queue);
            this.key = key;
        }
    }

    /**
     * Builds the value for a key that is not cached. This default has nothing to build; caches
     * filled only through put keep it.
     */
    protected Object fetch(Object key)
    {
        return null;
    }

    /**
     * Called on a miss, one thread per key at a time. Subclasses that take values from another
     * cache override this.
     */
    protected Object fetchSerial(Object key)
    {
        return fetch(key);
    }

    private synchronized Object lookup(Object key)
    {
        purge();
        Ref ref = (Ref) map.get(key);
        if (ref == null)
            return null;
        Object value = ref.get();
        if (value == null)
            map.remove(key);
        return value;
    }

    public Object get(Object key)
    {
        Object value = lookup(key);
        if (value != null)
        {
            recordHit();
            return value;
        }
        recordMiss();

        Object lock = new Object();
        Object existing = pending.putIfAbsent(key, lock);
        if (existing != null)
            lock = existing;
        synchronized (lock)
        {
            try
            {
                value = lookup(key);
                if (value == null)
                {
                    value = fetchSerial(key);
                    if (value != null)
                        put(key, value);
                }
            }
            finally
            {
                pending.remove(key, lock);
            }
        }
        return value;
    }

    public synchronized void put(Object key, Object value)
    {
        purge();
        if (value == null)
        {
            map.remove(key);
            return;
        }
        map.put(key, new Ref(key, value, queue));
        trim();
    }

    public synchronized void remove(Object key)
    {
        map.remove(key);
    }

    public synchronized void clear()
    {
        map.clear();
        while (queue.poll() != null)
            ;
    }

    public synchronized void setSize(int capacity)
    {
        this.capacity = capacity;
        trim();
    }

    private void trim()
    {
        if (capacity <= 0)
            return;
        Iterator i = map.entrySet().iterator();
        while (map.size() > capacity && i.hasNext())
        {
            i.next();
            i.remove();
        }
    }

    /**
     * Drops the entries whose values the collector has cleared.
     */
    private void purge()
    {
        Ref ref;
        while ((ref = (Ref) queue.poll()) != null)
        {
            if (map.get(ref.key) == ref)
                map.remove(ref.key);
        }
    }

    public String toString()
    {
        return "Soft Cache";
    }
}
