package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * A failure of cfdocument, cfdocumentsection or cfdocumentitem that has no error of its own:
 * the cause is kept and its message shown.
 */
public class DocumentTagException extends ApplicationException {

    public DocumentTagException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        Throwable cause = getRootCause();
        String m = cause == null ? null : cause.getMessage();
        if (m == null && cause != null) {
            m = cause.getClass().getName();
        }
        return "An error occurred while creating the document" + (m == null ? "." : ": " + m);
    }
}
