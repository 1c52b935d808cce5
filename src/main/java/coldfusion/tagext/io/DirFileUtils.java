package coldfusion.tagext.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.DosFileAttributes;

/**
 * File-system checks shared by cffile, cfdirectory and cfpdf.
 */
public final class DirFileUtils {

    private DirFileUtils() {
    }

    /**
     * True for a file or directory that exists and cannot be written to. A path that does not
     * exist is not read-only.
     */
    public static boolean isReadOnly(File file) {
        return file != null && file.exists() && !file.canWrite();
    }

    /**
     * The attribute letters of the ATTRIBUTES column of a listing: R (read-only), H (hidden), S
     * (system), A (archive), in that order, or "" for none. Off Windows, R and H come from the
     * file's writability and hidden state.
     */
    public static String getFileAttribString(File file) {
        StringBuffer sb = new StringBuffer(4);
        DosFileAttributes dos = null;
        try {
            if (File.separatorChar == '\\') {
                dos = Files.readAttributes(file.toPath(), DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException e) {
        } catch (UnsupportedOperationException e) {
        } catch (SecurityException e) {
        }
        if (dos != null) {
            if (dos.isReadOnly()) sb.append('R');
            if (dos.isHidden()) sb.append('H');
            if (dos.isSystem()) sb.append('S');
            if (dos.isArchive()) sb.append('A');
        } else {
            if (file.exists() && !file.canWrite()) sb.append('R');
            if (file.isHidden()) sb.append('H');
        }
        return sb.toString();
    }
}
