package coldfusion.compiler;

/**
 * An inconsistency inside the compiler, not an error in the page. The offending object (a node, a
 * message, a cause) is kept and shown in the message.
 */
public class CompilerInternalException extends RuntimeException {
    public final Object offender;

    public CompilerInternalException(Object offender) {
        super(describe(offender), offender instanceof Throwable ? (Throwable) offender : null);
        this.offender = offender;
    }

    public CompilerInternalException(String message, Throwable cause) {
        super(message, cause);
        this.offender = cause;
    }

    private static String describe(Object o) {
        if (o instanceof Throwable) {
            return "internal compiler error: " + o;
        }
        return "internal compiler error: " + String.valueOf(o);
    }
}
