package coldfusion.tagext.net;

import org.apache.commons.net.ftp.FTPFile;
import coldfusion.sql.QueryTable;

import java.util.Vector;

/**
 * <P>FtpTagTable is a QueryTable extension that populates itself
 * from an FTP directory listing result.
 */
class FtpTagTable extends QueryTable {

    public void populate(Vector files, String dir, String username,
                         String password, String server, int port) {
        // Metadata is set before the null check, so an empty result still has its column count and
        // labels.
        meta = new FtpTagTableMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        // case where the list command returned no listing
        if (files == null) {
            // A null listing leaves a table with columns and no rows.
            row_count = 0;

            return;
        }

        // The FTP protocol uses the single slash "/" as its path separator
        if (!dir.endsWith("/")) {
            // For example, dir "/pub" becomes "/pub/", so the path column for "a.txt" is
            // "/pub/a.txt".
            dir = dir + "/";
        }

        // Each entry becomes one row. The array indexes follow the column order from
        // FtpTagTableMetaData.
        for (int i = 0; i < files.size(); i++) {
            Object[] col_data = new Object[col_count];
            FTPFile file = (FTPFile) files.get(i);

            col_data[0] = file.getName();  // name
            col_data[1] = dir + file.getName();  // path
            col_data[2] = "ftp://" + server + (port == 21 ? "" : ":" + port) + dir + file.getName();  // url
            col_data[3] = new Long(file.getSize());   // length

            if (file.getTimestamp() != null) {
                try {
                    col_data[4] = file.getTimestamp().getTime();  // lastModified
                }
                catch (Exception iae) {
                    // If there is no usable timestamp, the column gets the epoch, so lastModified
                    // is never null.
                    col_data[4] = new java.sql.Date(0);
                }
            }
            else {
                col_data[4] = new java.sql.Date(0);
            }

            col_data[5] = ""; // attributes
            col_data[6] = ((file.isDirectory()) ? "YES" : "NO"); // isdirectory
            col_data[7] = "not currently supported";

            this.addRow(col_data);
        }
    }
}
