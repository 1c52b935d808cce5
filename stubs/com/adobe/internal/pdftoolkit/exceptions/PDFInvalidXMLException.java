// Stand-in for the PDF toolkit API (not available from a registry): form data XML is not valid.
package com.adobe.internal.pdftoolkit.exceptions;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

public class PDFInvalidXMLException extends PDFException {

    public PDFInvalidXMLException(String message) {
        super(message);
    }

    public PDFInvalidXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
