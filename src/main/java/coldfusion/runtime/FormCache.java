package coldfusion.runtime;

import coldfusion.util.UUIDUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the data of Flash forms on the server until the form fetches it by the id put returns.
 * An entry with a timeout lives that many milliseconds and may be read again; an entry with no
 * timeout (0) is removed when it is first read, or after one minute.
 */
public final class FormCache {

    private static final long DEFAULT_LIFETIME = 60L * 1000;

    private static final FormCache instance = new FormCache();

    private final Map entries = new ConcurrentHashMap();

    private FormCache() {
    }

    public static FormCache getFormCacheInstance() {
        return instance;
    }

    private static final class Entry {
        final Object value;
        final long expires;
        final boolean readOnce;

        Entry(Object value, long expires, boolean readOnce) {
            this.value = value;
            this.expires = expires;
            this.readOnce = readOnce;
        }
    }

    /**
     * Stores obj and returns the id to fetch it by. timeout is in milliseconds.
     */
    public String put(Object obj, Long timeout) {
        purge();
        long t = timeout == null ? 0 : timeout.longValue();
        boolean readOnce = t <= 0;
        long expires = System.currentTimeMillis() + (readOnce ? DEFAULT_LIFETIME : t);
        String id = UUIDUtils.createUUID(false);
        entries.put(id, new Entry(obj, expires, readOnce));
        return id;
    }

    /**
     * The data stored under id, or null when there is none or it has expired.
     */
    public Object get(String id) {
        if (id == null) {
            return null;
        }
        Entry e = (Entry) entries.get(id);
        if (e == null) {
            return null;
        }
        if (e.expires < System.currentTimeMillis()) {
            entries.remove(id);
            return null;
        }
        if (e.readOnce) {
            entries.remove(id);
        }
        return e.value;
    }

    public Object remove(String id) {
        Entry e = id == null ? null : (Entry) entries.remove(id);
        return e == null ? null : e.value;
    }

    public int size() {
        return entries.size();
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator it = entries.values().iterator(); it.hasNext();) {
            if (((Entry) it.next()).expires < now) {
                it.remove();
            }
        }
    }
}
