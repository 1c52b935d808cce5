/*
 * Keeps, for each live object, a bounded history of the exceptions it threw. push appends and pop
 * removes the newest, both under a lock on the shared map. Each first drops entries whose object
 * has been garbage collected. Keys are weak references compared by the identity of their
 * referents, so two equal but distinct objects keep separate histories.
 */
package coldfusion.runtime.java;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The exceptions that methods of Java objects threw, kept per object (by identity) for
 * GetException. An object's entry does not keep the object alive.
 */
public final class ExceptionCache {

    // most recent last
    private static final Map<Key, LinkedList<Throwable>> cache = new HashMap<Key, LinkedList<Throwable>>();
    /**
     * push registers every new key here, so once an object is collected its key shows up for
     * expunge to remove.
     */
    private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private static final int MAX_PER_OBJECT = 16;

    private ExceptionCache() {
    }

    public static void push(Object o, Throwable t) {
        if (o == null || t == null) {
            return;
        }
        synchronized (cache) {
            expunge();
            Key k = new Key(o, queue);
            LinkedList<Throwable> list = cache.get(k);
            if (list == null) {
                list = new LinkedList<Throwable>();
                cache.put(k, list);
            }
            list.addLast(t);
            // At the 17th push for one object the oldest exception is dropped, leaving the 16
            // newest.
            if (list.size() > MAX_PER_OBJECT) {
                list.removeFirst();
            }
        }
    }

    /** The latest exception recorded for o, which is then forgotten; null when there is none. */
    public static Throwable pop(Object o) {
        if (o == null) {
            return null;
        }
        synchronized (cache) {
            expunge();
            // A lookup key needs no queue; it only has to equal the stored key while o is still
            // alive.
            Key k = new Key(o, null);
            LinkedList<Throwable> list = cache.get(k);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Throwable t = list.removeLast();
            if (list.isEmpty()) {
                // Empty lists are removed, so the map holds no entry for an object with nothing
                // left to pop.
                cache.remove(k);
            }
            return t;
        }
    }

    private static void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            // The queued reference is the very key stored in the map, and equals matches it
            // through the this-check even though its referent is gone.
            cache.remove(ref);
        }
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object o, ReferenceQueue<Object> q) {
            super(o, q);
            // The hash is taken once here because identityHashCode cannot be recomputed after the
            // referent is cleared.
            hash = System.identityHashCode(o);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof Key)) {
                return false;
            }
            Object mine = get();
            return mine != null && mine == ((Key) other).get();
        }
    }
}
