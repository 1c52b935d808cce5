/*
 * Rebuilds values read from a shared object as page values by walking maps, collections and object
 * arrays depth first, so nested containers come back as nested Struct and Array values. Any other
 * value, null included, is returned as the same object.
 */
package coldfusion.eventgateway.fms;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns shared object values into page values: objects and associative arrays become structs,
 * arrays become arrays (recursively); numbers, strings, booleans and dates pass unchanged.
 */
final class FMS2CFTranslator
{
    private FMS2CFTranslator()
    {
    }

    static Object translate(Object value)
    {
        if (value instanceof Map) {
            Struct s = new Struct();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Keys become struct keys through toString, so an Integer key 3 becomes "3". An
                // entry whose key is null is dropped, and a null value is passed to translate,
                // which returns null.
                if (e.getKey() != null) {
                    s.put(e.getKey().toString(), translate(e.getValue()));
                }
            }
            return s;
        }
        if (value instanceof Collection) {
            Array a = new Array();
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                a.add(translate(it.next()));
            }
            return a;
        }
        // Elements are added in index order. A primitive array such as int[] is not an Object[],
        // so it falls through and is returned as is.
        if (value instanceof Object[]) {
            Object[] o = (Object[]) value;
            Array a = new Array();
            for (int i = 0; i < o.length; i++) {
                a.add(translate(o[i]));
            }
            return a;
        }
        return value;
    }
}
