package coldfusion.runtime;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The roles of a logged-in user, with the user's name and password. Role names match without
 * regard to case.
 */
public class SecurityTable extends Hashtable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;

    public SecurityTable() {
        super();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Roles are stored trimmed and keyed in lower case, so "Admin " and "admin" are the same
     * role; the value keeps the name as given.
     */
    public synchronized Object put(Object key, Object value) {
        String role = normalize(key);
        if (role.length() == 0) {
            return null;
        }
        return super.put(role, String.valueOf(value == null ? key : value).trim());
    }

    public synchronized Object get(Object key) {
        return key == null ? null : super.get(normalize(key));
    }

    public synchronized boolean containsKey(Object key) {
        return key != null && super.containsKey(normalize(key));
    }

    public synchronized Object remove(Object key) {
        return key == null ? null : super.remove(normalize(key));
    }

    public boolean isUserInRole(Object role) {
        return containsKey(role);
    }

    /**
     * The roles as a comma list, in no particular order.
     */
    public synchronized String getRoleList() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = values().iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    private static String normalize(Object key) {
        return String.valueOf(key).trim().toLowerCase();
    }
}
