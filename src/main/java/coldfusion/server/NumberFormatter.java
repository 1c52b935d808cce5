package coldfusion.server;

import coldfusion.runtime.Cast;
import coldfusion.runtime.locale.CFLocaleMgr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatter of numeric settings, and the number formatting behind the CFML functions
 * NumberFormat, LSNumberFormat (without a mask) and LSIsNumeric.
 *
 * NumberFormat masks: 9 and _ are digit places, 0 a digit place padded with zero, . the decimal
 * point, , thousands separators, ( ) parentheses around negative numbers, + a sign on every
 * number, - a minus sign or a space, $ (first) a dollar sign, L or C (first) left or centre
 * justification inside the mask's width (right by default), and ^ separates the left and right
 * formatting like the decimal point.
 */
public class NumberFormatter implements ValueFormatter
{
    /**
     * Numbers stay as they are; text becomes an Integer, a Long or a Double.
     */
    public Object parse(Object value)
    {
        if (value == null || value instanceof Number)
            return value;
        if (value instanceof Boolean)
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        String s = value.toString().trim();
        if (s.length() == 0)
            throw new IllegalArgumentException("An empty string is not a number.");
        try
        {
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
            {
                long l = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                    return Integer.valueOf((int) l);
                return Long.valueOf(l);
            }
            return Double.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("\"" + s + "\" is not a number.");
        }
    }

    /**
     * The value rounded to a whole number, with thousands separators: the mask ",".
     */
    public static String format(Object value)
    {
        return format(toDouble(value), ",");
    }

    /**
     * The value rounded to a whole number and grouped the way the locale writes numbers.
     */
    public static String format(Object value, Locale locale)
    {
        NumberFormat nf = NumberFormat.getIntegerInstance(locale == null ? Locale.getDefault() : locale);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setGroupingUsed(true);
        return nf.format(toDouble(value));
    }

    /**
     * Formats the number by a NumberFormat mask. A null or empty mask means ",".
     */
    public static String format(double number, String mask)
    {
        if (mask == null || mask.length() == 0)
            mask = ",";

        char justify = 'R';
        boolean dollar = false;
        int start = 0;
        // justification and currency may both lead the mask, in either order
        while (start < mask.length())
        {
            char c = mask.charAt(start);
            if ((c == 'L' || c == 'l' || c == 'C' || c == 'c') && justify == 'R')
                justify = Character.toUpperCase(c);
            else if (c == '$' && !dollar)
                dollar = true;
            else
                break;
            start++;
        }
        String body = mask.substring(start);

        boolean parens = body.indexOf('(') >= 0 && body.indexOf(')') >= 0;
        boolean plus = body.indexOf('+') >= 0;
        boolean minus = body.indexOf('-') >= 0;
        boolean grouping = body.indexOf(',') >= 0;

        int point = body.indexOf('.');
        if (point < 0)
            point = body.indexOf('^');
        String left = point < 0 ? body : body.substring(0, point);
        String right = point < 0 ? "" : body.substring(point + 1);

        int leftPlaces = 0, leftZeros = 0;
        for (int i = 0; i < left.length(); i++)
        {
            char c = left.charAt(i);
            if (c == '9' || c == '_')
                leftPlaces++;
            else if (c == '0')
            {
                leftPlaces++;
                leftZeros++;
            }
        }
        int decimals = 0;
        for (int i = 0; i < right.length(); i++)
        {
            char c = right.charAt(i);
            if (c == '9' || c == '_' || c == '0')
                decimals++;
        }

        if (Double.isNaN(number) || Double.isInfinite(number))
            return Double.toString(number);
        BigDecimal rounded = BigDecimal.valueOf(Math.abs(number)).setScale(decimals, RoundingMode.HALF_UP);
        boolean negative = number < 0 && rounded.signum() != 0;

        String digits = rounded.toPlainString();
        String intPart = digits;
        String fraction = "";
        int dot = digits.indexOf('.');
        if (dot >= 0)
        {
            intPart = digits.substring(0, dot);
            fraction = digits.substring(dot + 1);
        }
        // a mask with digit places only after the point drops a zero integer part: ".99" -> ".50"
        if (leftPlaces == 0 && point >= 0 && intPart.equals("0"))
            intPart = "";
        while (intPart.length() < leftZeros)
            intPart = "0" + intPart;
        if (grouping)
            intPart = group(intPart);

        StringBuilder core = new StringBuilder(intPart);
        if (point >= 0)
        {
            core.append('.');
            core.append(fraction);
        }

        // the field width counts the digit places, separators and the point of the mask
        int width = 0;
        for (int i = 0; i < body.length(); i++)
        {
            char c = body.charAt(i);
            if (c == '9' || c == '_' || c == '0' || c == ',' || c == '.' || c == '^')
                width++;
        }
        String padded = pad(core.toString(), width, justify);

        StringBuilder result = new StringBuilder(padded.length() + 4);
        if (parens)
            result.append(negative ? '(' : ' ');
        else if (plus)
            result.append(negative ? '-' : '+');
        else if (minus)
            result.append(negative ? '-' : ' ');
        else if (negative)
            result.append('-');
        if (dollar)
            result.append('$');
        result.append(padded);
        if (parens)
            result.append(negative ? ')' : ' ');
        return result.toString();
    }

    /**
     * Whether the value reads as a number in the CFML locale given (a number always does).
     */
    public static boolean isNumeric(Object value, String locale)
    {
        if (value == null)
            return false;
        if (value instanceof Number)
            return true;
        String s = value.toString().trim();
        if (s.length() == 0)
            return false;
        try
        {
            CFLocaleMgr.getMgr().getCFLocale(locale).ParseNumber(s);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static double toDouble(Object value)
    {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value.toString().trim().length() == 0)
            return 0;
        return Cast._double(value);
    }

    private static String group(String digits)
    {
        if (digits.length() <= 3)
            return digits;
        StringBuilder sb = new StringBuilder(digits.length() + digits.length() / 3);
        int first = digits.length() % 3;
        if (first > 0)
            sb.append(digits, 0, first);
        for (int i = first; i < digits.length(); i += 3)
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(digits, i, i + 3);
        }
        return sb.toString();
    }

    private static String pad(String s, int width, char justify)
    {
        int n = width - s.length();
        if (n <= 0)
            return s;
        StringBuilder sb = new StringBuilder(width);
        if (justify == 'L')
        {
            sb.append(s);
            for (int i = 0; i < n; i++)
                sb.append(' ');
        }
        else if (justify == 'C')
        {
            int before = n / 2;
            for (int i = 0; i < before; i++)
                sb.append(' ');
            sb.append(s);
            for (int i = before; i < n; i++)
                sb.append(' ');
        }
        else
        {
            for (int i = 0; i < n; i++)
                sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }
}
