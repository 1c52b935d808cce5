// Stand-in for the PDF toolkit API (not available from a registry): an argument or option is not valid.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFInvalidParameterException extends PDFException {

    public PDFInvalidParameterException(String message) {
        super(message);
    }

    public PDFInvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
