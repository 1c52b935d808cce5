// Stand-in for the PDF toolkit I/O API (not available from a registry): a ByteWriter into memory.
package com.adobe.internal.io;

import java.io.IOException;
import java.util.Arrays;

public class ByteArrayByteWriter implements ByteWriter {

    private byte[] data = new byte[8192];
    private int size;
    private boolean closed;

    public synchronized void write(long position, byte[] b, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("The byte writer is closed");
        }
        int end = (int) position + length;
        if (end > data.length) {
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        System.arraycopy(b, offset, data, (int) position, length);
        size = Math.max(size, end);
    }

    public synchronized long length() {
        return size;
    }

    /** The bytes written stay readable through toByteArray; further writes fail. */
    public synchronized void close() {
        closed = true;
    }

    public synchronized byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }
}
