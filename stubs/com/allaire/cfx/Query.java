// Stand-in for the CFX tag API's Query interface (not available from a registry): the query a
// native CFX tag sees. Only the members the project calls.
package com.allaire.cfx;

public interface Query {

    /** The number of rows. */
    int getRowCount();

    /** Appends an empty row and returns its number. */
    int addRow();

    /** The column names, in order. */
    String[] getColumns();

    /** The index of the named column, or -1 when there is none. */
    int getColumnIndex(String name);

    Object getData(int row, int column);

    void setData(int row, int column, String value);
}
