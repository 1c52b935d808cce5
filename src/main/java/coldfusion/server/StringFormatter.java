/*
 * Escapes text for HTML, XML and JavaScript, and writes values out as JavaScript statements; as a
 * ValueFormatter it only turns a setting into its string form. Each escape method walks the input
 * one char at a time into a StringBuilder and returns "" for null. scriptFormat walks nested maps,
 * queries, collections and arrays through assign and assignMember, which call each other
 * recursively and share a counter for temporary variable names, while literal writes the leaf
 * values.
 */
package coldfusion.server;

import coldfusion.sql.imq.imqTable;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Formatter of string settings, and the text formatting behind the CFML functions
 * HTMLEditFormat, HTMLCodeFormat, ParagraphFormat, XMLFormat and JSStringFormat and the
 * JavaScript output of cfwddx.
 */
public class StringFormatter implements ValueFormatter
{
    /**
     * Null stays null and any other value becomes its toString, so parse never throws the
     * IllegalArgumentException the interface allows.
     */
    public Object parse(Object value)
    {
        return value == null ? null : value.toString();
    }

    /**
     * Escapes &amp;, &lt;, &gt; and the double quote. Versions other than 2.0 (3.2, -1 for the
     * latest) also write characters above 127 as numeric references.
     */
    public static String htmlEditFormat(String html, double version)
    {
        if (html == null)
            return "";
        // Only version 2.0 leaves non-ASCII characters as they are; with 3.2 or -1, "é" (233) is
        // written as "&#233;".
        boolean escapeHigh = version != 2.0;
        StringBuilder sb = new StringBuilder(html.length() + 16);
        for (int i = 0; i < html.length(); i++)
        {
            char c = html.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (escapeHigh && c > 127)
                    {
                        // codePointAt joins a surrogate pair into one code point, so U+1F600 gives
                        // a single "&#128512;" rather than two references; the next line then
                        // skips the low surrogate.
                        int cp = html.codePointAt(i);
                        sb.append("&#").append(cp).append(';');
                        i += Character.charCount(cp) - 1;
                    }
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The escaped text without carriage returns, inside a pre element.
     */
    public static String htmlCodeFormat(String html, double version)
    {
        // Carriage returns are dropped before escaping so Windows line ends give one line break
        // inside pre; null yields "<pre></pre>".
        String text = html == null ? "" : html.replace("\r", "");
        return "<pre>" + htmlEditFormat(text, version) + "</pre>";
    }

    /**
     * Single line breaks become spaces; each blank line (a double line break) starts a new
     * paragraph, marked with a P tag.
     */
    public static String paragraphFormat(String string)
    {
        if (string == null)
            return "";
        // CRLF must be folded before a lone CR, otherwise "\r\n" would become "\n\n" and count as
        // a paragraph break; afterwards each line break is exactly one "\n".
        String text = string.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                int j = i;
                while (j < text.length() && text.charAt(j) == '\n')
                    j++;
                // A whole run of line breaks counts once: "a\nb" gives "a b", while "a\n\nb" and
                // "a\n\n\nb" both give "a\r\n<P>\r\nb".
                if (j - i >= 2)
                    sb.append("\r\n<P>\r\n");
                else
                    sb.append(' ');
                i = j;
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the five XML special characters, and writes control characters other than tab,
     * line feed and carriage return as numeric references.
     */
    public static String xmlFormat(String string)
    {
        if (string == null)
            return "";
        StringBuilder sb = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    // The reference is unpadded hex, so char 1 becomes "&#x1;" and char 31
                    // "&#x1f;".
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                        sb.append("&#x").append(Integer.toHexString(c)).append(';');
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the text for use inside a single- or double-quoted JavaScript string.
     */
    public static String jsStringFormat(String string)
    {
        if (string == null)
            return "";
        StringBuilder sb = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '/':
                    // keeps "</script>" inside a string from ending a script block
                    if (i > 0 && string.charAt(i - 1) == '<')
                        sb.append("\\/");
                    else
                        sb.append(c);
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        appendUnicodeEscape(sb, c);
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * JavaScript statements that assign the value to the variable varName: structures become
     * Objects, arrays and lists Arrays, queries WddxRecordsets, dates Dates, booleans and numbers
     * literals, and everything else a string. lowerCaseKeys writes structure keys and query
     * column names in lower case; declare starts the first statement with "var ".
     */
    public static String scriptFormat(Object value, String varName, boolean lowerCaseKeys, boolean declare)
    {
        StringBuilder sb = new StringBuilder(256);
        // Only the first statement gets "var"; nested temporaries such as _t0 are never declared.
        if (declare)
            sb.append("var ");
        // A one-element array passes the temporary-name counter by reference through the
        // recursion, so every _tN in one output is distinct; for a map with A=1 then B=[true],
        // lowerCaseKeys on and target x, the output is x=new Object();x["a"]=1;_t0=new
        // Array();_t0[0]=true;x["b"]=_t0;_t0=null;
        int[] temp = new int[1];
        assign(sb, varName, value, lowerCaseKeys, temp);
        return sb.toString();
    }

    private static void assign(StringBuilder sb, String target, Object value, boolean lowerCaseKeys, int[] temp)
    {
        if (value instanceof Map)
        {
            sb.append(target).append("=new Object();");
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                // A null key is written as the string "null".
                String key = String.valueOf(e.getKey());
                if (lowerCaseKeys)
                    key = key.toLowerCase();
                assignMember(sb, target + "[\"" + jsStringFormat(key) + "\"]", e.getValue(), lowerCaseKeys, temp);
            }
        }
        else if (value instanceof imqTable)
        {
            imqTable table = (imqTable) value;
            // Each column becomes its own temporary Array, filled row by row and then attached to
            // the recordset under the column name, after which the temporary is cleared.
            String[] columns = table.getColumnNames();
            int rows = table.getRowCount();
            sb.append(target).append("=new WddxRecordset();");
            for (int c = 0; c < columns.length; c++)
            {
                String column = "_t" + (temp[0]++);
                sb.append(column).append("=new Array();");
                // getField is called with row and column counted from 1, while the JavaScript
                // array index counts from 0: row 1 of the first column goes to _tN[0].
                for (int r = 1; r <= rows; r++)
                    assignMember(sb, column + "[" + (r - 1) + "]", table.getField(r, c + 1), lowerCaseKeys, temp);
                String name = lowerCaseKeys ? columns[c].toLowerCase() : columns[c];
                sb.append(target).append("[\"").append(jsStringFormat(name)).append("\"]=").append(column).append(';');
                sb.append(column).append("=null;");
            }
        }
        else if (value instanceof Collection || (value != null && value.getClass().isArray()))
        {
            sb.append(target).append("=new Array();");
            int i = 0;
            if (value instanceof Collection)
            {
                Iterator it = ((Collection) value).iterator();
                while (it.hasNext())
                    assignMember(sb, target + "[" + (i++) + "]", it.next(), lowerCaseKeys, temp);
            }
            else
            {
                // Arrays of primitives are read through reflection, which boxes each element so
                // literal can format it.
                int n = Array.getLength(value);
                for (; i < n; i++)
                    assignMember(sb, target + "[" + i + "]", Array.get(value, i), lowerCaseKeys, temp);
            }
        }
        else
        {
            // Null, booleans, numbers, dates and anything else become a single literal assignment.
            sb.append(target).append('=').append(literal(value)).append(';');
        }
    }

    // Nested structures and arrays are built in a temporary variable, then assigned.
    private static void assignMember(StringBuilder sb, String target, Object value, boolean lowerCaseKeys, int[] temp)
    {
        // The test must match the container branches of assign; a container type added there but
        // not here would be written as its quoted toString.
        if (value instanceof Map || value instanceof imqTable || value instanceof Collection
                || (value != null && value.getClass().isArray()))
        {
            String t = "_t" + (temp[0]++);
            assign(sb, t, value, lowerCaseKeys, temp);
            sb.append(target).append('=').append(t).append(';');
            sb.append(t).append("=null;");
        }
        else
        {
            sb.append(target).append('=').append(literal(value)).append(';');
        }
    }

    private static String literal(Object value)
    {
        if (value == null)
            return "null";
        if (value instanceof Boolean)
            return value.toString();
        if (value instanceof Number)
        {
            double d = ((Number) value).doubleValue();
            // NaN and the infinities are written as quoted strings, e.g. "NaN" and "Infinity".
            if (Double.isNaN(d) || Double.isInfinite(d))
                return "\"" + value + "\"";
            // Whole numbers below 1e15 in magnitude lose their fraction: 3.0 gives "3", while 2.5
            // gives "2.5" and 1e20 gives "1.0E20" through Double.toString.
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
            return Double.toString(d);
        }
        if (value instanceof Date)
        {
            // The fields come from a Calendar in the JVM's default time zone and milliseconds are
            // dropped; Calendar months count from 0 like JavaScript's, so 15 March is written with
            // month 2.
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            return "new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + ","
                    + cal.get(Calendar.DAY_OF_MONTH) + "," + cal.get(Calendar.HOUR_OF_DAY) + ","
                    + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + ")";
        }
        // Any other object, strings included, becomes its escaped toString in double quotes.
        return "\"" + jsStringFormat(value.toString()) + "\"";
    }

    private static void appendUnicodeEscape(StringBuilder sb, char c)
    {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int i = hex.length(); i < 4; i++)
            sb.append('0');
        sb.append(hex);
    }
}
