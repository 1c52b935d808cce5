package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * The local scope of a closure call. It starts out sharing the Variable objects of the local
 * scope the closure was created in, so the enclosing function's locals are read and assigned
 * live (searches and compiled references see them like the closure's own). ARGUMENTS and THIS
 * are not shared: the closure call binds its own. Names the enclosing scope gains after the
 * closure was created are still read through the captured scope.
 */
public final class ClosureLocalScope extends LocalScope {

    private final LocalScope outer;

    public ClosureLocalScope(LocalScope outer) {
        super();
        this.outer = outer;
        Map outerTable = outer.getBacking();
        synchronized (outer) {
            Iterator it = outerTable.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                if (!"ARGUMENTS".equals(key) && !"THIS".equals(key)) {
                    table.put(key, e.getValue());
                }
            }
        }
    }

    public synchronized Object get(Object key) {
        Object value = super.get(key);
        if (value == null && !isPrivateName(key)) {
            value = outer.get(key);
        }
        return value;
    }

    public synchronized boolean containsKey(Object key) {
        return get(key) != null;
    }

    private static boolean isPrivateName(Object key) {
        return key != null && ("ARGUMENTS".equalsIgnoreCase(key.toString()) || "THIS".equalsIgnoreCase(key.toString()));
    }
}
