package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The content of a document was not laid out within the request time limit.
 */
public class DocumentProcessTimeOutException extends ApplicationException {

    /** The limit, in seconds. */
    public long timeout;

    public DocumentProcessTimeOutException(long timeout) {
        this.timeout = timeout;
    }
}
