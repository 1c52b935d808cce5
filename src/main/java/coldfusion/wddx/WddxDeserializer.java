/*
 * Parses a WDDX packet into a DOM, checks that the root is wddxPacket, takes its first data child,
 * and converts the first value element inside it with readValue. readValue chooses a conversion by
 * element name. Arrays, structs and recordsets call back into it for every nested value, so the
 * recursion depth follows the nesting of the packet. A struct becomes a map of another class only
 * when the name passes isAllowedStructType and newStruct can construct it. A recordset becomes a
 * QueryTable whose row count is the larger of its rowCount attribute and its longest field. Format
 * errors surface as WddxDeserializationException, while read errors from the source pass through
 * as IOException.
 */
package coldfusion.wddx;

import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.sql.QueryTable;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads a WDDX 1.0 packet back into CFML values: string gives String, number Double, boolean
 * Boolean, dateTime OleDateTime, array coldfusion.runtime.Array, struct Struct (or the map class
 * its type attribute names, such as coldfusion.server.ConfigMap), recordset QueryTable, binary
 * byte[] and null the empty string. External entities and DTDs are not loaded.
 */
public class WddxDeserializer {

    public WddxDeserializer() {
    }

    public Object deserialize(InputSource source) throws WddxDeserializationException, IOException {
        Document doc;
        try {
            // A new builder is made for each packet. Errors raised through the error handler below
            // arrive here as SAXException and are rethrown with the parser's message.
            doc = newBuilder().parse(source);
        } catch (SAXException e) {
            throw new WddxDeserializationException("The WDDX packet is not well-formed XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new WddxDeserializationException(e);
        }
        Element root = doc.getDocumentElement();
        // The builder is not namespace-aware, so the raw tag is compared with exact case. A
        // prefixed root such as "w:wddxPacket" is rejected.
        if (root == null || !"wddxPacket".equals(root.getNodeName())) {
            throw new WddxDeserializationException("The root element of a WDDX packet must be wddxPacket, not "
                    + (root == null ? "nothing" : root.getNodeName()) + ".");
        }
        Element data = null;
        // Only direct children of the root are scanned, and the first data element wins. Header
        // and any other elements are skipped.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "data".equals(n.getNodeName())) {
                data = (Element) n;
                break;
            }
        }
        if (data == null) {
            throw new WddxDeserializationException("The WDDX packet has no data element.");
        }
        // Whitespace text and comments between values are ignored. An empty data element reads as
        // "", the same as null. Value elements after the first are ignored.
        List values = childElements(data);
        if (values.isEmpty()) {
            return "";
        }
        return readValue((Element) values.get(0));
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setValidating(false);
        // Internal entities are expanded into plain text. External ones come back empty from the
        // resolver set below.
        f.setExpandEntityReferences(true);
        trySet(f, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySet(f, "http://xml.org/sax/features/external-general-entities", false);
        trySet(f, "http://xml.org/sax/features/external-parameter-entities", false);
        trySet(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        // Any external entity or DTD the parser still asks for resolves to an empty stream, so
        // nothing is read from a file or the network.
        b.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new java.io.StringReader(""));
            }
        });
        // Warnings are dropped. Errors and fatal errors are rethrown, which stops the parse and
        // reaches deserialize as a SAXException.
        b.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return b;
    }

    /**
     * Each feature is tried on its own, so the parser rejecting one does not keep the others from
     * being set.
     */
    private static void trySet(DocumentBuilderFactory f, String feature, boolean on) {
        try {
            f.setFeature(feature, on);
        } catch (ParserConfigurationException e) {
            // the parser lacks the feature; it still parses
        }
    }

    /**
     * The element name is matched exactly and with case. A name matching none of the branches ends
     * in the exception at the bottom.
     */
    private Object readValue(Element e) throws WddxDeserializationException {
        String name = e.getNodeName();
        if ("string".equals(name)) {
            return readString(e);
        }
        if ("number".equals(name)) {
            String text = text(e).trim();
            try {
                // Double.valueOf accepts Java float syntax, such as "1e3" (1000.0), "NaN",
                // "Infinity" and a trailing "d". Surrounding whitespace is trimmed first.
                return Double.valueOf(text);
            } catch (NumberFormatException ex) {
                throw new WddxDeserializationException("Invalid WDDX number: \"" + text + "\".");
            }
        }
        if ("boolean".equals(name)) {
            // A missing attribute reads as "", which matches neither list and is rejected. Words
            // compare ignoring case, so "YES" is true and "No" is false.
            String v = e.getAttribute("value").trim();
            if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(v) || "no".equalsIgnoreCase(v) || "0".equals(v)) {
                return Boolean.FALSE;
            }
            throw new WddxDeserializationException("Invalid WDDX boolean value: \"" + v + "\".");
        }
        if ("dateTime".equals(name)) {
            // The text of every descendant is joined and trimmed before parseDate reads it.
            return parseDate(text(e).trim());
        }
        if ("null".equals(name)) {
            // A null value reads as "", the same as a struct var with no value.
            return "";
        }
        if ("array".equals(name)) {
            // Items are read in document order. Non-element children, such as whitespace, are
            // skipped.
            Array a = new Array();
            List items = childElements(e);
            for (int i = 0; i < items.size(); i++) {
                a.add(readValue((Element) items.get(i)));
            }
            return a;
        }
        if ("struct".equals(name)) {
            return readStruct(e);
        }
        if ("recordset".equals(name)) {
            return readRecordset(e);
        }
        if ("binary".equals(name)) {
            // The text is not trimmed, because both decoders skip whitespace themselves. Any
            // encoding attribute other than "hex", or none at all, means Base64.
            String text = text(e);
            String encoding = e.getAttribute("encoding");
            try {
                if ("hex".equalsIgnoreCase(encoding)) {
                    return fromHex(text);
                }
                return Base64Encoder.decode(text);
            } catch (IllegalArgumentException ex) {
                throw new WddxDeserializationException("Invalid WDDX binary data: " + ex.getMessage(), ex);
            }
        }
        throw new WddxDeserializationException("Unknown WDDX data element <" + name + ">.");
    }

    /**
     * Joins text, CDATA and entity-reference content with the characters given by char elements.
     * Comments and processing instructions add nothing.
     */
    private static String readString(Element e) throws WddxDeserializationException {
        StringBuffer sb = new StringBuffer();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            short t = n.getNodeType();
            if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            } else if (t == Node.ENTITY_REFERENCE_NODE) {
                // Entity-reference nodes appear only when the parser keeps them unexpanded.
                // getTextContent then gives their replacement text.
                sb.append(n.getTextContent());
            } else if (t == Node.ELEMENT_NODE) {
                if (!"char".equals(n.getNodeName())) {
                    throw new WddxDeserializationException("Invalid element <" + n.getNodeName() + "> in a WDDX string.");
                }
                String code = ((Element) n).getAttribute("code").trim();
                try {
                    // The code is hexadecimal, so "0d" gives 13 (carriage return) and "41" gives
                    // 'A'. The cast keeps only the low 16 bits, so "1F600" gives U+F600.
                    sb.append((char) Integer.parseInt(code, 16));
                } catch (NumberFormatException ex) {
                    throw new WddxDeserializationException("Invalid WDDX char code: \"" + code + "\".");
                }
            }
        }
        return sb.toString();
    }

    private Map readStruct(Element e) throws WddxDeserializationException {
        // The type attribute is trimmed. An empty or missing type gives a plain Struct.
        Map map = newStruct(e.getAttribute("type").trim());
        List vars = childElements(e);
        for (int i = 0; i < vars.size(); i++) {
            Element var = (Element) vars.get(i);
            // Every child element of a struct must be a var, even one with no value.
            if (!"var".equals(var.getNodeName())) {
                throw new WddxDeserializationException("Invalid element <" + var.getNodeName() + "> in a WDDX struct.");
            }
            if (!var.hasAttribute("name")) {
                throw new WddxDeserializationException("A WDDX var has no name.");
            }
            List value = childElements(var);
            // A var with no value element maps to "". Value elements after the first are ignored.
            Object v = value.isEmpty() ? "" : readValue((Element) value.get(0));
            // Only the presence of the name is checked, so an empty name is stored as "". A
            // repeated name is put again, and the map's own rules decide what remains.
            map.put(var.getAttribute("name"), v);
        }
        return map;
    }

    /** A map of the class the type attribute names when it may be made, else a Struct. */
    private static Map newStruct(String type) {
        // A type naming Struct itself skips the reflection and gets a new Struct directly.
        if (type.length() > 0 && isAllowedStructType(type) && !type.equals(Struct.class.getName())) {
            try {
                // The class is loaded without running its static initializer. Initialization
                // happens only if the constructor below is called.
                Class c = Class.forName(type, false, WddxDeserializer.class.getClassLoader());
                // The class must be a public, concrete Map with a public no-argument constructor,
                // because getConstructor finds only public constructors. Example:
                // "java.util.TreeMap" gives a TreeMap, while "java.util.Map" (an interface) falls
                // back to a Struct.
                if (Map.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
                        && Modifier.isPublic(c.getModifiers())) {
                    return (Map) c.getConstructor(new Class[0]).newInstance(new Object[0]);
                }
            } catch (Exception ex) {
                // not a map that can be made here: a plain struct holds the values
            } catch (LinkageError ex) {
                // likewise
            }
        }
        return new Struct();
    }

    /**
     * The map classes a packet may name in its type attribute: those of java.util and the
     * settings maps (ConfigMap and its subclasses). Any other type reads as a Struct.
     */
    static boolean isAllowedStructType(String className) {
        // This is a plain prefix test, so any java.util class name passes, for example
        // java.util.concurrent.ConcurrentHashMap. newStruct then decides whether that class can
        // actually be made.
        if (className.startsWith("java.util.")) {
            return true;
        }
        if (!className.startsWith("coldfusion.")) {
            return false;
        }
        try {
            // The class is loaded without initialization. ConfigMap and its subclasses pass; every
            // other coldfusion class, or one that cannot be loaded, is refused.
            Class c = Class.forName(className, false, WddxDeserializer.class.getClassLoader());
            return ConfigMap.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    private Object readRecordset(Element e) throws WddxDeserializationException {
        String names = e.getAttribute("fieldNames");
        List fieldNames = new ArrayList();
        if (names.trim().length() > 0) {
            // The -1 limit keeps empty names, so "a,,b" gives three columns: "a", "", and "b".
            // Names are trimmed.
            String[] parts = names.split(",", -1);
            for (int i = 0; i < parts.length; i++) {
                fieldNames.add(parts[i].trim());
            }
        }
        List fields = childElements(e);
        int rows = 0;
        int declaredRows = 0;
        // A missing rowCount leaves declaredRows at 0, so the row count then comes only from the
        // fields.
        String rc = e.getAttribute("rowCount").trim();
        if (rc.length() > 0) {
            try {
                declaredRows = Integer.parseInt(rc);
            } catch (NumberFormatException ex) {
                throw new WddxDeserializationException("Invalid WDDX recordset rowCount: \"" + rc + "\".");
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            Element f = (Element) fields.get(i);
            if (!"field".equals(f.getNodeName())) {
                throw new WddxDeserializationException("Invalid element <" + f.getNodeName() + "> in a WDDX recordset.");
            }
            String fname = f.getAttribute("name");
            // A field not listed in fieldNames is added as a new column. Matching ignores case, so
            // a field "ID" fills a listed column "id". Two fields with the same name map to one
            // column, and the later one writes over the earlier one.
            if (indexOfIgnoreCase(fieldNames, fname) < 0) {
                fieldNames.add(fname);
            }
            rows = Math.max(rows, childElements(f).size());
        }
        // A rowCount above the longest field is an error only when the table has columns. With
        // rowCount 5 and 3 values it throws; with rowCount 2 and 3 values the table has 3 rows.
        // With no columns, rowCount alone sets the row count.
        if (declaredRows > rows && !fieldNames.isEmpty()) {
            throw new WddxDeserializationException("WDDX recordset rowCount " + declaredRows
                    + " exceeds the number of values in its fields.");
        }
        rows = Math.max(rows, declaredRows);
        String[] columns = (String[]) fieldNames.toArray(new String[fieldNames.size()]);
        // Rows and columns in QueryTable are addressed from 1 here, hence the +1 offsets below.
        QueryTable table = new QueryTable(rows, columns);
        for (int i = 0; i < fields.size(); i++) {
            Element f = (Element) fields.get(i);
            int col = indexOfIgnoreCase(fieldNames, f.getAttribute("name")) + 1;
            List cells = childElements(f);
            for (int r = 0; r < cells.size(); r++) {
                // The r-th value of a field goes to row r+1, so every field fills its rows from
                // the top.
                table.setField(r + 1, col, readValue((Element) cells.get(r)));
            }
        }
        // cells no field gave stay empty strings
        for (int c = 1; c <= columns.length; c++) {
            // A field shorter than the table leaves null cells. For example, with field a holding
            // 3 values and b holding 1, rows 2 and 3 of b become "".
            for (int r = 1; r <= rows; r++) {
                if (table.getField(r, c) == null) {
                    table.setField(r, c, "");
                }
            }
        }
        return table;
    }

    /**
     * This is a linear search ignoring case. It returns the first matching index, or -1 if none
     * matches.
     */
    private static int indexOfIgnoreCase(List names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.get(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static List childElements(Element e) {
        List list = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct element children are kept, in document order. Text, comments and deeper
            // descendants are left out.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add(n);
            }
        }
        return list;
    }

    private static String text(Element e) {
        // getTextContent joins the text of all descendants, including the text of any nested
        // elements.
        String t = e.getTextContent();
        return t == null ? "" : t;
    }

    /**
     * Whitespace is skipped, and each pair of digits makes one byte with the high digit first.
     * Either case is accepted, so "0aFF" gives {10, -1}.
     */
    private static byte[] fromHex(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                sb.append(text.charAt(i));
            }
        }
        // An odd count of digits is rejected before any byte is made.
        if (sb.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] b = new byte[sb.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(sb.charAt(2 * i), 16);
            int lo = Character.digit(sb.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit");
            }
            b[i] = (byte) (hi * 16 + lo);
        }
        return b;
    }

    /**
     * ISO 8601 as WDDX writes it: yyyy-m-dTh:m:s with an optional fraction of a second and an
     * optional zone (Z, +h:m, -h:m, +hhmm). Fields need not be padded. Without a zone the time is
     * local to the server.
     */
    static OleDateTime parseDate(String s) throws WddxDeserializationException {
        // f holds year, month, day, hour, minute and second. Fields that are not read stay 0, so a
        // date with no time means midnight.
        int[] f = new int[6];
        int field = 0;
        int i = 0;
        int len = s.length();
        int millis = 0;
        boolean negativeYear = false;
        if (i < len && s.charAt(i) == '-') {
            negativeYear = true;
            i++;
        }
        // Each pass reads one run of digits, then accepts the separator for the next field: '-'
        // after year and month, 'T', 't' or a space after day, and ':' after hour and minute. Any
        // other character ends the loop and is left for the fraction and zone steps.
        while (i < len && field < 6) {
            int start = i;
            while (i < len && Character.isDigit(s.charAt(i))) {
                i++;
            }
            // An empty run of digits, as with two separators in a row or a leading letter, rejects
            // the whole string.
            if (start == i) {
                throw badDate(s);
            }
            f[field++] = Integer.parseInt(s.substring(start, i));
            if (i >= len) {
                break;
            }
            char c = s.charAt(i);
            if (field < 3 && c == '-' || field == 3 && (c == 'T' || c == 't' || c == ' ') || field > 3 && field < 6 && c == ':') {
                i++;
                continue;
            }
            break;
        }
        // Year, month and day are required. A time may stop after the hour or the minute, and the
        // rest stays 0.
        if (field < 3) {
            throw badDate(s);
        }
        // A fraction is read only after a full seconds field, with '.' or ',' as the mark. Three
        // digits are kept and padded: ".5" gives 500 ms, ".1234" gives 123, and a bare "." gives
        // 0.
        if (field == 6 && i < len && (s.charAt(i) == '.' || s.charAt(i) == ',')) {
            i++;
            int start = i;
            while (i < len && Character.isDigit(s.charAt(i))) {
                i++;
            }
            String frac = (s.substring(start, i) + "000").substring(0, 3);
            millis = Integer.parseInt(frac);
        }
        // A null zone means the server's default zone is used below.
        TimeZone zone = null;
        if (i < len) {
            char c = s.charAt(i);
            if (c == 'Z' || c == 'z') {
                zone = TimeZone.getTimeZone("GMT");
                i++;
            } else if (c == '+' || c == '-') {
                int sign = c == '-' ? -1 : 1;
                i++;
                int start = i;
                while (i < len && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                String hh = s.substring(start, i);
                int hours;
                int minutes = 0;
                if (hh.length() == 0) {
                    throw badDate(s);
                }
                // Four digits with no colon are read as hhmm, so "+0530" is 5 h 30 min. Otherwise
                // the digits are hours with optional ":mm" minutes, so "+5:30" gives the same and
                // "-8" is minus 8 hours.
                if (hh.length() == 4 && (i >= len || s.charAt(i) != ':')) {
                    hours = Integer.parseInt(hh.substring(0, 2));
                    minutes = Integer.parseInt(hh.substring(2));
                } else {
                    hours = Integer.parseInt(hh);
                    if (i < len && s.charAt(i) == ':') {
                        i++;
                        start = i;
                        while (i < len && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                        if (start < i) {
                            minutes = Integer.parseInt(s.substring(start, i));
                        }
                    }
                }
                // The sign applies to hours and minutes together. For "+5:30": (5*60+30)*60000 =
                // 19,800,000 ms.
                int offset = sign * (hours * 60 + minutes) * 60000;
                // This is a fixed-offset zone with no daylight-saving rules; "WDDX" is only its
                // ID.
                zone = new java.util.SimpleTimeZone(offset, "WDDX");
            }
        }
        // Only trailing whitespace may follow the parsed parts.
        if (i < len && s.substring(i).trim().length() > 0) {
            throw badDate(s);
        }
        Calendar cal = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
        // clear removes every field, so none is taken from the current time. Non-lenient mode
        // makes out-of-range values, such as month 13 or hour 25, throw when getTimeInMillis
        // computes the time.
        cal.clear();
        cal.setLenient(false);
        try {
            // Months are 1-based in the packet and 0-based in Calendar, hence the -1.
            cal.set(negativeYear ? -f[0] : f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
            cal.set(Calendar.MILLISECOND, millis);
            return new OleDateTime(cal.getTimeInMillis());
        } catch (IllegalArgumentException e) {
            throw badDate(s);
        }
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw badDate(s)" and the
     * compiler sees that the path ends there.
     */
    private static WddxDeserializationException badDate(String s) {
        return new WddxDeserializationException("Invalid WDDX dateTime: \"" + s + "\".");
    }
}
