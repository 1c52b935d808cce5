package coldfusion.image;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the errors raised by the image functions, cfimage and the image readers and writers.
 * Subclasses carry their details in public fields, which make up the message.
 */
public class ImageException extends ApplicationException {

    public ImageException() {
        super();
    }

    public ImageException(Throwable cause) {
        super(cause);
    }
}
