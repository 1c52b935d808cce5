/*
 * Decides which files on disk (accept(File)) and which existing zip entries (accept(ZipEntry)) are
 * included. The decision uses comma-separated extension filters, an optional entry path and a
 * recurse flag. A null filter list means no extension filtering, and otherwise an item passes if
 * any one filter accepts it. The path is stored with forward slashes and in lowercase, so entry
 * names are compared without regard to case.
 */
package coldfusion.tagext.io;

import coldfusion.util.ExtensionFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

public class ZipFilter implements FileFilter {
    private List filterList;
    private String pathFilter;
    private boolean recurse;

    public ZipFilter(String filter, String path, boolean recurse) {
        if (filter != null) {

            //create the filterList
            filterList = new ArrayList();
            // For example, "*.txt, *.log" gives two filters, because each piece is trimmed.
            String[] filters = filter.split(",");
            for (int i = 0; i < filters.length; i++) {
                filterList.add(new ExtensionFilter(filters[i].trim()));
            }
        }

        if (path != null) {
            // make path lowercase
            pathFilter = path.replace('\\', '/').toLowerCase();
        }

        this.recurse = recurse;
    }

    public boolean accept(File pathname) {
        // Directories are decided only by recurse and are never tested against the extension
        // filters.
        if (pathname.isDirectory())
            return recurse;

        // no filter specified
        if  (filterList == null)
            return true;

        for (int i = 0; i < filterList.size(); i++) {
            ExtensionFilter extFilter = (ExtensionFilter) filterList.get(i);
            if (extFilter.accept(pathname))
                return true;
        }

        return false;
    }

    private boolean matchesPathFilter(ZipEntry zipEntry) {
        if (pathFilter == null || pathFilter.length() == 0) //no path filter
            return true;

        //path filter exists
        if (zipEntry.getName().equalsIgnoreCase(pathFilter)) //Zip Param path is a file
            return true;

        //Zip Param path is a directory
        String entryName = zipEntry.getName().toLowerCase();
        // The appended "/" keeps "docsx/a" from matching the path "docs". With path "docs",
        // "docs/a.txt" passes, while "docs/sub/b.txt" passes only when recurse is true.
        if (entryName.startsWith(pathFilter + "/")) {
            String remainingName = entryName.substring(pathFilter.length() + 1);
            if (remainingName.indexOf('/') != -1) {
                //subdirectory
                return recurse;
            }

            return true;
        }

        return false;
    }

    public boolean accept(ZipEntry zipEntry) {
        if (!matchesPathFilter(zipEntry))
            return false;

        // When there is no path filter and recurse is false, only top-level entries (names with no
        // '/') pass. That includes excluding directory entries such as "dir/".
        if ((pathFilter == null || pathFilter.length() == 0) &&
            !recurse && zipEntry.getName().indexOf('/') != -1)
            return false;

        // no file filter specified
        if  (filterList == null)
            return true;

        // Extensions are tested against the last name segment only, so "a/b/c.txt" is matched as
        // "c.txt".
        String name = getFileName(zipEntry);

        for (int i = 0; i < filterList.size(); i++) {
            ExtensionFilter extFilter = (ExtensionFilter) filterList.get(i);
            if (extFilter.accept(name))
                return true;
        }

        return false;
    }

    private String getFileName(ZipEntry zipEntry) {
        String name = zipEntry.getName();
        int index = name.lastIndexOf('/');
        if (index != -1)
            name = name.substring(index + 1);
        return name;
    }
}
