package coldfusion.tagext.security;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.Struct;
import coldfusion.filter.FusionContext;
import coldfusion.tagext.GenericTag;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspException;

/**
 * cflogin. When the client is already logged in (its authorization cookie, or the session when
 * the application keeps logins there, names a live login), the body is skipped. Otherwise the
 * credentials the client sent (j_username and j_password, or an HTTP basic authorization
 * header) are put in the cflogin struct and the body runs; a cfloginuser in it logs the user in
 * for idleTimeout seconds of inactivity.
 */
public class AuthenticateTag extends GenericTag
{
    public static final String CFLOGIN = "cflogin";

    private static final SecureRandom random = new SecureRandom();

    // authorization string -> {last use, idle timeout} in milliseconds
    static final Map activity = new ConcurrentHashMap();

    private int idleTimeout = 1800;
    private String applicationToken;
    private String cookieDomain;

    private String name;
    private String password;
    private SecurityTable roles;

    public void setIdletimeout(int seconds)
    {
        idleTimeout = seconds;
    }

    public void setApplicationtoken(String token)
    {
        applicationToken = token;
    }

    public void setCookiedomain(String domain)
    {
        cookieDomain = domain;
    }

    /** Called by cfloginuser. */
    public void setName(String name)
    {
        this.name = name;
    }

    /** Called by cfloginuser. */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /** Called by cfloginuser with the user's roles. */
    public void setRoles(SecurityTable roles)
    {
        this.roles = roles;
    }

    public int doStartTag() throws JspException
    {
        if (applicationToken != null && applicationToken.trim().length() > 0 && fContext != null) {
            fContext.setApplicationToken(applicationToken.trim());
        }
        String auth = SecurityScopeTracker.getAuthorization(pageContext);
        SecurityTable current = live(auth);
        if (current != null) {
            if (fContext != null) {
                fContext.setSecureTable(current);
            }
            return SKIP_BODY;
        }
        String[] credentials = credentials();
        if (credentials != null) {
            Struct login = new Struct();
            login.put("name", credentials[0]);
            login.put("password", credentials[1]);
            pageContext.setAttribute(CFLOGIN, login);
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException
    {
        if (roles != null) {
            if (name != null) {
                roles.setUserName(name);
            }
            if (password != null) {
                roles.setPassword(password);
            }
            login(roles);
        }
        return EVAL_PAGE;
    }

    public void release()
    {
        idleTimeout = 1800;
        applicationToken = null;
        cookieDomain = null;
        name = null;
        password = null;
        roles = null;
        super.release();
    }

    /**
     * The login the authorization string names, when it has not been idle too long; an expired
     * login is forgotten.
     */
    private static SecurityTable live(String auth)
    {
        if (auth == null) {
            return null;
        }
        SecurityScopeTracker tracker = SecurityScopeTracker.getInstance();
        SecurityTable tab = tracker.getSecurity(auth);
        if (tab == null) {
            activity.remove(auth);
            return null;
        }
        long now = System.currentTimeMillis();
        long[] use = (long[]) activity.get(auth);
        if (use != null) {
            if (use[1] > 0 && now - use[0] > use[1]) {
                tracker.removeSecurity(auth);
                activity.remove(auth);
                return null;
            }
            use[0] = now;
        }
        return tab;
    }

    private void login(SecurityTable tab)
    {
        String app = (fContext == null) ? null : fContext.getApplicationName();
        String user = tab.getUserName() == null ? "" : tab.getUserName();
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        String secret = Base64.getEncoder().encodeToString(nonce);
        // "user:secret:application", so the user can be told from the string alone; the secret
        // is what makes it unguessable
        String auth = Base64.getEncoder().encodeToString(
                (user + ":" + secret + ":" + (app == null ? "" : app)).getBytes(StandardCharsets.UTF_8));

        String old = SecurityScopeTracker.getAuthorization(pageContext);
        if (old != null) {
            SecurityScopeTracker.getInstance().removeSecurity(old);
            activity.remove(old);
        }
        // logins idle too long whose clients never came back are forgotten here
        long now = System.currentTimeMillis();
        for (Iterator it = activity.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            long[] use = (long[]) e.getValue();
            if (use[1] > 0 && now - use[0] > use[1]) {
                SecurityScopeTracker.getInstance().removeSecurity((String) e.getKey());
                it.remove();
            }
        }
        SecurityScopeTracker.getInstance().setSecurity(auth, tab);
        activity.put(auth, new long[] { System.currentTimeMillis(), idleTimeout * 1000L });
        if (fContext != null) {
            fContext.setSecureTable(tab);
        }

        ApplicationScope appScope = FusionContext.getApplicationScope();
        Object session = pageContext.findAttribute("session");
        if (appScope != null && appScope.getStoreloginCredentialInSession() && session instanceof SessionScope) {
            ((SessionScope) session).put(SecurityScopeTracker.SESSION_KEY, auth);
        } else if (response != null) {
            Cookie cookie = new Cookie(SecurityScopeTracker.getCookieName(pageContext), auth);
            cookie.setPath("/");
            if (cookieDomain != null && cookieDomain.trim().length() > 0) {
                cookie.setDomain(cookieDomain.trim());
            }
            cookie.setHttpOnly(true);
            if (request != null && request.isSecure()) {
                cookie.setSecure(true);
            }
            response.addCookie(cookie);
        }
    }

    /**
     * {name, password} from the j_username and j_password fields, else from a basic
     * authorization header; null when the client sent neither.
     */
    private String[] credentials()
    {
        String user = field("j_username");
        if (user != null) {
            String pwd = field("j_password");
            return new String[] { user, pwd == null ? "" : pwd };
        }
        String header = (request == null) ? null : request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int i = decoded.indexOf(':');
                if (i >= 0) {
                    return new String[] { decoded.substring(0, i), decoded.substring(i + 1) };
                }
            } catch (IllegalArgumentException e) {
                // not base64: no credentials
            }
        }
        return null;
    }

    private String field(String key)
    {
        if (fContext != null && fContext.hiddenScope != null) {
            Object form = fContext.hiddenScope.get("FORM");
            if (form instanceof Map) {
                Object v = ((Map) form).get(key);
                if (v != null) {
                    return v.toString();
                }
            }
        }
        return request == null ? null : request.getParameter(key);
    }
}
