// Stand-in for the PDF toolkit API (not available from a registry): a value (such as a date) could not be parsed.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFParseException extends PDFInvalidDocumentException {

    public PDFParseException(String message) {
        super(message);
    }

    public PDFParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
