package coldfusion.runtime;

/**
 * A function called without the argument it needs.
 */
public class InvalidFunctionNoArgException extends ExpressionException {

    public String functionName;

    public InvalidFunctionNoArgException(String functionName) {
        super();
        this.functionName = functionName;
    }
}
