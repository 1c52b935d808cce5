package coldfusion.scheduling;

import coldfusion.runtime.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One scheduled task: what it requests, where the result goes, and when it runs. The interval is
 * "once", "daily", "weekly", "monthly" or a number of seconds. A task runs first at its start
 * date and start time; a task of seconds runs only between its start time and end time of each
 * day when an end time is given; no run is later than the end date (at its end time, else at
 * the day's end).
 */
public class CronTabEntry {

    public static final String ONCE = "once";
    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final String MONTHLY = "monthly";

    String task;
    String operation = "HTTPRequest";
    String url;
    String file;
    String path;
    Date startDate;
    Date startTime;
    Date endDate;
    Date endTime;
    String interval = ONCE;
    boolean publish;
    String requestTimeOut;
    String username;
    String password;
    String proxyServer;
    String proxyUser;
    String proxyPassword;
    boolean resolveURL;
    String port = "80";
    String proxyPort = "80";
    boolean paused;
    Date lastRun;
    String lastResult;

    CronTabEntry() {
    }

    /**
     * The date part of date with the time part of time. Without a time the day's start is used,
     * or its last second when endOfDay is set. Null when there is no date.
     */
    public static Date mergeDates(Date date, Date time, boolean endOfDay) {
        if (date == null) {
            return null;
        }
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        if (time != null) {
            Calendar t = Calendar.getInstance();
            t.setTime(time);
            d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            d.set(Calendar.SECOND, t.get(Calendar.SECOND));
            d.set(Calendar.MILLISECOND, 0);
        } else if (endOfDay) {
            d.set(Calendar.HOUR_OF_DAY, 23);
            d.set(Calendar.MINUTE, 59);
            d.set(Calendar.SECOND, 59);
            d.set(Calendar.MILLISECOND, 999);
        } else {
            d.set(Calendar.HOUR_OF_DAY, 0);
            d.set(Calendar.MINUTE, 0);
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);
        }
        return d.getTime();
    }

    public String getTask() {
        return task;
    }

    public String getUrl() {
        return url;
    }

    public String getInterval() {
        return interval;
    }

    public boolean isPaused() {
        return paused;
    }

    public Date getLastRun() {
        return lastRun;
    }

    /** When the task first runs. */
    public Date getFirstRun() {
        return mergeDates(startDate, startTime, false);
    }

    /** After this the task runs no more, or null for no end. */
    public Date getLastAllowed() {
        return endDate == null ? null : mergeDates(endDate, endTime, true);
    }

    /** The seconds between two runs of an interval given in seconds, else 0. */
    long getIntervalSeconds() {
        if (interval == null) {
            return 0;
        }
        String i = interval.trim();
        if (i.equalsIgnoreCase(ONCE) || i.equalsIgnoreCase(DAILY) || i.equalsIgnoreCase(WEEKLY)
                || i.equalsIgnoreCase(MONTHLY) || i.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(i);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The first run strictly after the given time, in milliseconds, or -1 when the task has no
     * run left.
     */
    public long getNextRunTime(long after) {
        Date first = getFirstRun();
        if (first == null) {
            return -1;
        }
        Date last = getLastAllowed();
        long next = computeNext(first, after);
        if (next < 0 || (last != null && next > last.getTime())) {
            return -1;
        }
        return next;
    }

    private long computeNext(Date first, long after) {
        String i = interval == null ? ONCE : interval.trim();
        if (i.length() == 0 || i.equalsIgnoreCase(ONCE)) {
            return first.getTime() > after ? first.getTime() : -1;
        }
        int field = -1;
        if (i.equalsIgnoreCase(DAILY)) {
            field = Calendar.DAY_OF_YEAR;
        } else if (i.equalsIgnoreCase(WEEKLY)) {
            field = Calendar.WEEK_OF_YEAR;
        } else if (i.equalsIgnoreCase(MONTHLY)) {
            field = Calendar.MONTH;
        }
        if (field != -1) {
            Calendar c = Calendar.getInstance();
            c.setTime(first);
            int steps = 0;
            while (c.getTimeInMillis() <= after) {
                steps++;
                c.setTime(first);
                c.add(field, steps);
            }
            return c.getTimeInMillis();
        }
        long seconds = getIntervalSeconds();
        if (seconds <= 0) {
            return first.getTime() > after ? first.getTime() : -1;
        }
        long step = seconds * 1000L;
        long next = first.getTime();
        if (next <= after) {
            next += ((after - next) / step + 1) * step;
        }
        if (endTime == null) {
            return next;
        }
        // runs only inside the day's window from the start time to the end time
        long windowStart = mergeDates(new Date(next), startTime, false).getTime();
        long windowEnd = mergeDates(new Date(next), endTime, true).getTime();
        if (next < windowStart) {
            return windowStart;
        }
        if (next <= windowEnd) {
            return next;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(windowStart);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** The settings of the task as they are kept in the settings file. */
    Map toMap() {
        Map m = new LinkedHashMap();
        put(m, "task", task);
        put(m, "operation", operation);
        put(m, "url", url);
        put(m, "file", file);
        put(m, "path", path);
        put(m, "start_date", startDate);
        put(m, "start_time", startTime);
        put(m, "end_date", endDate);
        put(m, "end_time", endTime);
        put(m, "interval", interval);
        m.put("publish", Boolean.valueOf(publish));
        put(m, "request_time_out", requestTimeOut);
        put(m, "username", username);
        put(m, "password", password);
        put(m, "proxy_server", proxyServer);
        put(m, "proxy_user", proxyUser);
        put(m, "proxy_password", proxyPassword);
        m.put("resolveurl", Boolean.valueOf(resolveURL));
        put(m, "port", port);
        put(m, "proxy_port", proxyPort);
        m.put("paused", Boolean.valueOf(paused));
        put(m, "last_run", lastRun);
        put(m, "last_result", lastResult);
        return m;
    }

    private static void put(Map m, String key, Object value) {
        if (value != null) {
            m.put(key, value);
        }
    }

    /** A task as the settings file holds it. */
    static CronTabEntry fromMap(Map m) {
        CronTabEntry e = new CronTabEntry();
        e.task = string(m, "task");
        e.operation = string(m, "operation") == null ? e.operation : string(m, "operation");
        e.url = string(m, "url");
        e.file = string(m, "file");
        e.path = string(m, "path");
        e.startDate = date(m, "start_date");
        e.startTime = date(m, "start_time");
        e.endDate = date(m, "end_date");
        e.endTime = date(m, "end_time");
        e.interval = string(m, "interval") == null ? ONCE : string(m, "interval");
        e.publish = bool(m, "publish");
        e.requestTimeOut = string(m, "request_time_out");
        e.username = string(m, "username");
        e.password = string(m, "password");
        e.proxyServer = string(m, "proxy_server");
        e.proxyUser = string(m, "proxy_user");
        e.proxyPassword = string(m, "proxy_password");
        e.resolveURL = bool(m, "resolveurl");
        e.port = string(m, "port") == null ? "80" : string(m, "port");
        e.proxyPort = string(m, "proxy_port") == null ? "80" : string(m, "proxy_port");
        e.paused = bool(m, "paused");
        e.lastRun = date(m, "last_run");
        e.lastResult = string(m, "last_result");
        return e;
    }

    private static String string(Map m, String key) {
        Object o = m.get(key);
        return o == null ? null : Cast._String(o);
    }

    private static Date date(Map m, String key) {
        Object o = m.get(key);
        if (o == null || (o instanceof String && ((String) o).trim().length() == 0)) {
            return null;
        }
        return Cast._Date(o);
    }

    private static boolean bool(Map m, String key) {
        Object o = m.get(key);
        return o != null && Cast._boolean(o);
    }

    public String toString() {
        Date next = null;
        long n = paused ? -1 : getNextRunTime(System.currentTimeMillis());
        if (n > 0) {
            next = new Date(n);
        }
        return task + " url=" + url + " interval=" + interval + " start=" + getFirstRun()
                + (endDate != null ? " end=" + getLastAllowed() : "") + (paused ? " paused" : "")
                + (next != null ? " next=" + next : "") + (lastRun != null ? " lastrun=" + lastRun : "");
    }
}
