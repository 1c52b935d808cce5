package coldfusion.runtime;

import java.sql.SQLException;

/**
 * An error of CFML type Database. With a SQLException as root cause, its vendor code and SQL
 * state are offered as well.
 */
public class DatabaseException extends NeoException {

    public DatabaseException() {
        super();
    }

    public DatabaseException(Throwable rootCause) {
        super(rootCause);
    }

    private SQLException sqlCause() {
        for (Throwable t = getRootCause(); t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                return (SQLException) t;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return null;
    }

    /** The database's own error code, or -1 without a SQLException. */
    public int getNativeErrorCode() {
        SQLException e = sqlCause();
        return e != null ? e.getErrorCode() : -1;
    }

    /** The SQL state, or "n/a" without one. */
    public String getSQLState() {
        SQLException e = sqlCause();
        String state = e != null ? e.getSQLState() : null;
        return state != null ? state : "n/a";
    }

    public String getDetail() {
        String detail = super.getDetail();
        if ((detail == null || detail.length() == 0) && sqlCause() != null) {
            detail = sqlCause().getMessage();
        }
        return detail;
    }
}
