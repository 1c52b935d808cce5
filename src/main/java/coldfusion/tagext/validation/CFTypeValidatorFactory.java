/*
 * Two lookup maps, filled once by the static block when the class loads and only read afterwards,
 * answer getValidator (BASIC) and getExtendedValidator (EXTENDED). Every BASIC entry is put into
 * EXTENDED as the same instance, so the extended lookup is a superset of the basic one. Most types
 * share TypeValidator, which picks its check with an int kind in a switch; numeric and float use
 * CFNumberValidator instead. Regular-expression validators are built on demand and kept in a
 * bounded cache shared across threads.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.util.DateUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hands out the validators of the CFML types. getValidator knows the types a function argument
 * or return value may have (any, array, binary, boolean, date, guid, numeric, query, string,
 * struct, uuid, variablename, xml, function, component); getExtendedValidator adds the formats
 * that IsValid and cfparam check (integer, float, email, url, creditcard, zipcode, telephone,
 * ssn, usdate, eurodate, time, noblanks, ...). Both give null for a name they do not know, such
 * as a component type. Type names are matched without regard to case.
 */
public class CFTypeValidatorFactory {

    /**
     * Keys are lower case, because both lookups lower-case the requested name before reading these
     * maps.
     */
    private static final Map BASIC = new HashMap();
    private static final Map EXTENDED = new HashMap();

    /**
     * Each kind is a case label in TypeValidator.isValid and cast, so the values must stay
     * distinct; one kind may back several names, as SSN does.
     */
    static final int ANY = 0, ARRAY = 1, BINARY = 2, BOOLEAN = 3, DATE = 4, GUID = 5, QUERY = 6,
            STRING = 7, STRUCT = 8, UUID = 9, VARIABLENAME = 10, XML = 11, FUNCTION = 12, COMPONENT = 13,
            INTEGER = 14, EMAIL = 15, URL = 16, CREDITCARD = 17, ZIPCODE = 18, TELEPHONE = 19, SSN = 20,
            USDATE = 21, EURODATE = 22, TIME = 23, NOBLANKS = 24;

    static {
        basic("any", ANY);
        basic("array", ARRAY);
        basic("binary", BINARY);
        basic("boolean", BOOLEAN);
        basic("date", DATE);
        basic("guid", GUID);
        basic("query", QUERY);
        basic("string", STRING);
        basic("struct", STRUCT);
        basic("uuid", UUID);
        basic("variablename", VARIABLENAME);
        basic("xml", XML);
        basic("function", FUNCTION);
        basic("component", COMPONENT);
        // Registered by hand because it is not a TypeValidator; the same instance goes into both
        // maps. float gets its own instance so its errors name the type float, but it accepts
        // exactly the numbers numeric does.
        CFTypeValidator numeric = new CFNumberValidator();
        BASIC.put("numeric", numeric);
        EXTENDED.put("numeric", numeric);
        EXTENDED.put("float", new CFNumberValidator("float"));

        // Only in EXTENDED, so getValidator gives null for these names.
        extended("integer", INTEGER);
        extended("email", EMAIL);
        extended("url", URL);
        extended("creditcard", CREDITCARD);
        extended("zipcode", ZIPCODE);
        extended("telephone", TELEPHONE);
        extended("ssn", SSN);
        // A separate TypeValidator whose type name is social_security_number, so a failure reports
        // the name that was asked for.
        extended("social_security_number", SSN);
        extended("usdate", USDATE);
        extended("eurodate", EURODATE);
        extended("time", TIME);
        extended("noblanks", NOBLANKS);
    }

    /**
     * One instance in both maps: getValidator("date") and getExtendedValidator("date") return the
     * identical object.
     */
    private static void basic(String name, int kind) {
        CFTypeValidator v = new TypeValidator(name, kind);
        BASIC.put(name, v);
        EXTENDED.put(name, v);
    }

    private static void extended(String name, int kind) {
        EXTENDED.put(name, new TypeValidator(name, kind));
    }

    public CFTypeValidatorFactory() {
    }

    /** The validator of a function argument or return type, or null for any other name. */
    public static CFTypeValidator getValidator(String type) {
        // " Numeric " is trimmed and lower-cased to "numeric"; a null name gives null rather than
        // an exception.
        return type == null ? null : (CFTypeValidator) BASIC.get(type.trim().toLowerCase());
    }

    /** The validator of an IsValid or cfparam type, or null for any other name. */
    public static CFTypeValidator getExtendedValidator(String type) {
        return type == null ? null : (CFTypeValidator) EXTENDED.get(type.trim().toLowerCase());
    }

    /**
     * The true flag makes the LinkedHashMap keep access order, so each get moves an entry to the
     * end, and removeEldestEntry drops the least recently used one once a put pushes the size past
     * 100. The synchronized wrapper guards each call on its own, not the get-then-put below, so
     * two threads may both compile one pattern and the later put replaces the earlier entry.
     */
    private static final Map REGEX_CACHE = Collections.synchronizedMap(new LinkedHashMap(32, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    });

    /**
     * A validator for simple values that match pattern as a whole.
     *
     * @throws CFTypeValidationException when pattern is not a valid regular expression
     */
    public static CFTypeValidator getRegExValidator(String pattern) throws CFTypeValidationException {
        // A null pattern is reported as a failed regex type whose value reads "[null]".
        if (pattern == null) {
            throw new CFTypeValidationException("regex", null);
        }
        // Keyed by the exact pattern text, so patterns differing only in case or spacing are
        // compiled and cached separately.
        CFTypeValidator v = (CFTypeValidator) REGEX_CACHE.get(pattern);
        if (v == null) {
            try {
                v = new RegExValidator(Pattern.compile(pattern));
            } catch (PatternSyntaxException e) {
                // The exception carries the pattern text as its value, not the value being
                // checked.
                throw new CFTypeValidationException("regex", pattern);
            }
            REGEX_CACHE.put(pattern, v);
        }
        return v;
    }

    // ---------------------------------------------------------------- the validators

    static final class RegExValidator extends CFTypeValidator {
        private final Pattern pattern;

        RegExValidator(Pattern pattern) {
            super("regex");
            this.pattern = pattern;
        }

        /**
         * matches() needs the whole string to match, and unlike the matches helper there is no
         * trim, so " abc" fails the pattern abc.
         */
        public boolean isValid(Object value) {
            String s = simpleString(value);
            return s != null && pattern.matcher(s).matches();
        }
    }

    /**
     * UUID is 8-4-4-16 hex digits (three dashes); GUID is 8-4-4-4-12 (four dashes), so no string
     * satisfies both.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{16}");
    private static final Pattern GUID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    /**
     * Dot-separated segments, each starting with a letter, _ or $: "a.b1" passes, "1a" and "a..b"
     * fail.
     */
    private static final Pattern VARIABLENAME_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    private static final Pattern URL_PATTERN = Pattern.compile(
            "((https?|ftp)://([^\\s/?#@]+@)?"
            + "([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*|\\[[0-9A-Fa-f:.]+\\])"
            + "(:\\d{1,5})?([/?#]\\S*)?"
            + "|file:///?\\S+|mailto:[^\\s@]+@[^\\s@]+|news:\\S+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Five digits with an optional four more after a dash, a space or nothing: "12345",
     * "12345-6789" and "123456789" all pass.
     */
    private static final Pattern ZIPCODE_PATTERN = Pattern.compile("\\d{5}([- ]?\\d{4})?");
    /**
     * The area code and an optional leading +1 come first, and the area code must start with 2 to
     * 9; "(212) 555-1234 x12" passes.
     */
    private static final Pattern TELEPHONE_PATTERN = Pattern.compile(
            "(\\+?1[-. ]?)?(\\([2-9]\\d{2}\\)|[2-9]\\d{2})[-. ]?\\d{3}[-. ]?\\d{4}(\\s*(x|ext\\.?)\\s*\\d{1,6})?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SSN_PATTERN = Pattern.compile("\\d{3}[- ]?\\d{2}[- ]?\\d{4}");
    /**
     * The separators need not agree, so "1/2-2020" matches; the parts are checked for range
     * afterwards.
     */
    private static final Pattern DATE_PARTS = Pattern.compile("(\\d{1,4})[-/.](\\d{1,2})[-/.](\\d{1,4})");
    /**
     * Group 4 is the seconds and group 6 the am/pm marker, which accepts "a", "pm" or "p.m.".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile(
            "(\\d{1,2}):(\\d{2})(:(\\d{2})(\\.\\d{1,3})?)?\\s*([ap]\\.?m?\\.?)?", Pattern.CASE_INSENSITIVE);

    static final class TypeValidator extends CFTypeValidator {
        private final int kind;

        TypeValidator(String name, int kind) {
            super(name);
            this.kind = kind;
        }

        public boolean isValid(Object value) {
            switch (kind) {
                case ANY:
                    return true;
                case ARRAY:
                    // Lists and Java arrays count, except byte[], which is binary, and char[].
                    return value instanceof List
                            || value != null && value.getClass().isArray() && !(value instanceof byte[])
                               && !(value instanceof char[]);
                case BINARY:
                    return value instanceof byte[];
                case BOOLEAN:
                    return isBoolean(value);
                case DATE:
                    return DateUtils.isDate(value);
                case GUID:
                    return matches(GUID_PATTERN, value);
                case QUERY:
                    return value instanceof QueryTable;
                case STRING:
                    return simpleString(value) != null;
                case STRUCT:
                    // A component object is never taken as a struct, even though it is a Map.
                    return value instanceof Map && !(value instanceof TemplateProxy);
                case UUID:
                    return matches(UUID_PATTERN, value);
                case VARIABLENAME:
                    return matches(VARIABLENAME_PATTERN, value);
                case XML:
                    return isXml(value);
                case FUNCTION:
                    return value instanceof UDFMethod;
                case COMPONENT:
                    return value instanceof TemplateProxy;
                case INTEGER:
                    return isInteger(value);
                case EMAIL:
                    return matches(EMAIL_PATTERN, value);
                case URL:
                    return matches(URL_PATTERN, value);
                case CREDITCARD:
                    return isCreditCard(value);
                case ZIPCODE:
                    return matches(ZIPCODE_PATTERN, value);
                case TELEPHONE:
                    return matches(TELEPHONE_PATTERN, value);
                case SSN:
                    return matches(SSN_PATTERN, value);
                case USDATE:
                    return isDayMonthYear(value, false);
                case EURODATE:
                    return isDayMonthYear(value, true);
                case TIME:
                    return isTime(value);
                case NOBLANKS: {
                    String s = simpleString(value);
                    return s != null && s.trim().length() > 0;
                }
                default:
                    return false;
            }
        }

        /**
         * Validation runs first, so each conversion below sees only accepted values; for INTEGER,
         * toNumber cannot return null here.
         */
        public Object cast(Object value) throws CFTypeValidationException {
            validate(value);
            switch (kind) {
                case BOOLEAN:
                    return Cast._boolean(value) ? Boolean.TRUE : Boolean.FALSE;
                case DATE:
                    // A Calendar is turned into its Date before Cast._Date converts it.
                    return Cast._Date(value instanceof Calendar ? ((Calendar) value).getTime() : value);
                case STRING:
                case GUID:
                case UUID:
                case VARIABLENAME:
                case EMAIL:
                case URL:
                case ZIPCODE:
                case TELEPHONE:
                case SSN:
                    return value instanceof String ? value : Cast._String(value);
                case INTEGER:
                    // isInteger already proved the number whole and within int range, so the cast
                    // is exact: "42.0" gives 42.
                    return Integer.valueOf((int) CFNumberValidator.toNumber(value).doubleValue());
                case ARRAY:
                    return Cast._List(value);
                default:
                    // All other kinds, among them query, struct, xml, binary, usdate, time and
                    // noblanks, return the value unchanged.
                    return value;
            }
        }
    }

    // ---------------------------------------------------------------- checks

    /** The value as a string when it is a simple value (string, number, boolean, date), or null. */
    static String simpleString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // A failing Cast._String makes the value count as not simple rather than throwing.
        if (value instanceof Number || value instanceof Boolean || value instanceof Date
                || value instanceof Character || value instanceof StringBuffer || value instanceof StringBuilder) {
            try {
                return Cast._String(value);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean matches(Pattern p, Object value) {
        String s = simpleString(value);
        // Trimming makes " 12345 " a zipcode, while cast still returns the untrimmed string.
        return s != null && p.matcher(s.trim()).matches();
    }

    private static boolean isBoolean(Object value) {
        // Any Number counts as a boolean; text counts only when Cast._boolean converts it without
        // throwing.
        if (value instanceof Boolean || value instanceof Number) {
            return true;
        }
        if (value instanceof String || value instanceof Character || value instanceof StringBuffer
                || value instanceof StringBuilder) {
            try {
                Cast._boolean(value.toString());
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean isInteger(Object value) {
        Double d = CFNumberValidator.toNumber(value);
        if (d == null) {
            return false;
        }
        double n = d.doubleValue();
        // 3.0 passes, 3.5 fails for not being whole, and 3e10 fails for exceeding 2147483647.
        return n == Math.rint(n) && n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE;
    }

    private static boolean isXml(Object value) {
        // A DOM Document, a node list whose first node is a Document, or a string that
        // XmlProcessor.IsXML accepts.
        if (value instanceof org.w3c.dom.Document) {
            return true;
        }
        if (value instanceof XmlNodeList) {
            return ((XmlNodeList) value).getFirstNode() instanceof org.w3c.dom.Document;
        }
        if (value instanceof String) {
            return XmlProcessor.IsXML((String) value);
        }
        return false;
    }

    /** Digits, with spaces or dashes between groups, 13 to 19 of them, passing the Luhn check. */
    private static boolean isCreditCard(Object value) {
        String s = simpleString(value);
        if (s == null) {
            return false;
        }
        // Spaces and dashes are dropped anywhere; any other non-digit rejects the value.
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c != ' ' && c != '-') {
                return false;
            }
        }
        int n = digits.length();
        if (n < 13 || n > 19) {
            return false;
        }
        // Counting from the rightmost digit, every second digit is doubled and reduced by 9 when
        // above 9. For "4111 1111 1111 1111" the leftmost 4 (i = 15) gives 8, seven other doubled
        // 1s give 14 and eight plain 1s give 8; the sum of 30 passes.
        int sum = 0;
        for (int i = 0; i < n; i++) {
            int d = digits.charAt(n - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** mm/dd/yyyy (or dd/mm/yyyy when dayFirst), with /, - or . between the parts. */
    private static boolean isDayMonthYear(Object value, boolean dayFirst) {
        // Date and Calendar objects pass without any day or month order check.
        if (value instanceof Date || value instanceof Calendar) {
            return true;
        }
        String s = simpleString(value);
        if (s == null) {
            return false;
        }
        java.util.regex.Matcher m = DATE_PARTS.matcher(s.trim());
        if (!m.matches()) {
            return false;
        }
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(2));
        int year = Integer.parseInt(m.group(3));
        // A first part of more than two digits fails, so "2020-01-02" is neither usdate nor
        // eurodate; the year part may have one to four digits.
        if (m.group(1).length() > 2) {
            return false;
        }
        int month = dayFirst ? b : a;
        int day = dayFirst ? a : b;
        // One- or two-digit years below 30 go to 20xx, the rest to 19xx: "2/29/24" is 2024 and
        // valid, "2/29/25" is not.
        if (m.group(3).length() <= 2) {
            year += year < 30 ? 2000 : 1900;
        }
        // Month and lower day bound are checked here, the upper day bound by month length:
        // eurodate "31/04/2020" fails because April has 30 days.
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        return day <= daysInMonth(month, year);
    }

    private static int daysInMonth(int month, int year) {
        switch (month) {
            case 2:
                // Gregorian rule: 2000 is a leap year, 1900 is not.
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    private static boolean isTime(Object value) {
        if (value instanceof Date || value instanceof Calendar) {
            return true;
        }
        String s = simpleString(value);
        if (s == null) {
            return false;
        }
        java.util.regex.Matcher m = TIME_PATTERN.matcher(s.trim());
        if (m.matches()) {
            int hour = Integer.parseInt(m.group(1));
            int minute = Integer.parseInt(m.group(2));
            int second = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            boolean twelveHour = m.group(6) != null;
            // With an am/pm marker the hour must be 1 to 12, without one 0 to 23: "13:00" passes,
            // "0:30 am" and "13:00 pm" fail.
            if (twelveHour ? hour < 1 || hour > 12 : hour > 23) {
                return false;
            }
            // The minute and second groups allow two digits each, so values up to 99 are caught
            // here.
            return minute < 60 && second < 60;
        }
        // a full date/time string also gives a time
        return DateUtils.isDate(s);
    }
}
