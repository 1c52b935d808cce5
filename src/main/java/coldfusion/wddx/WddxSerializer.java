/*
 * Turns one value into a WDDX packet by walking it recursively. serialize opens the packet and an
 * identity map, and writeValue picks the element for each value by its runtime type. writeValue
 * calls itself for every member of a struct, array or recordset, while the helpers for numbers,
 * text, structs, recordsets and dates fill in each element. The identity map holds the containers
 * on the current path, so enter and leave must bracket every container branch. Text content goes
 * through writeText and attribute values through escapeAttribute, and the time zone flag is read
 * only when dates are formatted.
 */
package coldfusion.wddx;

import coldfusion.runtime.Struct;
import coldfusion.sql.imq.imqTable;
import coldfusion.xml.XmlNodeList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes a value as a WDDX 1.0 packet:
 * <pre>
 * &lt;wddxPacket version='1.0'&gt;&lt;header/&gt;&lt;data&gt;value&lt;/data&gt;&lt;/wddxPacket&gt;
 * </pre>
 * Strings, characters and other objects give string, numbers number, booleans boolean, dates
 * dateTime (with the offset of the server's time zone unless disabled), lists, collections and
 * arrays array, maps struct (a java.util map or a ConfigMap names its class in the type
 * attribute, so it reads back as that class), queries recordset, byte arrays binary, XML objects
 * their text as a string, and null null. Control characters in text are written as char elements.
 */
public class WddxSerializer {

    /**
     * Read by formatDate for every date; only disableTimezoneInfo changes it, so once turned off
     * it stays off for this instance.
     */
    private boolean timezoneInfo = true;

    // containers being written, to refuse a value that holds itself
    private IdentityHashMap open;

    public WddxSerializer() {
    }

    /** Dates are written without the time zone offset, as local time. */
    public void disableTimezoneInfo() {
        timezoneInfo = false;
    }

    /** Writes the packet to the stream as UTF-8; the stream is flushed, not closed. */
    public void serialize(Object value, OutputStream out) throws IOException {
        // The final flush is needed because the BufferedWriter is local and would otherwise keep
        // the tail of the packet; it is left unclosed because closing it would close the caller's
        // stream too.
        Writer w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        serialize(value, w);
        w.flush();
    }

    /** Writes the packet to the writer; the writer is flushed, not closed. */
    public void serialize(Object value, Writer out) throws IOException {
        // A fresh map for each call, keyed by identity, so two distinct but equal lists are not
        // mistaken for one another; the finally block drops it even when writing fails midway and
        // leave has not run for the open containers.
        open = new IdentityHashMap();
        try {
            out.write("<wddxPacket version='1.0'><header/><data>");
            writeValue(value, out);
            out.write("</data></wddxPacket>");
            out.flush();
        } finally {
            open = null;
        }
    }

    /**
     * The order of the tests matters where a value fits more than one branch: a byte[] is caught
     * before the general array test, so bytes go out as one base64 binary element rather than an
     * array of numbers, and any type not matched falls back to its toString text as a string.
     */
    private void writeValue(Object value, Writer out) throws IOException {
        if (value == null) {
            out.write("<null/>");
        } else if (value instanceof String || value instanceof Character || value instanceof CharSequence) {
            writeString(value.toString(), out);
        } else if (value instanceof Boolean) {
            out.write("<boolean value='");
            out.write(((Boolean) value).booleanValue() ? "true" : "false");
            out.write("'/>");
        } else if (value instanceof Number) {
            writeNumber((Number) value, out);
        } else if (value instanceof Date) {
            out.write("<dateTime>");
            out.write(formatDate((Date) value));
            out.write("</dateTime>");
        } else if (value instanceof Calendar) {
            out.write("<dateTime>");
            out.write(formatDate(((Calendar) value).getTime()));
            out.write("</dateTime>");
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.write("<binary length='" + bytes.length + "'>");
            out.write(Base64Encoder.encode(bytes));
            out.write("</binary>");
        } else if (value instanceof XmlNodeList) {
            writeString(value.toString(), out);
        } else if (value instanceof imqTable) {
            // enter and leave bracket each container so only the current path is in the map: the
            // same list placed twice side by side is written twice, while a list inside itself
            // makes enter throw on the second visit.
            enter(value);
            writeRecordset((imqTable) value, out);
            leave(value);
        } else if (value instanceof Map) {
            enter(value);
            writeStruct((Map) value, out);
            leave(value);
        } else if (value instanceof Collection) {
            enter(value);
            Collection c = (Collection) value;
            // The length attribute comes from the same copy that is then walked, so the count
            // written matches the items written.
            Object[] items = c.toArray();
            out.write("<array length='" + items.length + "'>");
            for (int i = 0; i < items.length; i++) {
                writeValue(items[i], out);
            }
            out.write("</array>");
            leave(value);
        } else if (value.getClass().isArray()) {
            enter(value);
            // Reflection covers arrays of primitives as well as objects; Array.get boxes each
            // primitive, so an int[] gives numbers, a boolean[] booleans and a char[]
            // one-character strings.
            int n = java.lang.reflect.Array.getLength(value);
            out.write("<array length='" + n + "'>");
            for (int i = 0; i < n; i++) {
                writeValue(java.lang.reflect.Array.get(value, i), out);
            }
            out.write("</array>");
            leave(value);
        } else {
            writeString(value.toString(), out);
        }
    }

    private void enter(Object container) throws IOException {
        // put returns the previous mapping, so a non-null result means this exact object is
        // already open higher up the path, e.g. a map stored as one of its own values.
        if (open.put(container, Boolean.TRUE) != null) {
            throw new IOException("The value cannot be serialized to WDDX: a "
                    + container.getClass().getName() + " contains itself.");
        }
    }

    private void leave(Object container) {
        open.remove(container);
    }

    private void writeNumber(Number n, Writer out) throws IOException {
        String text;
        // Integral types keep their exact digits; BigDecimal uses toPlainString so a value such as
        // 1E+3 is written as 1000 without an exponent.
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                || n instanceof BigInteger) {
            text = n.toString();
        } else if (n instanceof BigDecimal) {
            text = ((BigDecimal) n).toPlainString();
        } else {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // not a WDDX number; keep the text
                writeString(n.toString(), out);
                return;
            }
            // Whole doubles below 1e15 in size are written without a fraction: 42.0 gives 42,
            // while 2.5 gives 2.5 and 1e20 gives 1.0E20 from Double.toString; the bound keeps the
            // value well inside the range of long.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                text = Long.toString((long) d);
            } else {
                text = Double.toString(d);
            }
        }
        out.write("<number>");
        out.write(text);
        out.write("</number>");
    }

    private void writeString(String s, Writer out) throws IOException {
        out.write("<string>");
        writeText(s, out);
        out.write("</string>");
    }

    /**
     * Escapes the three characters that matter in element content; quotes are left alone since
     * this text never sits in an attribute. Each control character below 0x20 and DEL becomes a
     * char element with its code in two hex digits, e.g. a tab gives <char code='09'/> and a
     * newline <char code='0A'/>.
     */
    private static void writeText(String s, Writer out) throws IOException {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.write("&amp;");
                    break;
                case '<':
                    out.write("&lt;");
                    break;
                case '>':
                    out.write("&gt;");
                    break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        out.write("<char code='");
                        out.write(hex2(c));
                        out.write("'/>");
                    } else {
                        out.write(c);
                    }
            }
        }
    }

    /**
     * Upper-case hex padded to two digits: 9 gives 09, 0x1f gives 1F.
     */
    private static String hex2(int c) {
        String h = Integer.toHexString(c).toUpperCase();
        return h.length() < 2 ? "0" + h : h;
    }

    /**
     * Attributes in this class are quoted with single quotes, and both quote kinds are escaped
     * here; control characters below 0x20 become decimal character references, e.g. a tab gives
     * &#9;.
     */
    static String escapeAttribute(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private void writeStruct(Map map, Writer out) throws IOException {
        // A named type lets the reader rebuild the same map class; null gives a plain struct.
        String type = structType(map);
        if (type == null) {
            out.write("<struct>");
        } else {
            out.write("<struct type='" + escapeAttribute(type) + "'>");
        }
        Object[] entries;
        // The map's own lock is held only while its entries are copied, so a synchronized map is
        // not changed mid-copy, and the nested values are written after the lock is released.
        synchronized (map) {
            entries = map.entrySet().toArray();
        }
        for (int i = 0; i < entries.length; i++) {
            Map.Entry e = (Map.Entry) entries[i];
            out.write("<var name='");
            // Keys go through String.valueOf, so a null key is written as the name null.
            out.write(escapeAttribute(String.valueOf(e.getKey())));
            out.write("'>");
            writeValue(e.getValue(), out);
            out.write("</var>");
        }
        out.write("</struct>");
    }

    /** The class to name for a map that can be made again from its class, else null. */
    private static String structType(Map map) {
        Class c = map.getClass();
        // Only a class the reader can create by name qualifies: not Struct itself, public, not
        // anonymous, and not an inner class needing an enclosing instance; its name must then pass
        // WddxDeserializer.isAllowedStructType and it needs a public no-argument constructor, so a
        // map class with only a sized constructor stays unnamed.
        if (c == Struct.class || !Modifier.isPublic(c.getModifiers()) || c.isAnonymousClass()
                || c.getEnclosingClass() != null && !Modifier.isStatic(c.getModifiers())) {
            return null;
        }
        if (!WddxDeserializer.isAllowedStructType(c.getName())) {
            return null;
        }
        try {
            Constructor k = c.getConstructor(new Class[0]);
            return Modifier.isPublic(k.getModifiers()) ? c.getName() : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void writeRecordset(imqTable table, Writer out) throws IOException {
        // Columns are written one after another, each holding every row's value, so a table of two
        // columns and three rows gives two field elements of three values each; rows and columns
        // are both read 1-based from the table.
        String[] names = table.getColumnNames();
        int rows = table.getRowCount();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                list.append(',');
            }
            // A null column name becomes empty so the comma list keeps one slot per column.
            list.append(names[i] == null ? "" : names[i]);
        }
        out.write("<recordset rowCount='" + rows + "' fieldNames='" + escapeAttribute(list.toString())
                + "' type='" + escapeAttribute(table.getClass().getName()) + "'>");
        for (int c = 0; c < names.length; c++) {
            out.write("<field name='" + escapeAttribute(names[c] == null ? "" : names[c]) + "'>");
            for (int r = 1; r <= rows; r++) {
                writeValue(table.getField(r, c + 1), out);
            }
            out.write("</field>");
        }
        out.write("</recordset>");
    }

    /**
     * yyyy-mm-ddThh:mm:ss, with the zone offset +hh:mm or -hh:mm the date has in the server's
     * time zone when time zone info is on.
     */
    private String formatDate(Date d) {
        // The server's default zone decides both the fields and the offset, so the same instant is
        // written differently on servers in different zones.
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(d);
        StringBuffer sb = new StringBuffer(25);
        // The year is not padded, unlike the other fields.
        sb.append(cal.get(Calendar.YEAR)).append('-');
        pad(sb, cal.get(Calendar.MONTH) + 1);
        sb.append('-');
        pad(sb, cal.get(Calendar.DAY_OF_MONTH));
        sb.append('T');
        pad(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        pad(sb, cal.get(Calendar.MINUTE));
        sb.append(':');
        pad(sb, cal.get(Calendar.SECOND));
        if (timezoneInfo) {
            // ZONE_OFFSET and DST_OFFSET are milliseconds; their sum in minutes is split into
            // hours and minutes, e.g. 330 gives +05:30 and -210 gives -03:30, with the sign taken
            // before the absolute value.
            int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
            sb.append(offset < 0 ? '-' : '+');
            offset = Math.abs(offset);
            pad(sb, offset / 60);
            sb.append(':');
            pad(sb, offset % 60);
        }
        return sb.toString();
    }

    /**
     * Pads only to two digits, which covers every field passed here; values of 10 and more are
     * appended unchanged.
     */
    private static void pad(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }
}
