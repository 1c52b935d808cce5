package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Walks dotted names such as "a.b.c" through nested maps. Where a map holds a key that itself
 * contains dots (a form field named "user.name", say), consecutive parts are joined to reach it.
 * Keys match without regard to case.
 */
public final class DotResolver {

    /** containsKey results. */
    public static final int NOT_FOUND = 0;
    public static final int PARTIAL = 1;
    public static final int COMPLETE = 2;

    private DotResolver() {
    }

    /** "a.b.c" gives {"a", "b", "c"}. */
    public static String[] split(String dottedName) {
        return splitStartingAt(dottedName, 0);
    }

    /** Splits the part of dottedName that starts at index start. */
    public static String[] splitStartingAt(String dottedName, int start) {
        List parts = new ArrayList();
        int from = start;
        int dot;
        while ((dot = dottedName.indexOf('.', from)) != -1) {
            parts.add(dottedName.substring(from, dot));
            from = dot + 1;
        }
        parts.add(dottedName.substring(from));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits any key from start on that holds a dot back into its parts, so the keys are single
     * names again. Returns keys itself when nothing was joined, otherwise a new array.
     */
    public static String[] revertKeys(String[] keys, int start) {
        if (keys == null) {
            return null;
        }
        boolean joined = false;
        for (int i = start; i < keys.length; i++) {
            if (keys[i] == null || keys[i].indexOf('.') != -1) {
                joined = true;
                break;
            }
        }
        if (!joined) {
            return keys;
        }
        List parts = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) {
                continue;
            }
            if (i >= start && keys[i].indexOf('.') != -1) {
                String[] split = split(keys[i]);
                for (int j = 0; j < split.length; j++) {
                    parts.add(split[j]);
                }
            } else {
                parts.add(keys[i]);
            }
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static Object resolve(Map scope, String dottedName) {
        return resolve(scope, split(dottedName), 0);
    }

    /**
     * The value at keys[start..] below scope, or null when any part is missing or a value on the
     * way is not a struct.
     */
    public static Object resolve(Map scope, String[] keys, int start) {
        if (scope == null) {
            return null;
        }
        Object current = scope;
        int i = start;
        while (i < keys.length) {
            Map m = asMap(current);
            if (m == null) {
                return null;
            }
            int used = findKey(m, keys, i);
            if (used == 0) {
                return null;
            }
            current = lookup(m, join(keys, i, used));
            i += used;
        }
        return current;
    }

    /**
     * COMPLETE when every key is found, PARTIAL when only a leading part is, NOT_FOUND when the
     * first key is missing.
     */
    public static int containsKey(Map scope, String[] keys) {
        if (scope == null || keys.length == 0) {
            return NOT_FOUND;
        }
        Object current = scope;
        int i = 0;
        while (i < keys.length) {
            Map m = asMap(current);
            if (m == null) {
                return PARTIAL;
            }
            int used = findKey(m, keys, i);
            if (used == 0) {
                return i == 0 ? NOT_FOUND : PARTIAL;
            }
            current = lookup(m, join(keys, i, used));
            i += used;
        }
        return COMPLETE;
    }

    /**
     * The struct reached through keys[start..] below container, for an assignment to one more
     * key. Missing parts are created as new structs under upper-cased names; a value on the way
     * that is not a struct is converted with Cast._Map, which rejects it.
     */
    public static Map LhsResolve(Map container, String[] keys, int start) {
        Map current = container;
        for (int i = start; i < keys.length; i++) {
            int used = findKey(current, keys, i);
            Object next;
            if (used == 0) {
                next = null;
                used = 1;
            } else {
                next = lookup(current, join(keys, i, used));
            }
            String key = join(keys, i, used);
            if (next == null) {
                Struct created = new Struct();
                current.put(used == 1 && !has(current, key) ? key.toUpperCase() : key, created);
                current = created;
            } else {
                current = Cast._Map(next);
            }
            i += used - 1;
        }
        return current;
    }

    private static Map asMap(Object o) {
        if (o instanceof Map) {
            return (Map) o;
        }
        return null;
    }

    /** How many parts from index i make a key present in m (1 for a plain key), or 0. */
    private static int findKey(Map m, String[] keys, int i) {
        if (keys[i] == null) {
            return 0;
        }
        if (has(m, keys[i])) {
            return 1;
        }
        StringBuffer sb = new StringBuffer(keys[i]);
        for (int j = i + 1; j < keys.length; j++) {
            if (keys[j] == null) {
                break;
            }
            sb.append('.').append(keys[j]);
            if (has(m, sb.toString())) {
                return j - i + 1;
            }
        }
        return 0;
    }

    private static String join(String[] keys, int from, int count) {
        if (count == 1) {
            return keys[from];
        }
        StringBuffer sb = new StringBuffer(keys[from]);
        for (int j = from + 1; j < from + count; j++) {
            sb.append('.').append(keys[j]);
        }
        return sb.toString();
    }

    private static boolean has(Map m, String key) {
        if (m.containsKey(key)) {
            return true;
        }
        return actualKey(m, key) != null;
    }

    private static Object lookup(Map m, String key) {
        if (m.containsKey(key)) {
            return m.get(key);
        }
        Object k = actualKey(m, key);
        return k == null ? null : m.get(k);
    }

    /**
     * The map's own key equal to key ignoring case. The runtime's own maps already ignore case;
     * plain Java maps are searched.
     */
    private static Object actualKey(Map m, String key) {
        String upper = key.toUpperCase();
        if (!upper.equals(key) && m.containsKey(upper)) {
            return upper;
        }
        if (!m.getClass().getName().startsWith("java.")) {
            return null;
        }
        for (Iterator it = m.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
                return k;
            }
        }
        return null;
    }
}
