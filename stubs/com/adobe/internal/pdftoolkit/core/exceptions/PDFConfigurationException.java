// Stand-in for the PDF toolkit API (not available from a registry): the toolkit is not set up for the operation.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFConfigurationException extends PDFException {

    public PDFConfigurationException(String message) {
        super(message);
    }

    public PDFConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
