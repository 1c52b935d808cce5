/*
 * Holds a function call's arguments as an ordered map: each value is wrapped in a Variable stored
 * in the inherited FastHashtable, while entryOrderValues records keys in insertion order so that
 * arguments can be read by position or by name. The constructors build it either from parallel key
 * and value arrays, or from declared names plus a named-argument map whose numeric keys and
 * argumentCollection contents are folded in without overwriting values that are already set.
 * Overridden get, containsKey, size and the enumerations unwrap Variables, so callers see plain
 * values. add and remove keep positions and integer keys in step, and duplicate deep-copies the
 * wrapped values into a new collection.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.FastHashtable;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ArgumentCollection extends FastHashtable implements MemoryTrackable {

    /**
     * Keys in argument order; position 0 is argument 1, and size() reports this list's length.
     */
    private Vector entryOrderValues = new Vector(4);

    /**
     * Pairs keys[i] with values[i], skipping null keys; values beyond the keys array get integer
     * keys. For example, keys {"a","b"} with values {1,2,3} give a=1, b=2 and 3=3. values must not
     * be null.
     */
    public ArgumentCollection(Object[] keys, Object[] values) {
        int count = 0;

        if (keys != null) {
            count = keys.length;

            for (int i = 0; i < count; ++i) {
                Object key = keys[i];

                if (key != null) {
                    Object value = null;
                    if (values.length > i) {
                        value = values[i];
                    }

                    put(key, value);
                }
            }
        }

        while (count < values.length) {
            put(new Integer(count + 1), values[count]);
            count++;
        }
    }

    /**
     * Declared keys are put first, in order, with their namedArgs value or null. Every map entry
     * is then merged through handleParametrizedArgs; non-argumentCollection keys must be non-empty
     * Strings.
     */
    public ArgumentCollection(Object[] keys, Map namedArgs) {
        if (keys != null) {
            int count = keys.length;
            for (int i = 0; i < count; i++) {
                Object key = keys[i];
                Object value = namedArgs.get(key);
                put(key, value);
            }
        }

        // now put all non-keyed arguments, those with keys of integers 1 to n
        Iterator i = namedArgs.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();

            // The argumentCollection entry's value must be a Map; its entries are merged one by
            // one instead of being stored under that name.
            if (key != null && key instanceof String && ((String) key).equalsIgnoreCase("argumentCollection")) {
                Map args = (Map) value;
                Iterator argIt = args.keySet().iterator();
                while (argIt.hasNext()) {
                    key = argIt.next();
                    value = args.get(key);
                    handleParametrizedArgs(key, value);
                }
            } else {
                // Keys starting with 1 to 9 are parsed: "2" becomes Integer 2, while "2x" fails
                // parsing and stays a string. Keys starting with "0" are never parsed.
                switch (((String) key).charAt(0)) {
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':

                        try {
                            key = new Integer(Integer.parseInt((String) key));
                        } catch (Throwable t) {
                            // not a number: keep the string key
                        }
                }
                handleParametrizedArgs(key, value);

            }

        }
    }

    /**
     * An integer key n is redirected to the nth positional key when that slot exists and holds
     * null. For example, with declared keys {"x","y"} and namedArgs {"2"=5}, x and y start as
     * null, Integer 2 maps to "y", and y becomes 5. Because get returns null for a missing key and
     * for a stored null alike, only empty slots get filled.
     */
    private void handleParametrizedArgs(Object key, Object value) {
        // make sure not to overwrite named args
        if (key instanceof Integer) {
            int keyIndex = ((Integer) key).intValue() - 1;
            if (keyIndex < entryOrderValues.size() && get(entryOrderValues.get(keyIndex)) == null) {
                key = entryOrderValues.get(keyIndex);
            }
        }
        if (get(key) == null) {
            put(key, value);
        }
    }

    /**
     * Zero-based; a negative pos reaches Vector.get and throws.
     */
    public Object get(int pos) {
        if (pos < entryOrderValues.size()) {
            return get(getKey(pos));
        } else {
            return null;
        }
    }

    /**
     * Unwraps the stored Variable; an absent key or a raw non-Variable entry yields null.
     */
    public Object get(Object key) {
        Object o = super.get(key);
        if (o instanceof Variable) {
            Variable v = (Variable) o;
            return v.value;
        }

        return null;

    }

    public Variable getVariable(int pos) {
        if (pos < entryOrderValues.size()) {
            Object o = super.get(getKey(pos));
            if (o instanceof Variable) {
                return (Variable) o;
            }
        }

        return null;
    }

    protected Object getKey(int pos) {
        return entryOrderValues.get(pos);
    }

    /**
     * A key that is present but holds null reports false; containsKeyForVariable checks presence
     * alone.
     */
    public boolean containsKey(Object key) {
        Object o = get(key);
        return o != null;
    }

    private boolean containsKeyForVariable(Object key) {
        boolean contains = false;
        Object o = super.get(key);
        if (o instanceof Variable) {
            contains = true;
        }
        return contains;
    }

    /**
     * A new key is appended to the order and wrapped in a fresh Variable, and the call returns
     * null. An existing key keeps its position, its Variable is updated in place, and the call
     * returns the previous value.
     */
    public Object put(Object key, Object value) {
        if (!containsKeyForVariable(key)) {
            entryOrderValues.add(key);
        }

        Object o = super.get(key);
        Object result = null;
        if (o instanceof Variable) {
            Variable v = (Variable) o;
            result = v.value;
            v.set(value);

        } else {
            Variable v = new Variable(key.toString());
            v.setContainer(this);
            v.set(value);
            super.put(key, v);
        }

        return result;
    }

    /**
     * One-based positional access: 2 or "2" returns the second argument, while a non-numeric
     * string is looked up as a name.
     */
    Object arrayGetAt(Object pos) {
        if (pos instanceof Number) {
            return get(Cast._int(pos) - 1);
        }

        if (pos instanceof String) {
            try {
                double v = CFDouble.parseDouble((String) pos);
                return get(Cast._int(v) - 1);

            } catch (NumberFormatException e) {
                return get(pos);
            }
        }

        return get(pos);
    }

    /**
     * index is zero-based and the new key is Integer(index + 1). Renumbering happens only when the
     * key at index is numeric: for keys [1,2,3], add(1, v) makes the order [1,2,2,3], then walks
     * down from the end, turning 3 into 4 and the old 2 into 3, and finally stores v under 2.
     * Walking top-down ensures each entry moves into a key that has already been vacated.
     */
    public void add(int index, Object value) {
        Object newKey = new Integer(index + 1); // argument keys start at 1 and not 0

        if (index == size()) {
            put(newKey, value); // push it to the end

        } else {
            // this case is more interesting, we need to shift the keys down a bit

            boolean doReindex = false;

            if (CfJspPage.internalIsNumeric(getKey(index))) {
                doReindex = true;
            }

            entryOrderValues.add(index, newKey);

            if (doReindex) {
                int newLastIndex = size() - 1;

                for (int i = newLastIndex; i > index; i--) {
                    Object key = entryOrderValues.get(i);

                    if (CfJspPage.internalIsNumeric(key)) {
                        Object keyOneUp = new Integer(Cast._int(key) + 1);
                        // argument keys start at 1 and not 0

                        super.put(keyOneUp, super.remove(key));
                        entryOrderValues.set(i, keyOneUp);
                    }
                }
            }
            Variable v = new Variable(newKey.toString());
            v.setContainer(this);
            v.set(value);
            super.put(newKey, v);
        }
    }

    /**
     * Rejects indexes outside 0..size()-1, and returns the stored Variable wrapper rather than its
     * value. Later integer keys are not renumbered.
     */
    public Object remove(int index) {
        if ((index < 0) || (index >= size())) {
            throw new InvalidArrayIndexException(index, entryOrderValues.size());
        }

        return super.remove(entryOrderValues.remove(index));
    }

    /**
     * Removes the first equal key from the order and returns the stored wrapper.
     */
    public Object remove(Object key) {
        entryOrderValues.remove(key);
        return super.remove(key);

    }

    public int size() {
        return entryOrderValues.size();
    }


    /**
     * Unwraps each Variable in the inherited values array, with other slots becoming null, and
     * duplicates every value using the same refCache. It then rebuilds through the array
     * constructor, so each key stays paired with its value by slot.
     */
    public synchronized Map duplicate(java.util.IdentityHashMap refCache) throws IllegalAccessException {
        if (refCache == null) {
            refCache = new java.util.IdentityHashMap();
        }

        final int len = values.length;

        final Object[] duplicatedValues = new Object[len];
        for (int i = 0; i < len; i++) {
            final Object o = values[i];
            Object val = null;
            if (o instanceof Variable) {
                val = ((Variable) o).value;
            }
            duplicatedValues[i] = coldfusion.runtime.ObjectDuplicator.duplicate(val, refCache);
        }

        return new ArgumentCollection(this.keys, duplicatedValues);
    }

    /**
     * A new snapshot of the Variable wrappers rather than Map.Entry objects; its iteration order
     * is HashSet's, not argument position.
     */
    public Set entrySet() {
        return new ArgumentCollectionSet(this);
    }

    private Object[] getValues() {
        return values;
    }

    static class ArgumentCollectionSet extends HashSet {
        private final ArgumentCollection owner;

        ArgumentCollectionSet(ArgumentCollection owner) {
            super(owner.getValues().length);
            this.owner = owner;

            for (int i = 0; i < owner.getValues().length; i++) {
                Object o = owner.getValues()[i];
                if (o instanceof Variable) {
                    add(o);
                }
            }
        }
    }

    /**
     * Returns an enumeration of the values of the object.
     */
    public Enumeration elements() {
        // Unwraps values in entrySet order, which is not positional.
        return new ArgumentElementsEnumeration(entrySet().iterator());
    }

    /**
     * Returns an enumeration of the keys associated with the Object.
     */
    public Enumeration keys() {
        // Yields each Variable's key, in the same non-positional order.
        return new ArgumentKeysEnumeration(entrySet().iterator());
    }

    public int getScopeType() {
        return 1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        mtProxy = mtp;
    }

    public java.util.Iterator valuesIterator() {
        return values().iterator();
    }

    static class ArgumentElementsEnumeration implements Enumeration {
        Iterator it;

        ArgumentElementsEnumeration(Iterator it) {
            this.it = it;
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public Object nextElement() {
            Object o = it.next();
            if (o instanceof Variable) {
                return ((Variable) o).value;
            }

            return null;
        }
    }

    class ArgumentKeysEnumeration extends ArgumentElementsEnumeration {
        ArgumentKeysEnumeration(Iterator it) {
            super(it);
        }

        public Object nextElement() {
            Object o = it.next();
            if (o instanceof Variable) {
                return ((Variable) o).getKey();
            }

            return null;
        }
    }

}
