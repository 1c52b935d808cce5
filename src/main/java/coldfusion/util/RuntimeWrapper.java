package coldfusion.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Carries a checked exception (or any Throwable) through code that may only throw unchecked ones.
 * The message and stack trace are those of the wrapped exception.
 */
public class RuntimeWrapper extends RuntimeException implements WrappedException {

    private final Throwable rootCause;
    private final boolean ownMessage;

    public RuntimeWrapper(Throwable rootCause) {
        super(rootCause);
        this.rootCause = rootCause;
        this.ownMessage = false;
    }

    public RuntimeWrapper(String message, Throwable rootCause) {
        super(message, rootCause);
        this.rootCause = rootCause;
        this.ownMessage = true;
    }

    /**
     * The innermost wrapped exception: nested RuntimeWrappers are looked through.
     */
    public Throwable getRootCause() {
        Throwable t = rootCause;
        while (t instanceof RuntimeWrapper && ((RuntimeWrapper) t).rootCause != null) {
            t = ((RuntimeWrapper) t).rootCause;
        }
        return t;
    }

    /** The wrapped exception's message, unless one was given. */
    public String getMessage() {
        if (ownMessage || rootCause == null) {
            return super.getMessage();
        }
        return getRootCause().getMessage();
    }

    public String getLocalizedMessage() {
        if (ownMessage || rootCause == null) {
            return super.getLocalizedMessage();
        }
        return getRootCause().getLocalizedMessage();
    }

    public String toString() {
        if (ownMessage || rootCause == null) {
            return super.toString();
        }
        return getRootCause().toString();
    }

    public void printStackTrace(PrintStream s) {
        Throwable root = getRootCause();
        if (root != null) {
            root.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintWriter s) {
        Throwable root = getRootCause();
        if (root != null) {
            root.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }
}
