// Stand-in for the PDF toolkit I/O API (not available from a registry): random-access source of a document's bytes.
package com.adobe.internal.io;

import java.io.IOException;

public interface ByteReader {

    /** Reads up to length bytes at position into b; returns the count read, or -1 at the end. */
    int read(long position, byte[] b, int offset, int length) throws IOException;

    long length() throws IOException;

    void close() throws IOException;
}
