// Stand-in for the PDF toolkit API (not available from a registry): the document's security refuses the operation.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFSecurityException extends PDFException {

    public PDFSecurityException(String message) {
        super(message);
    }

    public PDFSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
