package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

/**
 * A cfpdfform error. When built with a message, that message is the error's message.
 */
public class PDFFormException extends ApplicationException {

    private final String message;

    public PDFFormException() {
        this.message = null;
    }

    public PDFFormException(Throwable cause) {
        super(cause);
        this.message = null;
    }

    public PDFFormException(String message) {
        this.message = message;
    }

    public PDFFormException(Throwable cause, String message) {
        super(cause);
        this.message = message;
    }

    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
