package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A font file that could not be read while a document or report was laid out.
 */
public class DocumentFontException extends ApplicationException {

    public String path;

    public DocumentFontException(String path, Throwable cause) {
        super(cause);
        this.path = path;
    }
}
