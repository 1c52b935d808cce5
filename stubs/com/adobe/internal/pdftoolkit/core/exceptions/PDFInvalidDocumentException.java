// Stand-in for the PDF toolkit API (not available from a registry): the bytes are not a usable PDF document.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidDocumentException extends PDFException {

    public PDFInvalidDocumentException(String message) {
        super(message);
    }

    public PDFInvalidDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
