package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * An orientation other than portrait or landscape.
 */
public class DocumentInvalidOrientationException extends ApplicationException {

    public String orientation;

    public DocumentInvalidOrientationException(String orientation) {
        this.orientation = orientation;
    }
}
