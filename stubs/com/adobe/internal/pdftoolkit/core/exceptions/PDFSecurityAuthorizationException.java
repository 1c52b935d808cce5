// Stand-in for the PDF toolkit API (not available from a registry): a password does not open the document.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFSecurityAuthorizationException extends PDFSecurityException {

    public PDFSecurityAuthorizationException(String message) {
        super(message);
    }

    public PDFSecurityAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
