package coldfusion.tagext.lang;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A key of the registry file that cfregistry reads through RegReader. A key holds subkeys
 * (RegNode) and values (Pair), by name ignoring case and in name order.
 * <p>
 * Paths name keys from the root down, separated by backslashes, as in
 * "HKEY_LOCAL_MACHINE\Software\App"; the root key's own name may lead the path.
 */
public class RegNode {

    public static final char SEPARATOR = '\\';

    private final String name;
    private final TreeMap entries = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /** A value of a key: its data and its type (REG_SZ, REG_DWORD, ...). */
    public static class Pair {
        private String value;
        private String type;

        public Pair(String value, String type) {
            this.value = value;
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        public String toString() {
            return value;
        }
    }

    public RegNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Subkeys and values by name. */
    public Map getEntries() {
        return entries;
    }

    public Object get(String entry) {
        return entries.get(entry);
    }

    /** The first segment of a path: "HKEY_USERS\A\B" gives "HKEY_USERS". */
    public static String popLeft(String path) {
        if (path == null) {
            return null;
        }
        path = trimSeparators(path);
        int i = path.indexOf(SEPARATOR);
        return i == -1 ? path : path.substring(0, i);
    }

    /** The path without its first segment: "HKEY_USERS\A\B" gives "A\B", a single segment "". */
    public static String popRight(String path) {
        if (path == null) {
            return "";
        }
        path = trimSeparators(path);
        int i = path.indexOf(SEPARATOR);
        return i == -1 ? "" : path.substring(i + 1);
    }

    private static String trimSeparators(String path) {
        int b = 0;
        int e = path.length();
        while (b < e && path.charAt(b) == SEPARATOR) {
            b++;
        }
        while (e > b && path.charAt(e - 1) == SEPARATOR) {
            e--;
        }
        return path.substring(b, e);
    }

    /** The path relative to this key: the leading segment is dropped when it names this key. */
    private String relative(String path) {
        if (path == null) {
            return "";
        }
        String first = popLeft(path);
        return first.equalsIgnoreCase(name) ? popRight(path) : trimSeparators(path);
    }

    /** The key at path, or null. */
    public RegNode find(String path) {
        RegNode node = this;
        String rest = relative(path);
        while (rest.length() > 0 && node != null) {
            Object o = node.entries.get(popLeft(rest));
            node = (o instanceof RegNode) ? (RegNode) o : null;
            rest = popRight(rest);
        }
        return node;
    }

    /** The key at path, created with the keys leading to it when missing. */
    public RegNode findOrCreate(String path) {
        RegNode node = this;
        String rest = relative(path);
        while (rest.length() > 0) {
            String key = popLeft(rest);
            Object o = node.entries.get(key);
            if (!(o instanceof RegNode)) {
                RegNode child = new RegNode(key);
                node.entries.put(key, child);
                o = child;
            }
            node = (RegNode) o;
            rest = popRight(rest);
        }
        return node;
    }

    /** Sets the value entry of the key at path, creating the key when needed. */
    public void doSet(String path, String entry, String value, String type) {
        findOrCreate(path).entries.put(entry, new Pair(value, type));
    }

    /** The value entry of the key at path, or null. */
    public Pair doGet(String path, String entry) {
        RegNode node = find(path);
        Object o = node == null ? null : node.entries.get(entry);
        return (o instanceof Pair) ? (Pair) o : null;
    }

    /** Removes an entry (value or subkey) of the key at path; a null entry removes the key. */
    public boolean doDelete(String path, String entry) {
        if (entry == null) {
            String rel = relative(path);
            if (rel.length() == 0) {
                return false;
            }
            int i = rel.lastIndexOf(SEPARATOR);
            RegNode parent = i == -1 ? this : find(rel.substring(0, i));
            return parent != null && parent.entries.remove(rel.substring(i + 1)) != null;
        }
        RegNode node = find(path);
        return node != null && node.entries.remove(entry) != null;
    }

    /**
     * Values are stored on one line: backslash, newline and carriage return are escaped. This
     * undoes it.
     */
    public static String fromStorage(String value) {
        if (value == null || value.indexOf(SEPARATOR) == -1) {
            return value;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == SEPARATOR && i + 1 < value.length()) {
                char n = value.charAt(i + 1);
                if (n == 'n') {
                    sb.append('\n');
                    i++;
                    continue;
                } else if (n == 'r') {
                    sb.append('\r');
                    i++;
                    continue;
                } else if (n == SEPARATOR) {
                    sb.append(SEPARATOR);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The stored, one-line form of a value. */
    public static String toStorage(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == SEPARATOR) {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes this key and its subkeys in the form RegReader reads: a line "path:count" for each
     * key that holds values, then one "name: value;type" line per value.
     */
    public void store(Writer w) throws IOException {
        store(w, name);
    }

    private void store(Writer w, String path) throws IOException {
        int values = 0;
        for (Iterator i = entries.values().iterator(); i.hasNext();) {
            if (i.next() instanceof Pair) {
                values++;
            }
        }
        if (values > 0) {
            w.write(path + ":" + values + "\n");
            for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (e.getValue() instanceof Pair) {
                    Pair p = (Pair) e.getValue();
                    w.write(e.getKey() + ": " + toStorage(p.getValue()) + ";" + p.getType() + "\n");
                }
            }
            w.write("\n");
        }
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() instanceof RegNode) {
                ((RegNode) e.getValue()).store(w, path + SEPARATOR + e.getKey());
            }
        }
    }

    public String toString() {
        return name;
    }
}
