/*
 * Query table whose columns come from EventTableMetaData, with the inherited row insertion made
 * public through addRow.
 */
package coldfusion.debug;

import coldfusion.sql.QueryTable;

public class EventTable extends QueryTable
{
    public EventTable()
    {
        meta = new EventTableMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
    }

    public void addRow(Object data[]) {super.addRow(data);}
}
