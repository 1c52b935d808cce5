package coldfusion.tagext.security;

import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SessionScope;
import coldfusion.tagext.GenericTag;

import javax.servlet.http.Cookie;

/**
 * cflogout: forgets the login the client's authorization names, in the session or the
 * authorization cookie where cflogin left it, and the user of the current request.
 */
public class LogoutTag extends GenericTag
{
    public int doStartTag()
    {
        String auth = SecurityScopeTracker.getAuthorization(pageContext);
        if (auth != null) {
            SecurityScopeTracker.getInstance().removeSecurity(auth);
            AuthenticateTag.activity.remove(auth);
            Object session = pageContext.findAttribute("session");
            if (session instanceof SessionScope) {
                ((SessionScope) session).remove(SecurityScopeTracker.SESSION_KEY);
            }
            if (response != null) {
                Cookie cookie = new Cookie(SecurityScopeTracker.getCookieName(pageContext), "");
                cookie.setPath("/");
                cookie.setMaxAge(0);
                response.addCookie(cookie);
            }
        }
        if (fContext != null) {
            fContext.setSecureTable(null);
        }
        return SKIP_BODY;
    }
}
