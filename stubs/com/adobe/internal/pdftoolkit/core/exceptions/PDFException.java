// Stand-in for the PDF toolkit API (not available from a registry): base of the toolkit's checked exceptions.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
