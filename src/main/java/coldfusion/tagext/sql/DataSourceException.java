package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;

/**
 * The data source a tag names is not there (or none was named).
 */
public class DataSourceException extends DatabaseException {

    public String datasource;

    public DataSourceException(Object datasource) {
        this.datasource = datasource == null ? "" : datasource.toString();
    }

    public DataSourceException(Object datasource, Throwable cause) {
        super(cause);
        this.datasource = datasource == null ? "" : datasource.toString();
    }

    /** The data source, as cfcatch.datasource. */
    public String getDatasource() {
        return datasource;
    }
}
