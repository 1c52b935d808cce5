// Stand-in for the PDF toolkit I/O API (not available from a registry): a ByteWriter into an open file.
package com.adobe.internal.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileByteWriter implements ByteWriter {

    private final RandomAccessFile file;

    public RandomAccessFileByteWriter(RandomAccessFile file) {
        this.file = file;
    }

    public synchronized void write(long position, byte[] b, int offset, int length) throws IOException {
        file.seek(position);
        file.write(b, offset, length);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
