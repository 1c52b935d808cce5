package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Orders the files of a cfdirectory listing by the columns of its SORT attribute, as in
 * sort="name asc, size desc". Each key added is a column (NAME, SIZE, TYPE, DATELASTMODIFIED,
 * ATTRIBUTES, MODE, DIRECTORY) optionally followed by ASC (the default) or DESC; later keys break
 * ties of earlier ones. Names compare ignoring case; TYPE puts directories ("Dir") before files.
 */
public class MultiColumnSorter implements Comparator {

    private static final int NAME = 0;
    private static final int SIZE = 1;
    private static final int TYPE = 2;
    private static final int DATELASTMODIFIED = 3;
    private static final int ATTRIBUTES = 4;
    private static final int MODE = 5;
    private static final int DIRECTORY = 6;

    private final List columns = new ArrayList();
    private final List descending = new ArrayList();

    /** Adds a key such as "NAME", "SIZE DESC" or "datelastmodified asc". */
    public void add(String key) {
        StringTokenizer st = new StringTokenizer(key.trim());
        if (!st.hasMoreTokens()) {
            throw new InvalidSortException(key);
        }
        String column = st.nextToken().toUpperCase(Locale.ENGLISH);
        boolean desc = false;
        if (st.hasMoreTokens()) {
            String order = st.nextToken().toUpperCase(Locale.ENGLISH);
            if (order.equals("DESC")) {
                desc = true;
            } else if (!order.equals("ASC")) {
                throw new InvalidSortException(key);
            }
        }
        if (st.hasMoreTokens()) {
            throw new InvalidSortException(key);
        }
        int c;
        if (column.equals("NAME")) {
            c = NAME;
        } else if (column.equals("SIZE")) {
            c = SIZE;
        } else if (column.equals("TYPE")) {
            c = TYPE;
        } else if (column.equals("DATELASTMODIFIED")) {
            c = DATELASTMODIFIED;
        } else if (column.equals("ATTRIBUTES")) {
            c = ATTRIBUTES;
        } else if (column.equals("MODE")) {
            c = MODE;
        } else if (column.equals("DIRECTORY")) {
            c = DIRECTORY;
        } else {
            throw new InvalidSortException(key);
        }
        columns.add(new Integer(c));
        descending.add(Boolean.valueOf(desc));
    }

    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        for (int i = 0; i < columns.size(); i++) {
            int r = compareColumn(((Integer) columns.get(i)).intValue(), f1, f2);
            if (r != 0) {
                return ((Boolean) descending.get(i)).booleanValue() ? -r : r;
            }
        }
        return 0;
    }

    private static int compareColumn(int column, File f1, File f2) {
        switch (column) {
        case NAME:
            return f1.getName().compareToIgnoreCase(f2.getName());
        case SIZE:
            return compareLongs(f1.length(), f2.length());
        case TYPE:
            return (f1.isDirectory() ? "Dir" : "File").compareTo(f2.isDirectory() ? "Dir" : "File");
        case DATELASTMODIFIED:
            return compareLongs(f1.lastModified(), f2.lastModified());
        case ATTRIBUTES:
            return DirFileUtils.getFileAttribString(f1).compareTo(DirFileUtils.getFileAttribString(f2));
        case DIRECTORY:
            return compareStrings(f1.getParent(), f2.getParent());
        default:
            // MODE is listed empty for every file, so it never orders them.
            return 0;
        }
    }

    private static int compareLongs(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static int compareStrings(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareToIgnoreCase(b);
    }

    /**
     * A SORT key that is not a column of the listing, or has an order other than ASC or DESC.
     */
    public static class InvalidSortException extends ApplicationException {
        public String sort;

        public InvalidSortException(String sort) {
            this.sort = sort;
        }

        public String getMessage() {
            return "Invalid SORT value " + sort + ": use a column of the listing (NAME, SIZE, TYPE,"
                    + " DATELASTMODIFIED, ATTRIBUTES, MODE, DIRECTORY) followed by ASC or DESC.";
        }
    }
}
