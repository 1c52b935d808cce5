package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A header or footer whose band (the top or bottom margin) has no room.
 */
public class DocumentInvalidHeaderFooterSizeException extends ApplicationException {

    public String type;
    public double size;

    public DocumentInvalidHeaderFooterSizeException(String type, double size) {
        this.type = type;
        this.size = size;
    }
}
