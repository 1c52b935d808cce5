package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A custom page side shorter than 2 inches.
 */
public class DocumentInvalidPageSizeException extends ApplicationException {

    public String size;

    public DocumentInvalidPageSizeException(String size) {
        this.size = size;
    }
}
