package coldfusion.tagext.html.ajax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * One script file as JsServlet serves it: the file's content gzip-compressed, kept until the file
 * changes on disk. The servlet answers If-Modified-Since from the file's time.
 */
public class JavaScriptCacheObject {

    private final File file;
    private byte[] data;
    private long lastModified;

    /**
     * Reads and compresses the file; FileNotFoundException when it is missing or not a file.
     */
    public JavaScriptCacheObject(File file) throws IOException {
        this.file = file;
        load();
    }

    /**
     * The compressed content, read again first when the file changed since it was read.
     */
    public synchronized byte[] getData() throws IOException {
        checkExists();
        if (file.lastModified() != lastModified) {
            load();
        }
        return data;
    }

    /**
     * Whether the file changed after the given time (milliseconds, as sent in If-Modified-Since,
     * which has whole seconds only).
     */
    public boolean isModifiedSince(long time) throws FileNotFoundException {
        checkExists();
        long modified = file.lastModified() / 1000 * 1000;
        return modified > time;
    }

    private void checkExists() throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
    }

    private synchronized void load() throws IOException {
        checkExists();
        long modified = file.lastModified();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.min(file.length() / 3 + 64, 1 << 20));
        InputStream in = new FileInputStream(file);
        try {
            GZIPOutputStream gz = new GZIPOutputStream(bytes);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                gz.write(buf, 0, n);
            }
            gz.finish();
            gz.close();
        } finally {
            in.close();
        }
        data = bytes.toByteArray();
        lastModified = modified;
    }
}
