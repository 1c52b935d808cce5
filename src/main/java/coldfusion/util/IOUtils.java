package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream and file helpers. The stream methods leave the streams they are given open.
 */
public final class IOUtils {

    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /** Copies everything left in in to out and returns the number of bytes copied. */
    public static long write(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(in, out);
        return out.toByteArray();
    }

    public static String toString(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[BUFFER_SIZE];
        int n;
        while ((n = in.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Copies a file. When dest is a directory the copy goes into it under the source's name.
     * The copy keeps the source's modification time.
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (dest.isDirectory()) {
            dest = new File(dest, src.getName());
        }
        if (src.getCanonicalFile().equals(dest.getCanonicalFile())) {
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                write(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        dest.setLastModified(src.lastModified());
    }

    public static void copyFile(File src, String dest) throws IOException {
        copyFile(src, new File(dest));
    }
}
