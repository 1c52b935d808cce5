package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks the live keys of an open-addressing key array, skipping empty and removed slots.
 * It works on the array it was given, so a table that grows meanwhile does not disturb it.
 * With an owner map, remove() removes the last key returned from that map.
 */
public class FastHashKeyEnumerator implements Enumeration, Iterator
{
    protected final Object[] keys;
    protected final Map owner;
    protected int index = -1;
    protected int lastIndex = -1;

    public FastHashKeyEnumerator(Object[] keys)
    {
        this(keys, null);
    }

    public FastHashKeyEnumerator(Object[] keys, Map owner)
    {
        this.keys = keys;
        this.owner = owner;
        advance();
    }

    private void advance()
    {
        index++;
        while (index < keys.length && (keys[index] == null || keys[index] instanceof FastHashRemoved))
            index++;
    }

    public boolean hasMoreElements()
    {
        return index < keys.length;
    }

    public Object nextElement()
    {
        if (index >= keys.length)
            throw new NoSuchElementException();
        lastIndex = index;
        Object key = keys[index];
        advance();
        return key;
    }

    public boolean hasNext()
    {
        return hasMoreElements();
    }

    public Object next()
    {
        return nextElement();
    }

    public void remove()
    {
        if (lastIndex < 0)
            throw new IllegalStateException();
        if (owner == null)
            throw new UnsupportedOperationException("remove");
        Object key = keys[lastIndex];
        lastIndex = -1;
        if (key != null && !(key instanceof FastHashRemoved))
            owner.remove(key);
    }
}
