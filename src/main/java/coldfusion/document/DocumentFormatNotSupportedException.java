package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * Output in a format that cannot be produced here (the Flash formats).
 */
public class DocumentFormatNotSupportedException extends ApplicationException {

    public String format;

    public DocumentFormatNotSupportedException(String format) {
        this.format = format;
    }
}
