package coldfusion.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A Hashtable whose String keys match without regard to case. Each key keeps the case it was
 * first stored with; an index maps the lower-cased form to that stored key. Putting a null value
 * removes the key, since a Hashtable cannot hold null.
 */
public class CaseInsensitiveHashtable extends Hashtable
{
    private transient HashMap index = new HashMap();

    public CaseInsensitiveHashtable()
    {
        super();
    }

    public CaseInsensitiveHashtable(int capacity)
    {
        super(capacity);
    }

    public CaseInsensitiveHashtable(Map map)
    {
        super(Math.max(2 * map.size(), 11));
        putAll(map);
    }

    private HashMap index()
    {
        if (index == null)
        {
            // after deserialization
            index = new HashMap();
            for (Iterator i = super.keySet().iterator(); i.hasNext();)
            {
                Object k = i.next();
                if (k instanceof String)
                    index.put(fold((String) k), k);
            }
        }
        return index;
    }

    private static String fold(String key)
    {
        return key.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the key as stored in the table, or the key itself when none matches.
     */
    private Object storedKey(Object key)
    {
        if (key instanceof String)
        {
            Object k = index().get(fold((String) key));
            if (k != null)
            {
                if (super.containsKey(k))
                    return k;
                // the entry went away through a view of the table
                index().remove(fold((String) key));
            }
        }
        return key;
    }

    public synchronized Object get(Object key)
    {
        return super.get(storedKey(key));
    }

    public synchronized boolean containsKey(Object key)
    {
        return super.containsKey(storedKey(key));
    }

    public synchronized Object put(Object key, Object value)
    {
        if (key == null)
            throw new NullPointerException();
        if (value == null)
            return remove(key);
        Object k = storedKey(key);
        if (k instanceof String && !super.containsKey(k))
            index().put(fold((String) k), k);
        return super.put(k, value);
    }

    public synchronized Object remove(Object key)
    {
        Object k = storedKey(key);
        Object old = super.remove(k);
        if (k instanceof String)
            index().remove(fold((String) k));
        return old;
    }

    public synchronized void putAll(Map t)
    {
        for (Iterator i = t.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public synchronized void clear()
    {
        super.clear();
        index().clear();
    }

    public synchronized Object getOrDefault(Object key, Object defaultValue)
    {
        return super.getOrDefault(storedKey(key), defaultValue);
    }

    public synchronized Object putIfAbsent(Object key, Object value)
    {
        Object old = get(key);
        if (old == null)
            put(key, value);
        return old;
    }

    public synchronized Object clone()
    {
        CaseInsensitiveHashtable copy = (CaseInsensitiveHashtable) super.clone();
        copy.index = (HashMap) index().clone();
        return copy;
    }
}
