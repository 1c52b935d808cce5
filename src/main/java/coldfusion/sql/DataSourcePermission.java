package coldfusion.sql;

import java.security.BasicPermission;
import java.util.Locale;

/**
 * Sandbox permission to use a data source, named by the data source. Names are lowercased;
 * "*" grants every data source.
 */
public final class DataSourcePermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public DataSourcePermission(String dataSourceName) {
        super(dataSourceName.toLowerCase(Locale.ENGLISH));
    }

    /** Data source permissions have no actions; the argument is ignored. */
    public DataSourcePermission(String dataSourceName, String actions) {
        this(dataSourceName);
    }
}
