/*
 * Reads numeric text into doubles with a hand-written scan that accepts only plain decimal
 * notation. parseDouble and isNumber both go through tryParse, which returns null instead of
 * throwing. Double.valueOf is called only after the whole trimmed text has matched, so other forms
 * Java itself would accept never reach it.
 */
package coldfusion.runtime;

/**
 * Strict reading of numeric strings: optional surrounding white space, an optional sign, digits
 * with an optional decimal point, and an optional exponent. Hex, "NaN", "Infinity" and Java type
 * suffixes such as "1d" are not numbers here.
 */
public final class CFDouble {

    private CFDouble() {
    }

    public static double parseDouble(String s) {
        Double d = tryParse(s);
        if (d == null) {
            throw new Cast.NumberConversionException(s);
        }
        return d.doubleValue();
    }

    /** Returns null when s is not a number. */
    public static Double tryParse(String s) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        int start = 0;
        int end = len;
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        if (start == end) {
            return null;
        }
        int i = start;
        char c = s.charAt(i);
        if (c == '+' || c == '-') {
            i++;
        }
        int digits = 0;
        while (i < end && isDigit(s.charAt(i))) {
            i++;
            digits++;
        }
        if (i < end && s.charAt(i) == '.') {
            i++;
            while (i < end && isDigit(s.charAt(i))) {
                i++;
                digits++;
            }
        }
        // A sign or a point alone has no digits and fails, so "-", "." and "+.e5" give null, while
        // ".5" and "5." pass.
        if (digits == 0) {
            return null;
        }
        if (i < end && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            i++;
            if (i < end && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                i++;
            }
            int expDigits = 0;
            while (i < end && isDigit(s.charAt(i))) {
                i++;
                expDigits++;
            }
            // An exponent marker needs at least one digit after its optional sign, so "1e" and
            // "1e+" fail.
            if (expDigits == 0) {
                return null;
            }
        }
        // Anything left over makes the text not a number, such as the "d" of "1d" or the "x" of
        // "0x1F" (whose leading 0 scanned as a digit).
        if (i != end) {
            return null;
        }
        String t = s.substring(start, end);
        // The leading plus is cut before conversion, so a trimmed "+2.5" is handed on as "2.5".
        if (t.charAt(0) == '+') {
            t = t.substring(1);
        }
        try {
            // Overlong exponents such as "1e999" are not rejected by the scan; Double.valueOf
            // returns Infinity for them.
            return Double.valueOf(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isNumber(String s) {
        return tryParse(s) != null;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
