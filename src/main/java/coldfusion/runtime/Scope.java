package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Base of every CF scope. A scope is a Map whose storage is left to the subclass through five
 * name-based hooks: resolveName, bindName, unbindName, containsName and getNames. The Map methods
 * are written on top of those hooks, with String keys (a non-String key is turned into its
 * string form). Scopes compare by identity.
 */
public abstract class Scope implements Map, Cloneable, Serializable, MemoryTrackable {

    /**
     * -1 means untyped. Otherwise an index into the memory monitor's scope names (0 VAR,
     * 1 ARGUMENTS, 2 THREAD, 3 VARIABLES, 4 THIS, 5 REQUEST, 6 SESSION, 7 APPLICATION, 8 SERVER).
     */
    private int scopeType = -1;

    private transient MemoryTrackerProxy mtProxy;

    protected Scope() {
    }

    /*
     * Storage hooks
     */

    protected abstract Object resolveName(String name);

    protected abstract void bindName(String name, Object value);

    protected abstract void unbindName(String name);

    protected abstract boolean containsName(String name);

    /**
     * The names currently held. May return null, which counts as no names.
     */
    protected abstract Enumeration getNames();

    /*
     * Scope type and memory tracking
     */

    public int getScopeType() {
        return scopeType;
    }

    public void setScopeType(int scopeType) {
        this.scopeType = scopeType;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        mtProxy = mtp;
    }

    /**
     * Attaches a tracker proxy to this scope when memory tracking is switched on.
     */
    public void setupMemoryTracking() {
        MemoryTrackerProxy.checkEnabled(this);
    }

    public Iterator valuesIterator() {
        return values().iterator();
    }

    /*
     * Canonical-key access: the key is already in the form the scope stores. The default is
     * the ordinary Map access; scopes with a faster path override these.
     */

    public Object getCanonicalKey(Object key) {
        return get(key);
    }

    public Object putCanonicalKey(Object key, Object value) {
        return put(key, value);
    }

    /**
     * Looks the searcher's key up in this scope and records the outcome in the searcher.
     */
    public void search(ScopeSearchResult searcher) {
        searcher.search(this, true);
    }

    /**
     * Copies every entry of src into this scope (values are shared, not duplicated).
     */
    public void cloneScope(Scope src) {
        List names = src.nameList();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            Object value = src.get(name);
            if (value != null) {
                put(name, value);
            }
        }
    }

    /**
     * A Struct holding this scope's current entries. Names that resolve to null are left out.
     */
    public Struct cloneAsStruct() {
        Struct result = new Struct();
        List names = nameList();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            Object value = get(name);
            if (value != null) {
                result.put(name, value);
            }
        }
        return result;
    }

    public Object clone() throws CloneNotSupportedException {
        return cloneAsStruct();
    }

    /*
     * Map implementation
     */

    private static String nameOf(Object key) {
        return (key instanceof String) ? (String) key : String.valueOf(key);
    }

    /**
     * A snapshot of getNames(), so callers may change the scope while walking it.
     */
    final List nameList() {
        List names = new ArrayList();
        Enumeration e = getNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                Object next = e.nextElement();
                if (next != null) {
                    names.add(next.toString());
                }
            }
        }
        return names;
    }

    public int size() {
        int count = 0;
        Enumeration e = getNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                e.nextElement();
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        Enumeration e = getNames();
        return e == null || !e.hasMoreElements();
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        return containsName(nameOf(key));
    }

    public boolean containsValue(Object value) {
        List names = nameList();
        for (int i = 0; i < names.size(); i++) {
            Object v = get(names.get(i));
            if (value == null ? v == null : value.equals(v)) {
                return true;
            }
        }
        return false;
    }

    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        return resolveName(nameOf(key));
    }

    /**
     * Binds the value. The previous value is not read here, because resolving a name can run
     * code (bean getters, request lookups); subclasses that hold their values return it.
     */
    public Object put(Object key, Object value) {
        bindName(nameOf(key), value);
        return null;
    }

    public Object remove(Object key) {
        if (key == null) {
            return null;
        }
        String name = nameOf(key);
        Object old = containsName(name) ? resolveName(name) : null;
        unbindName(name);
        return old;
    }

    public void putAll(Map m) {
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        List names = nameList();
        for (int i = 0; i < names.size(); i++) {
            unbindName((String) names.get(i));
        }
    }

    public Set keySet() {
        return new KeyView();
    }

    public Collection values() {
        return new ValueView();
    }

    public Set entrySet() {
        return new EntryView();
    }

    /**
     * Iterates a snapshot of the names; remove() takes the current name out of the scope.
     */
    private abstract class SnapshotIterator implements Iterator {
        private final List names = nameList();
        private int pos = 0;
        private String current = null;

        public boolean hasNext() {
            return pos < names.size();
        }

        String nextName() {
            if (pos >= names.size()) {
                throw new NoSuchElementException();
            }
            current = (String) names.get(pos++);
            return current;
        }

        public void remove() {
            if (current == null) {
                throw new IllegalStateException();
            }
            Scope.this.remove(current);
            current = null;
        }
    }

    private final class KeyView extends AbstractSet {
        public Iterator iterator() {
            return new SnapshotIterator() {
                public Object next() {
                    return nextName();
                }
            };
        }

        public int size() {
            return Scope.this.size();
        }

        public boolean contains(Object o) {
            return containsKey(o);
        }

        public boolean remove(Object o) {
            boolean present = containsKey(o);
            Scope.this.remove(o);
            return present;
        }
    }

    private final class ValueView extends AbstractCollection {
        public Iterator iterator() {
            return new SnapshotIterator() {
                public Object next() {
                    return get(nextName());
                }
            };
        }

        public int size() {
            return Scope.this.size();
        }
    }

    private final class EntryView extends AbstractSet {
        public Iterator iterator() {
            return new SnapshotIterator() {
                public Object next() {
                    return new ScopeEntry(nextName());
                }
            };
        }

        public int size() {
            return Scope.this.size();
        }
    }

    /**
     * A live entry: its value is read from, and written to, the scope.
     */
    private final class ScopeEntry implements Map.Entry {
        private final String name;

        ScopeEntry(String name) {
            this.name = name;
        }

        public Object getKey() {
            return name;
        }

        public Object getValue() {
            return get(name);
        }

        public Object setValue(Object value) {
            Object old = get(name);
            put(name, value);
            return old;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry e = (Map.Entry) o;
            Object v = getValue();
            return name.equals(e.getKey()) && (v == null ? e.getValue() == null : v.equals(e.getValue()));
        }

        public int hashCode() {
            Object v = getValue();
            return name.hashCode() ^ (v == null ? 0 : v.hashCode());
        }

        public String toString() {
            return name + "=" + getValue();
        }
    }
}
