package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * Parsing, validating, searching or transforming XML failed; operation names the step and reason
 * gives the parser's or processor's message.
 */
public class XmlProcessException extends ExpressionException {
    public String operation;
    public String reason;

    public XmlProcessException(String operation, Throwable cause) {
        super(cause);
        this.operation = operation;
        this.reason = message(cause);
    }

    public XmlProcessException(String operation, String reason) {
        super();
        this.operation = operation;
        this.reason = reason;
    }

    private static String message(Throwable t) {
        if (t == null) {
            return "";
        }
        String m = t.getMessage();
        return m != null ? m : t.getClass().getName();
    }
}
