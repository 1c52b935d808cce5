// Stand-in for the bundled JDBC driver package (not available from a registry): the licence code hands
// each vendor driver its OEM unlock ID here. The stand-in keeps the IDs; the server connects through
// the JDBC drivers on the class path.
package macromedia.jdbc;

import java.util.HashMap;
import java.util.Map;

public final class MacromediaDriver {

    private static final Map ids = new HashMap();

    private MacromediaDriver() {
    }

    public static void setSybaseID(String id) {
        setID("sybase", id);
    }

    public static void setOracleID(String id) {
        setID("oracle", id);
    }

    public static void setInformixID(String id) {
        setID("informix", id);
    }

    public static void setDB2ID(String id) {
        setID("db2", id);
    }

    public static void setSQLServerID(String id) {
        setID("sqlserver", id);
    }

    public static void setSequeLinkID(String id) {
        setID("sequelink", id);
    }

    public static void setMySQLID(String id) {
        setID("mysql", id);
    }

    private static synchronized void setID(String vendor, String id) {
        if (id == null) {
            ids.remove(vendor);
        } else {
            ids.put(vendor, id);
        }
    }
}
