/*
 * A query result filled from a File array for directory listings, with either one name column or
 * seven descriptive columns per entry. Entries are kept or dropped by the TYPE_ constants of
 * DirectoryTag. The directory path given to the constructor turns absolute paths into relative
 * ones for recursive name-only listings.
 */
package coldfusion.tagext.io;

import coldfusion.sql.QueryTable;

import java.io.File;
import java.util.Date;

public class FileListTable extends QueryTable
{

    private String dirPath;
    private boolean recurse;

    public FileListTable(String dirPath, boolean recurse)
    {
        this.recurse = recurse;

        // dirPath must not be empty. A trailing slash is ensured, so "/var/www" becomes
        // "/var/www/" and getRelativePath strips both the directory and its separator.
        char lastChar = dirPath.charAt(dirPath.length()-1);
        if ( (lastChar != File.separatorChar) && (lastChar != '/') )
        {
            dirPath = dirPath+ '/';
        }
        this.dirPath = dirPath; // normalized the path
    }

    public void populate(File[] files, boolean listNamesOnly, int filetype)
    {
        // Metadata is set even when files is null, so an empty result still has its columns.
        meta = new FileListMetaData(listNamesOnly);
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        if (files == null)
        {
            row_count = 0;
            return;
        }

        // Must match the column count FileListMetaData reports for the same listNamesOnly value.
        int numCol = (listNamesOnly)? 1 : 7;
        ensureCapacity(files.length);

        for (int i = 0; i < files.length; i++)
        {
            // && binds tighter than ||, so TYPE_DIR keeps only directories and TYPE_FILE only
            // files. With TYPE_DIR, a plain file fails the first && clause and is skipped.
            if (filetype == DirectoryTag.TYPE_ALL ||
                (filetype != DirectoryTag.TYPE_DIR || files[i].isDirectory()) &&
                (filetype != DirectoryTag.TYPE_FILE || files[i].isFile()) )
            {
                Object[] col_data = new Object[numCol];

                if (listNamesOnly)
                {
                     col_data[0] = ((recurse) ? getRelativePath(files[i]) :
                            files[i].getName());
                }
                else
                {
                    col_data[0] = files[i].getName();
                    col_data[1] = new Long(files[i].length());
                    col_data[2] = (files[i].isDirectory()) ? "Dir" : "File";
                    col_data[3] = new Date(files[i].lastModified());
                    // attributes of the file
                    col_data[4] = DirFileUtils.getFileAttribString(files[i]);
                    // This column is always an empty string.
                    col_data[5] = "";
                    col_data[6] = files[i].getParent();
                }
                addRow(col_data);
            }
        }
    }

    /**
     * With dirPath "/var/www/" and the file "/var/www/img/a.png", the result is "img/a.png";
     * backslashes become slashes.
     */
    private String getRelativePath(File file)
    {
        String path = file.getAbsolutePath();
        return path.substring(dirPath.length()).replace('\\', '/');
    }
}
