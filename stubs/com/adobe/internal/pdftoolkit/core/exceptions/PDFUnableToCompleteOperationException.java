// Stand-in for the PDF toolkit API (not available from a registry): an operation could not be carried out.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFUnableToCompleteOperationException extends PDFException {

    public PDFUnableToCompleteOperationException(String message) {
        super(message);
    }

    public PDFUnableToCompleteOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
