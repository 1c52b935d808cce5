// Stand-in for the PDF toolkit API (not available from a registry): a custom stream filter failed.
package com.adobe.internal.pdftoolkit.core.filter.spi;

public class CustomFilterException extends Exception {

    public CustomFilterException(String message) {
        super(message);
    }

    public CustomFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
