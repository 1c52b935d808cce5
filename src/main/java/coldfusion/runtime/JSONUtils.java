/*
 * Converts runtime values to JSON text and parses JSON text back into runtime values.
 * Serialization walks a value recursively, choosing a branch by its runtime type, and appends to
 * one shared StringBuffer; a per-call SerializerState carries the query layout choice and a date
 * formatter. Parsing trims the input into a ParserState cursor over a char array, and parseObject
 * sends each value to a struct, array, string, number, boolean or null reader that leaves the
 * cursor just past what it read; the top-level value must use up all the input. isJSON runs the
 * same parser without building any values. With strictTypes off, objects shaped like serialized
 * queries are rebuilt as query tables, and parse failures raise JSONParseException subclasses that
 * carry the text and a 1-based position.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.xml.XmlNodeList;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONUtils {

    /**
     * Structural characters shared by the writer and the reader, so both sides always agree on the
     * same punctuation.
     */
    public final static char OPEN_OBJECT = '{';
    public final static char CLOSE_OBJECT = '}';
    public final static char OPEN_ARRAY = '[';
    public final static char CLOSE_ARRAY = ']';
    public final static char ELEMENT_SEP = ',';
    public final static char KEYVAL_SEP = ':';
    public final static char OPEN_STRING = '"';
    public final static char CLOSE_STRING = '"';
    public final static char ESCAPE = '\\';
    public final static String NULL = "null";
    public final static String TRUE = "true";
    public final static String FALSE = "false";
    /**
     * The unquoted key names are used for lookups in convertToQuery, and the quoted forms below
     * are appended directly during serialization.
     */
    public final static String QUERY_COLUMNS_STR = "COLUMNS";
    public final static String QUERY_ROWCOUNT_STR = "ROWCOUNT";
    public final static String QUERY_DATA_STR = "DATA";
    public final static String QUERY_COLUMNS = "\"" + QUERY_COLUMNS_STR + "\"";
    public final static String QUERY_ROWCOUNT = "\"" + QUERY_ROWCOUNT_STR + "\"";
    public final static String QUERY_DATA = "\"" + QUERY_DATA_STR + "\"";
    /**
     * Four or more M letters make SimpleDateFormat print the full month name, followed by a comma,
     * a two-digit day, a four-digit year and a 24-hour time.
     */
    public final static String JS_DATE_FORMAT = "MMMMM, dd yyyy HH:mm:ss";

    /**
     * Used only when parsing hits an unexpected Throwable, meaning anything that is not already a
     * JSONParseException.
     */
    private final static Logger logger = CFLogs.SERVER_LOG;

    // Serialization

    public static String serializeJSON(Object o) {
        // Rows layout is the default. The secure prefix still depends on the current
        // FusionContext, as in the overload below.
        return serializeJSON(o, false);
    }

    /**
     * Prepends the secure prefix only when the current request context has secure JSON turned on.
     * Each call gets a fresh SerializerState, so no state is carried over from one call to the
     * next.
     */
    public static String serializeJSON(Object o, boolean serializeQueryByColumns) {
        StringBuffer json = new StringBuffer();
        FusionContext fc = FusionContext.getCurrent();
        if (fc.isSecureJSON()) {
            json.append(fc.getSecureJSONPrefix());
        }
        SerializerState ss = new SerializerState();
        ss.serializeQueryByColumn = serializeQueryByColumns;
        serializeJSON(o, json, ss);
        return json.toString();
    }

    /**
     * Same as the overload above, except that the caller's flag decides whether the secure prefix
     * is added, instead of the context setting.
     */
    public static String serializeJSON(Object o, boolean serializeQueryByColumns, boolean secure) {
        StringBuffer json = new StringBuffer();
        if (secure) {
            json.append(FusionContext.getCurrent().getSecureJSONPrefix());
        }
        SerializerState ss = new SerializerState();
        ss.serializeQueryByColumn = serializeQueryByColumns;
        serializeJSON(o, json, ss);
        return json.toString();
    }

    // Deserialization

    public static Object deserializeJSON(Object jsonObj) {
        // Strict types by default, so an object is never turned into a query table.
        return deserializeJSON(jsonObj, true);
    }

    public static Object deserializeJSON(Object jsonObj, boolean strictTypes) {
        String json;

        try {
            // Any failure to cast to a string becomes JSONParseInvalidTypeException. Trimming
            // means surrounding whitespace never trips the end-of-input check in parseJSON. An
            // empty result reaches currentChar past the end and raises JSONParseOverflowException.
            json = Cast._String(jsonObj).trim();
        }
        catch (Exception ex) {
            throw new JSONParseInvalidTypeException();
        }

        ParserState state = new ParserState(json, true, strictTypes);
        try {
            return parseJSON(state);
        }
        catch (JSONParseException e) {
            // Parse exceptions are rethrown unchanged so they keep the position recorded where
            // they were raised.
            throw e;
        }
        catch (Throwable t) {
            logger.error("Error parsing JSON string", t);
            // Any other failure is logged and then wrapped with the cursor position at which it
            // happened.
            throw new JSONParseException(state, t);
        }
    }

    /**
     * Validates only. construct is false, so no Struct, Array or String is built, and any
     * JSONParseException simply gives false.
     */
    public static boolean isJSON(Object o) {
        String s;

        try {
            s = Cast._String(o).trim();
        }
        catch (Exception ex) {
            return false;
        }

        // Rejects empty or blank input up front instead of parsing it.
        if (s.length() == 0) {
            return false;
        }

        // strictTypes is true here, and with construct false parseStruct returns null anyway, so
        // convertToQuery never runs during validation.
        ParserState state = new ParserState(s, false, true);
        boolean result;

        try {
            parseJSON(state);
            result = true;
        }
        catch (JSONParseException jsonEx) {
            result = false;
        }
        catch (Throwable t) {
            logger.error("Error parsing JSON string", t);
            // Non-parse failures are not treated as "not JSON"; they are logged and thrown like in
            // deserializeJSON.
            throw new JSONParseException(state, t);
        }

        return result;
    }

    /**
     * **** Private Static Methods ****
     */

    private static void serializeJSON(Object o, StringBuffer json, SerializerState ss) {
        // The order of the branches matters. TemplateProxy is checked before Map because it is
        // read as a Map but filtered differently, and anything no earlier branch claims falls
        // through to the StructBean wrapper at the end.
        if (o == null) {
            json.append(JSONUtils.NULL);
        }
        else if (o instanceof String) {
            String s = (String)o;
            // A string can come out as a boolean or a number instead of a quoted string. For
            // example "Yes" is written as true, and a string that parses to 42 is appended as the
            // double 42.0. Only strings that neither check accepts are escaped and quoted.
            if (!checkStringAsBoolean(s, json) && !checkStringAsNumber(s, json)) {
                json.append(JSONUtils.OPEN_STRING).append(JSONUtils.escape((String)o)).append(JSONUtils.CLOSE_STRING);
            }
        }
        else if (o instanceof Number || o instanceof Boolean) {
            json.append(o.toString());
        }
        else if (o.getClass().isArray()) {
            Class componentClass = o.getClass().getComponentType();
            // Primitive arrays cannot be cast to Object[], so they take their own path.
            if (componentClass.isPrimitive()) {
                if (componentClass == char.class) {
                    // A char[] is serialized as the String it spells, so it goes through the
                    // boolean and number checks too.
                    serializeJSON(new String((char[])o), json, ss);
                }
                else if (componentClass == byte.class) {
                    // byte arrays are refused rather than written out as numbers.
                    throw new JSONSerializeBinaryException();
                }
                else {
                    json.append(JSONUtils.OPEN_ARRAY);
                    for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                        if (i != 0) {
                            json.append(JSONUtils.ELEMENT_SEP);
                        }
                        // Other primitive elements are appended as their boxed toString text. For
                        // example int[]{1,2} gives [1,2] and boolean[]{true} gives [true].
                        json.append(java.lang.reflect.Array.get(o, i));
                    }
                    json.append(JSONUtils.CLOSE_ARRAY);
                }
            }
            else { //array of complex objects
                Object[] oArr = (Object[])o;
                json.append(JSONUtils.OPEN_ARRAY);
                for (int i = 0; i < oArr.length; i++) {
                    if (i != 0) {
                        json.append(JSONUtils.ELEMENT_SEP);
                    }
                    serializeJSON(oArr[i], json, ss);
                }
                json.append(JSONUtils.CLOSE_ARRAY);
            }
        }
        else if (o instanceof TemplateProxy) {
            json.append(JSONUtils.OPEN_OBJECT);
            boolean first = true;
            Iterator entries = ((Map)o).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                Object value = entry.getValue();
                if (!(value instanceof UDFMethod)) {
                    if (!first) {
                        json.append(JSONUtils.ELEMENT_SEP);
                    }
                    String key = entry.getKey().toString();
                    // Keys are always written as quoted, escaped strings, whatever type the key
                    // object has.
                    json.append(JSONUtils.OPEN_STRING).append(JSONUtils.escape(key)).append(JSONUtils.CLOSE_STRING).append(JSONUtils.KEYVAL_SEP);
                    serializeJSON(value, json, ss);
                    first = false;
                }
            }
            json.append(JSONUtils.CLOSE_OBJECT);
        }
        else if (o instanceof Map) {
            json.append(JSONUtils.OPEN_OBJECT);
            boolean first = true;
            Iterator entries = ((Map)o).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                if (!first) {
                    json.append(JSONUtils.ELEMENT_SEP);
                }
                String key = entry.getKey().toString();
                json.append(JSONUtils.OPEN_STRING).append(JSONUtils.escape(key)).append(JSONUtils.CLOSE_STRING).append(JSONUtils.KEYVAL_SEP);
                // Each value is serialized in place, so a failure can leave a partly written
                // buffer. The catch only decides which exception type the caller sees.
                try {
                    serializeJSON(entry.getValue(), json, ss);
                }
                catch (Exception e) {
                    // A failure in a StructBean's value is wrapped as
                    // JSONSerializeComplexJavaException, and any other failure is rethrown as is.
                    if (o instanceof StructBean) {
                        throw new JSONSerializeComplexJavaException(e);
                    }
                    throw (RuntimeException)e;
                }
                first = false;
            }
            json.append(JSONUtils.CLOSE_OBJECT);
        }
        else if (o instanceof List) {
            List list = (List)o;
            int listSize = list.size();
            json.append(JSONUtils.OPEN_ARRAY);
            for (int i = 0; i < listSize; i++) {
                if (i != 0) {
                    json.append(JSONUtils.ELEMENT_SEP);
                }
                serializeJSON(list.get(i), json, ss);
            }
            json.append(JSONUtils.CLOSE_ARRAY);
        }
        else if (o instanceof imqTable) {
            imqTable table = (imqTable)o;
            // The layout flag comes from the top-level call and applies to every query nested
            // anywhere in the value.
            if (ss.serializeQueryByColumn) {
                serializeQueryByColumns(table, json, ss);
            }
            else {
                serializeQueryByRows(table, json, ss);
            }
        }
        else if (o instanceof Date) {
            // A Date is formatted with the per-call formatter and then sent through the String
            // branch. Because the text starts with a month name, it is always quoted.
            String formattedDate = ss.getDateFormatter().format((Date)o);
            serializeJSON(formattedDate, json, ss);
        }
        else if (o instanceof XmlNodeList) {
            serializeJSON(o.toString(), json, ss);
        }
        else {
            // Any type not handled above is wrapped in a StructBean and serialized again. The Map
            // branch is where failures inside that wrapper are turned into
            // JSONSerializeComplexJavaException.
            StructBean sb = new StructBean(o);
            serializeJSON(sb, json, ss);
        }
    }

    /**
     * Produces {"ROWCOUNT":n,"COLUMNS":[...],"DATA":{column:[values...]}}. For columns id and name
     * with two rows, DATA becomes {"id":[v0,v1],"name":[w0,w1]}. COLUMNS lists the names in upper
     * case, but the DATA keys keep the names as the table returns them.
     */
    private static void serializeQueryByColumns(imqTable table, StringBuffer json, SerializerState ss) {
        json.append(JSONUtils.OPEN_OBJECT);

        int rowCount = table.getRowCount();
        json.append(JSONUtils.QUERY_ROWCOUNT).append(JSONUtils.KEYVAL_SEP).append(rowCount).append(JSONUtils.ELEMENT_SEP);

        String[] colNames = table.getColumnNames();
        int colCount = colNames.length;

        // One buffer per column collects that column's values in row order. All columns are filled
        // in a single pass over the rows, and the buffers are written out afterwards.
        StringBuffer[] serializedColData = new StringBuffer[colCount];

        json.append(JSONUtils.QUERY_COLUMNS).append(JSONUtils.KEYVAL_SEP);
        json.append(JSONUtils.OPEN_ARRAY);
        for (int i = 0; i < colCount; i++) {
            if (i != 0) {
                json.append(JSONUtils.ELEMENT_SEP);
            }
            json.append(JSONUtils.OPEN_STRING).append(colNames[i].toUpperCase()).append(JSONUtils.CLOSE_STRING);
            serializedColData[i] = new StringBuffer();
        }
        json.append(JSONUtils.CLOSE_ARRAY);

        json.append(JSONUtils.ELEMENT_SEP);
        json.append(JSONUtils.QUERY_DATA).append(JSONUtils.KEYVAL_SEP).append(JSONUtils.OPEN_OBJECT);
        for (int i = 0; i < rowCount; i++) {
            Row row = table.getRow(i);
            for (int j = 0; j < colCount; j++) {
                // A comma goes before every value except those from row 0, so each column buffer
                // ends up as a plain comma-separated list.
                if (i != 0) {
                    serializedColData[j].append(JSONUtils.ELEMENT_SEP);
                }
                Object colData = row.getColumn(j);
                // The recursion writes into the column's own buffer, not the main one, so the
                // values of each column stay together.
                serializeJSON(colData, serializedColData[j], ss);
            }
        }

        for (int i = 0; i < colCount; i++) {
            if (i != 0) {
                json.append(JSONUtils.ELEMENT_SEP);
            }
            json.append(JSONUtils.OPEN_STRING).append(colNames[i]).append(JSONUtils.CLOSE_STRING);
            json.append(JSONUtils.KEYVAL_SEP);
            json.append(JSONUtils.OPEN_ARRAY).append(serializedColData[i]).append(JSONUtils.CLOSE_ARRAY);
        }

        json.append(JSONUtils.CLOSE_OBJECT);
        json.append(JSONUtils.CLOSE_OBJECT);
    }

    /**
     * Produces {"COLUMNS":[...],"DATA":[[row0 values],[row1 values],...]}, writing each row as an
     * inner array in column order. There is no ROWCOUNT key, which is how convertToQuery tells
     * this layout from the column layout by key count.
     */
    private static void serializeQueryByRows(imqTable table, StringBuffer json, SerializerState ss) {
        json.append(JSONUtils.OPEN_OBJECT);

        String[] colNames = table.getColumnNames();
        int colCount = colNames.length;

        json.append(JSONUtils.QUERY_COLUMNS).append(JSONUtils.KEYVAL_SEP);
        json.append(JSONUtils.OPEN_ARRAY);
        for (int i = 0; i < colCount; i++) {
            if (i != 0) {
                json.append(JSONUtils.ELEMENT_SEP);
            }
            json.append(JSONUtils.OPEN_STRING).append(colNames[i].toUpperCase()).append(JSONUtils.CLOSE_STRING);
        }
        json.append(JSONUtils.CLOSE_ARRAY);

        json.append(JSONUtils.ELEMENT_SEP);
        json.append(JSONUtils.QUERY_DATA).append(JSONUtils.KEYVAL_SEP);

        int rowCount = table.getRowCount();
        Row row;
        Object colData;

        json.append(JSONUtils.OPEN_ARRAY);
        for (int i = 0; i < rowCount; i++) {
            row = table.getRow(i);
            if (i != 0) {
                json.append(JSONUtils.ELEMENT_SEP);
            }
            json.append(JSONUtils.OPEN_ARRAY);
            for (int j = 0; j < colCount; j++) {
                if (j != 0) {
                    json.append(JSONUtils.ELEMENT_SEP);
                }
                colData = row.getColumn(j);
                serializeJSON(colData, json, ss);
            }
            json.append(JSONUtils.CLOSE_ARRAY);
        }
        json.append(JSONUtils.CLOSE_ARRAY);

        json.append(JSONUtils.CLOSE_OBJECT);
    }

    /**
     * Returns true and appends a JSON boolean only when the whole string matches true, false, yes
     * or no, ignoring case. Switching on the first char avoids the comparisons for most strings.
     * Empty or blank strings are rejected before charAt(0) could fail.
     */
    private static boolean checkStringAsBoolean(String s, StringBuffer json) {
        if (s.trim().length() == 0) {
            return false;
        }

        switch (s.charAt(0)) {
            case 't':
            case 'T':
                // equalsIgnoreCase compares the whole string, so "truly" or "t" stays a string.
                if (s.equalsIgnoreCase(JSONUtils.TRUE)) {
                    json.append(JSONUtils.TRUE);
                    return true;
                }
                break;
            case 'f':
            case 'F':
                if (s.equalsIgnoreCase(JSONUtils.FALSE)) {
                    json.append(JSONUtils.FALSE);
                    return true;
                }
                break;
            case 'y':
            case 'Y':
                if (s.equalsIgnoreCase("yes")) {
                    json.append(JSONUtils.TRUE);
                    return true;
                }
                break;
            case 'n':
            case 'N':
                if (s.equalsIgnoreCase("no")) {
                    json.append(JSONUtils.FALSE);
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Only strings that start with a sign, a dot or a digit are tried as numbers. Any
     * RuntimeException while parsing leaves the string to be quoted, and nothing is appended in
     * that case.
     */
    private static boolean checkStringAsNumber(String s, StringBuffer json) {
        if (s.trim().length() == 0) {
            return false;
        }

        switch (s.charAt(0)) {
            case '-':
            case '+':
            case '.':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                try {
                    double d = CFDouble.parseDouble(s);
                    // Throwing here rejects infinite results, such as one from an exponent too
                    // large for a double, so they are never appended as a number.
                    if (Double.isInfinite(d)) {
                        throw new Cast.NumberConversionException(s);
                    }
                    // The double's own text is appended, not the original string. For example
                    // "1e3" is written as 1000.0.
                    json.append(d);
                }
                catch (RuntimeException ex) {
                    return false;
                }
                return true;
        }

        return false;
    }

    /**
     * Parses one value and then demands that the cursor has reached the end. For example "[1] x"
     * fails at x, while "[1]" followed by nothing succeeds.
     */
    private static Object parseJSON(ParserState state) {
        Object cfml = parseObject(state);
        if (!state.isComplete()) {
            throw new JSONParseException(state);
        }
        return cfml;
    }

    /**
     * Dispatches on the first non-whitespace char. A value starting with '+', '.' or any other
     * char not listed is rejected.
     */
    private static Object parseObject(ParserState state) {
        walkWhitespace(state);

        Object cfml;
        switch (state.currentChar()) {
            case OPEN_STRING:
                cfml = parseString(state);
                break;
            case OPEN_OBJECT:
                cfml = parseStruct(state);
                // A null struct means validation-only mode. Query conversion is tried only when
                // strictTypes is off.
                if (cfml != null && !state.strictTypes) {
                    cfml = convertToQuery((Struct)cfml);
                }
                break;
            case OPEN_ARRAY:
                cfml = parseArray(state);
                break;
            case 't':
                cfml = parseBoolean(state, true);
                break;
            case 'f':
                cfml = parseBoolean(state, false);
                break;
            case 'n':
                cfml = parseNull(state);
                break;
            case '-':
                // A leading minus has not yet shown a digit, so parseNumber must still see at
                // least one digit after it.
                cfml = parseNumber(state, false);
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                cfml = parseNumber(state, true);
                break;
            default:
                throw new JSONParseException(state);
        }

        return cfml;
    }

    /**
     * Skips space, newline, carriage return, tab, form feed and backspace, stopping quietly at the
     * end of input instead of throwing.
     */
    private static void walkWhitespace(ParserState state) {
        boolean isWhitespace = true;
        while (!state.isComplete() && isWhitespace) {
            switch (state.currentChar()) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                case '\f':
                case '\b':
                    state.incrementOffset();
                    break;
                default:
                    isWhitespace = false;
                    break;
            }
        }
    }

    /**
     * Entered with the cursor on '{' and leaves it just past '}'. When construct is false, no
     * Struct is created and null is returned.
     */
    private static Struct parseStruct(ParserState state) {
        Struct struct = null;
        if (state.construct) {
            struct = new Struct();
        }

        // This step throws if '{' is the last char, so an unterminated object is reported as an
        // overflow.
        state.incrementOffset();
        boolean done = false;

        walkWhitespace(state);
        // Handles an empty object such as "{ }" without entering the member loop.
        if (state.currentChar() == CLOSE_OBJECT) {
            done = true;
        }

        while (!done) {
            // each member starts with a quoted key
            if (state.currentChar() != OPEN_STRING) {
                throw new JSONParseInvalidCharException(state, OPEN_STRING);
            }
            // parseString leaves the cursor just past the closing quote, so whitespace before ':'
            // is skipped next.
            String key = parseString(state);
            walkWhitespace(state);

            if (state.currentChar() != KEYVAL_SEP) {
                throw new JSONParseInvalidCharException(state, KEYVAL_SEP);
            }
            state.incrementOffset();

            Object value = parseObject(state);
            if (state.construct) {
                struct.put(key, value);
            }

            walkWhitespace(state);
            switch (state.currentChar()) {
                case ELEMENT_SEP:
                    state.incrementOffset();
                    // After a comma the loop goes straight back to the key check, so a trailing
                    // comma such as {"a":1,} fails there, expecting a quote.
                    walkWhitespace(state);
                    break;
                case CLOSE_OBJECT:
                    done = true;
                    break;
                default:
                    throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_OBJECT);
            }
        }

        // The non-throwing step lets '}' be the last char of the whole input.
        state.incrementOffset(false);
        return struct;
    }

    /**
     * Same cursor rules as parseStruct, but elements have no keys and end at ']'.
     */
    private static Array parseArray(ParserState state) {
        Array array = null;
        if (state.construct) {
            array = new Array();
        }

        state.incrementOffset();
        boolean done = false;

        walkWhitespace(state);
        if (state.currentChar() == CLOSE_ARRAY) {
            done = true;
        }

        while (!done) {
            // A trailing comma such as [1,] reaches parseObject on ']' and fails in its default
            // case.
            Object value = parseObject(state);
            if (state.construct) {
                array.add(value);
            }

            walkWhitespace(state);
            switch (state.currentChar()) {
                case ELEMENT_SEP:
                    state.incrementOffset();
                    walkWhitespace(state);
                    break;
                case CLOSE_ARRAY:
                    done = true;
                    break;
                default:
                    throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_ARRAY);
            }
        }

        state.incrementOffset(false);
        return array;
    }

    /**
     * Entered on the opening quote and leaves the cursor just past the closing one. An
     * unterminated string such as "abc raises JSONParseOverflowException from the step at the end
     * of the loop.
     */
    private static String parseString(ParserState state) {
        state.incrementOffset();

        // Marks the start of the current run of unescaped chars. Runs are copied in bulk from the
        // char array only when an escape or the closing quote is reached.
        int stringStartIndex = state.offset;
        StringBuffer s = null;
        if (state.construct) {
            s = new StringBuffer();
        }

        while (state.currentChar() != CLOSE_STRING) {
            if (state.currentChar() == ESCAPE) {
                if (state.construct) {
                    // Flushes the run that ends just before the backslash, before the escaped char
                    // is appended.
                    s.append(state.json, stringStartIndex, state.offset - stringStartIndex);
                }

                state.incrementOffset();
                switch (state.currentChar()) {
                    case '"':
                        if (state.construct) {
                            s.append('"');
                        }
                        break;
                    case 'b':
                        if (state.construct) {
                            s.append('\b');
                        }
                        break;
                    case 'f':
                        if (state.construct) {
                            s.append('\f');
                        }
                        break;
                    case 'n':
                        if (state.construct) {
                            s.append('\n');
                        }
                        break;
                    case 'r':
                        if (state.construct) {
                            s.append('\r');
                        }
                        break;
                    case 't':
                        if (state.construct) {
                            s.append('\t');
                        }
                        break;
                    case '\\':
                        if (state.construct) {
                            s.append('\\');
                        }
                        break;
                    case '/':
                        if (state.construct) {
                            s.append('/');
                        }
                        break;
                    case '\'':
                        if (state.construct) {
                            s.append('\'');
                        }
                        break;
                    case 'u': // UNICODE
                        state.incrementOffset();
                        char c;
                        try {
                            byte b1 = (byte)Integer.parseInt(new String(state.json, state.offset, 2), 16);
                            byte b2 = (byte)Integer.parseInt(new String(state.json, state.offset + 2, 2), 16);
                            ByteBuffer bb = state.getByteBuffer();
                            bb.put(b1).put(b2);
                            c = bb.getChar(0);
                        }
                        catch (Throwable t) {
                            throw new JSONParseInvalidUnicodeSequenceException(state, t);
                        }

                        if (state.construct) {
                            s.append(c);
                        }

                        // The cursor sits on the first hex digit here, so moving 3 leaves it on
                        // the last one. The loop's step below then moves past it.
                        state.incrementOffset(3);
                        break;
                    default:
                        // An escape letter not listed above, such as \x, is rejected.
                        throw new JSONParseException(state);
                }
                stringStartIndex = state.offset + 1;
            }
            state.incrementOffset();
        }

        String str = null;
        if (state.construct) {
            int stringLength = state.offset - stringStartIndex;
            // Appends any tail left after the last escape. For "a\nb" this copies "b" after "a"
            // and the newline are already in the buffer.
            if (stringLength > 0) {
                s.append(state.json, stringStartIndex, stringLength);
            }
            str = s.toString();
        }
        state.incrementOffset(false); //Leave at CLOSE_STRING if last char
        return str;
    }

    /**
     * Entered on the first char, a digit or '-'. The flags enforce at most one '.', placed before
     * any exponent, and at least one digit both before and after an 'e'. For example "-12.5e3"
     * gives -12500.0, while "1e", "1e2.5" and "-" are all rejected.
     */
    private static Double parseNumber(ParserState state, boolean foundNumber) {
        int numberStartIndex = state.offset;
        boolean isNumber = true;
        boolean foundE = false;
        boolean foundDecimal = false;

        // The first char was already classified by parseObject, so scanning starts at the next
        // one.
        state.incrementOffset(false);
        while (isNumber && !state.isComplete()) {
            switch (state.currentChar()) {
                case '.':
                    if (!foundDecimal && !foundE) {
                        foundDecimal = true;
                    }
                    else {
                        throw new JSONParseException(state);
                    }
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    foundNumber = true;
                    break;
                case 'e':
                case 'E':
                    if (!foundE && foundNumber) {
                        foundE = true;
                        // Resetting foundNumber forces digits after the exponent, and the check at
                        // the end of the method enforces this.
                        foundNumber = false;
                        // An exponent sign is consumed through lookahead. The bounds check keeps
                        // nextChar within the array.
                        if (state.offset + 1 < state.json.length && (state.nextChar() == '+' || state.nextChar() == '-')) {
                            state.incrementOffset();
                        }
                    }
                    else {
                        throw new JSONParseException(state);
                    }
                    break;
                case CLOSE_ARRAY:
                case CLOSE_OBJECT:
                case ELEMENT_SEP:
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                case '\b':
                    // A closing bracket, comma or whitespace ends the number without being
                    // consumed, so the caller's separator handling sees it.
                    isNumber = false;
                    break;
                default:
                    throw new JSONParseException(state);
            }
            if (isNumber) {
                state.incrementOffset(false); //Leave at end of number if last char
            }
        }

        if (!foundNumber) {
            throw new JSONParseException(state);
        }
        Double d = null;
        if (state.construct) {
            // The slice from the start index to the cursor is exactly the number's text, and it
            // always becomes a Double, even for integers.
            String numberStr = new String(state.json, numberStartIndex, state.offset - numberStartIndex);
            d = Double.valueOf(numberStr);
        }
        return d;
    }

    /**
     * The first letter was already matched by parseObject, so comparison starts at index 1. Input
     * such as "tru" at the end of the text raises an overflow rather than a mismatch.
     */
    private static Boolean parseBoolean(ParserState state, boolean expected) {
        String compareTo = expected ? TRUE : FALSE;

        //Check that it is the expected string
        for (int i = 1; i < compareTo.length(); i++) {
            state.incrementOffset();
            if (state.currentChar() != compareTo.charAt(i)) {
                throw new JSONParseException(state);
            }
        }

        // Steps past the last letter without throwing. A following char such as the x in "truex"
        // is then rejected by the caller's separator check or by parseJSON.
        state.incrementOffset(false); //leave at end of 'false' if last char

        return expected ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns the literal text "null" rather than a Java null, so a JSON null is deserialized to
     * that string.
     */
    private static String parseNull(ParserState state) {
        for (int i = 1; i < NULL.length(); i++) {
            state.incrementOffset();
            if (state.currentChar() != NULL.charAt(i)) {
                throw new JSONParseException(state);
            }
        }

        state.incrementOffset(false); //leave at end of 'null' if last char

        return NULL;
    }

    /**
     * Rewrites only the quote, backslash, slash, backspace, form feed, newline, carriage return
     * and tab as backslash escapes. Every other char is copied unchanged in runs. For example a"b
     * becomes a\"b.
     */
    private static String escape(String s) {
        StringBuffer escaped = new StringBuffer();
        char[] chars = s.toCharArray();
        int unescapeIdx = 0;

        int i;
        for (i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '"':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('"');
                    break;
                case '\\':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('\\');
                    break;
                case '/':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('/');
                    break;
                case '\b':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('b');
                    break;
                case '\f':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('f');
                    break;
                case '\n':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('n');
                    break;
                case '\r':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('r');
                    break;
                case '\t':
                    escaped.append(chars, unescapeIdx, i - unescapeIdx);
                    unescapeIdx = i + 1;
                    escaped.append(ESCAPE).append('t');
                    break;
            }
        }

        // Copies the tail after the last escaped char. Its length is zero when the string ends
        // with an escaped char.
        if (unescapeIdx <= i) {
            escaped.append(chars, unescapeIdx, chars.length - unescapeIdx);
        }

        return escaped.toString();
    }

    /**
     * Returns a query table when the struct matches one of the two serialized query layouts, and
     * otherwise returns the struct itself. Two keys means the row layout with COLUMNS and DATA
     * arrays. Three keys means the column layout with ROWCOUNT, COLUMNS and a DATA struct.
     */
    private static Object convertToQuery(Struct s) {
        Object ret = s;

        Set keys = s.keySet();
        if (keys.size() == 2) {
            Object columnsObj = s.get(QUERY_COLUMNS_STR);
            if (columnsObj == null || !(columnsObj instanceof Array)) {
                return ret;
            }

            Object dataObj = s.get(QUERY_DATA_STR);
            if (dataObj == null || !(dataObj instanceof Array)) {
                return ret;
            }

            boolean validQuery = true;
            Array columnsArray = (Array)columnsObj;
            String[] columns = new String[columnsArray.size()];
            for (int i = 0; i < columnsArray.size(); i++) {
                try {
                    // A column name that is not a String makes the cast fail, and the whole struct
                    // is then kept as it is.
                    columns[i] = (String)columnsArray.get(i);
                }
                catch (ClassCastException e) {
                    validQuery = false;
                    break;
                }
            }

            if (!validQuery) {
                return ret;
            }

            Array data = (Array)dataObj;
            JsonQuery jq = new JsonQuery(columns);

            if (data.size() > 0) {
                for (int rowIndex = 0; rowIndex < data.size(); rowIndex++) {
                    Object rowObj = data.get(rowIndex);
                    // One row that is not an array stops the conversion, and the plain struct is
                    // returned. Rows added before it are discarded along with jq.
                    if (!(rowObj instanceof Array)) {
                        validQuery = false;
                        break;
                    }

                    Object[] row = ((Array)rowObj).toArray();
                    jq.addDataRow(row);
                }
            }

            if (validQuery) {
                ret = jq;
            }

            return ret;
        }
        else if (keys.size() == 3) {
            int rowCount = 0;
            Object rowCountObj = s.get(QUERY_ROWCOUNT_STR);
            if (rowCountObj == null || !(rowCountObj instanceof Number)) {
                return ret;
            }
            else {
                // ROWCOUNT arrives as a Double from parseNumber. intValue drops any fraction, so
                // 2.0 becomes 2.
                rowCount = ((Number)rowCountObj).intValue();
                if (rowCount < 0) {
                    return ret;
                }
            }

            Object columnsObj = s.get(QUERY_COLUMNS_STR);
            if (columnsObj == null || !(columnsObj instanceof Array)) {
                return ret;
            }

            boolean validQuery = true;
            Array columnsArray = (Array)columnsObj;
            String[] columns = new String[columnsArray.size()];
            for (int i = 0; i < columnsArray.size(); i++) {
                try {
                    columns[i] = (String)columnsArray.get(i);
                }
                catch (ClassCastException e) {
                    validQuery = false;
                    break;
                }
            }

            if (!validQuery) {
                return ret;
            }

            Object dataObj = s.get(QUERY_DATA_STR);
            if (dataObj == null || !(dataObj instanceof Struct)) {
                return ret;
            }

            Struct data = (Struct)dataObj;
            Set dataKeys = data.keySet();
            // DATA must have exactly one key per listed column and include every column name.
            if (dataKeys.size() != columnsArray.size() || !dataKeys.containsAll(columnsArray)) {
                return ret;
            }

            Collection dataValues = data.values();
            for (Iterator dataValuesItr = dataValues.iterator(); dataValuesItr.hasNext();) {
                Object dataValue = dataValuesItr.next();
                if (!(dataValue instanceof Array)) {
                    validQuery = false;
                    break;
                }
                else if (((Array)dataValue).size() != rowCount) {
                    validQuery = false;
                    break;
                }
            }

            if (!validQuery) {
                return ret;
            }

            JsonQuery jq = new JsonQuery(columns);

            // Turns the column arrays back into rows by taking the same index from each column in
            // COLUMNS order.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Object[] row = new Object[columns.length];
                for (int j = 0; j < columns.length; j++) {
                    Array colData = (Array)data.get(columns[j]);
                    row[j] = colData.get(rowIndex);
                }
                jq.addDataRow(row);
            }

            ret = jq;
            return ret;
        }
        else {
            return ret;
        }
    }

    /**
     * **** Private Static Classes ****
     */

    private static class SerializerState {

        /**
         * Holds settings for one top-level serialize call and is passed down the whole recursion.
         */
        boolean serializeQueryByColumn = false;
        SimpleDateFormat dateFormatter;

        public SerializerState() {
        }

        /**
         * Creates the formatter lazily and reuses it for every date in the same call. Because
         * SimpleDateFormat keeps mutable state, it is not shared between calls.
         */
        public SimpleDateFormat getDateFormatter() {
            if (dateFormatter == null) {
                dateFormatter = new SimpleDateFormat(JSONUtils.JS_DATE_FORMAT);
            }

            return dateFormatter;
        }
    }

    private static class ParserState {

        /**
         * Reads the trimmed input as a char array, with offset as the cursor index of the current
         * char.
         */
        char[] json;
        int offset = 0;
        /**
         * When false, the readers check syntax but return null instead of building values.
         */
        boolean construct;
        boolean strictTypes;
        ByteBuffer bb;

        ParserState(String s, boolean construct, boolean strictTypes) {
            this.json = s.toCharArray();
            this.construct = construct;
            this.strictTypes = strictTypes;
        }

        /**
         * Reading past the end raises JSONParseOverflowException, which is how truncated input is
         * reported.
         */
        public char currentChar() {
            if (offset >= json.length) {
                throw new JSONParseOverflowException();
            }

            return json[offset];
        }

        /**
         * Has no bounds check of its own, so callers must check offset + 1 first.
         */
        public char nextChar() {
            return json[offset + 1];
        }

        public boolean isComplete() {
            return offset >= json.length;
        }

        /**
         * The default step throws on reaching the end. It is used wherever more input must follow.
         */
        public void incrementOffset() {
            incrementOffset(1, true);
        }

        public void incrementOffset(int incr) {
            incrementOffset(incr, true);
        }

        /**
         * The non-throwing form is used after the final char of a value, which may also be the
         * final char of the input.
         */
        public void incrementOffset(boolean throwOnOverflow) {
            incrementOffset(1, throwOnOverflow);
        }

        public void incrementOffset(int incr, boolean throwOnOverflow) {
            offset += incr;
            if (offset >= json.length && throwOnOverflow) {
                throw new JSONParseOverflowException();
            }
        }

        /**
         * Clearing resets the position to 0, so each escape writes its two bytes at indexes 0 and
         * 1, which getChar(0) then reads.
         */
        public ByteBuffer getByteBuffer() {
            if (bb == null) {
                bb = ByteBuffer.allocate(4);
            }
            else {
                bb.clear();
            }
            return bb;
        }
    }

    /**
     * A QueryTable that starts with zero rows and the given column names. Rows are added one at a
     * time through addDataRow.
     */
    private static class JsonQuery extends QueryTable {

        public JsonQuery(String[] cols) {
            super(0, cols);
        }

        public void addDataRow(Object[] data) {
            this.addRow(data);
        }
    }

    /**
     * **** Exception Classes ****
     */

    public static class JSONParseException extends ApplicationException {

        /**
         * The full input text, kept so error reporting can show the context around the failure.
         */
        public String json;
        public int offset;
        public char character;

        protected JSONParseException() {
            super();
        }

        public JSONParseException(ParserState state) {
            json = new String(state.json);
            // Stored as a 1-based position, so a failure at index 4 reports 5.
            offset = state.offset + 1;
            character = state.currentChar();
        }

        public JSONParseException(ParserState state, Throwable e) {
            super(e);
            json = new String(state.json);
            offset = state.offset + 1;
            character = state.currentChar();
        }
    }

    /**
     * Uses the no-argument constructor, so it records no text, offset or character.
     */
    public static class JSONParseOverflowException extends JSONParseException {

        public JSONParseOverflowException() {
            super();
        }
    }

    public static class JSONParseInvalidUnicodeSequenceException extends JSONParseException {

        public JSONParseInvalidUnicodeSequenceException(ParserState state, Throwable e) {
            super(state, e);
        }
    }

    public static class JSONParseInvalidCharException extends JSONParseException {

        /**
         * The single char the parser needed at the failing position, such as the quote that starts
         * a key or the ':' after it.
         */
        public char expected;

        public JSONParseInvalidCharException(ParserState state, char expected) {
            super(state);
            this.expected = expected;
        }
    }

    public static class JSONParseInvalidCharsException extends JSONParseException {

        /**
         * The two chars that could validly come next after an element, a comma or the matching
         * closing bracket.
         */
        public char expectedOne;
        public char expectedTwo;

        public JSONParseInvalidCharsException(ParserState state, char expectedOne, char expectedTwo) {
            super(state);
            this.expectedOne = expectedOne;
            this.expectedTwo = expectedTwo;
        }
    }

    /**
     * Thrown when the input cannot be cast to a string, before any parsing starts.
     */
    public static class JSONParseInvalidTypeException extends JSONParseException {
    }

    /**
     * Thrown when a byte array is serialized.
     */
    public static class JSONSerializeBinaryException extends ApplicationException {
    }

    public static class JSONSerializeComplexJavaException extends ApplicationException {

        /**
         * Wraps the failure that happened while serializing a value inside a StructBean.
         */
        public JSONSerializeComplexJavaException(Exception e) {
            super(e);
        }
    }
}
