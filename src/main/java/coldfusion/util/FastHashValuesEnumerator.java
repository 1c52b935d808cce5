/*
 * Yields the values of an open-addressing table by walking its key array in step with its value
 * array, returning values[i] only where keys[i] is neither empty nor a FastHashRemoved marker. The
 * constructor moves index onto the first live slot, so hasMoreElements is only a bound check and
 * nextElement records the slot before moving on. remove() needs an owner map and removes by the
 * key of the last slot returned.
 */
package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks the values of the live slots of an open-addressing table: a slot counts when its key is
 * neither empty nor removed. With an owner map, remove() removes the entry last returned.
 */
public class FastHashValuesEnumerator implements Enumeration, Iterator
{
    protected final Object[] keys;
    protected final Object[] values;
    protected final Map owner;
    protected int index = -1;
    protected int lastIndex = -1;

    public FastHashValuesEnumerator(Object[] keys, Object[] values)
    {
        this(keys, values, null);
    }

    public FastHashValuesEnumerator(Object[] keys, Object[] values, Map owner)
    {
        this.keys = keys;
        this.values = values;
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
        Object value = values[index];
        advance();
        return value;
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
        // Reset so that a second remove() with no next() between throws IllegalStateException.
        lastIndex = -1;
        if (key != null && !(key instanceof FastHashRemoved))
            owner.remove(key);
    }
}
