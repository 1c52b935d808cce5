package coldfusion.eventgateway.fms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns page values into shared object values: structs become plain maps, arrays become lists
 * (recursively), and every number becomes a Double, the only number type of the shared object
 * wire format. Strings, booleans and dates pass unchanged.
 */
final class CF2FMSTranslator
{
    private CF2FMSTranslator()
    {
    }

    static Object translate(Object value)
    {
        if (value instanceof Map) {
            Map m = new HashMap();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null) {
                    m.put(e.getKey().toString(), translate(e.getValue()));
                }
            }
            return m;
        }
        if (value instanceof Collection) {
            List l = new ArrayList();
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                l.add(translate(it.next()));
            }
            return l;
        }
        if (value instanceof Object[]) {
            Object[] o = (Object[]) value;
            List l = new ArrayList();
            for (int i = 0; i < o.length; i++) {
                l.add(translate(o[i]));
            }
            return l;
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }
}
