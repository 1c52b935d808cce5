/*
 * Keeps keys and values in two parallel arrays addressed by open hashing. find and findStringKey
 * probe for a key's slot, put fills an empty slot and rehashes once live entries plus removal
 * markers pass three quarters of the length, and remove leaves a FastHashRemoved marker so later
 * probes keep going. The table's operations synchronize on the table, and the Map defaults and
 * views are rebuilt on these arrays instead of Hashtable's. Enumerators and view iterators keep
 * the arrays current when they are made and remove through the table, and a MemoryTrackerProxy,
 * when set, hears of each put, remove and clear.
 */
package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.ObjectDuplicator;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A Hashtable whose String keys match without regard to case; other keys use their own hashCode
 * and equals. Entries live in open-addressing key and value arrays (the same layout as
 * CaseInsensitiveMap), which subclasses such as runtime/Struct read directly. The storage of the
 * Hashtable superclass is never used. A key keeps the case it was first stored with. Null keys
 * are not allowed; null values are, and such a key reads as absent to containsKey.
 */
public class FastHashtable extends Hashtable
{
    /**
     * Marker written into a key slot on remove; tests use equals, so any FastHashRemoved counts as
     * removed.
     */
    protected final static Object REMOVED = FastHashRemoved.INSTANCE;
    /**
     * Read in sixteenths: (12 * length) >> 4 is three quarters of the length, so 11 slots give a
     * threshold of 8.
     */
    protected static final int loadFactor = 12;

    /**
     * Parallel arrays of equal length; slot i holds a key (null when empty, REMOVED when deleted)
     * and its value.
     */
    protected Object[] keys;
    protected Object[] values;
    /**
     * size counts live keys and removed counts marker slots; put adds both against the threshold
     * because markers still lengthen probes.
     */
    protected int size;
    protected int removed;

    /**
     * the MemoryTrackerProxy object
     */
    protected transient MemoryTrackerProxy mtProxy;

    /**
     * Views made on first request and kept; clone resets them so a copy never hands out views of
     * the original.
     */
    private transient Set keySet;
    private transient Set entrySet;
    private transient Collection valueCollection;

    public FastHashtable()
    {
        this(11);
    }

    public FastHashtable(int capacity)
    {
        // Hashtable's own storage is kept at one bucket since nothing is ever stored in it.
        super(1);
        // A length of at least one keeps the modulo in find from dividing by zero.
        if (capacity < 1)
            capacity = 1;
        keys = new Object[capacity];
        values = new Object[capacity];
        size = 0;
        removed = 0;
    }

    /**
     * Returns the index of the slot holding the key, or of the empty slot where it would go.
     * Same probe sequence as CaseInsensitiveMap.find.
     */
    protected int find(Object key)
    {
        if (key instanceof String)
            return findStringKey((String) key);

        Object k;
        int h = key.hashCode();
        // Probing starts at the non-negative hash modulo the length, so hash 25 in 11 slots starts
        // at slot 3.
        int i = (h & 0x7FFFFFFF) % keys.length, n = 0;
        int max = keys.length;
        while (n++ < max)
        {
            k = keys[i];
            // An empty slot ends the search, the key being absent and this the slot put would
            // fill; a REMOVED slot is stepped over and never returned, so markers are not reused.
            if (k == null || (!REMOVED.equals(k) && k.equals(key)))
                return i;
            // Each further probe mixes the last slot, the probe count and the running hash: from
            // slot 3 with n = 1 and h = 25, h becomes 6 ^ 1 ^ 25 = 30 and the next slot is 8. The
            // sequence can revisit slots, so it stops after length probes.
            h = (i << 1) ^ n ^ h;
            i = (h & 0x7FFFFFFF) % keys.length;
        }
        // Linear scan of length + 1 slots from where probing stopped; it reaches every slot, so it
        // returns as long as one slot is empty, which rehashing in put keeps.
        while (n-- > 0)
        {
            k = keys[i];
            if (k == null || (!REMOVED.equals(k) && k.equals(key)))
                return i;
            i = (i + 1) % keys.length;
        }
        throw new IllegalStateException();
    }

    protected int findStringKey(String key)
    {
        Object k;
        // The probe relies on this hash being equal for keys that differ only in case, or
        // equalsIgnoreCase below would never meet the stored key.
        int h = CaseInsensitiveMap.HashcodeCache.noCaseHashCode(key);
        int i = (h & 0x7FFFFFFF) % keys.length, n = 0;
        int max = keys.length;
        while (n++ < max)
        {
            k = keys[i];
            // The identity test spares equalsIgnoreCase for the very same String; a non-String key
            // met on the path is compared by its toString.
            if (k == null || (!REMOVED.equals(k) && (k == key || key.equalsIgnoreCase(k.toString()))))
                return i;
            h = (i << 1) ^ n ^ h;
            i = (h & 0x7FFFFFFF) % keys.length;
        }
        while (n-- > 0)
        {
            k = keys[i];
            if (k == null || (!REMOVED.equals(k) && (k == key || key.equalsIgnoreCase(k.toString()))))
                return i;
            i = (i + 1) % keys.length;
        }
        throw new IllegalStateException();
    }

    /**
     * True when a slot holds the key, whatever its value.
     */
    final synchronized boolean hasKey(Object key)
    {
        if (key == null)
            throw new NullPointerException();
        // Unlike containsKey, a key stored with a null value counts here; an empty table skips the
        // probe.
        return size > 0 && keys[find(key)] != null;
    }

    public synchronized Object get(Object key)
    {
        if (key == null)
            throw new NullPointerException();
        if (size == 0)
            return null;
        int i = find(key);
        if (keys[i] != null)
            return values[i];
        return null;
    }

    /**
     * Drops the removed markers, growing the arrays when the live entries fill them past the load
     * factor.
     */
    protected void rehash()
    {
        Object[] oldKeys = keys;
        Object[] oldValues = values;

        // Below the threshold the length is kept and only markers go: 11 slots with 5 live and 4
        // removed trip put's check but rebuild at 11, while 9 live entries grow the arrays to 23.
        if (size < ((loadFactor * values.length) >> 4))
        {
            keys = new Object[oldKeys.length];
            values = new Object[oldKeys.length];
        }
        else
        {
            keys = new Object[oldKeys.length * 2 + 1];
            values = new Object[oldKeys.length * 2 + 1];
        }
        removed = 0;

        for (int i = 0; i < oldKeys.length; i++)
        {
            if (oldKeys[i] != null && !REMOVED.equals(oldKeys[i]))
            {
                // keys already points at the new arrays, so find probes those; each old key is
                // distinct, so it lands in an empty slot.
                int newindex = find(oldKeys[i]);
                keys[newindex] = oldKeys[i];
                values[newindex] = oldValues[i];
            }
        }
    }

    public synchronized Object put(Object key, Object value)
    {
        if (key == null)
            throw new NullPointerException();
        // A REMOVED slot is never returned, so a new key goes into an empty slot further along the
        // probe path.
        int i = find(key);
        // An empty slot's value is null, so a new key returns null.
        Object old = values[i];
        boolean keyExists = false;
        if (keys[i] == null)
        {
            // The key is stored only when new; for an existing key just the value changes, so the
            // case of the first put is kept.
            keys[i] = key;
            values[i] = value;
            // Markers count toward the threshold: with 11 slots the put that makes size + removed
            // reach 9 triggers rehash.
            if (++size + removed > (loadFactor * keys.length) >> 4)
                rehash();
        }
        else
        {
            keyExists = true;
            values[i] = value;
        }
        if (mtProxy != null)
            mtProxy.onPut(key, value, old, keyExists);
        return old;
    }

    public synchronized Object remove(Object key)
    {
        if (key == null)
            throw new NullPointerException();
        int i = find(key);
        Object old = null;
        boolean keyExists = false;
        if (keys[i] != null)
        {
            keyExists = true;
            old = values[i];
            // A marker instead of null keeps reachable any key that was stored further along a
            // probe path through this slot.
            keys[i] = REMOVED;
            values[i] = null;
            size--;
            removed++;
            // When the last live key goes, a lone marker (the slot just marked) is simply emptied;
            // with more markers clear() wipes them all at once.
            if (size == 0)
            {
                if (removed == 1)
                {
                    keys[i] = null;
                    removed = 0;
                }
                else
                {
                    clear();
                }
            }
        }
        // The tracker is called for an absent key too, with keyExists false and old null.
        if (mtProxy != null)
            mtProxy.onRemove(key, old, keyExists);
        return old;
    }

    public synchronized boolean containsKey(Object key)
    {
        if (key == null)
            throw new NullPointerException();
        if (size > 0)
        {
            int i = find(key);
            // A key whose value is null reads as absent here; hasKey is the test that counts it.
            return keys[i] != null && values[i] != null;
        }
        return false;
    }

    public synchronized boolean contains(Object value)
    {
        // A null value throws, as Hashtable.contains does; the search is a linear scan of all
        // slots.
        if (value == null)
            throw new NullPointerException();
        if (size > 0)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i] != null && !REMOVED.equals(keys[i]) && value.equals(values[i]))
                    return true;
            }
        }
        return false;
    }

    public boolean containsValue(Object value)
    {
        return contains(value);
    }

    public synchronized void clear()
    {
        // The wipe is skipped when no slot is in use, but the tracker is reset either way.
        if (size + removed > 0)
        {
            for (int i = 0; i < keys.length; i++)
            {
                keys[i] = null;
                values[i] = null;
            }
            size = 0;
            removed = 0;
        }
        if (mtProxy != null)
            mtProxy.resetMemory();
    }

    public synchronized int size()
    {
        return size;
    }

    public synchronized boolean isEmpty()
    {
        return size == 0;
    }

    public synchronized Enumeration keys()
    {
        // Enumerators hold the current arrays, so after a rehash they go on over the old ones,
        // while their remove goes through this table.
        return new FastHashKeyEnumerator(keys, this);
    }

    public synchronized Enumeration elements()
    {
        return new FastHashValuesEnumerator(keys, values, this);
    }

    public synchronized void putAll(Map t)
    {
        // Each entry goes through put, so a null key in t throws after earlier entries are stored,
        // and keys that differ only in case end as one entry with the last value.
        Iterator i = t.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public Set keySet()
    {
        if (keySet == null)
            keySet = new KeySet(this);
        return keySet;
    }

    /**
     * The keys in the case they are stored with (the first put of each key decides it).
     */
    public Set caseHandledKeySet()
    {
        // Same set as keySet, since keys are already stored in the case of their first put.
        return keySet();
    }

    public Set entrySet()
    {
        if (entrySet == null)
            entrySet = new EntrySet(this);
        return entrySet;
    }

    public Collection values()
    {
        if (valueCollection == null)
            valueCollection = new Values(this);
        return valueCollection;
    }

    /**
     * Shallow copy: the keys and values are shared, the arrays are not.
     */
    public synchronized Object clone()
    {
        // The copy gets its own arrays so puts on either side stay apart; views and tracker are
        // dropped so they stay bound to the original alone.
        FastHashtable copy = (FastHashtable) super.clone();
        copy.keys = keys.clone();
        copy.values = values.clone();
        copy.keySet = null;
        copy.entrySet = null;
        copy.valueCollection = null;
        copy.mtProxy = null;
        return copy;
    }

    public Map duplicate() throws IllegalAccessException
    {
        return duplicate(null);
    }

    /**
     * Deep copy: keys are shared, values are duplicated through ObjectDuplicator. The copy is
     * registered in refCache before its values are copied, so cycles resolve to the copy.
     */
    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        // Same length, with keys copied slot for slot, so every key sits where find expects
        // without rehashing; size and removed carry over to match.
        FastHashtable result = new FastHashtable(keys.length);
        if (refCache == null)
            refCache = new IdentityHashMap();
        // Registered before values are copied, so a value that leads back to this table duplicates
        // to result.
        refCache.put(this, result);
        result.size = size;
        result.removed = removed;
        System.arraycopy(keys, 0, result.keys, 0, keys.length);
        for (int i = 0; i < values.length; i++)
        {
            Object v = values[i];
            if (v == null || v == REMOVED)
                result.values[i] = v;
            else
                result.values[i] = ObjectDuplicator.duplicate(v, refCache);
        }
        return result;
    }

    public synchronized String toString()
    {
        StringBuffer out = new StringBuffer();
        out.append('{');
        // Output looks like {a={1},b={2}}; a value that is this table prints as (this Map) so the
        // call does not recurse.
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] != null && !REMOVED.equals(keys[i]))
            {
                if (out.length() > 1)
                    out.append(',');
                out.append(keys[i].toString());
                out.append("={");
                out.append(values[i] == this ? "(this Map)" : String.valueOf(values[i]));
                out.append('}');
            }
        }
        out.append('}');
        return out.toString();
    }

    /**
     * Same rule as CaseInsensitiveMap.equals: keys are looked up through the other map's get,
     * and two String values that differ only in case count as equal.
     */
    public synchronized boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Map))
            return false;
        Map t = (Map) o;
        // Sizes must match first; then each live key is looked up through t, so a key t cannot
        // find under its own rules makes the maps unequal.
        if (t.size() != size())
            return false;
        try
        {
            for (int i = 0; i < keys.length; i++)
            {
                Object key = keys[i];
                if (key == null || REMOVED.equals(key))
                    continue;
                Object value = values[i];
                Object otherVal = t.get(key);
                if (value == null)
                {
                    // A null value needs t to hold the key with null; a FastHashtable's
                    // containsKey says false for that, so hasKey is asked instead.
                    if (!(otherVal == null && (t instanceof FastHashtable ? ((FastHashtable) t).hasKey(key) : t.containsKey(key))))
                        return false;
                }
                else if (otherVal == null)
                    return false;
                else if (value instanceof String && otherVal instanceof String)
                {
                    // String values that differ only in case count as equal, so "Yes" matches
                    // "yes".
                    if (!((String) value).equalsIgnoreCase((String) otherVal))
                        return false;
                }
                else if (!value.equals(otherVal))
                    return false;
            }
        }
        catch (ClassCastException unused)
        {
            // A map whose get rejects the key's type or throws on null makes the result false
            // instead of an exception.
            return false;
        }
        catch (NullPointerException unused)
        {
            return false;
        }
        return true;
    }

    public synchronized int hashCode()
    {
        int h = 0;
        for (int i = 0; i < keys.length; i++)
        {
            Object key = keys[i];
            if (key == null || REMOVED.equals(key))
                continue;
            Object value = values[i];
            // A value that is this table is left out so the sum does not recurse; each pair adds
            // key hash XOR value hash, a null value counting 0.
            if (value != this)
                h += key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        return h;
    }

    // The Map defaults that Hashtable implements on its own table, redone over this one.

    public synchronized Object getOrDefault(Object key, Object defaultValue)
    {
        // hasKey decides, so a key stored with null returns null, not the default.
        return hasKey(key) ? get(key) : defaultValue;
    }

    public synchronized void forEach(BiConsumer action)
    {
        Objects.requireNonNull(action);
        // Local array references keep the walk on the same arrays even if action puts and a rehash
        // swaps them.
        Object[] k = keys;
        Object[] v = values;
        for (int i = 0; i < k.length; i++)
        {
            if (k[i] != null && !REMOVED.equals(k[i]))
                action.accept(k[i], v[i]);
        }
    }

    public synchronized void replaceAll(BiFunction function)
    {
        Objects.requireNonNull(function);
        Object[] k = keys;
        for (int i = 0; i < k.length; i++)
        {
            // put on a key already present only overwrites the value and does not rehash by
            // itself, so k stays the live key array.
            if (k[i] != null && !REMOVED.equals(k[i]))
                put(k[i], function.apply(k[i], get(k[i])));
        }
    }

    public synchronized Object putIfAbsent(Object key, Object value)
    {
        // A key mapped to null counts as absent and is overwritten; put then returns that null.
        Object v = get(key);
        if (v == null)
            v = put(key, value);
        return v;
    }

    public synchronized boolean remove(Object key, Object value)
    {
        // hasKey lets an entry with a null value be matched and removed; Objects.equals handles
        // null on either side.
        if (!hasKey(key) || !Objects.equals(get(key), value))
            return false;
        remove(key);
        return true;
    }

    public synchronized boolean replace(Object key, Object oldValue, Object newValue)
    {
        if (!hasKey(key) || !Objects.equals(get(key), oldValue))
            return false;
        put(key, newValue);
        return true;
    }

    public synchronized Object replace(Object key, Object value)
    {
        // A key stored with null counts as present and is replaced.
        if (hasKey(key))
            return put(key, value);
        return null;
    }

    public synchronized Object computeIfAbsent(Object key, Function mappingFunction)
    {
        Objects.requireNonNull(mappingFunction);
        Object v = get(key);
        // A null value is treated as absent; a null result stores nothing and null is returned.
        if (v == null)
        {
            Object newValue = mappingFunction.apply(key);
            if (newValue != null)
            {
                put(key, newValue);
                return newValue;
            }
        }
        return v;
    }

    public synchronized Object computeIfPresent(Object key, BiFunction remappingFunction)
    {
        Objects.requireNonNull(remappingFunction);
        Object oldValue = get(key);
        if (oldValue == null)
            return null;
        Object newValue = remappingFunction.apply(key, oldValue);
        // A null result from the function removes the entry.
        if (newValue != null)
            put(key, newValue);
        else
            remove(key);
        return newValue;
    }

    public synchronized Object compute(Object key, BiFunction remappingFunction)
    {
        Objects.requireNonNull(remappingFunction);
        Object oldValue = get(key);
        Object newValue = remappingFunction.apply(key, oldValue);
        if (newValue == null)
        {
            // A key stored with null is removed too, which get alone cannot tell from a missing
            // key.
            if (oldValue != null || hasKey(key))
                remove(key);
            return null;
        }
        put(key, newValue);
        return newValue;
    }

    public synchronized Object merge(Object key, Object value, BiFunction remappingFunction)
    {
        Objects.requireNonNull(remappingFunction);
        // value may not be null; when the key is absent or maps to null, value is stored as is
        // without calling the function.
        Objects.requireNonNull(value);
        Object oldValue = get(key);
        Object newValue = (oldValue == null) ? value : remappingFunction.apply(oldValue, value);
        if (newValue == null)
            remove(key);
        else
            put(key, newValue);
        return newValue;
    }

    private static final class KeySet extends AbstractSet
    {
        private final FastHashtable owner;

        KeySet(FastHashtable owner)
        {
            this.owner = owner;
        }

        public Iterator iterator()
        {
            // Taking the table's lock while reading keys means the iterator starts from the array
            // in place at that moment.
            synchronized (owner)
            {
                return new FastHashKeyEnumerator(owner.keys, owner);
            }
        }

        public int size()
        {
            return owner.size();
        }

        public boolean contains(Object o)
        {
            // A null probe answers false instead of the NullPointerException hasKey throws.
            return o != null && owner.hasKey(o);
        }

        public boolean remove(Object o)
        {
            // Test and removal share one lock, so the key cannot vanish between them and the
            // boolean result matches what happened.
            synchronized (owner)
            {
                if (o == null || !owner.hasKey(o))
                    return false;
                owner.remove(o);
                return true;
            }
        }

        public void clear()
        {
            owner.clear();
        }
    }

    private static final class EntrySet extends AbstractSet
    {
        private final FastHashtable owner;

        EntrySet(FastHashtable owner)
        {
            this.owner = owner;
        }

        public Iterator iterator()
        {
            synchronized (owner)
            {
                return new ScopeIterator(owner);
            }
        }

        public int size()
        {
            return owner.size();
        }

        public boolean contains(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) o;
            Object key = e.getKey();
            synchronized (owner)
            {
                // hasKey and get run under one lock; Objects.equals lets an entry with a null
                // value match.
                return key != null && owner.hasKey(key) && Objects.equals(owner.get(key), e.getValue());
            }
        }

        public boolean remove(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) o;
            // The two-argument remove checks key and value under the table's lock.
            return e.getKey() != null && owner.remove(e.getKey(), e.getValue());
        }

        public void clear()
        {
            owner.clear();
        }
    }

    private static final class Values extends AbstractCollection
    {
        private final FastHashtable owner;

        Values(FastHashtable owner)
        {
            this.owner = owner;
        }

        public Iterator iterator()
        {
            synchronized (owner)
            {
                // Iterates the current key and value arrays and removes through owner.
                return new FastHashValuesEnumerator(owner.keys, owner.values, owner);
            }
        }

        public int size()
        {
            return owner.size();
        }

        public boolean contains(Object o)
        {
            // owner.contains throws on null, so null is answered false here.
            return o != null && owner.contains(o);
        }

        public void clear()
        {
            owner.clear();
        }
    }
}
