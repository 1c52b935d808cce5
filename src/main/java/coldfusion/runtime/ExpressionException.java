package coldfusion.runtime;

/**
 * An error of CFML type Expression: a value, variable or function argument that does not fit.
 */
public class ExpressionException extends NeoException {

    public ExpressionException() {
        super();
    }

    public ExpressionException(Throwable rootCause) {
        super(rootCause);
    }
}
