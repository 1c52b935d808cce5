package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * One name being looked up through the scopes, and the outcome. The name is given in its
 * canonical (upper-cased) form and may be dotted: for "A.B.C" the base name is "A" and the
 * subkeys are "B" and "C". Each scope searched records found/result here; the first scope that
 * finds the name wins.
 */
public final class ScopeSearchResult {

    private final String canonicalUnifiedKey;
    private final String baseName;
    private final String[] subkeys;

    private boolean found = false;
    private Object result = null;
    private int scope = 0;

    public ScopeSearchResult(String canonicalUnifiedKey) {
        this.canonicalUnifiedKey = canonicalUnifiedKey;
        int dot = canonicalUnifiedKey.indexOf('.');
        if (dot == -1) {
            baseName = canonicalUnifiedKey;
            subkeys = new String[0];
        } else {
            baseName = canonicalUnifiedKey.substring(0, dot);
            subkeys = split(canonicalUnifiedKey.substring(dot + 1));
        }
    }

    private static String[] split(String rest) {
        int count = 1;
        for (int i = 0; i < rest.length(); i++) {
            if (rest.charAt(i) == '.') {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = rest.indexOf('.', start);
            if (end == -1) {
                end = rest.length();
            }
            parts[i] = rest.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    public String getCanonicalUnifiedKey() {
        return canonicalUnifiedKey;
    }

    public boolean hasDottedReferences() {
        return subkeys.length > 0;
    }

    public String getBaseName() {
        return baseName;
    }

    public String[] getSubkeys() {
        return (String[]) subkeys.clone();
    }

    public boolean found() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
        if (!found) {
            result = null;
        }
    }

    public Object get() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * The JSP scope constant of the scope the name was found in (0 when not recorded).
     */
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Walks the subkeys starting from the value of the base name. Found only if every subkey
     * leads to a non-null value.
     */
    public void searchForSubkeys(Map base) {
        Object current = base;
        for (int i = 0; i < subkeys.length; i++) {
            if (!(current instanceof Map)) {
                setFound(false);
                return;
            }
            current = lookup((Map) current, subkeys[i]);
            if (current == null) {
                setFound(false);
                return;
            }
        }
        setFound(true);
        setResult(current);
    }

    /**
     * Generic search of any Map. A dotted name is first resolved through its base value; if that
     * fails and tryFlatKey is set, the whole dotted name is tried as one key, since scopes such
     * as URL and FORM may hold keys with dots in them.
     */
    public void search(Map map, boolean tryFlatKey) {
        if (map == null) {
            setFound(false);
            return;
        }
        if (hasDottedReferences()) {
            Object baseValue = lookup(map, baseName);
            if (baseValue instanceof Map) {
                searchForSubkeys((Map) baseValue);
                if (found) {
                    return;
                }
            }
            if (!tryFlatKey) {
                setFound(false);
                return;
            }
        }
        Object value = lookup(map, canonicalUnifiedKey);
        if (value != null) {
            setFound(true);
            setResult(value);
        } else {
            setFound(false);
        }
    }

    /**
     * Scopes and structs ignore case; a plain JDK map is scanned for a key equal ignoring case
     * when the canonical key itself is missing.
     */
    private static Object lookup(Map map, String key) {
        Object value = map.get(key);
        if (value != null || !map.getClass().getName().startsWith("java.") || map.containsKey(key)) {
            return value;
        }
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Object k = e.getKey();
            if (k instanceof String && key.equalsIgnoreCase((String) k)) {
                return e.getValue();
            }
        }
        return null;
    }
}
