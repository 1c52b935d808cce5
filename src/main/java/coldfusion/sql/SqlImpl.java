package coldfusion.sql;

import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement of a tag (cfquery, cfinsert, cfupdate, cfdbinfo): its text, with a "?" for
 * each parameter, the parameters in order, and the limits it runs with. It runs on the
 * connection of its data source proxy as a prepared statement, the values bound as parameters.
 */
public class SqlImpl {

    private final DataSrcImpl dataSrc;
    private final String username;
    private final String password;

    private String sql;
    private final List params = new ArrayList();
    private String dbName;
    private int maxRows = -1;
    private int timeout;
    private int fetchSize;

    private int updateCount = -1;
    private Object generatedKey;
    private long executionTime;

    /**
     * @param dataSrc  the data source
     * @param username the user to connect as, or null for the data source's own
     * @param password that user's password
     */
    public SqlImpl(DataSrcImpl dataSrc, String username, String password) {
        this.dataSrc = dataSrc;
        this.username = username;
        this.password = password;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Adds the next parameter.
     *
     * @param value    the value, or null for SQL NULL
     * @param sqlType  its java.sql.Types code
     * @param scale    the decimal places of a DECIMAL or NUMERIC value, or -1
     * @param typeName the database's name of the type, for a NULL of a user-defined type, or null
     * @param name     a name the parameter is shown with in errors and results, or null
     */
    public void setInParam(Object value, int sqlType, int scale, String typeName, String name) {
        params.add(new InParam(new Parameter(value, sqlType, scale, value == null), typeName, name));
    }

    /** Adds the next parameter. */
    public void addParameter(Parameter p) {
        params.add(new InParam(p, null, null));
    }

    /** The parameters, as Parameter objects in order. */
    public List getParameters() {
        List list = new ArrayList(params.size());
        for (int i = 0; i < params.size(); i++) {
            list.add(((InParam) params.get(i)).param);
        }
        return list;
    }

    /** The parameters as text, such as "(1) (INTEGER) 5, (2) (VARCHAR) Smith", for errors. */
    public String getParametersDescription() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.size(); i++) {
            InParam p = (InParam) params.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('(').append(p.name != null ? p.name : String.valueOf(i + 1)).append(") ").append(p.param);
        }
        return sb.toString();
    }

    /** The database (catalog) the statement is about, for metadata, or null for the connection's own. */
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    /** At most this many rows are read; -1 for all. */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /** Seconds the statement may run; 0 for no limit. */
    public void setTimeout(int timeout) {
        this.timeout = Math.max(0, timeout);
    }

    /** Rows fetched from the database at a time; 0 for the driver's default. */
    public void setFetchSize(int fetchSize) {
        this.fetchSize = Math.max(0, fetchSize);
    }

    /** The connection of the data source proxy, with this statement's credentials. */
    public Connection getConnection() throws SQLException {
        return dataSrc.getConnection(username, password);
    }

    /**
     * Runs the statement. Returns the first result set read into a Table (at most maxRows
     * rows), or null when the statement gives none; then getUpdateCount tells how many rows
     * changed. For an INSERT the first generated key, if the driver reports one, is kept.
     */
    public Table execute() throws SQLException {
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException(null);
        }
        if (sql == null || sql.trim().length() == 0) {
            throw new SQLException("There is no SQL statement to run.", "42000");
        }
        updateCount = -1;
        generatedKey = null;
        Connection con = getConnection();
        boolean insert = startsWithWord(sql, "insert");
        long start = System.currentTimeMillis();
        PreparedStatement ps = insert ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
        try {
            if (maxRows > 0) {
                ps.setMaxRows(maxRows);
            }
            if (timeout > 0) {
                ps.setQueryTimeout(timeout);
            }
            if (fetchSize > 0) {
                ps.setFetchSize(fetchSize);
            }
            for (int i = 0; i < params.size(); i++) {
                ((InParam) params.get(i)).bind(ps, i + 1);
            }
            Table result = null;
            boolean isResultSet = ps.execute();
            while (true) {
                if (isResultSet) {
                    ResultSet rs = ps.getResultSet();
                    try {
                        result = new Table(rs, maxRows);
                    } finally {
                        rs.close();
                    }
                    break;
                }
                int n = ps.getUpdateCount();
                if (n == -1) {
                    break;
                }
                if (insert && updateCount < 0) {
                    // before getMoreResults, which closes the keys with the results
                    readGeneratedKey(ps);
                }
                updateCount = updateCount < 0 ? n : updateCount + n;
                isResultSet = ps.getMoreResults();
            }
            return result;
        } finally {
            executionTime = System.currentTimeMillis() - start;
            try {
                ps.close();
            } catch (SQLException e) {
                // the result is read; a failing close changes nothing
            }
        }
    }

    private void readGeneratedKey(PreparedStatement ps) {
        try {
            ResultSet keys = ps.getGeneratedKeys();
            if (keys == null) {
                return;
            }
            try {
                if (keys.next()) {
                    generatedKey = keys.getObject(1);
                }
            } finally {
                keys.close();
            }
        } catch (SQLException e) {
            // the driver reports no keys
        }
    }

    private static boolean startsWithWord(String s, String word) {
        int i = 0;
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '(')) {
            i++;
        }
        return s.regionMatches(true, i, word, 0, word.length())
                && (i + word.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + word.length())));
    }

    /** Rows the statement changed, or -1 when it gave a result set or nothing is known. */
    public int getUpdateCount() {
        return updateCount;
    }

    /** The first key the database generated for an INSERT, or null. */
    public Object getGeneratedKey() {
        return generatedKey;
    }

    /** Milliseconds the last execute took. */
    public long getExecutionTime() {
        return executionTime;
    }

    private static final class InParam {
        final Parameter param;
        final String typeName;
        final String name;

        InParam(Parameter param, String typeName, String name) {
            this.param = param;
            this.typeName = typeName;
            this.name = name;
        }

        void bind(PreparedStatement ps, int index) throws SQLException {
            if (param.isNull() && typeName != null) {
                ps.setNull(index, param.getSqlType(), typeName);
            } else {
                param.bind(ps, index);
            }
        }
    }
}
