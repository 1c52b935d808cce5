package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.sql.SqlImpl;

import java.sql.SQLException;

/**
 * A statement of a SQL tag failed in the database. It names the data source, the SQL, its
 * parameters and the database's message.
 */
public class DatabaseQueryException extends DatabaseException {

    public String datasource;
    public String sql;
    public String where;
    public String queryError;

    public DatabaseQueryException(SQLException ex, SqlImpl impl, Object datasource) {
        super(ex);
        this.datasource = datasource == null ? "" : datasource.toString();
        this.sql = impl == null || impl.getSql() == null ? "" : impl.getSql();
        this.where = impl == null ? "" : impl.getParametersDescription();
        this.queryError = ex == null || ex.getMessage() == null ? "" : ex.getMessage();
    }

    /** The data source, as cfcatch.datasource. */
    public String getDatasource() {
        return datasource;
    }

    /** The statement, as cfcatch.sql. */
    public String getSql() {
        return sql;
    }

    /** The parameters, as cfcatch.where. */
    public String getWhere() {
        return where;
    }

    /** The database's message, as cfcatch.queryError. */
    public String getQueryError() {
        return queryError;
    }
}
