package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The logged-in user of the current request (cfloginuser) and its roles, for GetAuthUser,
 * IsUserInRole, IsUserInAnyRole, GetUserRoles and the administrator checks.
 */
public final class UserUtils
{
    private UserUtils()
    {
    }

    /**
     * The user table of the current request: the one cfloginuser set in this request, else the
     * login the client's authorization cookie or session names. Null when nobody is logged in.
     */
    public static SecurityTable getSecurityTable()
    {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null) {
            return null;
        }
        SecurityTable tab = fc.getSecureTable();
        if (tab == null && fc.pageContext != null) {
            tab = SecurityScopeTracker.getInstance().getSecurity(fc.pageContext);
        }
        return tab;
    }

    /**
     * The name of the logged-in user, or "".
     */
    public static String getAuthUser()
    {
        SecurityTable tab = getSecurityTable();
        if (tab == null || tab.getUserName() == null) {
            return "";
        }
        return tab.getUserName();
    }

    /**
     * True when the user is in every role of the comma list (a list object is read the same
     * way). Blank entries are skipped; an empty list gives false.
     */
    public static boolean isUserInRole(Object role)
    {
        SecurityTable tab = getSecurityTable();
        if (tab == null || role == null) {
            return false;
        }
        boolean any = false;
        for (Iterator it = roles(role).iterator(); it.hasNext();) {
            if (!tab.isUserInRole(it.next())) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * True when the user is in at least one role of the comma list.
     */
    public static boolean isUserInAnyRole(String roleList)
    {
        SecurityTable tab = getSecurityTable();
        if (tab == null || roleList == null) {
            return false;
        }
        for (Iterator it = roles(roleList).iterator(); it.hasNext();) {
            if (tab.isUserInRole(it.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the user is in at least one of the roles.
     */
    public static boolean isUserInRoleList(List roleList)
    {
        SecurityTable tab = getSecurityTable();
        if (tab == null || roleList == null) {
            return false;
        }
        for (Iterator it = roleList.iterator(); it.hasNext();) {
            Object r = it.next();
            if (r != null && tab.isUserInRole(r.toString().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's roles as a comma list, or "".
     */
    public static String getUserRoles()
    {
        SecurityTable tab = getSecurityTable();
        return tab == null ? "" : tab.getRoleList();
    }

    private static List roles(Object role)
    {
        List out = new java.util.ArrayList();
        if (role instanceof List) {
            for (Iterator it = ((List) role).iterator(); it.hasNext();) {
                Object r = it.next();
                if (r != null) {
                    add(out, r.toString());
                }
            }
        } else {
            StringTokenizer st = new StringTokenizer(Cast._String(role), ",");
            while (st.hasMoreTokens()) {
                add(out, st.nextToken());
            }
        }
        return out;
    }

    private static void add(List out, String r)
    {
        r = r.trim();
        if (r.length() > 0) {
            out.add(r);
        }
    }
}
