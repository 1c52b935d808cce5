// Stand-in for the PDF toolkit API (not available from a registry): the document uses a feature this toolkit does not handle.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFUnsupportedFeatureException extends PDFException {

    public PDFUnsupportedFeatureException(String message) {
        super(message);
    }

    public PDFUnsupportedFeatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
