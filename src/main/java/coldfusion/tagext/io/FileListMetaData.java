package coldfusion.tagext.io;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * Columns of the query that cfdirectory returns: only Name when names alone are listed, else
 * seven columns in the order FileListTable fills them.
 */
public class FileListMetaData extends QueryTableMetaData
{
    public FileListMetaData(boolean listNamesOnly)
    {
        if (listNamesOnly)
        {
            column_label = new String[] {"Name"};
            column_type = new int[] {Types.VARCHAR};
            column_type_names = new String[] {"VARCHAR"};
        }
        else
        {
            column_label = new String[] {"Name", "Size", "Type", "DateLastModified",
                                         "Attributes", "Mode", "Directory"};
            column_type = new int[] {Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP,
                                     Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
            column_type_names = new String[] {"VARCHAR", "BIGINT", "VARCHAR", "TIMESTAMP",
                                              "VARCHAR", "VARCHAR", "VARCHAR"};
        }
        column_count = column_label.length;
        column_case = new boolean[column_count];
    }
}
