/*
 * Collects a user name, password and roles, and at tag start turns them into a SecurityTable.
 * Roles may be a List or any value cast to a comma-separated string, which is split into role
 * names. If an enclosing AuthenticateTag exists, the name, password and table go to it; otherwise
 * the table goes to fContext.
 */
package coldfusion.tagext.security;

import coldfusion.runtime.Cast;
import coldfusion.runtime.SecurityTable;
import coldfusion.tagext.GenericTag;
import coldfusion.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds a secure user table from the user name, password and roles and
 * hands it to the enclosing AuthenticateTag, or to the fusion context
 * when there is none.
 */
public class UserTag extends GenericTag {
    public void release() {
        _username = null;
        _password = null;
        _roles = null;
        _auth = null;
    }

    public int doStartTag() {
        // The AuthenticateTag class is loaded by name once and cached in the static field. The
        // lookup returns the nearest enclosing tag of that class, or null.
        _auth = (AuthenticateTag) findAncestorWithClass(this, authenticateTagClass == null ? (authenticateTagClass = loadClass("coldfusion.tagext.security.AuthenticateTag")) : authenticateTagClass);
        setRoles();
        return 6;
    }

    private void setRoles() {
        List grps = null;
        if (_roles instanceof List) {
            grps = (List) _roles;
        } else {
            grps = new ArrayList(25);
            // A value such as admin,editor yields two roles. StringTokenizer skips empty tokens,
            // so a,,b gives a and b.
            StringTokenizer stok = new StringTokenizer(Cast._String(_roles), ",");
            while (stok.hasMoreElements()) {
                grps.add(stok.nextElement());
            }
        }
        // grps is never null at this point, so listToMap returns a table here.
        SecurityTable tab = listToMap(grps);
        tab.setUserName(_username);
        tab.setPassword(_password);
        if (_auth != null) {
            _auth.setName(_username);
            _auth.setPassword(_password);
            _auth.setRoles(tab);
        } else {
            fContext.setSecureTable(tab);
        }
    }

    public void setRoles(Object groups) {
        _roles = groups;
    }

    public void setName(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    private SecurityTable listToMap(List ls) {
        if (ls == null) {
            return null;
        }
        SecurityTable m = new SecurityTable();
        m.setUserName(_username);
        return (SecurityTable) MapUtils.listToMap(ls, m);
    }

    String _username;
    String _password;
    AuthenticateTag _auth;
    Object _roles;
    static Class authenticateTagClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure becomes an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
