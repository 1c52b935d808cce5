package coldfusion.sql.imq;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the in-memory query expressions. It holds the SQL type tables that the query
 * functions share: the type names a query column may be declared with, and the name of each
 * JDBC type code.
 */
public class rttExpr
{
    /**
     * Upper-case type name to its java.sql.Types code, as Integer. Both the plain names
     * ("INTEGER") and the cfsqltype names ("CF_SQL_INTEGER") are listed.
     */
    public static final Map supportedSqlTypes;

    /** JDBC type code to the name getSqlTypeName gives. */
    private static final Map sqlTypeNames;

    static
    {
        Map types = new HashMap();
        addType(types, "BIGINT", Types.BIGINT);
        addType(types, "BINARY", Types.BINARY);
        addType(types, "VARBINARY", Types.VARBINARY);
        addType(types, "LONGVARBINARY", Types.LONGVARBINARY);
        addType(types, "BLOB", Types.BLOB);
        addType(types, "BIT", Types.BIT);
        addType(types, "BOOLEAN", Types.BOOLEAN);
        addType(types, "CHAR", Types.CHAR);
        addType(types, "VARCHAR", Types.VARCHAR);
        addType(types, "LONGVARCHAR", Types.LONGVARCHAR);
        addType(types, "CLOB", Types.CLOB);
        addType(types, "DATE", Types.DATE);
        addType(types, "TIME", Types.TIME);
        addType(types, "TIMESTAMP", Types.TIMESTAMP);
        addType(types, "DECIMAL", Types.DECIMAL);
        addType(types, "NUMERIC", Types.NUMERIC);
        addType(types, "DOUBLE", Types.DOUBLE);
        addType(types, "FLOAT", Types.FLOAT);
        addType(types, "REAL", Types.REAL);
        addType(types, "INTEGER", Types.INTEGER);
        addType(types, "SMALLINT", Types.SMALLINT);
        addType(types, "TINYINT", Types.TINYINT);
        addType(types, "OBJECT", Types.JAVA_OBJECT);
        // cfsqltype names that have no plain twin above
        types.put("CF_SQL_MONEY", Integer.valueOf(Types.DECIMAL));
        types.put("CF_SQL_MONEY4", Integer.valueOf(Types.DECIMAL));
        types.put("CF_SQL_IDSTAMP", Integer.valueOf(Types.CHAR));
        types.put("CF_SQL_NCHAR", Integer.valueOf(Types.NCHAR));
        types.put("CF_SQL_NVARCHAR", Integer.valueOf(Types.NVARCHAR));
        types.put("CF_SQL_LONGNVARCHAR", Integer.valueOf(Types.LONGNVARCHAR));
        types.put("CF_SQL_NCLOB", Integer.valueOf(Types.NCLOB));
        types.put("CF_SQL_REFCURSOR", Integer.valueOf(Types.REF_CURSOR));
        types.put("CF_SQL_SQLXML", Integer.valueOf(Types.SQLXML));
        supportedSqlTypes = Collections.unmodifiableMap(types);

        Map names = new HashMap();
        putName(names, Types.BIGINT, "BIGINT");
        putName(names, Types.BINARY, "BINARY");
        putName(names, Types.VARBINARY, "VARBINARY");
        putName(names, Types.LONGVARBINARY, "LONGVARBINARY");
        putName(names, Types.BLOB, "BLOB");
        putName(names, Types.BIT, "BIT");
        putName(names, Types.BOOLEAN, "BOOLEAN");
        putName(names, Types.CHAR, "CHAR");
        putName(names, Types.VARCHAR, "VARCHAR");
        putName(names, Types.LONGVARCHAR, "LONGVARCHAR");
        putName(names, Types.NCHAR, "NCHAR");
        putName(names, Types.NVARCHAR, "NVARCHAR");
        putName(names, Types.LONGNVARCHAR, "LONGNVARCHAR");
        putName(names, Types.CLOB, "CLOB");
        putName(names, Types.NCLOB, "NCLOB");
        putName(names, Types.DATE, "DATE");
        putName(names, Types.TIME, "TIME");
        putName(names, Types.TIMESTAMP, "TIMESTAMP");
        putName(names, Types.DECIMAL, "DECIMAL");
        putName(names, Types.NUMERIC, "NUMERIC");
        putName(names, Types.DOUBLE, "DOUBLE");
        putName(names, Types.FLOAT, "FLOAT");
        putName(names, Types.REAL, "REAL");
        putName(names, Types.INTEGER, "INTEGER");
        putName(names, Types.SMALLINT, "SMALLINT");
        putName(names, Types.TINYINT, "TINYINT");
        putName(names, Types.JAVA_OBJECT, "OBJECT");
        putName(names, Types.OTHER, "OTHER");
        putName(names, Types.NULL, "NULL");
        putName(names, Types.REF_CURSOR, "REFCURSOR");
        putName(names, Types.SQLXML, "SQLXML");
        sqlTypeNames = Collections.unmodifiableMap(names);
    }

    private static void addType(Map types, String name, int type)
    {
        Integer code = Integer.valueOf(type);
        types.put(name, code);
        types.put("CF_SQL_" + name, code);
    }

    private static void putName(Map names, int type, String name)
    {
        names.put(Integer.valueOf(type), name);
    }

    /**
     * The type name for a java.sql.Types code, for example "INTEGER" for Types.INTEGER. Codes
     * outside the table fall back to the JDBC name, or "OBJECT" when JDBC has none.
     */
    public static String getSqlTypeName(int sqlType)
    {
        String name = (String) sqlTypeNames.get(Integer.valueOf(sqlType));
        if (name != null)
            return name;
        try
        {
            return java.sql.JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException ex)
        {
            return "OBJECT";
        }
    }

    /**
     * The java.sql.Types code for a type name, matched without regard to case; a leading
     * "CF_SQL_" is allowed. Returns Types.OTHER for an unknown name.
     */
    public static int getSqlType(String typeName)
    {
        if (typeName == null)
            return Types.OTHER;
        Integer type = (Integer) supportedSqlTypes.get(typeName.trim().toUpperCase());
        return type == null ? Types.OTHER : type.intValue();
    }
}
