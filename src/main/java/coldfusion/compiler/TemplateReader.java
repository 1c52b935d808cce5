package coldfusion.compiler;

import coldfusion.util.BOMReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads a page. The bytes are kept, so the page can be read again in another encoding when it
 * names one (cfprocessingdirective pageencoding). A byte order mark fixes the encoding; without
 * one the default encoding is used (the system property coldfusion.compiler.encoding, else the
 * JVM's). A page that holds compiled classes (starting with the class file magic number) is
 * recognised by isClasses().
 */
public class TemplateReader extends Reader {
    private final byte[] bytes;
    private BOMReader reader;
    private String encoding;
    private boolean explicitEncoding;

    public TemplateReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        bytes = out.toByteArray();
        explicitEncoding = hasByteOrderMark(bytes);
        open(defaultEncoding(), true);
    }

    static String defaultEncoding() {
        String enc = System.getProperty("coldfusion.compiler.encoding");
        if (enc == null || enc.length() == 0) {
            enc = Charset.defaultCharset().name();
        }
        return enc;
    }

    private static boolean hasByteOrderMark(byte[] b) {
        int b0 = b.length > 0 ? b[0] & 0xFF : -1;
        int b1 = b.length > 1 ? b[1] & 0xFF : -1;
        int b2 = b.length > 2 ? b[2] & 0xFF : -1;
        return (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
            || (b0 == 0xFE && b1 == 0xFF)
            || (b0 == 0xFF && b1 == 0xFE)
            || (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE);
    }

    private void open(String charset, boolean bomDecides) throws IOException {
        reader = new BOMReader(new ByteArrayInputStream(bytes), charset, bomDecides);
        encoding = reader.getEncoding();
    }

    /** Does the file hold class files rather than CFML? */
    public boolean isClasses() {
        return bytes.length >= 4 && (bytes[0] & 0xFF) == 0xCA && (bytes[1] & 0xFF) == 0xFE
            && (bytes[2] & 0xFF) == 0xBA && (bytes[3] & 0xFF) == 0xBE;
    }

    public String getEncoding() {
        return encoding;
    }

    /** Was the encoding fixed by the file itself (a byte order mark)? */
    public boolean explicitEncodingSet() {
        return explicitEncoding;
    }

    /** Starts reading the page again from its beginning, in the given encoding. */
    public void resetEncoding(String newEncoding) {
        try {
            reader.close();
            open(newEncoding, false);
        } catch (IOException e) {
            throw new coldfusion.util.RuntimeWrapper(e);
        }
        explicitEncoding = true;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    public int read() throws IOException {
        return reader.read();
    }

    public void close() throws IOException {
        reader.close();
    }
}
