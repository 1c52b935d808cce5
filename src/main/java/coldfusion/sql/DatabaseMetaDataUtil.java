package coldfusion.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The database metadata cfdbinfo reports, each kind as a Table, read over the connection of the
 * tag's statement (setSqlImpl). Table names are matched as given, then in upper and in lower
 * case, since databases fold unquoted names one way or the other; "owner.table" names the
 * owner (schema) as well.
 */
public class DatabaseMetaDataUtil {

    private SqlImpl impl;

    public DatabaseMetaDataUtil() {
    }

    public void setSqlImpl(SqlImpl impl) {
        this.impl = impl;
    }

    private Connection connection() throws SQLException {
        if (impl == null) {
            throw new SQLException("No data source was given for the database metadata.", "08001");
        }
        return impl.getConnection();
    }

    private String catalog(Connection con) throws SQLException {
        String db = impl.getDbName();
        return db != null && db.length() > 0 ? db : con.getCatalog();
    }

    /** Product and driver names and versions: one row. */
    public Table getVersion() throws SQLException {
        DatabaseMetaData md = connection().getMetaData();
        Table t = new Table(new String[] { "DATABASE_PRODUCTNAME", "DATABASE_VERSION", "DRIVER_NAME",
                "DRIVER_VERSION", "JDBC_MAJOR_VERSION", "JDBC_MINOR_VERSION" });
        t.addRow(new Object[] { md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getDriverName(),
                md.getDriverVersion(), Integer.valueOf(md.getJDBCMajorVersion()), Integer.valueOf(md.getJDBCMinorVersion()) });
        return t;
    }

    /** The databases (catalogs) and schemas: DBNAME and TYPE (CATALOG or SCHEMA). */
    public Table getDbNames() throws SQLException {
        DatabaseMetaData md = connection().getMetaData();
        Table t = new Table(new String[] { "DBNAME", "TYPE" });
        ResultSet rs = md.getCatalogs();
        try {
            while (rs.next()) {
                t.addRow(new Object[] { rs.getString(1), "CATALOG" });
            }
        } finally {
            rs.close();
        }
        rs = md.getSchemas();
        try {
            while (rs.next()) {
                t.addRow(new Object[] { rs.getString(1), "SCHEMA" });
            }
        } finally {
            rs.close();
        }
        return t;
    }

    /** The tables and views whose names match the pattern (SQL LIKE; null for all). */
    public Table getTables(String pattern) throws SQLException {
        Connection con = connection();
        DatabaseMetaData md = con.getMetaData();
        String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };
        Table t = new Table(names);
        ResultSet rs = md.getTables(catalog(con), null, pattern == null ? "%" : pattern, tableTypes(md));
        copy(rs, t, names);
        return t;
    }

    /** The stored procedures whose names match the pattern (null for all). */
    public Table getProcedures(String pattern) throws SQLException {
        Connection con = connection();
        DatabaseMetaData md = con.getMetaData();
        String[] names = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE" };
        Table t = new Table(names);
        ResultSet rs = md.getProcedures(catalog(con), null, pattern == null ? "%" : pattern);
        copy(rs, t, names);
        return t;
    }

    /**
     * The columns of a table whose names match the pattern (null for all), with whether each is
     * (part of) the primary key or a foreign key, and the key it refers to.
     */
    public Table getColumns(String table, String pattern) throws SQLException {
        Connection con = connection();
        DatabaseMetaData md = con.getMetaData();
        String catalog = catalog(con);
        String[] found = findTable(md, catalog, table);

        Set pk = new HashSet();
        ResultSet rs = md.getPrimaryKeys(catalog, found[0], found[1]);
        try {
            while (rs.next()) {
                pk.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
            }
        } finally {
            rs.close();
        }
        Map fk = new HashMap();
        rs = md.getImportedKeys(catalog, found[0], found[1]);
        try {
            while (rs.next()) {
                fk.put(rs.getString("FKCOLUMN_NAME").toUpperCase(Locale.ENGLISH),
                        new String[] { rs.getString("PKCOLUMN_NAME"), rs.getString("PKTABLE_NAME") });
            }
        } finally {
            rs.close();
        }

        Table t = new Table(new String[] { "COLUMN_NAME", "TYPE_NAME", "IS_NULLABLE", "IS_PRIMARYKEY",
                "IS_FOREIGNKEY", "REFERENCED_PRIMARYKEY", "REFERENCED_PRIMARYKEY_TABLE", "COLUMN_SIZE",
                "DECIMAL_DIGITS", "COLUMN_DEFAULT_VALUE", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "REMARKS" });
        rs = md.getColumns(catalog, found[0], found[1], pattern == null ? "%" : pattern);
        try {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                String upper = col.toUpperCase(Locale.ENGLISH);
                String[] ref = (String[]) fk.get(upper);
                t.addRow(new Object[] { col, rs.getString("TYPE_NAME"), rs.getString("IS_NULLABLE"),
                        pk.contains(upper) ? "YES" : "NO", ref != null ? "YES" : "NO",
                        ref != null ? ref[0] : "N/A", ref != null ? ref[1] : "N/A",
                        intOrNull(rs, "COLUMN_SIZE"), intOrNull(rs, "DECIMAL_DIGITS"), rs.getString("COLUMN_DEF"),
                        intOrNull(rs, "CHAR_OCTET_LENGTH"), intOrNull(rs, "ORDINAL_POSITION"), rs.getString("REMARKS") });
            }
        } finally {
            rs.close();
        }
        return t;
    }

    /** The indexes of a table, a row per indexed column. */
    public Table getIndex(String table) throws SQLException {
        Connection con = connection();
        DatabaseMetaData md = con.getMetaData();
        String catalog = catalog(con);
        String[] found = findTable(md, catalog, table);
        String[] names = { "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE", "TYPE", "ORDINAL_POSITION", "CARDINALITY",
                "PAGES", "FILTER_CONDITION" };
        Table t = new Table(names);
        ResultSet rs = md.getIndexInfo(catalog, found[0], found[1], false, true);
        copy(rs, t, names);
        return t;
    }

    /** The foreign keys of other tables that refer to this table's primary key. */
    public Table getForeignkeys(String table) throws SQLException {
        Connection con = connection();
        DatabaseMetaData md = con.getMetaData();
        String catalog = catalog(con);
        String[] found = findTable(md, catalog, table);
        String[] names = { "FKCOLUMN_NAME", "FKTABLE_NAME", "PKCOLUMN_NAME", "UPDATE_RULE", "DELETE_RULE" };
        Table t = new Table(names);
        ResultSet rs = md.getExportedKeys(catalog, found[0], found[1]);
        copy(rs, t, names);
        return t;
    }

    /**
     * The schema and name of a table as the database keeps them: tried as given, then in upper
     * and in lower case.
     *
     * @return { schema (may be null), table }
     * @throws SQLException when no such table is found
     */
    public static String[] findTable(DatabaseMetaData md, String catalog, String table) throws SQLException {
        if (table == null || table.trim().length() == 0) {
            throw new SQLException("No table was named.", "42S02");
        }
        String schema = null;
        String name = table.trim();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            schema = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        String[] found = findTable(md, catalog, schema, name);
        if (found == null) {
            throw new SQLException("Table " + table + " was not found in the database.", "42S02");
        }
        return found;
    }

    /** As findTable(md, catalog, table) for a given schema; null when not found. */
    public static String[] findTable(DatabaseMetaData md, String catalog, String schema, String table) throws SQLException {
        String[][] tries = {
            { schema, table },
            { schema == null ? null : schema.toUpperCase(Locale.ENGLISH), table.toUpperCase(Locale.ENGLISH) },
            { schema == null ? null : schema.toLowerCase(Locale.ENGLISH), table.toLowerCase(Locale.ENGLISH) },
        };
        for (int i = 0; i < tries.length; i++) {
            if (i > 0 && tries[i][1].equals(tries[0][1]) && same(tries[i][0], tries[0][0])) {
                continue;
            }
            ResultSet rs = md.getTables(catalog, tries[i][0], tries[i][1], tableTypes(md));
            try {
                if (rs.next()) {
                    return new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") };
                }
            } finally {
                rs.close();
            }
        }
        return null;
    }

    /**
     * The kinds of table the database has, less indexes, sequences and types, which some
     * databases list among their tables.
     */
    public static String[] tableTypes(DatabaseMetaData md) throws SQLException {
        List types = new ArrayList();
        ResultSet rs = md.getTableTypes();
        try {
            while (rs.next()) {
                String type = rs.getString(1);
                String upper = type == null ? "" : type.trim().toUpperCase(Locale.ENGLISH);
                if (upper.length() > 0 && upper.indexOf("INDEX") < 0 && upper.indexOf("SEQUENCE") < 0
                        && !upper.equals("TYPE")) {
                    types.add(type.trim());
                }
            }
        } finally {
            rs.close();
        }
        return types.isEmpty() ? null : (String[]) types.toArray(new String[types.size()]);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Integer intOrNull(ResultSet rs, String column) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    private static void copy(ResultSet rs, Table t, String[] names) throws SQLException {
        try {
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(names[i]);
                }
                t.addRow(row);
            }
        } finally {
            rs.close();
        }
    }
}
