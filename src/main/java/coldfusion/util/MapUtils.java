package coldfusion.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Puts each non-null element of the list into the map, as both key and value, and returns the
     * map. For a list of role names the map answers containsKey(role).
     */
    public static Map listToMap(List list, Map map) {
        if (list == null) {
            return map;
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o != null) {
                map.put(o, o);
            }
        }
        return map;
    }
}
