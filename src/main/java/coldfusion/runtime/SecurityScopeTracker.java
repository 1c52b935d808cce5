package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Keeps the logged-in users of the server, each under its authorization string: the value the
 * client sends back in the CFAUTHORIZATION_&lt;application&gt; cookie, or that the session holds as
 * CFAUTHORIZATION when logins are stored in the session.
 */
public final class SecurityScopeTracker {

    public static final String COOKIE_PREFIX = "CFAUTHORIZATION_";
    public static final String SESSION_KEY = "CFAUTHORIZATION";

    private static final SecurityScopeTracker instance = new SecurityScopeTracker();

    private final Map logins = new ConcurrentHashMap();

    private SecurityScopeTracker() {
    }

    public static SecurityScopeTracker getInstance() {
        return instance;
    }

    /**
     * The name of the authorization cookie of the current application.
     */
    public static String getCookieName(PageContext pageContext) {
        String app = null;
        FusionContext fc = (pageContext instanceof NeoPageContext) ? ((NeoPageContext) pageContext).getFusionContext()
                : FusionContext.getCurrent();
        if (fc != null) {
            app = fc.getApplicationName();
        }
        return COOKIE_PREFIX + (app == null ? "" : app);
    }

    /**
     * The authorization string the client sent in the application's cookie, or null.
     */
    public static String getSecurityCookie(PageContext pageContext) {
        if (pageContext == null || !(pageContext.getRequest() instanceof HttpServletRequest)) {
            return null;
        }
        String name = getCookieName(pageContext);
        Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
        if (cookies == null) {
            return null;
        }
        for (int i = 0; i < cookies.length; i++) {
            if (name.equalsIgnoreCase(cookies[i].getName())) {
                String value = cookies[i].getValue();
                return (value == null || value.length() == 0) ? null : value;
            }
        }
        return null;
    }

    /**
     * The authorization string of the current request: the session's, else the cookie's.
     */
    public static String getAuthorization(PageContext pageContext) {
        if (pageContext == null) {
            return null;
        }
        Object session = pageContext.findAttribute("session");
        if (session instanceof SessionScope) {
            Object auth = ((SessionScope) session).get(SESSION_KEY);
            if (auth != null) {
                return auth.toString();
            }
        }
        return getSecurityCookie(pageContext);
    }

    /**
     * The logged-in user of the current request, or null.
     */
    public SecurityTable getSecurity(PageContext pageContext) {
        return getSecurity(getAuthorization(pageContext));
    }

    public SecurityTable getSecurity(String authorization) {
        return authorization == null ? null : (SecurityTable) logins.get(authorization);
    }

    public void setSecurity(String authorization, SecurityTable table) {
        if (authorization == null) {
            return;
        }
        if (table == null) {
            logins.remove(authorization);
        } else {
            logins.put(authorization, table);
        }
    }

    public SecurityTable removeSecurity(String authorization) {
        return authorization == null ? null : (SecurityTable) logins.remove(authorization);
    }

    public int size() {
        return logins.size();
    }
}
