package coldfusion.tagext.lang;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * Columns of the query that cfregistry getall returns, in the order RegTable fills them: the
 * entry name, its type (KEY, STRING or DWORD) and its value.
 */
class RegMetaData extends QueryTableMetaData
{
    RegMetaData()
    {
        column_label = new String[] {"Entry", "Type", "Value"};
        column_count = column_label.length;
        column_type = new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
        column_type_names = new String[] {"VARCHAR", "VARCHAR", "VARCHAR"};
        column_case = new boolean[column_count];
    }
}
