package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A mimetype attribute that is not of the form type/subtype.
 */
public class DocumentInvalidMimeTypeException extends ApplicationException {

    public String mimetype;

    public DocumentInvalidMimeTypeException(String mimetype) {
        this.mimetype = mimetype;
    }
}
