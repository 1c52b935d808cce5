/*
 * Mirrors the COOKIE scope onto the HTTP exchange of the current request. load() copies the
 * incoming cookies into the scope the first time a current request exists. get, containsKey, size,
 * put and remove call it first, so a scope made before a request still fills in later. put reads
 * the optional settings struct, turns EXPIRES into a time with expiryTime() and writes the
 * Set-Cookie header through writeCookie(). It then stores the text or, for an immediate expiry,
 * removes the name.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The COOKIE scope. It starts out holding the request's cookies (URL-decoded, names
 * upper-cased). Assigning a name also sends a Set-Cookie header on the current response, and
 * removing one sends a header that expires the cookie in the browser.
 * <p>
 * An assigned value may be a struct with the keys VALUE, EXPIRES, DOMAIN, PATH, SECURE and
 * HTTPONLY. EXPIRES is NOW (delete), NEVER (30 years), a number of days or a date; without it
 * the cookie lasts for the browser session.
 */
public final class CookieScope extends FlatScope {

    /**
     * Milliseconds per day (86,400,000), used to turn EXPIRES day counts into times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Set only once a request was read, so a load attempted outside a request is retried on the
     * next access.
     */
    private boolean loaded = false;

    public CookieScope() {
        super();
        load();
    }

    /**
     * Reads the request's cookies once a request is current. Where two cookies share a name,
     * the first one (the more specific path) wins.
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        FusionContext fc = FusionContext.getCurrent();
        HttpServletRequest request = (fc != null) ? fc.getRequest() : null;
        if (request == null) {
            return;
        }
        loaded = true;
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return;
        }
        for (int i = 0; i < cookies.length; i++) {
            String name = cookies[i].getName();
            if (name == null || name.length() == 0) {
                continue;
            }
            String key = name.toUpperCase();
            // The first cookie wins; names that differ only in case, such as sid and SID, share
            // one key.
            if (super.get(key) == null) {
                // Uses bindInternal, not this class's put, which would write a Set-Cookie header.
                bindInternal(key, decode(cookies[i].getValue()));
            }
        }
    }

    public synchronized Object get(Object key) {
        load();
        return super.get(key);
    }

    public synchronized boolean containsKey(Object key) {
        load();
        return super.containsKey(key);
    }

    public synchronized int size() {
        load();
        return super.size();
    }

    public synchronized Object put(Object key, Object value) {
        load();
        // The upper-cased name is both the header name and the scope key.
        String name = key.toString().toUpperCase();
        Object expires = null;
        String domain = null;
        String path = "/";
        boolean secure = false;
        boolean httpOnly = false;
        Object cookieValue = value;

        // A struct carries the settings; without a VALUE key the cookie text is empty.
        if (value instanceof Map) {
            Map settings = (Map) value;
            cookieValue = setting(settings, "VALUE");
            expires = setting(settings, "EXPIRES");
            Object o = setting(settings, "DOMAIN");
            if (o != null) {
                domain = Cast._String(o);
            }
            o = setting(settings, "PATH");
            if (o != null) {
                path = Cast._String(o);
            }
            o = setting(settings, "SECURE");
            if (o != null) {
                secure = Cast._boolean(o);
            }
            o = setting(settings, "HTTPONLY");
            if (o != null) {
                httpOnly = Cast._boolean(o);
            }
        }

        String text = (cookieValue == null) ? "" : Cast._String(cookieValue);
        long expiry = expiryTime(expires);
        writeCookie(name, text, expiry, domain, path, secure, httpOnly);

        // EXPIRES of NOW gives 0: the header expires the browser's copy, and the name is dropped
        // here instead of stored.
        if (expiry == 0) {
            return super.remove(name);
        }
        return super.put(name, text);
    }

    public synchronized Object remove(Object key) {
        load();
        String name = key.toString().toUpperCase();
        // Deletion header: empty value, Expires at the epoch, Max-Age=0 and path /.
        writeCookie(name, "", 0, null, "/", false, false);
        return super.remove(name);
    }

    /**
     * Tries the upper-case key, then its lower-case form, e.g. EXPIRES, then expires.
     */
    private static Object setting(Map settings, String key) {
        Object value = settings.get(key);
        if (value == null) {
            value = settings.get(key.toLowerCase());
        }
        return value;
    }

    /**
     * -1 for a session cookie, 0 to delete, otherwise the expiry time in milliseconds.
     */
    private static long expiryTime(Object expires) {
        if (expires == null) {
            return -1;
        }
        if (expires instanceof Date) {
            // At least 1, so a date at or before the epoch cannot read as delete (0) or session
            // (-1).
            return Math.max(1, ((Date) expires).getTime());
        }
        if (expires instanceof Number) {
            // Days from now, with fractions allowed: 0.5 adds 43,200,000 ms.
            return System.currentTimeMillis() + (long) (((Number) expires).doubleValue() * DAY);
        }
        String s = expires.toString().trim();
        if (s.length() == 0) {
            return -1;
        }
        if (s.equalsIgnoreCase("NOW")) {
            return 0;
        }
        if (s.equalsIgnoreCase("NEVER")) {
            return System.currentTimeMillis() + 30L * 365 * DAY;
        }
        // A numeric string counts as days, e.g. "7" adds 604,800,000 ms; otherwise it is tried as
        // a date, and text that is neither gives a session cookie.
        try {
            return System.currentTimeMillis() + (long) (Double.parseDouble(s) * DAY);
        } catch (NumberFormatException notDays) {
            try {
                return Math.max(1, Cast._Date(expires).getTime());
            } catch (RuntimeException notDate) {
                return -1;
            }
        }
    }

    private static void writeCookie(String name, String value, long expiry, String domain, String path,
                                    boolean secure, boolean httpOnly) {
        // Outside a request no header is sent, though put and remove still change the scope.
        FusionContext fc = FusionContext.getCurrent();
        HttpServletResponse response = (fc != null) ? fc.getResponse() : null;
        if (response == null) {
            return;
        }
        StringBuffer header = new StringBuffer();
        header.append(name).append('=').append(encode(value));
        if (expiry >= 0) {
            // A local formatter, never shared between threads; expiry 0 prints Thu, 01-Jan-1970
            // 00:00:00 GMT.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            header.append("; Expires=").append(format.format(new Date(expiry)));
            if (expiry == 0) {
                header.append("; Max-Age=0");
            }
        }
        if (domain != null && domain.length() > 0) {
            header.append("; Domain=").append(domain);
        }
        if (path != null && path.length() > 0) {
            header.append("; Path=").append(path);
        }
        if (secure) {
            header.append("; Secure");
        }
        if (httpOnly) {
            header.append("; HttpOnly");
        }
        response.addHeader("Set-Cookie", header.toString());
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as +, which become %20, e.g. "a b&c" becomes a%20b%26c.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException e) {
            return value;
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
