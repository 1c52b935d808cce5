/*
 * Extends Properties with an insertion-ordered key set and with comment lines tied to keys, so a
 * file can be read, changed and written back in its own layout. load gathers comment and blank
 * lines into a pending list and attaches them to the next key read; lines after the last key
 * become the trailer. put, remove and clear keep the order and comments in step with the table.
 * Every ordered view and store go through orderedKeys, which merges the recorded order with the
 * live table. store writes, for each key, its comment lines and then an escaped key=value line,
 * and ends with the trailer.
 */
package coldfusion.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep their order and their comments, for files a person also edits (such as
 * jvm.config). load reads the usual properties format; store(OutputStream) writes the entries back
 * in order, each after the comment lines that stood before it, with no date header.
 */
public class OrderedProperties extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    /**
     * put adds a key here only once, so giving an existing key a new value keeps its first
     * position. The set can still name keys that left the table by other routes; orderedKeys
     * filters those out.
     */
    private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();
    // comment and blank lines standing before a key
    private final Map<Object, List<String>> comments = new HashMap<Object, List<String>>();
    // comment and blank lines after the last entry
    private final List<String> trailer = new ArrayList<String>();

    public OrderedProperties() {
    }

    public synchronized Object put(Object key, Object value) {
        // super.put runs first and LinkedHashSet.add of a present key leaves its position
        // unchanged.
        Object old = super.put(key, value);
        order.add(key);
        return old;
    }

    public synchronized Object putIfAbsent(Object key, Object value) {
        // Adding to order even when the key was already present appends a key that entered the
        // table behind put (by compute, say) and leaves a known one in place.
        Object old = super.putIfAbsent(key, value);
        order.add(key);
        return old;
    }

    public synchronized void putAll(Map<?, ?> t) {
        // Each entry goes through put so its key is recorded; new keys take the iteration order of
        // t.
        for (Iterator<? extends Map.Entry<?, ?>> it = t.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> e = it.next();
            put(e.getKey(), e.getValue());
        }
    }

    // The keys in order. Keys added or removed behind put and remove (through compute, merge or a
    // view) are taken into account too.
    private synchronized List<Object> orderedKeys() {
        List<Object> keys = new ArrayList<Object>(order.size());
        for (Iterator<Object> it = order.iterator(); it.hasNext();) {
            Object k = it.next();
            // Keys still in order but gone from the table are skipped.
            if (containsKey(k)) {
                keys.add(k);
            }
        }
        // super.keySet is the table's own key view. The overridden keySet would call back into
        // orderedKeys. Keys never recorded in order are appended in the table's hash order.
        for (Iterator<Object> it = super.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (!order.contains(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    public synchronized Object remove(Object key) {
        Object old = super.remove(key);
        order.remove(key);
        // The key's comments go with it, so putting the same key again later writes no stale
        // comments above it.
        comments.remove(key);
        return old;
    }

    public synchronized void clear() {
        super.clear();
        order.clear();
        comments.clear();
        // The trailer is cleared too, so a cleared object writes nothing.
        trailer.clear();
    }

    public synchronized Enumeration<Object> keys() {
        // The enumeration runs over a copied list, so changes made after the call are not seen.
        return Collections.enumeration(orderedKeys());
    }

    public Enumeration<?> propertyNames() {
        // Names come from keys() alone, so only this table's own keys are listed.
        return keys();
    }

    public synchronized Set<String> stringPropertyNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (Iterator<Object> it = orderedKeys().iterator(); it.hasNext();) {
            Object k = it.next();
            // Only entries whose key and value are both Strings are named.
            if (k instanceof String && get(k) instanceof String) {
                names.add((String) k);
            }
        }
        return Collections.unmodifiableSet(names);
    }

    /** The keys in order; a snapshot. */
    public synchronized Set<Object> keySet() {
        // The set is unmodifiable, so removing through it throws UnsupportedOperationException;
        // callers must use remove.
        return Collections.unmodifiableSet(new LinkedHashSet<Object>(orderedKeys()));
    }

    /** The entries in order; a snapshot. */
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        LinkedHashSet<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
        for (Iterator<Object> it = orderedKeys().iterator(); it.hasNext();) {
            Object k = it.next();
            // SimpleImmutableEntry rejects setValue, so values change only through put.
            entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(k, get(k)));
        }
        return Collections.unmodifiableSet(entries);
    }

    public synchronized void load(InputStream in) throws IOException {
        load(new InputStreamReader(in, "ISO-8859-1"));
    }

    public synchronized void load(Reader reader) throws IOException {
        BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        List<String> pending = new ArrayList<String>();
        String line;
        while ((line = in.readLine()) != null) {
            // Leading whitespace is stripped only to recognise comments; pending keeps the line as
            // written, so its indentation comes back on store.
            String trimmed = stripLeading(line);
            if (trimmed.length() == 0 || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
                pending.add(line);
                continue;
            }
            StringBuilder logical = new StringBuilder(trimmed);
            // A line continues when it ends in an odd number of backslashes. "a=x\" joins the next
            // line, minus that line's leading whitespace. "a=x\\" is an escaped backslash and does
            // not.
            while (endsWithContinuation(logical)) {
                logical.setLength(logical.length() - 1);
                String next = in.readLine();
                // A continuation at end of input just ends the logical line.
                if (next == null) {
                    break;
                }
                logical.append(stripLeading(next));
            }
            String[] kv = split(logical.toString());
            // A key repeated later in the file overwrites the value but keeps its first position.
            put(kv[0], kv[1]);
            if (!pending.isEmpty()) {
                // The list itself is stored, so pending must be a new list afterwards. A repeated
                // key with no comments of its own keeps the earlier ones.
                comments.put(kv[0], pending);
                pending = new ArrayList<String>();
            }
        }
        // The trailer is replaced, not appended to, so a second load keeps only the last file's
        // trailing lines.
        trailer.clear();
        trailer.addAll(pending);
    }

    /** Writes the properties in order, keeping the comments that were read, as ISO-8859-1. */
    public void store(OutputStream out) throws IOException {
        Writer w = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
        write(w, true);
        // The stream is flushed but not closed; the caller keeps ownership.
        w.flush();
    }

    /** Writes the properties in order, keeping the comments that were read. */
    public void store(Writer writer) throws IOException {
        Writer w = writer instanceof BufferedWriter ? writer : new BufferedWriter(writer);
        // Non-ASCII characters are written as they are; the writer's own encoding decides their
        // bytes.
        write(w, false);
        w.flush();
    }

    private synchronized void write(Writer w, boolean asciiOnly) throws IOException {
        String nl = System.getProperty("line.separator", "\n");
        for (Iterator<Object> it = orderedKeys().iterator(); it.hasNext();) {
            Object k = it.next();
            List<String> before = comments.get(k);
            if (before != null) {
                for (int i = 0; i < before.size(); i++) {
                    // Comment lines are written exactly as read, with no escaping.
                    w.write(before.get(i));
                    w.write(nl);
                }
            }
            // String.valueOf writes non-String keys and values by toString; load reads them back
            // as Strings.
            w.write(escape(String.valueOf(k), true, asciiOnly));
            w.write('=');
            w.write(escape(String.valueOf(get(k)), false, asciiOnly));
            w.write(nl);
        }
        // The trailer always follows the last entry.
        for (int i = 0; i < trailer.size(); i++) {
            w.write(trailer.get(i));
            w.write(nl);
        }
    }

    private static String stripLeading(String s) {
        int i = 0;
        // Only space, tab and form feed count as whitespace here, as in the properties format.
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\f')) {
            i++;
        }
        return s.substring(i);
    }

    private static boolean endsWithContinuation(CharSequence s) {
        int n = 0;
        for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--) {
            n++;
        }
        return n % 2 == 1;
    }

    // Splits a logical line into its unescaped key and value.
    private static String[] split(String line) {
        // The key runs up to the first unescaped '=', ':' or whitespace; the escaped flag lets the
        // character after a backslash through. Example: "a\:b = c" gives keyEnd 4, at the space,
        // and key "a:b".
        int len = line.length();
        int keyEnd = 0;
        boolean escaped = false;
        while (keyEnd < len) {
            char c = line.charAt(keyEnd);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f') {
                break;
            }
            keyEnd++;
        }
        // Whitespace and at most one '=' or ':' are skipped. "k = = v" gives keyEnd 1, then stops
        // at the second '=', so the value is "= v".
        int v = keyEnd;
        boolean sepSeen = false;
        while (v < len) {
            char c = line.charAt(v);
            if (c == ' ' || c == '\t' || c == '\f') {
                v++;
            } else if (!sepSeen && (c == '=' || c == ':')) {
                sepSeen = true;
                v++;
            } else {
                break;
            }
        }
        return new String[] { unescape(line.substring(0, keyEnd)), unescape(line.substring(v)) };
    }

    private static String unescape(String s) {
        // Strings with no backslash are returned unchanged.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash that is the last character is kept literally.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
            case 't':
                sb.append('\t');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'u':
                if (isHex(s, i + 1, i + 5)) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    sb.append('u');
                }
                break;
            default:
                // Any other escaped character stands for itself: "\=" gives "=" and "\\" gives
                // "\".
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        // This check stops the digit loop from reading past the end when fewer than four
        // characters follow the 'u'.
        if (to > s.length()) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String s, boolean isKey, boolean asciiOnly) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case ' ':
                // In keys every space is escaped, since a space would end the key. In values only
                // a leading space is escaped, because split strips leading whitespace from the
                // value.
                if (isKey || i == 0) {
                    sb.append('\\');
                }
                sb.append(c);
                break;
            case '=':
            case ':':
            case '#':
            case '!':
                // '=', ':', '#' and '!' are escaped only in keys: split stops at the first
                // separator, and a leading '#' or '!' would make the line a comment.
                if (isKey) {
                    sb.append('\\');
                }
                sb.append(c);
                break;
            default:
                if (asciiOnly && (c < 0x20 || c > 0x7e)) {
                    sb.append(String.format("\\u%04X", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
