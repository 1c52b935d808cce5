package coldfusion.tagext.net;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * Columns of the query that an FTP or SFTP directory listing returns. The order follows the
 * col_data indexes of the tables' populate methods.
 */
public class FtpTagTableMetaData extends QueryTableMetaData
{
    public FtpTagTableMetaData()
    {
        column_label = new String[] {"NAME", "PATH", "URL", "LENGTH", "LASTMODIFIED",
                                     "ATTRIBUTES", "ISDIRECTORY", "MODE"};
        column_count = column_label.length;
        column_type = new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT,
                                 Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
        column_type_names = new String[] {"VARCHAR", "VARCHAR", "VARCHAR", "BIGINT",
                                          "TIMESTAMP", "VARCHAR", "VARCHAR", "VARCHAR"};
        column_case = new boolean[column_count];
    }
}
