package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The output file of a document exists and overwrite is not set.
 */
public class DocumentFileExistsException extends ApplicationException {

    public String filename;

    public DocumentFileExistsException(String filename) {
        this.filename = filename;
    }
}
