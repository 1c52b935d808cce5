package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A src or srcfile that cannot be read from.
 */
public class DocumentInvalidSrcException extends ApplicationException {

    public String src;

    public DocumentInvalidSrcException(String src) {
        this.src = src;
    }
}
