package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

/**
 * A CFML date/time value. It is a java.util.Date in the server's default time zone, and as a
 * number it is the OLE automation day count: days (with the time of day as the fraction) since
 * 1899-12-30 00:00 local time. It prints as an ODBC timestamp literal, {ts 'yyyy-MM-dd HH:mm:ss'}.
 */
public class OleDateTime extends Date {

    private static final long serialVersionUID = 1L;

    private static final LocalDateTime OLE_BASE = LocalDateTime.of(1899, 12, 30, 0, 0);

    private static final double MILLIS_PER_DAY = 86400000.0;

    public OleDateTime() {
        super();
    }

    public OleDateTime(long time) {
        super(time);
    }

    public OleDateTime(Date date) {
        super(date.getTime());
    }

    /** Fields as in the java.util.Date constructor: year - 1900, zero-based month, local time. */
    @SuppressWarnings("deprecation")
    public OleDateTime(int year, int month, int date, int hours, int minutes, int seconds) {
        super(year, month, date, hours, minutes, seconds);
    }

    /** The date for an OLE automation day count. */
    public static OleDateTime fromOleDays(double days) {
        long millis = Math.round(days * MILLIS_PER_DAY);
        LocalDateTime local = OLE_BASE.plus(millis, ChronoUnit.MILLIS);
        return new OleDateTime(local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** The OLE automation day count of a date. */
    public static double toOleDays(Date date) {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
        return Duration.between(OLE_BASE, local).toMillis() / MILLIS_PER_DAY;
    }

    public double toDouble() {
        return toOleDays(this);
    }

    public double getDouble() {
        return toOleDays(this);
    }

    protected String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return f.format(this);
    }

    public String toString() {
        return "{ts '" + format("yyyy-MM-dd HH:mm:ss") + "'}";
    }

    public Object clone() {
        return super.clone();
    }
}
