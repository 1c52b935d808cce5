package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The content of a document could not be laid out.
 */
public class DocumentRenderException extends ApplicationException {

    public String reason;

    public DocumentRenderException(String reason) {
        this.reason = reason;
    }
}
