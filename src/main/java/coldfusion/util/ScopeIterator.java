/*
 * Walks a map's slot arrays with a cursor that always rests on the next occupied slot, and hands
 * out each slot as an Entry bound to the owning map. Both Entry.setValue and remove go through the
 * map's own put and remove rather than writing to the arrays.
 */
package coldfusion.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates the entries (Map.Entry) of an open-addressing map over the key and value arrays it had
 * when the iteration began. setValue on an entry writes through to the map, and remove() removes
 * the last entry returned.
 */
public class ScopeIterator implements Iterator
{
    private final Map owner;
    private final Object[] keys;
    private final Object[] values;
    /**
     * Starts at -1 so that the advance in the constructor lands on the first occupied slot,
     * whether that is slot 0 or a later one.
     */
    private int index = -1;
    /**
     * Null before the first next and again after remove, so a second remove without a next in
     * between throws.
     */
    private Object lastKey;

    public ScopeIterator(CaseInsensitiveMap owner)
    {
        this(owner, owner.keys, owner.values);
    }

    public ScopeIterator(FastHashtable owner)
    {
        this(owner, owner.keys, owner.values);
    }

    protected ScopeIterator(Map owner, Object[] keys, Object[] values)
    {
        this.owner = owner;
        this.keys = keys;
        this.values = values;
        // Positioning the cursor up front is what lets hasNext be a plain bounds check.
        advance();
    }

    private void advance()
    {
        index++;
        // Skips empty slots and FastHashRemoved markers; with keys [null, "a", removed, "b"] the
        // index goes -1, 1, 3, then 4, which equals the length and ends the iteration.
        while (index < keys.length && (keys[index] == null || keys[index] instanceof FastHashRemoved))
            index++;
    }

    public boolean hasNext()
    {
        return index < keys.length;
    }

    public Object next()
    {
        if (index >= keys.length)
            throw new NoSuchElementException();
        // The entry copies the value read now, so later changes to that slot in the map are not
        // reflected in it.
        Entry e = new Entry(owner, keys[index], values[index]);
        lastKey = e.key;
        advance();
        return e;
    }

    public void remove()
    {
        if (lastKey == null)
            throw new IllegalStateException();
        owner.remove(lastKey);
        lastKey = null;
    }

    static final class Entry implements Map.Entry
    {
        private final Map owner;
        final Object key;
        private Object value;

        Entry(Map owner, Object key, Object value)
        {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }

        public Object setValue(Object newValue)
        {
            Object old = value;
            // The map is written first, so a put that throws leaves the entry's own copy
            // unchanged.
            owner.put(key, newValue);
            value = newValue;
            return old;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) o;
            Object k = e.getKey();
            Object v = e.getValue();
            return (key == null ? k == null : key.equals(k))
                && (value == null ? v == null : value.equals(v));
        }

        public int hashCode()
        {
            // Key hash XOR value hash, the Map.Entry rule, so these entries compare and hash like
            // any other Map.Entry.
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        public String toString()
        {
            return key + "=" + value;
        }
    }
}
