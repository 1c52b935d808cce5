// Stand-in for the PDF toolkit I/O API (not available from a registry): a ByteReader over a stream, read into memory at once.
package com.adobe.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamByteReader implements ByteReader {

    private byte[] data;

    /** The whole stream is read here, so the caller may close it afterwards. */
    public InputStreamByteReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        data = out.toByteArray();
    }

    public int read(long position, byte[] b, int offset, int length) throws IOException {
        if (data == null) {
            throw new IOException("The byte reader is closed");
        }
        if (position >= data.length) {
            return -1;
        }
        int n = (int) Math.min(length, data.length - position);
        System.arraycopy(data, (int) position, b, offset, n);
        return n;
    }

    public long length() throws IOException {
        if (data == null) {
            throw new IOException("The byte reader is closed");
        }
        return data.length;
    }

    public void close() {
        data = null;
    }
}
