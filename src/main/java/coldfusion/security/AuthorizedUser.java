package coldfusion.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A user of the administrator and RDS: name, password hash, description, roles, and the
 * sandboxes the user may manage.
 */
public class AuthorizedUser implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String username;
    public String password;
    public String description;
    public Vector roles;
    public Vector sandboxes;

    public AuthorizedUser()
    {
        username = "";
        password = "";
        description = "";
        roles = new Vector();
        sandboxes = new Vector();
    }

    /**
     * Reads a stored user entry (keys username, password, description, roles, sandboxes).
     * Sandboxes that no longer exist among contexts (the sandbox settings, by context and then by
     * sandbox directory) are left out; with no contexts every sandbox is kept.
     */
    public AuthorizedUser(Map user, Map contexts)
    {
        username = string(user.get("username"));
        password = string(user.get("password"));
        description = string(user.get("description"));
        roles = vector(user.get("roles"));
        Vector all = vector(user.get("sandboxes"));
        if (contexts == null) {
            sandboxes = all;
        } else {
            sandboxes = new Vector();
            for (Iterator it = all.iterator(); it.hasNext();) {
                Object sandbox = it.next();
                if (sandboxExists(contexts, sandbox)) {
                    sandboxes.add(sandbox);
                }
            }
        }
    }

    public String toString()
    {
        return "AuthorizedUser[" + username + ", roles=" + roles + ", sandboxes=" + sandboxes + "]";
    }

    private static boolean sandboxExists(Map contexts, Object sandbox)
    {
        if (contexts.containsKey(sandbox)) {
            return true;
        }
        for (Iterator it = contexts.values().iterator(); it.hasNext();) {
            Object v = it.next();
            if (v instanceof Map && ((Map) v).containsKey(sandbox)) {
                return true;
            }
        }
        return false;
    }

    private static String string(Object o)
    {
        return o == null ? "" : o.toString();
    }

    private static Vector vector(Object o)
    {
        Vector v = new Vector();
        if (o instanceof Collection) {
            v.addAll((Collection) o);
        } else if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++) {
                v.add(a[i]);
            }
        } else if (o != null) {
            String s = o.toString();
            java.util.StringTokenizer st = new java.util.StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String t = st.nextToken().trim();
                if (t.length() > 0) {
                    v.add(t);
                }
            }
        }
        return v;
    }
}
