// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): a document could not be opened or rendered.
package org.jpedal.exception;

public class PdfException extends Exception {

    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
