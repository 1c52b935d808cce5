/*
 * The constructor copies the given map into an insertion-ordered table under upper-cased keys, and
 * every lookup upper-cases the name first, so "version" and "Version" both find "VERSION".
 */
package coldfusion.runtime;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only scope, such as SERVER.COLDFUSION: its entries are fixed when it is built, names
 * are matched without regard to case, and any assignment or removal fails with
 * ScopeProtectedException.
 */
public class ProtectedScope extends Scope {

    private final Map table;

    private final String scopeName;

    public ProtectedScope(String scopeName, Map values) {
        this.scopeName = scopeName;
        this.table = new LinkedHashMap();
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            // Null keys or values are dropped, so such names are not found; two keys differing
            // only in case keep the later value.
            if (e.getKey() != null && e.getValue() != null) {
                table.put(e.getKey().toString().toUpperCase(), e.getValue());
            }
        }
    }

    protected Object resolveName(String name) {
        // The name must not be null, since it is upper-cased before the lookup.
        return table.get(name.toUpperCase());
    }

    protected boolean containsName(String name) {
        return table.containsKey(name.toUpperCase());
    }

    protected Enumeration getNames() {
        // Names come back upper-cased, in the source map's iteration order.
        return Collections.enumeration(table.keySet());
    }

    protected void bindName(String name, Object value) {
        throw new ScopeProtectedException(scopeName, name);
    }

    protected void unbindName(String name) {
        throw new ScopeProtectedException(scopeName, name);
    }

    /**
     * Counts only the entries that were kept.
     */
    public int size() {
        return table.size();
    }

    public static class ScopeProtectedException extends ExpressionException {
        public String scopeName;
        public String key;

        public ScopeProtectedException(String scopeName, String key) {
            this.scopeName = scopeName;
            this.key = key;
        }
    }
}
