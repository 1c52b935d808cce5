/*
 * Turns dates, times and numbers into text with CFML masks and back, using the java.text data of
 * the locale each instance holds. Date and time masks are walked a character at a time, and
 * repeated letters are grouped into runs that pick one rendering of a field. The words short,
 * medium, long and full hand off to DateFormat instead. ParseDateTime tries a fixed ladder of
 * strict locale formats before the runtime's general parser. IsDate and IsNumeric report whether
 * ParseDateTime or ParseNumber throws.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.OleDateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Locale-dependent formatting and parsing of dates, times and numbers with CFML masks, on top of
 * the locale data of java.text.
 *
 * Date masks: d dd ddd dddd (day, weekday names), m mm mmm mmmm (month), y yy yyyy (year), gg
 * (era), w ww (week of year), or short, medium, long, full. Time masks: h hh (12-hour), H HH
 * (24-hour), m mm, s ss, l (milliseconds), t tt (A/P, AM/PM), or short, medium, long, full. Text in
 * single quotes and other characters are copied as they are.
 *
 * Number masks: _ 9 0 digit places (0 pads with zeros), . the decimal point, , grouping, ( )
 * parentheses for negatives, + and - sign styles, $ the currency symbol, L and C left and center
 * justification (right by default, within the width of the mask).
 */
public abstract class CFLocaleBase {

    protected final Locale locale;

    /**
     * Ordered fullest to shortest, so ParseDateTime tries the longer locale formats before the
     * shorter ones.
     */
    private static final int[] STYLES = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };

    protected CFLocaleBase(Locale locale) {
        this.locale = locale;
    }

    /**
     * True when s is only a number (digits with a sign, grouping in threes and one decimal
     * separator), not a date: "1.234,5" is a number, "14.03.2021" is not.
     */
    public static boolean isNumberOnly(String s) {
        if (s == null) {
            return false;
        }
        String t = s.trim();
        // The first pattern covers grouped integers such as "1.234" or "1 234" with an optional
        // fraction. The second covers plain digits with at most one separator, such as "12,5" or
        // ".5", and either may end in a trailing minus. "14.03.2021" fails both, because "03" is
        // not a three-digit group and the second pattern allows only one separator.
        return t.matches("[+-]?\\s*[0-9]{1,3}([.,' ][0-9]{3})*([.,][0-9]*)?-?")
                || t.matches("[+-]?\\s*([0-9]+[.,]?[0-9]*|[.,][0-9]+)-?");
    }

    // ---------------------------------------------------------------- dates

    public String FormatDate(Date date) {
        return FormatDate(date, "dd-mmm-yy");
    }

    public String FormatDate(Date date, String mask) {
        if (date == null) {
            return "";
        }
        if (mask == null || mask.trim().length() == 0) {
            // A blank mask gives the default, so 14 March 2021 in English becomes "14-Mar-21".
            mask = "dd-mmm-yy";
        }
        // Only a mask that is exactly a style word after trimming goes to DateFormat; "short date"
        // is read letter by letter.
        int style = styleOf(mask);
        if (style != -1) {
            return normalizeSpaces(DateFormat.getDateInstance(style, locale).format(date));
        }
        Calendar cal = new GregorianCalendar(locale);
        cal.setTime(date);
        DateFormatSymbols sym = DateFormatSymbols.getInstance(locale);
        StringBuffer out = new StringBuffer();
        int n = mask.length();
        int i = 0;
        while (i < n) {
            char c = mask.charAt(i);
            if (c == '\'') {
                i = quoted(mask, i, out);
                continue;
            }
            char lc = Character.toLowerCase(c);
            // Date letters ignore case, so "DD" and "dD" both form a two-letter day run.
            int run = runLength(mask, i, c, true);
            if (lc == 'd') {
                if (run == 1) {
                    out.append(cal.get(Calendar.DAY_OF_MONTH));
                } else if (run == 2) {
                    out.append(pad(cal.get(Calendar.DAY_OF_MONTH), 2));
                } else if (run == 3) {
                    // The weekday arrays are indexed by the Calendar constants 1 to 7, so
                    // DAY_OF_WEEK indexes them directly.
                    out.append(sym.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);
                } else {
                    out.append(sym.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);
                }
            } else if (lc == 'm') {
                // Calendar months count from 0, hence the +1 for the numeric forms, while the name
                // arrays take the raw value.
                int month = cal.get(Calendar.MONTH);
                if (run == 1) {
                    out.append(month + 1);
                } else if (run == 2) {
                    out.append(pad(month + 1, 2));
                } else if (run == 3) {
                    out.append(sym.getShortMonths()[month]);
                } else {
                    out.append(sym.getMonths()[month]);
                }
            } else if (lc == 'y') {
                int year = cal.get(Calendar.YEAR);
                if (run == 1) {
                    // A single y is not padded: 2005 gives "5", "yy" gives "05", and three or more
                    // y give the full year padded to four digits.
                    out.append(year % 100);
                } else if (run == 2) {
                    out.append(pad(year % 100, 2));
                } else {
                    out.append(pad(year, 4));
                }
            } else if (lc == 'g' && run >= 2) {
                out.append(sym.getEras()[cal.get(Calendar.ERA)]);
            } else if (lc == 'w') {
                int week = cal.get(Calendar.WEEK_OF_YEAR);
                out.append(run == 1 ? String.valueOf(week) : pad(week, 2));
            } else {
                // Any other run, such as '-' or '/', is copied as many times as it appears.
                for (int k = 0; k < run; k++) {
                    out.append(c);
                }
            }
            i += run;
        }
        return out.toString();
    }

    public String FormatTime(Date date) {
        return FormatTime(date, "hh:mm tt");
    }

    public String FormatTime(Date date, String mask) {
        if (date == null) {
            return "";
        }
        if (mask == null || mask.trim().length() == 0) {
            mask = "hh:mm tt";
        }
        int style = styleOf(mask);
        if (style != -1) {
            return normalizeSpaces(DateFormat.getTimeInstance(style, locale).format(date));
        }
        Calendar cal = new GregorianCalendar(locale);
        cal.setTime(date);
        StringBuffer out = new StringBuffer();
        int n = mask.length();
        int i = 0;
        while (i < n) {
            char c = mask.charAt(i);
            if (c == '\'') {
                i = quoted(mask, i, out);
                continue;
            }
            // Here h and H are case-sensitive (12-hour versus 24-hour), so their runs must not
            // merge: "hH" is an h run, then an H run. Other letters still ignore case.
            int run = runLength(mask, i, c, c != 'h' && c != 'H');
            char lc = Character.toLowerCase(c);
            if (c == 'h') {
                // HOUR runs 0 to 11, and 0 is shown as 12, so the mask "hh:mm tt" at 13:05 gives
                // "01:05 PM".
                int h = cal.get(Calendar.HOUR);
                if (h == 0) {
                    h = 12;
                }
                out.append(run == 1 ? String.valueOf(h) : pad(h, 2));
            } else if (c == 'H') {
                int h = cal.get(Calendar.HOUR_OF_DAY);
                out.append(run == 1 ? String.valueOf(h) : pad(h, 2));
            } else if (lc == 'm') {
                int m = cal.get(Calendar.MINUTE);
                out.append(run == 1 ? String.valueOf(m) : pad(m, 2));
            } else if (lc == 's') {
                int s = cal.get(Calendar.SECOND);
                out.append(run == 1 ? String.valueOf(s) : pad(s, 2));
            } else if (lc == 'l') {
                // Milliseconds are always three digits, whatever the run length.
                out.append(pad(cal.get(Calendar.MILLISECOND), 3));
            } else if (lc == 't') {
                // The AM/PM text is fixed English rather than the locale's symbols; a single t
                // keeps only "A" or "P".
                String ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
                out.append(run == 1 ? ampm.substring(0, 1) : ampm);
            } else {
                for (int k = 0; k < run; k++) {
                    out.append(c);
                }
            }
            i += run;
        }
        return out.toString();
    }

    /** Date and time together, e.g. for a DateTimeFormat-style call. */
    public String FormatDateTime(Date date, String dateMask, String timeMask) {
        // Each half falls back to its own default when its mask is blank, and the two are joined
        // by one space.
        return FormatDate(date, dateMask) + " " + FormatTime(date, timeMask);
    }

    /**
     * Parses with the locale's date/time formats (full down to short, also with just a space
     * between date and time), then as any date string
     * the runtime reads. A time alone lands on 1899-12-30.
     */
    public OleDateTime ParseDateTime(String s) {
        if (s == null) {
            throw new InvalidDateTimeException("");
        }
        // Spaces are normalised both here and in the patterns built by strict, so text typed with
        // plain spaces matches locale patterns that use no-break ones.
        String t = normalizeSpaces(s.trim());
        if (t.length() == 0) {
            throw new InvalidDateTimeException(s);
        }
        List formats = new ArrayList();
        // For each of the 16 date and time style pairs, two formats are added: the locale's own
        // date-time format, and the date pattern plus one space plus the time pattern, 32 in all.
        // Date-only formats follow at indexes 32 to 35.
        for (int d = 0; d < STYLES.length; d++) {
            String date = ((SimpleDateFormat) DateFormat.getDateInstance(STYLES[d], locale)).toPattern();
            for (int tm = 0; tm < STYLES.length; tm++) {
                formats.add(DateFormat.getDateTimeInstance(STYLES[d], STYLES[tm], locale));
                formats.add(new SimpleDateFormat(date + " "
                        + ((SimpleDateFormat) DateFormat.getTimeInstance(STYLES[tm], locale)).toPattern(), locale));
            }
        }
        for (int d = 0; d < STYLES.length; d++) {
            formats.add(DateFormat.getDateInstance(STYLES[d], locale));
        }
        // Time-only formats start at index 36; a match from there on means the text held no date.
        int timeOnlyFrom = formats.size();
        for (int tm = 0; tm < STYLES.length; tm++) {
            formats.add(DateFormat.getTimeInstance(STYLES[tm], locale));
        }
        for (int i = 0; i < formats.size(); i++) {
            DateFormat f = strict((DateFormat) formats.get(i));
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            // A format counts only when it consumed the whole text; a date followed by extra
            // characters moves on to the next format.
            if (d != null && pos.getIndex() == t.length()) {
                if (i >= timeOnlyFrom) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // Only year, month and day are set, so the parsed hour, minute and second
                    // survive.
                    cal.set(1899, Calendar.DECEMBER, 30);
                    d = cal.getTime();
                }
                return new OleDateTime(d);
            }
        }
        // When no locale format fits, the runtime's general parser gets the normalised text, and a
        // null result means failure.
        OleDateTime d = CFDateTimeParser.parseDateTime(t);
        if (d != null) {
            return d;
        }
        throw new InvalidDateTimeException(s);
    }

    public boolean IsDate(String s) {
        try {
            // Only InvalidDateTimeException is turned into false.
            ParseDateTime(s);
            return true;
        } catch (InvalidDateTimeException e) {
            return false;
        }
    }

    private DateFormat strict(DateFormat f) {
        DateFormat result = f;
        if (f instanceof SimpleDateFormat) {
            // The pattern is rebuilt with plain spaces to match the normalised input.
            String pattern = normalizeSpaces(((SimpleDateFormat) f).toPattern());
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            // Two-digit years fall in the hundred years starting 1 January 1930, so "29" becomes
            // 2029 and "30" becomes 1930.
            Calendar pivot = new GregorianCalendar(1930, Calendar.JANUARY, 1);
            sdf.set2DigitYearStart(pivot.getTime());
            result = sdf;
        }
        // Non-lenient parsing rejects out-of-range fields such as 31 February instead of rolling
        // them into March.
        result.setLenient(false);
        return result;
    }

    private static int styleOf(String mask) {
        String m = mask.trim();
        if (m.equalsIgnoreCase("short")) {
            return DateFormat.SHORT;
        }
        if (m.equalsIgnoreCase("medium")) {
            return DateFormat.MEDIUM;
        }
        if (m.equalsIgnoreCase("long")) {
            return DateFormat.LONG;
        }
        if (m.equalsIgnoreCase("full")) {
            return DateFormat.FULL;
        }
        // -1 cannot clash with the DateFormat style constants, which are 0 to 3.
        return -1;
    }

    private static int runLength(String mask, int i, char c, boolean ignoreCase) {
        int run = 1;
        while (i + run < mask.length()) {
            char next = mask.charAt(i + run);
            if (next == c || (ignoreCase && Character.toLowerCase(next) == Character.toLowerCase(c))) {
                run++;
            } else {
                break;
            }
        }
        return run;
    }

    /** Copies the text of a quoted part ('' is a quote) and returns the index after it. */
    private static int quoted(String mask, int i, StringBuffer out) {
        int j = i + 1;
        // A doubled quote right after the opening one stands for one literal quote, so "''"
        // outputs a single quote.
        if (j < mask.length() && mask.charAt(j) == '\'') {
            out.append('\'');
            return j + 1;
        }
        while (j < mask.length()) {
            char c = mask.charAt(j);
            if (c == '\'') {
                if (j + 1 < mask.length() && mask.charAt(j + 1) == '\'') {
                    out.append('\'');
                    j += 2;
                    continue;
                }
                // A single closing quote ends the literal; with no closing quote, the rest of the
                // mask is copied.
                return j + 1;
            }
            out.append(c);
            j++;
        }
        return j;
    }

    private static String pad(int value, int width) {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer();
        // It only pads: pad(5, 2) is "05", while a longer value such as pad(123, 2) stays "123".
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /** Java's locale data uses no-break spaces in places; they become plain spaces. */
    static String normalizeSpaces(String s) {
        return s.replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    // ---------------------------------------------------------------- numbers

    public String FormatNumber(double number, String mask) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new Cast.NumberConversionException(Double.toString(number));
        }
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
        if (mask == null || mask.length() == 0) {
            // ",9" is a one-digit mask with grouping and a width of 2, so larger numbers overflow
            // it unpadded: 1234567 gives "1,234,567".
            mask = ",9";
        }
        int intPlaces = 0;
        int decPlaces = 0;
        boolean zeros = false;
        boolean decimalSeen = false;
        boolean grouping = false;
        boolean parens = false;
        boolean plus = false;
        boolean minus = false;
        boolean dollar = false;
        char justify = 'R';
        // width counts every mask character except the justification letters and '^'; it is the
        // field the result is padded to.
        int width = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            switch (c) {
            case '_':
            case '9':
            case '0':
                if (decimalSeen) {
                    decPlaces++;
                } else {
                    intPlaces++;
                    // Only a 0 before the decimal point turns on zero padding; after the point
                    // every digit place just counts as a decimal place.
                    if (c == '0') {
                        zeros = true;
                    }
                }
                width++;
                break;
            case '.':
                if (!decimalSeen) {
                    decimalSeen = true;
                }
                width++;
                break;
            case ',':
                grouping = true;
                width++;
                break;
            case '(':
            case ')':
                parens = true;
                width++;
                break;
            case '+':
                plus = true;
                width++;
                break;
            case '-':
                minus = true;
                width++;
                break;
            case '$':
                dollar = true;
                width++;
                break;
            case 'L':
            case 'l':
                justify = 'L';
                break;
            case 'C':
            case 'c':
                justify = 'C';
                break;
            case '^':
                break;
            default:
                width++;
                break;
            }
        }
        // The absolute value is rounded half up to the decimal places: 2.345 with ".99" becomes
        // 2.35, and -2.5 with "9" becomes 3 before the sign is added.
        BigDecimal value = BigDecimal.valueOf(Math.abs(number)).setScale(decPlaces, RoundingMode.HALF_UP);
        // The sign is taken after rounding, so -0.001 with two decimal places prints as 0.00 with
        // no minus.
        boolean negative = number < 0 && value.signum() != 0;
        String plain = value.toPlainString();
        int dot = plain.indexOf('.');
        String intDigits = dot == -1 ? plain : plain.substring(0, dot);
        String decDigits = dot == -1 ? "" : plain.substring(dot + 1);
        // With a 0 in the mask, the integer digits are padded to the number of integer places: 7
        // with "000" gives "007".
        if (zeros) {
            while (intDigits.length() < intPlaces) {
                intDigits = "0" + intDigits;
            }
        } else if (intPlaces == 0 && decimalSeen && intDigits.equals("0")) {
            // With no integer places but a decimal point, a zero integer part is dropped: 0.5 with
            // ".99" gives ".50".
            intDigits = "";
        }
        StringBuffer body = new StringBuffer();
        if (grouping) {
            int len = intDigits.length();
            for (int i = 0; i < len; i++) {
                // A separator goes before each digit that has a multiple of three digits after it,
                // so "1234567" becomes 1,234,567 with the locale's grouping symbol.
                if (i > 0 && (len - i) % 3 == 0) {
                    body.append(sym.getGroupingSeparator());
                }
                body.append(intDigits.charAt(i));
            }
        } else {
            body.append(intDigits);
        }
        if (decPlaces > 0) {
            body.append(sym.getDecimalSeparator()).append(decDigits);
        }
        if (dollar) {
            Currency cur = null;
            try {
                // Currency.getInstance needs a country; for a language-only locale it throws, and
                // "$" is used instead.
                cur = Currency.getInstance(locale);
            } catch (IllegalArgumentException e) {
                // no country: no currency
            }
            body.insert(0, cur == null ? "$" : cur.getSymbol(locale));
        }
        String result;
        // The sign styles are checked in order (parentheses, then +, then -), so a mask holding
        // several uses the first.
        if (parens) {
            // Positive values get a space on each side, so they line up with parenthesised
            // negatives.
            result = negative ? "(" + body + ")" : " " + body + " ";
        } else if (plus) {
            result = (negative ? "-" : "+") + body;
        } else if (minus) {
            // With -, a positive value gets a leading space in place of the sign.
            result = (negative ? "-" : " ") + body;
        } else {
            result = (negative ? "-" : "") + body;
        }
        // Locale grouping or currency text may hold no-break spaces, and these are replaced before
        // padding.
        result = normalizeSpaces(result);
        // A result at or over the mask width is returned unpadded and never cut.
        int padding = width - result.length();
        if (padding <= 0) {
            return result;
        }
        if (justify == 'L') {
            return result + spaces(padding);
        }
        if (justify == 'C') {
            // Centering puts the smaller half on the left: 3 spaces of padding become 1 before and
            // 2 after.
            int left = padding / 2;
            return spaces(left) + result + spaces(padding - left);
        }
        return spaces(padding) + result;
    }

    private static String spaces(int n) {
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * A number written with this locale's separators, e.g. "1.234,5" in German. The whole text
     * must be the number.
     */
    public double ParseNumber(String s) {
        if (s == null) {
            throw new Cast.NumberConversionException("");
        }
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
        String t = s.trim();
        boolean negative = false;
        // One leading sign (ASCII minus, the locale minus or plus) or one trailing minus is taken.
        // A second sign then fails as a non-digit.
        if (t.startsWith("-") || (t.length() > 0 && t.charAt(0) == sym.getMinusSign())) {
            negative = true;
            t = t.substring(1).trim();
        } else if (t.startsWith("+")) {
            t = t.substring(1).trim();
        } else if (t.endsWith("-")) {
            negative = true;
            t = t.substring(0, t.length() - 1).trim();
        }
        char decimal = sym.getDecimalSeparator();
        char group = sym.getGroupingSeparator();
        // When the grouping symbol is a kind of space, any of the three space characters is
        // accepted as grouping.
        boolean groupIsSpace = group == ' ' || group == '\u00a0' || group == '\u202f';
        StringBuffer digits = new StringBuffer();
        boolean seenDecimal = false;
        int count = 0;
        int i = 0;
        for (; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                count++;
            } else if (c == decimal && !seenDecimal) {
                digits.append('.');
                seenDecimal = true;
            } else if (!seenDecimal && count > 0
                    && (c == group || (groupIsSpace && (c == ' ' || c == '\u00a0' || c == '\u202f')))) {
                continue;
            } else if ((c == 'e' || c == 'E') && count > 0) {
                break;
            } else {
                throw new Cast.NumberConversionException(s);
            }
        }
        if (count == 0) {
            throw new Cast.NumberConversionException(s);
        }
        String number = digits.toString();
        if (i < t.length()) {
            // The exponent may carry + or -, so German "1,5e3" becomes "1.5E3", which is 1500.
            String exp = t.substring(i + 1);
            if (exp.startsWith("+")) {
                exp = exp.substring(1);
            }
            if (exp.length() == 0 || !exp.matches("-?[0-9]+")) {
                throw new Cast.NumberConversionException(s);
            }
            number = number + "E" + exp;
        }
        double d = Double.parseDouble(number);
        return negative ? -d : d;
    }

    public boolean IsNumeric(String s) {
        try {
            ParseNumber(s);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- exceptions

    /** A string that is not a date/time in the locale. */
    public static class InvalidDateTimeException extends ExpressionException {
        public String value;

        public InvalidDateTimeException(String value) {
            this.value = value;
        }

        public String getMessage() {
            // ParseDateTime passes "" for null input, which gets the generic message here.
            if (value == null || value.length() == 0) {
                return "A valid date/time value is required.";
            }
            return "The value '" + value + "' is not a valid date/time.";
        }
    }
}
