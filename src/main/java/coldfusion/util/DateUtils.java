package coldfusion.util;

import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.Cast;
import coldfusion.runtime.IllegalDateArgumentException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.MailDateFormat;

/**
 * The date arithmetic, parsing and formatting behind the CFML date functions. Dates are read in
 * the server's default time zone.
 *
 * Date parts: yyyy year, q quarter, m month, y day of year, d day, w weekday, ww week, h hour,
 * n minute, s second, l millisecond (case ignored).
 */
public class DateUtils
{
    private static final long MILLIS_PER_DAY = 86400000L;

    private DateUtils()
    {
    }

    /**
     * A new calendar in the default time zone, set to now.
     */
    public static Calendar getDefaultCalendar()
    {
        return new GregorianCalendar();
    }

    /**
     * A new calendar in UTC, set to now.
     */
    public static Calendar getUTCCalendar()
    {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    private static Calendar calendar(Date date)
    {
        Calendar c = getDefaultCalendar();
        c.setTime(date);
        return c;
    }

    /**
     * Gregorian rule; before the 1582 change-over the Julian rule, as in GregorianCalendar.
     */
    public static boolean isLeapYear(int year)
    {
        return new GregorianCalendar().isLeapYear(year);
    }

    // ------------------------------------------------------------------ date parts

    public static int getDatePart(String datepart, Date date)
    {
        Calendar c = calendar(date);
        String part = datepart == null ? "" : datepart.trim().toLowerCase(Locale.ENGLISH);
        if (part.equals("yyyy"))
            return c.get(Calendar.YEAR);
        if (part.equals("q"))
            return c.get(Calendar.MONTH) / 3 + 1;
        if (part.equals("m"))
            return c.get(Calendar.MONTH) + 1;
        if (part.equals("y"))
            return c.get(Calendar.DAY_OF_YEAR);
        if (part.equals("d"))
            return c.get(Calendar.DAY_OF_MONTH);
        if (part.equals("w"))
            return c.get(Calendar.DAY_OF_WEEK);
        if (part.equals("ww"))
            return getWeekOfYear(date);
        if (part.equals("h"))
            return c.get(Calendar.HOUR_OF_DAY);
        if (part.equals("n"))
            return c.get(Calendar.MINUTE);
        if (part.equals("s"))
            return c.get(Calendar.SECOND);
        if (part.equals("l"))
            return c.get(Calendar.MILLISECOND);
        throw new IllegalDateArgumentException(datepart);
    }

    /**
     * Week of the year, 1 for the week holding January 1, with weeks starting on Sunday. The last
     * days of December stay in the old year's last week (53, or 54 in rare years).
     */
    public static int getWeekOfYear(Date date)
    {
        Calendar c = calendar(date);
        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        Calendar jan1 = getDefaultCalendar();
        jan1.clear();
        jan1.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
        int firstWeekday = jan1.get(Calendar.DAY_OF_WEEK); // 1 = Sunday
        return (dayOfYear - 1 + firstWeekday - 1) / 7 + 1;
    }

    /**
     * Adds units (a number, truncated to a whole number) of datepart to date. Weekdays (w) skip
     * Saturdays and Sundays.
     */
    public static OleDateTime addDate(String datepart, String units, Date date) throws NumberFormatException
    {
        if (units == null)
            throw new NumberFormatException("null");
        double d = CFDouble.parseDouble(units.trim());
        if (Double.isNaN(d) || Double.isInfinite(d))
            throw new NumberFormatException(units);
        long n = (long) d;
        String part = datepart == null ? "" : datepart.trim().toLowerCase(Locale.ENGLISH);
        Calendar c = calendar(date);
        if (part.equals("yyyy"))
            c.add(Calendar.YEAR, toInt(n));
        else if (part.equals("q"))
            c.add(Calendar.MONTH, toInt(n * 3));
        else if (part.equals("m"))
            c.add(Calendar.MONTH, toInt(n));
        else if (part.equals("y") || part.equals("d"))
            c.add(Calendar.DATE, toInt(n));
        else if (part.equals("w"))
            addWeekdays(c, n);
        else if (part.equals("ww"))
            c.add(Calendar.DATE, toInt(n * 7));
        else if (part.equals("h"))
            c.setTimeInMillis(c.getTimeInMillis() + n * 3600000L);
        else if (part.equals("n"))
            c.setTimeInMillis(c.getTimeInMillis() + n * 60000L);
        else if (part.equals("s"))
            c.setTimeInMillis(c.getTimeInMillis() + n * 1000L);
        else if (part.equals("l"))
            c.setTimeInMillis(c.getTimeInMillis() + n);
        else
            throw new IllegalDateArgumentException(datepart);
        return new OleDateTime(c.getTime());
    }

    private static int toInt(long n)
    {
        if (n > Integer.MAX_VALUE || n < Integer.MIN_VALUE)
            throw new NumberFormatException(Long.toString(n));
        return (int) n;
    }

    private static boolean isWeekend(Calendar c)
    {
        int dow = c.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    private static void addWeekdays(Calendar c, long n)
    {
        int step = n < 0 ? -1 : 1;
        long remaining = Math.abs(n);
        // whole weeks first: five weekdays are seven days from a weekday
        if (remaining > 5 && !isWeekend(c))
        {
            long weeks = (remaining - 1) / 5;
            c.add(Calendar.DATE, toInt(step * weeks * 7));
            remaining -= weeks * 5;
        }
        while (remaining > 0)
        {
            c.add(Calendar.DATE, step);
            if (!isWeekend(c))
                remaining--;
        }
    }

    // ------------------------------------------------------------------ comparison

    /**
     * -1, 0 or 1 as date1 is before, equal to or after date2, to the second.
     */
    public static int compareDate(Date date1, Date date2)
    {
        return compareDate(date1, date2, "s");
    }

    /**
     * As compareDate(date1, date2), to the precision of part: yyyy, m, d, h, n or s.
     */
    public static int compareDate(Date date1, Date date2, String part)
    {
        String p = part == null ? "" : part.trim().toLowerCase(Locale.ENGLISH);
        int[] fields;
        if (p.equals("yyyy"))
            fields = new int[] {Calendar.YEAR};
        else if (p.equals("m"))
            fields = new int[] {Calendar.YEAR, Calendar.MONTH};
        else if (p.equals("d"))
            fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
        else if (p.equals("h"))
            fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY};
        else if (p.equals("n"))
            fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE};
        else if (p.equals("s"))
            fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE, Calendar.SECOND};
        else
            throw new IllegalDateArgumentException(part);

        Calendar c1 = calendar(date1);
        Calendar c2 = calendar(date2);
        if (c1.get(Calendar.ERA) != c2.get(Calendar.ERA))
            return c1.get(Calendar.ERA) < c2.get(Calendar.ERA) ? -1 : 1;
        for (int i = 0; i < fields.length; i++)
        {
            int a = c1.get(fields[i]);
            int b = c2.get(fields[i]);
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    // ------------------------------------------------------------------ difference

    /**
     * The number of whole dateparts from date1 to date2; negative when date2 is earlier. Days
     * count in local time, so a daylight-saving change does not cut a day short. w and ww both
     * count whole weeks.
     */
    public static int getDateDiff(String datepart, Date date1, Date date2)
    {
        String part = datepart == null ? "" : datepart.trim().toLowerCase(Locale.ENGLISH);
        if (part.equals("yyyy"))
            return monthsBetween(date1, date2) / 12;
        if (part.equals("q"))
            return monthsBetween(date1, date2) / 3;
        if (part.equals("m"))
            return monthsBetween(date1, date2);
        if (part.equals("y") || part.equals("d"))
            return (int) (localDiff(date1, date2) / MILLIS_PER_DAY);
        if (part.equals("w") || part.equals("ww"))
            return (int) (localDiff(date1, date2) / (7 * MILLIS_PER_DAY));
        long diff = date2.getTime() - date1.getTime();
        if (part.equals("h"))
            return toInt(diff / 3600000L);
        if (part.equals("n"))
            return toInt(diff / 60000L);
        if (part.equals("s"))
            return toInt(diff / 1000L);
        if (part.equals("l"))
            return toInt(diff);
        throw new IllegalDateArgumentException(datepart);
    }

    private static long localDiff(Date date1, Date date2)
    {
        TimeZone tz = TimeZone.getDefault();
        long t1 = date1.getTime();
        long t2 = date2.getTime();
        return (t2 + tz.getOffset(t2)) - (t1 + tz.getOffset(t1));
    }

    private static int monthsBetween(Date date1, Date date2)
    {
        Calendar c1 = calendar(date1);
        Calendar c2 = calendar(date2);
        int months = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12
                + (c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH));
        if (c1.get(Calendar.ERA) != c2.get(Calendar.ERA))
            months = (int) (localDiff(date1, date2) / (MILLIS_PER_DAY * 30L));
        // drop the last month when it is not complete
        Calendar probe = calendar(date1);
        probe.add(Calendar.MONTH, months);
        if (months > 0 && probe.getTime().after(date2))
            months--;
        else if (months < 0 && probe.getTime().before(date2))
            months++;
        return months;
    }

    // ------------------------------------------------------------------ parsing

    /**
     * True for a date object, or a string (not a plain number) that reads as a date/time.
     */
    public static boolean isDate(Object o)
    {
        if (o instanceof Date)
            return true;
        if (o instanceof Calendar)
            return true;
        if (!(o instanceof String))
            return false;
        String s = ((String) o).trim();
        if (s.length() == 0 || CFDouble.tryParse(s) != null)
            return false;
        return CFDateTimeParser.parseDateTime(s) != null;
    }

    /**
     * The OLE automation day count of a date/time string, or of a number given as text.
     */
    public static double getNumericDate(String date)
    {
        if (date == null)
            throw new Cast.DateStringConversionException("");
        String s = date.trim();
        Double n = CFDouble.tryParse(s);
        if (n != null)
            return n.doubleValue();
        OleDateTime d = s.length() == 0 ? null : CFDateTimeParser.parseDateTime(s);
        if (d == null)
            throw new Cast.DateStringConversionException(date);
        return OleDateTime.toOleDays(d);
    }

    public static OleDateTime parseDateTime(String date)
    {
        if (date == null)
            throw new Cast.DateStringConversionException("");
        String s = date.trim();
        OleDateTime d = s.length() == 0 ? null : CFDateTimeParser.parseDateTime(s);
        if (d == null)
            throw new Cast.DateStringConversionException(date);
        return d;
    }

    /**
     * style "standard" (or empty) parses as parseDateTime(date); "pop" reads an Internet mail
     * (RFC 822) date such as "Tue, 15 Nov 1994 08:12:31 GMT" and converts it to local time; any
     * other style is a SimpleDateFormat pattern the whole string must match.
     */
    public static OleDateTime parseDateTime(String date, String style)
    {
        if (style == null || style.trim().length() == 0 || style.trim().equalsIgnoreCase("standard"))
            return parseDateTime(date);
        if (date == null)
            throw new Cast.DateStringConversionException("");
        String s = date.trim();
        if (style.trim().equalsIgnoreCase("pop"))
        {
            try
            {
                Date d = new MailDateFormat().parse(s);
                if (d != null)
                    return new OleDateTime(d);
            }
            catch (ParseException e)
            {
                // tried below as a plain date
            }
            OleDateTime d = CFDateTimeParser.parseDateTime(s);
            if (d == null)
                throw new Cast.DateStringConversionException(date);
            return d;
        }
        try
        {
            SimpleDateFormat f = new SimpleDateFormat(style);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
                return new OleDateTime(d);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalDateArgumentException(style);
        }
        throw new Cast.DateStringConversionException(date);
    }

    /**
     * Parses a date/time written the way the locale writes it (full, long, medium or short, date
     * and time, date alone or time alone), falling back to the locale-free forms of
     * parseDateTime(String).
     */
    public static OleDateTime parseDateTime(String date, Locale locale)
    {
        if (date == null)
            throw new Cast.DateStringConversionException("");
        String s = date.trim();
        if (locale == null)
            locale = Locale.getDefault();
        if (s.length() > 0)
        {
            int[] styles = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};
            for (int i = 0; i < styles.length; i++)
            {
                for (int j = 0; j < styles.length; j++)
                {
                    Date d = parseWhole(DateFormat.getDateTimeInstance(styles[i], styles[j], locale), s);
                    if (d != null)
                        return new OleDateTime(d);
                }
            }
            for (int i = 0; i < styles.length; i++)
            {
                Date d = parseWhole(DateFormat.getDateInstance(styles[i], locale), s);
                if (d != null)
                    return new OleDateTime(d);
            }
            for (int i = 0; i < styles.length; i++)
            {
                Date d = parseWhole(DateFormat.getTimeInstance(styles[i], locale), s);
                if (d != null)
                    return new OleDateTime(d);
            }
            OleDateTime d = CFDateTimeParser.parseDateTime(s);
            if (d != null)
                return d;
        }
        throw new Cast.DateStringConversionException(date);
    }

    private static Date parseWhole(DateFormat f, String s)
    {
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        return (d != null && pos.getIndex() == s.length()) ? d : null;
    }

    // ------------------------------------------------------------------ formatting

    private static CFLocale orDefault(CFLocale cflocale)
    {
        return cflocale != null ? cflocale : CFLocaleMgr.getMgr().getDefaultCFLocale();
    }

    /**
     * Null and the empty string format as the empty string; anything else must be a date.
     */
    private static Date toDate(Object date)
    {
        if (date == null)
            return null;
        if (date instanceof String && ((String) date).trim().length() == 0)
            return null;
        return Cast._Date(date);
    }

    public static String formatDate(Object date, CFLocale cflocale)
    {
        return formatDate(date, cflocale, "medium");
    }

    /**
     * Formats with the locale's CFML date masks (CFLocale.FormatDate); an empty mask means
     * "medium".
     */
    public static String formatDate(Object date, CFLocale cflocale, String mask)
    {
        Date d = toDate(date);
        if (d == null)
            return "";
        if (mask == null || mask.trim().length() == 0)
            mask = "medium";
        return orDefault(cflocale).FormatDate(d, mask);
    }

    public static String formatTime(Object date, CFLocale cflocale)
    {
        return formatTime(date, "short", cflocale);
    }

    /**
     * Formats with the locale's CFML time masks (CFLocale.FormatTime); an empty mask means
     * "short".
     */
    public static String formatTime(Object date, String mask, CFLocale cflocale)
    {
        Date d = toDate(date);
        if (d == null)
            return "";
        if (mask == null || mask.trim().length() == 0)
            mask = "short";
        return orDefault(cflocale).FormatTime(d, mask);
    }

    // ------------------------------------------------------------------ time zone

    /**
     * The server's offset from UTC now: utcTotalOffset in seconds, utcHourOffset and
     * utcMinuteOffset (positive west of Greenwich, as local time + offset = UTC), and isDSTOn.
     */
    public static Map getTimeZoneInfo()
    {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int total = -tz.getOffset(now.getTime()) / 1000;
        Map info = new Struct();
        info.put("utcTotalOffset", Integer.valueOf(total));
        info.put("utcHourOffset", Integer.valueOf(total / 3600));
        info.put("utcMinuteOffset", Integer.valueOf((total % 3600) / 60));
        info.put("isDSTOn", Boolean.valueOf(tz.inDaylightTime(now)));
        return info;
    }
}
