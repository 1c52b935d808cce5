/*
 * Value key for one stored CLIENT scope, built from three strings; equals compares the application
 * name without regard to case and CFID and CFTOKEN exactly.
 */
package coldfusion.runtime;

import java.io.Serializable;

/**
 * Identifies one client's CLIENT scope: the application name (matched without regard to case)
 * with the client's CFID and CFTOKEN.
 */
public final class ClientScopeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appName;
    private final String cfid;
    private final String cftoken;

    /**
     * Nulls become empty strings, so equals and hashCode never meet null.
     */
    public ClientScopeKey(String appName, String cfid, String cftoken) {
        this.appName = (appName == null) ? "" : appName;
        this.cfid = (cfid == null) ? "" : cfid;
        this.cftoken = (cftoken == null) ? "" : cftoken;
    }

    public String getAppName() {
        return appName;
    }

    public String getCfid() {
        return cfid;
    }

    public String getCftoken() {
        return cftoken;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientScopeKey)) {
            return false;
        }
        ClientScopeKey k = (ClientScopeKey) o;
        return appName.equalsIgnoreCase(k.appName) && cfid.equals(k.cfid) && cftoken.equals(k.cftoken);
    }

    public int hashCode() {
        // Upper-casing the application name makes names that differ only in case, such as shop and
        // SHOP, hash alike, as equals requires.
        return appName.toUpperCase().hashCode() * 31 * 31 + cfid.hashCode() * 31 + cftoken.hashCode();
    }

    public String toString() {
        // Joins the fields with underscores: shop, 1001 and 5a3 give shop_1001_5a3.
        return appName + "_" + cfid + "_" + cftoken;
    }
}
