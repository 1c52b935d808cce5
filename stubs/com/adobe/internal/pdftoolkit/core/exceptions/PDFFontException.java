// Stand-in for the PDF toolkit API (not available from a registry): no font can show the text.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFFontException extends PDFException {

    public PDFFontException(String message) {
        super(message);
    }

    public PDFFontException(String message, Throwable cause) {
        super(message, cause);
    }
}
