package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A failure reported by a CFX library while it processed a request.
 */
public class NativeCFXException extends ApplicationException {

    private final String text;

    public NativeCFXException(String message) {
        super();
        this.text = message;
    }

    public NativeCFXException(String message, Throwable cause) {
        super(cause);
        this.text = message;
    }

    public String getMessage() {
        return text != null ? text : super.getMessage();
    }
}
