package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A format other than pdf or flashpaper.
 */
public class DocumentUnknownFormatException extends ApplicationException {

    public String format;

    public DocumentUnknownFormatException(String format) {
        this.format = format;
    }
}
