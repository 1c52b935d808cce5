package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A document tag nested where it may not be.
 */
public class DocumentInvalidParentTagException extends ApplicationException {

    public String parent;

    public DocumentInvalidParentTagException(String parent) {
        this.parent = parent;
    }
}
