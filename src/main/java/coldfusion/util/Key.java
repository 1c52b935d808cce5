package coldfusion.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A case-insensitive name used as a map key. Keys are shared: getInstance gives the same Key for
 * every spelling of a name, so they compare by identity too. toString gives the name as first
 * spelled.
 */
public final class Key implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentHashMap<String, Key> keys = new ConcurrentHashMap<String, Key>();

    public static final Key ARGUMENTS = getInstance("ARGUMENTS");

    private final String name;
    private final String upper;

    private Key(String name, String upper) {
        this.name = name;
        this.upper = upper;
    }

    public static Key getInstance(String name) {
        if (name == null) {
            throw new NullPointerException("key name");
        }
        String upper = name.toUpperCase(Locale.ENGLISH);
        Key k = keys.get(upper);
        if (k == null) {
            Key created = new Key(name, upper);
            k = keys.putIfAbsent(upper, created);
            if (k == null) {
                k = created;
            }
        }
        return k;
    }

    public boolean equals(Object o) {
        return o == this || (o instanceof Key && ((Key) o).upper.equals(upper));
    }

    public int hashCode() {
        return upper.hashCode();
    }

    public String toString() {
        return name;
    }

    private Object readResolve() throws ObjectStreamException {
        return getInstance(name);
    }
}
