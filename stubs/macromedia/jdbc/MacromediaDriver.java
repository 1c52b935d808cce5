// Stand-in for the bundled JDBC driver (not available from a registry): the OEM identifiers
// the licence service gives each database type. The identifiers are kept for the driver to read;
// no database connection is made through this class.
package macromedia.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MacromediaDriver
{
    private static final Map ids = new ConcurrentHashMap();

    private MacromediaDriver()
    {
    }

    private static void set(String database, String id)
    {
        if (id == null)
            ids.remove(database);
        else
            ids.put(database, id);
    }

    /**
     * The identifier given to a database type ("sybase", "oracle", "informix", "db2",
     * "sqlserver", "sequelink", "mysql"), or null.
     */
    public static String getID(String database)
    {
        return (String) ids.get(database);
    }

    public static void setSybaseID(String id)
    {
        set("sybase", id);
    }

    public static void setOracleID(String id)
    {
        set("oracle", id);
    }

    public static void setInformixID(String id)
    {
        set("informix", id);
    }

    public static void setDB2ID(String id)
    {
        set("db2", id);
    }

    public static void setSQLServerID(String id)
    {
        set("sqlserver", id);
    }

    public static void setSequeLinkID(String id)
    {
        set("sequelink", id);
    }

    public static void setMySQLID(String id)
    {
        set("mysql", id);
    }
}
