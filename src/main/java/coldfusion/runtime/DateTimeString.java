package coldfusion.runtime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A cursor over a date/time string for CFDateTimeParser. The text is trimmed first. The read
 * methods return -1 (or null) and leave the position where it was when nothing fits; the move
 * methods return whether they consumed anything.
 */
public class DateTimeString {

    private static final String[] MONTHS = { "january", "february", "march", "april", "may", "june", "july",
            "august", "september", "october", "november", "december" };

    private static final String[] WEEKDAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday",
            "saturday" };

    /** Zone abbreviations as printed by Date.toString and mail headers. */
    private static final Map ZONE_ABBREVIATIONS = new HashMap();

    private static volatile Map zoneIds;

    static {
        ZONE_ABBREVIATIONS.put("UTC", "UTC");
        ZONE_ABBREVIATIONS.put("UT", "UTC");
        ZONE_ABBREVIATIONS.put("GMT", "GMT");
        ZONE_ABBREVIATIONS.put("EST", "America/New_York");
        ZONE_ABBREVIATIONS.put("EDT", "America/New_York");
        ZONE_ABBREVIATIONS.put("CST", "America/Chicago");
        ZONE_ABBREVIATIONS.put("CDT", "America/Chicago");
        ZONE_ABBREVIATIONS.put("MST", "America/Denver");
        ZONE_ABBREVIATIONS.put("MDT", "America/Denver");
        ZONE_ABBREVIATIONS.put("PST", "America/Los_Angeles");
        ZONE_ABBREVIATIONS.put("PDT", "America/Los_Angeles");
        ZONE_ABBREVIATIONS.put("AKST", "America/Anchorage");
        ZONE_ABBREVIATIONS.put("AKDT", "America/Anchorage");
        ZONE_ABBREVIATIONS.put("HST", "Pacific/Honolulu");
        ZONE_ABBREVIATIONS.put("WET", "WET");
        ZONE_ABBREVIATIONS.put("WEST", "WET");
        ZONE_ABBREVIATIONS.put("BST", "Europe/London");
        ZONE_ABBREVIATIONS.put("CET", "CET");
        ZONE_ABBREVIATIONS.put("CEST", "CET");
        ZONE_ABBREVIATIONS.put("MET", "MET");
        ZONE_ABBREVIATIONS.put("MEST", "MET");
        ZONE_ABBREVIATIONS.put("EET", "EET");
        ZONE_ABBREVIATIONS.put("EEST", "EET");
        ZONE_ABBREVIATIONS.put("JST", "Asia/Tokyo");
        ZONE_ABBREVIATIONS.put("AEST", "Australia/Sydney");
        ZONE_ABBREVIATIONS.put("AEDT", "Australia/Sydney");
    }

    /** A month or weekday name: value is 1..12 for months, 1 (Sunday) .. 7 for weekdays. */
    public static class Indicator {
        private final int value;
        private final boolean month;

        Indicator(int value, boolean month) {
            this.value = value;
            this.month = month;
        }

        public int getValue() {
            return value;
        }

        public boolean isMonth() {
            return month;
        }
    }

    private final String str;
    private final int length;
    public int currentPos;

    public DateTimeString(String s) {
        this.str = s.trim();
        this.length = str.length();
        this.currentPos = 0;
    }

    public String toString() {
        return str;
    }

    public boolean isFinished() {
        return currentPos >= length;
    }

    /** True when the cursor is on the last character. */
    public boolean isLast() {
        return currentPos == length - 1;
    }

    private char current() {
        return currentPos < length ? str.charAt(currentPos) : '\0';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u00a0' || c == '\u202f';
    }

    /** Reads a run of ASCII digits; -1 if there is none. Values beyond int range are capped. */
    public int readDigits() {
        int start = currentPos;
        long value = 0;
        while (currentPos < length && isDigit(str.charAt(currentPos))) {
            value = value * 10 + (str.charAt(currentPos) - '0');
            if (value > Integer.MAX_VALUE) {
                value = Integer.MAX_VALUE;
            }
            currentPos++;
        }
        return currentPos == start ? -1 : (int) value;
    }

    /** Reads the digits after a decimal point as a fraction, e.g. "25" gives 0.25; -1 if none. */
    public float readFloatMantissa() {
        int start = currentPos;
        while (currentPos < length && isDigit(str.charAt(currentPos))) {
            currentPos++;
        }
        if (currentPos == start) {
            return -1;
        }
        return Float.parseFloat("0." + str.substring(start, currentPos));
    }

    public void skipSpaces() {
        while (currentPos < length && isSpace(str.charAt(currentPos))) {
            currentPos++;
        }
    }

    public boolean moveIfSpaces() {
        int start = currentPos;
        skipSpaces();
        return currentPos > start;
    }

    /** A date delimiter ('/', '-', '.' or ','), with white space allowed around it. */
    public boolean moveIfDelimiter() {
        return moveIfDelimiter(false);
    }

    /**
     * With dateTimeSeparator, also the separators that may stand between a date and its time:
     * ';', an ISO 'T' before a digit, and the word "at" (as in "January 5, 2024 at 10:30 AM").
     */
    public boolean moveIfDelimiter(boolean dateTimeSeparator) {
        int start = currentPos;
        skipSpaces();
        char c = current();
        boolean found = false;
        if (currentPos < length) {
            if (c == '/' || c == '-' || c == '.' || c == ',') {
                found = true;
            } else if (dateTimeSeparator) {
                if (c == ';') {
                    found = true;
                } else if ((c == 'T' || c == 't') && currentPos == start && currentPos + 1 < length
                        && isDigit(str.charAt(currentPos + 1))) {
                    found = true;
                } else if (currentPos > start && currentPos + 2 < length && str.regionMatches(true, currentPos, "at", 0, 2)
                        && isSpace(str.charAt(currentPos + 2))) {
                    currentPos += 2;
                    skipSpaces();
                    return true;
                }
            }
        }
        if (!found) {
            currentPos = start;
            return false;
        }
        currentPos++;
        skipSpaces();
        return true;
    }

    public boolean moveIfDelimiter(char c) {
        return moveIfCurrent(c);
    }

    public boolean moveIfCurrent(char c) {
        if (currentPos < length && str.charAt(currentPos) == c) {
            currentPos++;
            return true;
        }
        return false;
    }

    public boolean moveIfCurrentIgnorecase(char c) {
        if (currentPos < length && Character.toLowerCase(str.charAt(currentPos)) == Character.toLowerCase(c)) {
            currentPos++;
            return true;
        }
        return false;
    }

    /** Skips white space and then c; the position is kept when c is not there. */
    public boolean moveIfCurrentIgnoreSpaces(char c) {
        int start = currentPos;
        skipSpaces();
        if (moveIfCurrent(c)) {
            return true;
        }
        currentPos = start;
        return false;
    }

    public boolean isCurrentIgnorecase(char a, char b) {
        if (currentPos >= length) {
            return false;
        }
        char c = Character.toLowerCase(str.charAt(currentPos));
        return c == Character.toLowerCase(a) || c == Character.toLowerCase(b);
    }

    /** "a", "am", "p" or "pm" right at the cursor, not followed by another letter. */
    public boolean isCurrentAMPmStringNoSpaces() {
        if (!isCurrentIgnorecase('a', 'p')) {
            return false;
        }
        int i = currentPos + 1;
        if (i < length && Character.toLowerCase(str.charAt(i)) == 'm') {
            i++;
        }
        return i >= length || !Character.isLetter(str.charAt(i));
    }

    private String readWord() {
        int start = currentPos;
        while (currentPos < length && Character.isLetter(str.charAt(currentPos))) {
            currentPos++;
        }
        return str.substring(start, currentPos).toLowerCase(Locale.ENGLISH);
    }

    private static int match(String word, String[] names) {
        if (word.length() < 3) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(word)) {
                return i + 1;
            }
        }
        return -1;
    }

    /** An English month name or its abbreviation (at least three letters): 1..12, or -1. */
    public int readMonth() {
        int start = currentPos;
        int month = match(readWord(), MONTHS);
        if (month == -1) {
            currentPos = start;
        }
        return month;
    }

    /** A month or weekday name, or null. */
    public Indicator readIndicator() {
        int start = currentPos;
        String word = readWord();
        int month = match(word, MONTHS);
        if (month != -1) {
            return new Indicator(month, true);
        }
        int day = match(word, WEEKDAYS);
        if (day != -1) {
            return new Indicator(day, false);
        }
        currentPos = start;
        return null;
    }

    /**
     * A zone name at the cursor: a common abbreviation (EST, PDT, CET, ...) or a Java zone id such
     * as "Europe/Paris". Null, with the position kept, when there is none.
     */
    public TimeZone readTimeZone() {
        int start = currentPos;
        if (currentPos >= length || !Character.isLetter(str.charAt(currentPos))) {
            return null;
        }
        while (currentPos < length) {
            char c = str.charAt(currentPos);
            if (Character.isLetter(c) || c == '/' || c == '_') {
                currentPos++;
            } else {
                break;
            }
        }
        String name = str.substring(start, currentPos);
        String upper = name.toUpperCase(Locale.ENGLISH);
        String id = (String) ZONE_ABBREVIATIONS.get(upper);
        if (id == null) {
            id = (String) zoneIds().get(upper);
        }
        if (id == null) {
            currentPos = start;
            return null;
        }
        return TimeZone.getTimeZone(id);
    }

    private static Map zoneIds() {
        Map ids = zoneIds;
        if (ids == null) {
            ids = new HashMap();
            String[] all = TimeZone.getAvailableIDs();
            for (int i = 0; i < all.length; i++) {
                ids.put(all[i].toUpperCase(Locale.ENGLISH), all[i]);
            }
            zoneIds = ids;
        }
        return ids;
    }
}
