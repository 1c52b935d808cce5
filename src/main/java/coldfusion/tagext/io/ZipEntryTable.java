/*
 * Builds a query result that lists zip entries, with either a single Name column or eight columns
 * of entry details. The constructor gets its column count and labels from the nested metadata
 * class, and addEntry appends one row per ZipEntry. Both places choose the row width from the same
 * listNamesOnly flag, so the metadata and the rows always have the same number of columns.
 */
package coldfusion.tagext.io;

public class ZipEntryTable extends coldfusion.sql.QueryTable {
    private boolean listNamesOnly;
	
    public ZipEntryTable(boolean listNamesOnly) {
        this.listNamesOnly = listNamesOnly;
		meta = new ZipEntryMetaData(listNamesOnly);
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();
	}

	public void addEntry(java.util.zip.ZipEntry entry) {
        // This width must equal the metadata's column_count (1 or 8), or rows would not line up
        // with the labels.
        int numCol = listNamesOnly ? 1 : 8;
		Object[] col_data = new Object[numCol]; 
		col_data[0] = entry.getName();
		if (!listNamesOnly) {
            String dirPath = entry.getName();
            // The Directory value is everything before the last '/'. For example, "a/b/c.txt"
            // gives "a/b", and "c.txt" gives "". A directory entry such as "a/b/" gives "a/b",
            // because its own trailing slash is the last one.
            int indexOfSlash = dirPath.lastIndexOf('/');
            dirPath = (indexOfSlash!=-1)? dirPath.substring(0, indexOfSlash) : "";
            col_data[1] = dirPath;
            // ZipEntry reports -1 here, and for the compressed size, when the size is not known.
            col_data[2] = new Long(entry.getSize());
            col_data[3] = new Long(entry.getCompressedSize());
            col_data[4] = entry.isDirectory() ? "Directory" : "File";
            col_data[5] = new coldfusion.runtime.OleDateTime(entry.getTime());
            col_data[6] = entry.getComment();
            col_data[7] = new Long(entry.getCrc());
        }
		addRow(col_data);
	}
 
	/**
	 * The label, type and type-name arrays are parallel. Index i in each one describes col_data[i]
	 * as filled in by addEntry.
	 */
	static class ZipEntryMetaData extends coldfusion.sql.QueryTableMetaData {
		public ZipEntryMetaData(boolean listNamesOnly) {
            column_count = listNamesOnly ? 1 : 8;
			column_label = new String[column_count];
            column_label[0] = "Name";
            if(!listNamesOnly) {
                column_label[1] = "Directory";
                column_label[2] = "Size";
                column_label[3] = "CompressedSize";
                column_label[4] = "Type";
                column_label[5] = "DateLastModified";
                column_label[6] = "Comment";
                column_label[7] = "CRC";
            }

			column_type = new int[column_count];
			column_type[0] = java.sql.Types.VARCHAR;
            if(!listNamesOnly) {
                column_type[1] = java.sql.Types.VARCHAR;
                column_type[2] = java.sql.Types.BIGINT;
                column_type[3] = java.sql.Types.BIGINT;
                column_type[4] = java.sql.Types.VARCHAR;
                column_type[5] = java.sql.Types.DATE;
                column_type[6] = java.sql.Types.VARCHAR;
                column_type[7] = java.sql.Types.BIGINT;
            }

			// Every column is marked case-insensitive, which agrees with isCaseSensitive below.
			column_case = new boolean[column_count];
			for (int i = 0; i < column_count; i++) column_case[i] = false;

			column_type_names = new String[column_count];
			column_type_names[0] = "VARCHAR";
            if(!listNamesOnly) {
                column_type_names[1] = "VARCHAR";
                column_type_names[2] = "BIGINT";
                column_type_names[3] = "BIGINT";
                column_type_names[4] = "VARCHAR";
                column_type_names[5] = "DATE";
                column_type_names[6] = "VARCHAR";
                column_type_names[7] = "BIGINT";
            }
		}

		public boolean isCaseSensitive(int column) {
			return false;
		}
	}
}
