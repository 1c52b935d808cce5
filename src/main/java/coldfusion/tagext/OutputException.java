package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * Writing a tag's output failed; the cause is the IOException of the writer.
 */
public class OutputException extends ApplicationException {

    public OutputException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        Throwable cause = getRootCause();
        String m = cause == null ? null : cause.getMessage();
        return "An error occurred while writing the output" + (m == null ? "." : ": " + m);
    }
}
