// Stand-in for the PDF toolkit API (not available from a registry): reading or writing a document's bytes failed.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFIOException extends PDFException {

    public PDFIOException(String message) {
        super(message);
    }

    public PDFIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
