package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A custom page type without its width or height.
 */
public class DocumentMissingPageSizeException extends ApplicationException {

    public DocumentMissingPageSizeException() {
        super();
    }
}
