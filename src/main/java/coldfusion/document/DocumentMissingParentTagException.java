package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A section or item outside a cfdocument.
 */
public class DocumentMissingParentTagException extends ApplicationException {

    public DocumentMissingParentTagException() {
        super();
    }
}
