package coldfusion.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds its entries strongly and, once full, drops the least recently used one.
 * A null result from fetch is cached too, until the key is removed. fetch runs under the
 * cache's lock, so a key is fetched once however many threads ask for it.
 */
public abstract class LruCache extends AbstractCache
{
    public static final int DEFAULT_SIZE = 1024;

    private int capacity;
    private final LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);

    public LruCache()
    {
        this(DEFAULT_SIZE);
    }

    public LruCache(int capacity)
    {
        this.capacity = capacity;
    }

    public synchronized Object get(Object key)
    {
        if (map.containsKey(key))
        {
            recordHit();
            return map.get(key);
        }
        recordMiss();
        Object value = fetch(key);
        map.put(key, value);
        trim();
        return value;
    }

    public synchronized void put(Object key, Object value)
    {
        map.put(key, value);
        trim();
    }

    public synchronized void remove(Object key)
    {
        map.remove(key);
    }

    public synchronized void clear()
    {
        map.clear();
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

    public String toString()
    {
        return "LRU Cache";
    }
}
