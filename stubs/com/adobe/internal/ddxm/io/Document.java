// Stand-in for the document assembly (DDX) API (not available from a registry): a named input or result document, held as a file or as bytes.
package com.adobe.internal.ddxm.io;

import java.io.File;

public class Document {

    private final String name;
    private final File file;
    private final byte[] bytes;

    public Document(String name, File file) {
        this.name = name;
        this.file = file;
        this.bytes = null;
    }

    public Document(String name, byte[] bytes) {
        this.name = name;
        this.file = null;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public boolean isAByteArray() {
        return bytes != null;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public File getFile() {
        return file;
    }
}
