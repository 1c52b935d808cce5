// Stand-in for the PDF toolkit I/O API (not available from a registry): random-access sink for saved documents.
package com.adobe.internal.io;

import java.io.IOException;

public interface ByteWriter {

    void write(long position, byte[] b, int offset, int length) throws IOException;

    long length() throws IOException;

    void close() throws IOException;
}
