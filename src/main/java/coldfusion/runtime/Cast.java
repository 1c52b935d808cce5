/*
 * Converts CFML values between the loose forms the runtime uses: boxed values, strings, booleans,
 * the numeric types, dates, binary, structs, arrays and any requested Java class. Most conversions
 * funnel into a few central readers (_double for numbers, _String for text, _Date for dates), and
 * _cast dispatches on the target class to them. The compile-time half, assignable and
 * findCastMethod, chooses which public one-argument method turns one static type into another,
 * from a lazily built list of those methods. Failures throw the conversion exceptions at the end,
 * whose messages quote a string value and describe any other value by kind.
 */
package coldfusion.runtime;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The loose conversions of CFML values. Numbers are doubles, booleans may be written as
 * yes/no/true/false or as numbers, dates are OleDateTime values (or day counts from 1899-12-30),
 * binary is byte[], arrays are Array (a Vector) and structs are Maps.
 *
 * The one-argument methods whose names start with '_' also form the table that findCastMethod
 * searches when the compiler converts one static type to another.
 */
public final class Cast {

    private Cast() {
    }

    // ---------------------------------------------------------------- Object (boxing)

    public static Object _Object(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Object _Object(int i) {
        return Integer.valueOf(i);
    }

    public static Object _Object(long l) {
        return Long.valueOf(l);
    }

    public static Object _Object(double d) {
        return Double.valueOf(d);
    }

    public static Object _Object(char c) {
        return Character.valueOf(c);
    }

    // ---------------------------------------------------------------- String

    public static String _String(Object o) {
        // Null reads as the empty string.
        if (o == null) {
            return "";
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof Double) {
            return _String(((Double) o).doubleValue());
        }
        // A Float is reparsed from its own text so the digits shown match it: 0.1f gives "0.1",
        // where widening to double would give 0.10000000149011612.
        if (o instanceof Float) {
            return _String(Double.parseDouble(o.toString()));
        }
        // toPlainString keeps large or small BigDecimals free of an exponent, e.g. 1E+3 prints as
        // "1000".
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        if (o instanceof Number) {
            return o.toString();
        }
        if (o instanceof Boolean) {
            return _String(((Boolean) o).booleanValue());
        }
        // OleDateTime and the java.sql date types keep their own toString; any other Date is
        // wrapped in an OleDateTime first so it prints the same way.
        if (o instanceof Date) {
            if (o instanceof OleDateTime || o instanceof java.sql.Timestamp || o instanceof java.sql.Date
                    || o instanceof java.sql.Time) {
                return o.toString();
            }
            return new OleDateTime((Date) o).toString();
        }
        if (o instanceof Character) {
            return o.toString();
        }
        if (o instanceof char[]) {
            return new String((char[]) o);
        }
        if (o instanceof StringBuffer || o instanceof StringBuilder) {
            return o.toString();
        }
        // Binary and complex values (structs, arrays, queries, functions, exceptions, Java arrays)
        // have no string form and throw.
        if (o instanceof byte[]) {
            throw new ValueConversionException(o, "String");
        }
        if (isComplex(o)) {
            throw new ValueConversionException(o, "String");
        }
        return o.toString();
    }

    /**
     * Whole numbers below 1e15 print without a fraction; other values are rounded to 12
     * significant digits, e.g. 1/3 gives "0.333333333333".
     */
    public static String _String(double d) {
        // Whole numbers below 1e15 in size print as integers, e.g. 42.0 gives "42"; the round trip
        // through long is exact only for whole values in that range.
        if (d == (long) d && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        // NaN and the infinities never pass the whole-number test above, and print as Java does:
        // "NaN", "Infinity", "-Infinity".
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        // The exact binary value is rounded to 12 significant digits and trailing zeros are
        // dropped, so 0.1 + 0.2 gives 0.3 rather than 0.30000000000000004.
        BigDecimal bd = new BigDecimal(d).round(new MathContext(12)).stripTrailingZeros();
        double a = Math.abs(d);
        // Values from 1e-5 up to below 1e15 print without an exponent, e.g. 2.5 gives "2.5" and
        // 0.00012 gives "0.00012".
        if (a >= 1e-5 && a < 1e15) {
            return bd.toPlainString();
        }
        // Otherwise scientific form is built from the digits and scale. 1.5e-7 rounds to unscaled
        // 15 with scale 8, so the exponent is 2 - 1 - 8 = -7 and the text is "1.5E-7"; 1e20 has
        // unscaled 1 and scale -20, giving "1.0E+20".
        String unscaled = bd.unscaledValue().abs().toString();
        int exponent = unscaled.length() - 1 - bd.scale();
        StringBuilder sb = new StringBuilder();
        if (bd.signum() < 0) {
            sb.append('-');
        }
        sb.append(unscaled.charAt(0)).append('.');
        // A single digit still gets ".0", so the mantissa always shows a fraction.
        sb.append(unscaled.length() > 1 ? unscaled.substring(1) : "0");
        sb.append('E').append(exponent < 0 ? '-' : '+').append(Math.abs(exponent));
        return sb.toString();
    }

    public static String _String(int i) {
        return Integer.toString(i);
    }

    public static String _String(long l) {
        return Long.toString(l);
    }

    public static String _String(boolean b) {
        // CFML prints booleans as YES and NO, not true and false.
        return b ? "YES" : "NO";
    }

    public static String _String(char c) {
        return String.valueOf(c);
    }

    // ---------------------------------------------------------------- boolean

    public static boolean _boolean(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof String) {
            return _boolean((String) o);
        }
        if (o instanceof Number) {
            // Any nonzero number is true, fractions such as 0.5 included.
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof Character || o instanceof StringBuffer || o instanceof StringBuilder) {
            return _boolean(o.toString());
        }
        // Null is reported as a failed conversion of empty text rather than as a
        // NullPointerException.
        if (o == null) {
            throw new BooleanStringConversionException("");
        }
        // Dates are rejected here, although _double accepts them as day counts.
        if (isComplex(o) || o instanceof byte[] || o instanceof Date) {
            throw new ValueConversionException(o, "boolean");
        }
        return _boolean(o.toString());
    }

    public static boolean _boolean(String s) {
        if (s == null) {
            throw new BooleanStringConversionException("");
        }
        // Whitespace is trimmed and the words compare without case, so " Yes " is true. Numeric
        // text is then true when nonzero: "0.0" is false and "-2" is true. The exception keeps the
        // untrimmed text.
        String t = s.trim();
        if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false")) {
            return false;
        }
        Double d = CFDouble.tryParse(t);
        if (d != null) {
            return d.doubleValue() != 0;
        }
        throw new BooleanStringConversionException(s);
    }

    public static boolean _boolean(double d) {
        return d != 0;
    }

    // ---------------------------------------------------------------- double

    public static double _double(Object o) {
        if (o instanceof Number) {
            if (o instanceof Float) {
                // As in _String, a Float goes through its text, so 0.1f becomes exactly 0.1 as a
                // double.
                return Double.parseDouble(o.toString());
            }
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            return _double((String) o);
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? 1 : 0;
        }
        if (o instanceof Date) {
            return OleDateTime.toOleDays((Date) o);
        }
        if (o instanceof Character || o instanceof StringBuffer || o instanceof StringBuilder) {
            return _double(o.toString());
        }
        if (o == null) {
            throw new NumberConversionException("");
        }
        if (isComplex(o) || o instanceof byte[]) {
            throw new ValueConversionException(o, "number");
        }
        return _double(o.toString());
    }

    public static double _double(String s) {
        return _double(s, true);
    }

    /**
     * A numeric string. When loose, yes/no/true/false give 1 and 0, and a date string gives its
     * day count from 1899-12-30; otherwise only the number itself is read.
     */
    public static double _double(String s, boolean loose) {
        if (s == null) {
            throw new NumberConversionException("");
        }
        // Strict numeric text is tried first in both modes; CFDouble.tryParse trims on its own, so
        // " 12 " gives 12.
        Double d = CFDouble.tryParse(s);
        if (d != null) {
            return d.doubleValue();
        }
        String t = s.trim();
        // Strict mode stops here, so "yes" or a date string fails.
        if (!loose) {
            throw new NumberConversionException(s);
        }
        if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true")) {
            return 1;
        }
        if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false")) {
            return 0;
        }
        if (t.length() > 0) {
            OleDateTime date = CFDateTimeParser.parseDateTime(t);
            if (date != null) {
                return date.toDouble();
            }
        }
        throw new NumberConversionException(s);
    }

    public static double _double(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Narrowing to float rounds to the nearest float; a double too large for float becomes float
     * infinity rather than throwing.
     */
    public static float _float(Object o) {
        return (float) _double(o);
    }

    public static float _float(double d) {
        return (float) d;
    }

    // ---------------------------------------------------------------- integral types

    public static int _int(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        // Short and Byte fit int exactly and Long goes through the range check; anything else is
        // read as a double and rounded.
        if (o instanceof Short || o instanceof Byte) {
            return ((Number) o).intValue();
        }
        if (o instanceof Long) {
            return _int(((Long) o).longValue());
        }
        return _int(_double(o));
    }

    /** Fractions are rounded half up; values outside the int range are rejected. */
    public static int _int(double d) {
        // The bounds lie half a unit outside the int range so that values rounding to a valid int
        // pass: 2147483647.4 gives 2147483647, while 2147483647.5 throws. Rounding is floor(d +
        // 0.5), so 2.5 gives 3 and -2.5 gives -2.
        if (Double.isNaN(d) || d >= Integer.MAX_VALUE + 0.5 || d < Integer.MIN_VALUE - 0.5) {
            throw new IntegerConversionException(_String(d));
        }
        return (int) Math.floor(d + 0.5);
    }

    public static int _int(long l) {
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            throw new IntegerConversionException(Long.toString(l));
        }
        return (int) l;
    }

    /**
     * Text is read loosely, so "yes" gives 1 and "2.5" gives 3.
     */
    public static int _int(String s) {
        return _int(_double(s));
    }

    public static int _int(boolean b) {
        return b ? 1 : 0;
    }

    public static long _long(Object o) {
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte
                || o instanceof BigInteger) {
            return ((Number) o).longValue();
        }
        if (o instanceof String) {
            String t = ((String) o).trim();
            // Trimmed text of 1 to 18 characters cannot exceed the long range, so it is first
            // tried as an exact integer. This keeps digits a double would lose:
            // "123456789012345679" stays exact, while its double is 123456789012345680. Longer
            // text, fractions and exponents go through the double reading.
            if (t.length() > 0 && t.length() < 19) {
                try {
                    return Long.parseLong(t.charAt(0) == '+' ? t.substring(1) : t);
                } catch (NumberFormatException e) {
                    // not a plain integer; read as a double below
                }
            }
        }
        return _long(_double(o));
    }

    public static long _long(double d) {
        // 9.223372036854776E18 is 2 to the 63rd, the first double beyond Long.MAX_VALUE; anything
        // at or above it, or below its negative, throws. Fractions round half up as in _int.
        if (Double.isNaN(d) || d >= 9.223372036854776E18 || d < -9.223372036854776E18) {
            throw new IntegerConversionException(_String(d));
        }
        return (long) Math.floor(d + 0.5);
    }

    public static long _long(String s) {
        // The Object overload is called so a string gets the exact integer attempt.
        return _long((Object) s);
    }

    public static long _long(boolean b) {
        return b ? 1L : 0L;
    }

    public static short _short(Object o) {
        int i = _int(o);
        // The range is checked after rounding to int, so 32767.4 passes as 32767 and 32767.5
        // throws.
        if (i > Short.MAX_VALUE || i < Short.MIN_VALUE) {
            throw new IntegerConversionException(Integer.toString(i));
        }
        return (short) i;
    }

    public static byte _byte(Object o) {
        int i = _int(o);
        if (i > Byte.MAX_VALUE || i < Byte.MIN_VALUE) {
            throw new IntegerConversionException(Integer.toString(i));
        }
        return (byte) i;
    }

    /** A one-character string gives that character; a number gives the character with that code. */
    public static char _char(Object o) {
        if (o instanceof Character) {
            return ((Character) o).charValue();
        }
        // A one-character string is taken as that character before any numeric reading, so "5"
        // gives '5', not the character with code 5.
        if (o instanceof String && ((String) o).length() == 1) {
            return ((String) o).charAt(0);
        }
        if (o instanceof Number) {
            // Numbers are rounded by _int and must fit 0 to 65535, e.g. 65 gives 'A'; -1 throws.
            int n = _int(o);
            if (n >= Character.MIN_VALUE && n <= Character.MAX_VALUE) {
                return (char) n;
            }
            throw new ValueConversionException(o, "char");
        }
        // Other values, such as longer strings, are read as numeric text, so "65" gives 'A'.
        String s = _String(o);
        Double d = CFDouble.tryParse(s);
        if (d != null) {
            int i = _int(d.doubleValue());
            if (i >= Character.MIN_VALUE && i <= Character.MAX_VALUE) {
                return (char) i;
            }
        }
        throw new ValueConversionException(o, "char");
    }

    public static BigDecimal _BigDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof BigInteger) {
            return new BigDecimal((BigInteger) o);
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            // Whole boxed numbers keep their exact value through valueOf(long).
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Double || o instanceof Float) {
            // Doubles go through BigDecimal.valueOf, which uses Double.toString, so 0.1 becomes
            // 0.1 and not its full binary expansion.
            return _BigDecimal(_double(o));
        }
        if (o instanceof String) {
            return _BigDecimal((String) o);
        }
        return _BigDecimal(_double(o));
    }

    public static BigDecimal _BigDecimal(String s) {
        // Numeric text is taken digit for digit, so "12345678901234567890.25" keeps every digit
        // instead of passing through a double. Non-numeric text falls to the loose _double
        // reading, so "yes" becomes 1.0. Text the BigDecimal constructor rejects also goes to that
        // reading.
        if (CFDouble.tryParse(s) != null) {
            String t = s.trim();
            try {
                return new BigDecimal(t.charAt(0) == '+' ? t.substring(1) : t);
            } catch (NumberFormatException e) {
                // falls through to the double reading
            }
        }
        return _BigDecimal(_double(s));
    }

    public static BigDecimal _BigDecimal(double d) {
        // NaN and the infinities have no BigDecimal form and are reported as number conversion
        // failures.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberConversionException(Double.toString(d));
        }
        return BigDecimal.valueOf(d);
    }

    // ---------------------------------------------------------------- dates

    public static Date _Date(Object o) {
        // Any Date passes through unchanged, java.sql types included; numbers are read as day
        // counts, and a Calendar gives its time as an OleDateTime.
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof String) {
            return _Date((String) o);
        }
        if (o instanceof Number) {
            return _Date(((Number) o).doubleValue());
        }
        if (o instanceof Calendar) {
            return new OleDateTime(((Calendar) o).getTime());
        }
        if (o instanceof StringBuffer || o instanceof StringBuilder) {
            return _Date(o.toString());
        }
        if (o == null) {
            throw new DateStringConversionException("");
        }
        throw new ValueConversionException(o, "date");
    }

    /** A date/time string, or a number of days from 1899-12-30. */
    public static Date _Date(String s) {
        if (s == null) {
            throw new DateStringConversionException("");
        }
        String t = s.trim();
        if (t.length() > 0) {
            // The date parser is tried first, so text it accepts is never read as a day count;
            // numeric text is taken as days only when the parser returns null.
            OleDateTime d = CFDateTimeParser.parseDateTime(t);
            if (d != null) {
                return d;
            }
            Double n = CFDouble.tryParse(t);
            if (n != null) {
                return _Date(n.doubleValue());
            }
        }
        throw new DateStringConversionException(s);
    }

    public static Date _Date(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new DateStringConversionException(Double.toString(d));
        }
        return OleDateTime.fromOleDays(d);
    }

    // ---------------------------------------------------------------- complex values

    /**
     * Maps pass through. An exception is seen as a struct of its bean properties (message,
     * detail, tagContext, ...), read when asked for.
     */
    public static coldfusion.xml.XmlNodeList _Xml(Object o) {
        // An XML object passes through and a DOM node is wrapped; anything else is read as text
        // and handed to XmlProcessor.parse.
        if (o instanceof coldfusion.xml.XmlNodeList) {
            return (coldfusion.xml.XmlNodeList) o;
        }
        if (o instanceof org.w3c.dom.Node) {
            return new coldfusion.xml.XmlNodeList((org.w3c.dom.Node) o, false);
        }
        return coldfusion.xml.XmlProcessor.parse(_String(o), false);
    }

    public static Map _Map(Object o) {
        if (o instanceof Map) {
            return (Map) o;
        }
        // Exceptions are viewed as structs of their getters through BeanMap, and XML objects
        // through XmlMap; values are read from the object when asked for.
        if (o instanceof Throwable) {
            return new BeanMap(o);
        }
        if (o instanceof coldfusion.xml.XmlNodeList) {
            return new XmlMap((coldfusion.xml.XmlNodeList) o);
        }
        if (o instanceof coldfusion.runtime.java.JavaProxy) {
            // fields and bean properties of a Java object
            return new StructBean(o);
        }
        throw new ValueConversionException(o, "struct");
    }

    public static List _List(Object o) {
        // A Java object is unwrapped first, so a Java List or array inside it is used directly.
        if (o instanceof coldfusion.runtime.java.JavaProxy) {
            o = ((coldfusion.runtime.java.JavaProxy) o).getObject();
        }
        if (o instanceof List) {
            return (List) o;
        }
        if (o instanceof coldfusion.xml.XmlNodeList) {
            // the elements of one name, as an array of XML objects
            coldfusion.xml.XmlNodeList x = (coldfusion.xml.XmlNodeList) o;
            List l = new Array();
            // XML node positions are 1-based, so the loop runs from 1 through getLength.
            for (int i = 1; i <= x.getLength(); i++) {
                l.add(x.getNodeAt(i));
            }
            return l;
        }
        // byte[] and char[] stand for binary and text, not arrays, so they are excluded and throw.
        if (o != null && o.getClass().isArray() && !(o instanceof byte[]) && !(o instanceof char[])) {
            return arrayToCFArray(o);
        }
        throw new ValueConversionException(o, "array");
    }

    public static Array _Array(Object o) {
        if (o instanceof coldfusion.runtime.java.JavaProxy) {
            o = ((coldfusion.runtime.java.JavaProxy) o).getObject();
        }
        if (o instanceof Array) {
            return (Array) o;
        }
        if (o instanceof List) {
            // Another List is copied into a new Array through Array.copy; a non-List Collection is
            // added in its iterator's order.
            return Array.copy((List) o);
        }
        if (o instanceof Collection) {
            Array a = new Array();
            a.addAll((Collection) o);
            return a;
        }
        if (o != null && o.getClass().isArray() && !(o instanceof byte[]) && !(o instanceof char[])) {
            return arrayToCFArray(o);
        }
        throw new ValueConversionException(o, "array");
    }

    /** byte[] passes through; a string is read as Base64. */
    public static byte[] _Binary(Object o) {
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        // A boxed Byte[] is unboxed with null elements read as 0.
        if (o instanceof Byte[]) {
            Byte[] src = (Byte[]) o;
            byte[] b = new byte[src.length];
            for (int i = 0; i < src.length; i++) {
                b[i] = src[i] == null ? 0 : src[i].byteValue();
            }
            return b;
        }
        if (o instanceof ByteBuffer) {
            // duplicate has its own position, so the caller's buffer is left unmoved; only the
            // bytes from position to limit are copied.
            ByteBuffer buf = ((ByteBuffer) o).duplicate();
            byte[] b = new byte[buf.remaining()];
            buf.get(b);
            return b;
        }
        if (o instanceof String) {
            try {
                // The MIME decoder ignores line breaks and other characters outside the Base64
                // alphabet, so wrapped Base64 text decodes; text it still rejects becomes a binary
                // conversion failure.
                return Base64.getMimeDecoder().decode(((String) o).trim());
            } catch (IllegalArgumentException e) {
                throw new ValueConversionException(o, "binary");
            }
        }
        throw new ValueConversionException(o, "binary");
    }

    /**
     * Serves _List and _Array for Java arrays of any element type. The result is a new Array, so
     * later changes to it do not reach the source array.
     */
    private static Array arrayToCFArray(Object javaArray) {
        int n = java.lang.reflect.Array.getLength(javaArray);
        Array a = new Array();
        for (int i = 0; i < n; i++) {
            a.addElement(java.lang.reflect.Array.get(javaArray, i));
        }
        return a;
    }

    // ---------------------------------------------------------------- generic conversion

    /**
     * Converts o to the given class. For a primitive class the boxed value is returned.
     */
    public static Object _cast(Object o, Class to) {
        // A null or Object target leaves the value as it is.
        if (to == null || to == Object.class) {
            return o;
        }
        // Primitive targets return the boxed result. A null value reaches the readers below and
        // throws; e.g. int reports a failed number conversion of empty text.
        if (to.isPrimitive()) {
            if (to == boolean.class) {
                return _boolean(o) ? Boolean.TRUE : Boolean.FALSE;
            }
            if (to == int.class) {
                return Integer.valueOf(_int(o));
            }
            if (to == double.class) {
                return Double.valueOf(_double(o));
            }
            if (to == long.class) {
                return Long.valueOf(_long(o));
            }
            if (to == float.class) {
                return Float.valueOf(_float(o));
            }
            if (to == short.class) {
                return Short.valueOf(_short(o));
            }
            if (to == byte.class) {
                return Byte.valueOf(_byte(o));
            }
            if (to == char.class) {
                return Character.valueOf(_char(o));
            }
            // void is the one primitive left here, and it has no value.
            return null; // void
        }
        // Null passes through for any reference target, and a value already of the target class is
        // returned unchanged.
        if (o == null || to.isInstance(o)) {
            return o;
        }
        if (to == String.class || to == CharSequence.class) {
            return _String(o);
        }
        if (to == Boolean.class) {
            return _boolean(o) ? Boolean.TRUE : Boolean.FALSE;
        }
        if (to == Double.class || to == Number.class) {
            return Double.valueOf(_double(o));
        }
        if (to == Integer.class) {
            return Integer.valueOf(_int(o));
        }
        if (to == Long.class) {
            return Long.valueOf(_long(o));
        }
        if (to == Float.class) {
            return Float.valueOf(_float(o));
        }
        if (to == Short.class) {
            return Short.valueOf(_short(o));
        }
        if (to == Byte.class) {
            return Byte.valueOf(_byte(o));
        }
        if (to == Character.class) {
            return Character.valueOf(_char(o));
        }
        if (to == BigDecimal.class) {
            return _BigDecimal(o);
        }
        // BigInteger goes through BigDecimal and drops any fraction toward zero, so 2.9 gives 2
        // and -2.9 gives -2.
        if (to == BigInteger.class) {
            return _BigDecimal(o).toBigInteger();
        }
        // For a Date class the value is first read by _Date, then rebuilt as the exact class asked
        // for; a Date class not listed here falls through to the exception at the end.
        if (Date.class.isAssignableFrom(to)) {
            Date d = _Date(o);
            if (to.isInstance(d)) {
                return d;
            }
            if (to.isAssignableFrom(OleDateTime.class)) {
                return new OleDateTime(d);
            }
            if (to == OleDate.class) {
                return new OleDate(d);
            }
            if (to == OleTime.class) {
                return new OleTime(d);
            }
            if (to == java.sql.Timestamp.class) {
                return new java.sql.Timestamp(d.getTime());
            }
            if (to == java.sql.Date.class) {
                return new java.sql.Date(d.getTime());
            }
            if (to == java.sql.Time.class) {
                return new java.sql.Time(d.getTime());
            }
        } else if (to == Calendar.class) {
            // The Calendar comes from Calendar.getInstance, in the default time zone and locale,
            // and is set to the date.
            Calendar c = Calendar.getInstance();
            c.setTime(_Date(o));
            return c;
        } else if (to == byte[].class) {
            return _Binary(o);
        } else if (to == char[].class) {
            return _String(o).toCharArray();
        } else if (to.isArray()) {
            return toJavaArray(to.getComponentType(), _List(o));
        } else if (Collection.class.isAssignableFrom(to) && to.isAssignableFrom(Array.class)) {
            return _Array(o);
        } else if (Map.class.isAssignableFrom(to)) {
            Map m = _Map(o);
            if (to.isInstance(m)) {
                return m;
            }
            // A Map of another kind is copied into a new Struct when the target can hold one;
            // otherwise the exception below follows.
            if (to.isAssignableFrom(Struct.class)) {
                Struct s = new Struct();
                s.putAll(m);
                return s;
            }
        }
        throw new ValueConversionException(o, to.getName());
    }

    /**
     * Builds a Java array of the named element type ("int", "string", "java.lang.String",
     * "int[]" for an array of arrays, ...) from the list's elements.
     */
    public static Object toJavaArray(String type, List list) {
        return toJavaArray(javaType(type), list);
    }

    public static Object toJavaArray(Class componentType, List list) {
        int n = list.size();
        Object result = java.lang.reflect.Array.newInstance(componentType, n);
        for (int i = 0; i < n; i++) {
            Object v = list.get(i);
            // Nested array types recurse on each element, except that a byte[] element of a
            // byte[][] is kept as the binary value it is. For example, type "int[]" with elements
            // [1,2] and [3] gives an int[][] holding {1,2} and {3}.
            if (componentType.isArray() && !(v instanceof byte[] && componentType == byte[].class)) {
                v = (v == null) ? null : toJavaArray(componentType.getComponentType(), _List(v));
            } else {
                // A null element cannot be stored in a primitive array, so it is rejected up front
                // with the element type's name.
                if (v == null && componentType.isPrimitive()) {
                    throw new ValueConversionException(null, componentType.getName());
                }
                v = _cast(v, componentType);
            }
            java.lang.reflect.Array.set(result, i, v);
        }
        return result;
    }

    private static Class javaType(String type) {
        String t = type.trim();
        int dims = 0;
        // Each trailing "[]" adds one dimension: "String[][]" leaves "String" with two dimensions.
        while (t.endsWith("[]")) {
            t = t.substring(0, t.length() - 2).trim();
            dims++;
        }
        Class base;
        // Short names match without regard to case; "integer" is another name for int, and
        // "string", "bigdecimal" and "object" name those classes.
        String lower = t.toLowerCase(Locale.ENGLISH);
        if (lower.equals("int") || lower.equals("integer")) {
            base = int.class;
        } else if (lower.equals("long")) {
            base = long.class;
        } else if (lower.equals("double")) {
            base = double.class;
        } else if (lower.equals("float")) {
            base = float.class;
        } else if (lower.equals("short")) {
            base = short.class;
        } else if (lower.equals("byte")) {
            base = byte.class;
        } else if (lower.equals("char")) {
            base = char.class;
        } else if (lower.equals("boolean")) {
            base = boolean.class;
        } else if (lower.equals("string")) {
            base = String.class;
        } else if (lower.equals("bigdecimal")) {
            base = BigDecimal.class;
        } else if (lower.equals("object")) {
            base = Object.class;
        } else {
            // Other names are loaded as full class names, first through Cast's own class loader,
            // then, without initializing the class, through the thread's context class loader.
            try {
                base = Class.forName(t);
            } catch (ClassNotFoundException e) {
                try {
                    base = Class.forName(t, false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e2) {
                    throw new ValueConversionException(type, "Java type");
                } catch (RuntimeException e2) {
                    throw new ValueConversionException(type, "Java type");
                }
            }
        }
        if (dims == 0) {
            return base;
        }
        // An empty array of the wanted depth is made only for its class, e.g. String[][] for base
        // String and two dimensions.
        return java.lang.reflect.Array.newInstance(base, new int[dims]).getClass();
    }

    // ---------------------------------------------------------------- compile-time support

    /**
     * True when a value of type from can be used as type to without a Cast method: identity, the
     * JVM's widening primitive conversions, or a reference assignment.
     */
    public static boolean assignable(Class to, Class from) {
        if (to == from) {
            return true;
        }
        if (to == null || from == null) {
            return false;
        }
        if (!to.isPrimitive() && !from.isPrimitive()) {
            return to.isAssignableFrom(from);
        }
        // A primitive and a reference type never match here; converting between them needs a Cast
        // method.
        if (!to.isPrimitive() || !from.isPrimitive()) {
            return false;
        }
        // These are the JVM's widening primitive conversions: boolean widens to nothing, and byte
        // does not widen to char.
        if (from == byte.class) {
            return to == short.class || to == int.class || to == long.class || to == float.class
                    || to == double.class;
        }
        if (from == short.class || from == char.class) {
            return to == int.class || to == long.class || to == float.class || to == double.class;
        }
        if (from == int.class) {
            return to == long.class || to == float.class || to == double.class;
        }
        if (from == long.class) {
            return to == float.class || to == double.class;
        }
        if (from == float.class) {
            return to == double.class;
        }
        return false;
    }

    /**
     * Filled on first use. Concurrent first calls may each build the list, and each finds the same
     * methods.
     */
    private static volatile Method[] castMethods;

    private static Method[] castMethods() {
        Method[] result = castMethods;
        if (result == null) {
            List found = new ArrayList();
            Method[] all = Cast.class.getMethods();
            for (int i = 0; i < all.length; i++) {
                Method m = all[i];
                int mod = m.getModifiers();
                // Only Cast's own public static methods that start with '_', take one argument and
                // return a value are kept, _cast excluded.
                if (m.getDeclaringClass() == Cast.class && Modifier.isStatic(mod) && Modifier.isPublic(mod)
                        && m.getName().startsWith("_") && !m.getName().equals("_cast")
                        && m.getParameterTypes().length == 1 && m.getReturnType() != void.class) {
                    found.add(m);
                }
            }
            result = (Method[]) found.toArray(new Method[found.size()]);
            castMethods = result;
        }
        return result;
    }

    /**
     * The Cast method returning exactly type to whose parameter takes a from value directly (same
     * type, a widening primitive conversion, or a reference supertype), the most specific one
     * first. Null when there is none.
     */
    public static Method findCastMethod(Class to, Class from) {
        Method best = null;
        Method[] methods = castMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Only methods returning exactly the target type qualify; a parameter equal to from
            // wins at once.
            if (m.getReturnType() != to) {
                continue;
            }
            Class p = m.getParameterTypes()[0];
            if (p == from) {
                return m;
            }
            if (!accepts(p, from)) {
                continue;
            }
            // A candidate replaces the best when its parameter is assignable to the best's, i.e.
            // is narrower, so the narrowest accepted parameter is kept. For to String and from
            // byte, _String(int) beats _String(long) and _String(double), since byte widens to all
            // three and int to the other two.
            if (best == null || accepts(best.getParameterTypes()[0], p)) {
                best = m;
            }
        }
        return best;
    }

    private static boolean accepts(Class param, Class from) {
        // A primitive never matches a reference parameter or the other way round, so from Integer
        // only the Object-taking methods match.
        if (param.isPrimitive() != from.isPrimitive()) {
            return false;
        }
        return assignable(param, from);
    }

    // ---------------------------------------------------------------- helpers

    static boolean isComplex(Object o) {
        // Complex covers structs, arrays and other collections, queries, functions, exceptions and
        // any Java array, byte[] included.
        return o instanceof Map || o instanceof Collection || o instanceof java.sql.ResultSet
                || o instanceof UDFMethod || o instanceof Throwable
                || (o != null && o.getClass().isArray());
    }

    /**
     * The plain text kept in the exception fields: strings and simple values as their own text,
     * other values by kind, e.g. a Map gives "a struct".
     */
    static String describeValue(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof Map) {
            return "a struct";
        }
        if (o instanceof List) {
            return "an array";
        }
        if (o instanceof java.sql.ResultSet) {
            return "a query";
        }
        if (o instanceof byte[]) {
            return "a binary value";
        }
        if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return _String(o);
        }
        return "a value of type " + o.getClass().getName();
    }

    /** The getters of a bean seen as a read-only map; keys match without regard to case. */
    /** The struct view of an XML object, for a member read after an index: x.a.b[2].XmlText. */
    static final class XmlMap extends AbstractMap {
        private final coldfusion.xml.XmlNodeList xml;

        XmlMap(coldfusion.xml.XmlNodeList xml) {
            this.xml = xml;
        }

        public Object get(Object key) {
            // Each operation goes straight to the XML object, so keys follow its rules.
            return xml.get(key);
        }

        public boolean containsKey(Object key) {
            return xml.containsKey(key);
        }

        public Object put(Object key, Object value) {
            return xml.put(key, value);
        }

        public Object remove(Object key) {
            return xml.remove(key);
        }

        public Set entrySet() {
            // Each call builds a fresh snapshot of the current keys and values; changes made
            // through it do not reach the XML.
            Map entries = new LinkedHashMap();
            for (Iterator it = xml.keySet().iterator(); it.hasNext();) {
                Object k = it.next();
                entries.put(k, xml.get(k));
            }
            return entries.entrySet();
        }
    }

    static final class BeanMap extends AbstractMap {
        private final Object bean;
        private final Map getters = new LinkedHashMap();

        BeanMap(Object bean) {
            this.bean = bean;
            Method[] methods = bean.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                // Only public no-argument instance methods that return a value can be getters.
                if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                        || m.getReturnType() == void.class) {
                    continue;
                }
                String name = m.getName();
                String prop = null;
                // getX gives property x, and isX gives x when it returns a boolean; the first
                // letter is lower-cased, so getTagContext becomes "tagContext". getClass is
                // skipped.
                if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                    prop = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    prop = name.substring(2);
                }
                if (prop != null) {
                    prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
                    // The first method found for a property is kept.
                    if (!getters.containsKey(prop)) {
                        getters.put(prop, m);
                    }
                }
            }
        }

        private Method getter(Object key) {
            if (key == null) {
                return null;
            }
            String k = key.toString();
            // An exact key match is tried before a case-blind scan, so "MESSAGE" still finds
            // "message".
            Method m = (Method) getters.get(k);
            if (m != null) {
                return m;
            }
            for (Iterator it = getters.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (((String) e.getKey()).equalsIgnoreCase(k)) {
                    return (Method) e.getValue();
                }
            }
            return null;
        }

        private Object read(Method m) {
            try {
                // A getter that throws reads as null instead of failing the lookup.
                return m.invoke(bean, new Object[0]);
            } catch (Exception e) {
                return null;
            }
        }

        public Object get(Object key) {
            Method m = getter(key);
            // For an exception with no getter for "type", the type comes from its root cause when
            // it is a RuntimeWrapper, or from the exception itself when that cause is null. A
            // NeoException gives its CFML type and any other its class name, e.g.
            // "java.io.IOException".
            if (m == null && javaType(key)) {
                Object e = bean instanceof coldfusion.util.RuntimeWrapper
                        ? ((coldfusion.util.RuntimeWrapper) bean).getRootCause() : bean;
                return e instanceof NeoException ? ((NeoException) e).getType() : (e == null ? bean : e).getClass().getName();
            }
            Object v = m == null ? null : read(m);
            // A null message or detail on an exception reads as the empty string.
            return v == null && javaText(key) ? "" : v;
        }

        public boolean containsKey(Object key) {
            // type, message and detail count as present on any exception, even without a getter.
            return getter(key) != null || javaType(key) || javaText(key);
        }

        /** A Java exception caught in CFML always has a message and a detail, empty where Java gives none. */
        private boolean javaText(Object key) {
            return bean instanceof Throwable
                    && ("message".equalsIgnoreCase(String.valueOf(key)) || "detail".equalsIgnoreCase(String.valueOf(key)));
        }

        /** A Java exception caught in CFML has its class name for type; a wrapper, its cause's type. */
        private boolean javaType(Object key) {
            return bean instanceof Throwable && "type".equalsIgnoreCase(String.valueOf(key));
        }

        public int size() {
            return getters.size();
        }

        public Set entrySet() {
            return new AbstractSet() {
                public int size() {
                    return getters.size();
                }

                public Iterator iterator() {
                    final Iterator it = getters.entrySet().iterator();
                    return new Iterator() {
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        public Object next() {
                            Map.Entry e = (Map.Entry) it.next();
                            // Each entry calls its getter when the iterator reaches it, so values
                            // reflect the object at that moment; entries are immutable and removal
                            // is refused.
                            return new AbstractMap.SimpleImmutableEntry(e.getKey(), read((Method) e.getValue()));
                        }

                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            };
        }
    }

    // ---------------------------------------------------------------- exceptions

    /** The text of a value for a message: strings quoted, other values described. */
    static String displayValue(Object o) {
        // Strings are quoted in messages, e.g. 'abc'; other values use describeValue.
        if (o instanceof String) {
            return "'" + o + "'";
        }
        return describeValue(o);
    }

    public static class NumberConversionException extends ExpressionException {
        public String source;
        private final String shown;

        public NumberConversionException(Object source) {
            // The public field holds the unquoted description, and shown holds the quoted form
            // used in the message, e.g. for "abc" the message reads: The value 'abc' cannot be
            // converted to a number.
            this.source = describeValue(source);
            this.shown = displayValue(source);
        }

        public String getMessage() {
            return "The value " + shown + " cannot be converted to a number.";
        }

        String shown() {
            return shown;
        }
    }

    public static class IntegerConversionException extends NumberConversionException {
        public IntegerConversionException(Object source) {
            super(source);
        }

        /**
         * Reuses the parent's quoted text through shown().
         */
        public String getMessage() {
            return "The value " + shown() + " cannot be converted to an integer.";
        }
    }

    public static class BooleanStringConversionException extends ExpressionException {
        public String value;
        private final String shown;

        public BooleanStringConversionException(Object value) {
            this.value = describeValue(value);
            this.shown = displayValue(value);
        }

        public String getMessage() {
            return "The value " + shown + " cannot be converted to a boolean.";
        }
    }

    public static class DateStringConversionException extends ExpressionException {
        public String value;
        private final String shown;

        public DateStringConversionException(Object value) {
            this.value = describeValue(value);
            this.shown = displayValue(value);
        }

        public String getMessage() {
            return "The value " + shown + " cannot be converted to a date.";
        }
    }

    /** A value that has no reading as the requested type, such as a struct used as a string. */
    public static class ValueConversionException extends ExpressionException {
        public String value;
        public String type;
        private final String shown;

        /**
         * type is the target's name as given, such as "array", "struct" or a Java class name, and
         * ends the message, so a struct used as a number gives "The value a struct cannot be
         * converted to number."
         */
        public ValueConversionException(Object value, String type) {
            this.value = describeValue(value);
            this.shown = displayValue(value);
            this.type = type;
        }

        public String getMessage() {
            return "The value " + shown + " cannot be converted to " + type + ".";
        }
    }
}
