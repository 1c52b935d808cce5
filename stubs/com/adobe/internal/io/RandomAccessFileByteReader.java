// Stand-in for the PDF toolkit I/O API (not available from a registry): a ByteReader over an open file.
package com.adobe.internal.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileByteReader implements ByteReader {

    private final RandomAccessFile file;

    public RandomAccessFileByteReader(RandomAccessFile file) {
        this.file = file;
    }

    public synchronized int read(long position, byte[] b, int offset, int length) throws IOException {
        file.seek(position);
        return file.read(b, offset, length);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
