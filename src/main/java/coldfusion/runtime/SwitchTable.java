package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import java.util.Date;

/**
 * The case table of a compiled cfswitch: case constant to case number. Numbers are kept as
 * Double, dates by their time, strings in upper case, so a switch value matches a case
 * numerically, as the same instant, or as text without regard to case. The page's static
 * initializer fills it with the add methods, each returning the table for the next.
 */
public class SwitchTable extends FastHashtable {

    /** Date cases are keyed apart from numbers. */
    private static final class DateKey {
        final long time;

        DateKey(long time) {
            this.time = time;
        }

        public boolean equals(Object o) {
            return o instanceof DateKey && ((DateKey) o).time == time;
        }

        public int hashCode() {
            return (int) (time ^ (time >>> 32));
        }
    }

    private boolean hasDates;
    private boolean hasNumbers;

    public SwitchTable() {
        super();
    }

    public SwitchTable addDoubleCase(double value, int caseNumber) {
        put(new Double(value), new Integer(caseNumber));
        hasNumbers = true;
        return this;
    }

    public SwitchTable addStringCase(String value, int caseNumber) {
        put(value.toUpperCase(), new Integer(caseNumber));
        return this;
    }

    public SwitchTable addDateCase(Date value, int caseNumber) {
        put(new DateKey(value.getTime()), new Integer(caseNumber));
        hasDates = true;
        return this;
    }

    /** The case number of a switch value, or -1 when no case matches. */
    public int lookup(Object value) {
        if (value == null) {
            return -1;
        }
        Object found = null;
        if (value instanceof Date) {
            found = get(new DateKey(((Date) value).getTime()));
        } else if (value instanceof Number) {
            found = get(new Double(((Number) value).doubleValue()));
        } else if (value instanceof Boolean) {
            found = get(value.toString().toUpperCase());
            if (found == null && hasNumbers) {
                found = get(new Double(((Boolean) value).booleanValue() ? 1 : 0));
            }
        } else {
            String s = Cast._String(value);
            if (hasNumbers) {
                Double d = CFDouble.tryParse(s);
                if (d != null) {
                    found = get(d);
                }
            }
            if (found == null) {
                found = get(s.toUpperCase());
            }
            if (found == null && hasDates && s.trim().length() > 0) {
                Date d = CFDateTimeParser.parseDateTime(s.trim());
                if (d != null) {
                    found = get(new DateKey(d.getTime()));
                }
            }
        }
        return found instanceof Integer ? ((Integer) found).intValue() : -1;
    }
}
