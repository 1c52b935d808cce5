package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The watermark the edition requires on every page is missing or not the expected image.
 */
public class DocumentInvalidWaterMarkFileException extends ApplicationException {

    public DocumentInvalidWaterMarkFileException() {
        super();
    }
}
