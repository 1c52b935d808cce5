package coldfusion.runtime;

/**
 * A function used on an object (of class className) it does not support.
 */
public class UnsupportedFunctionException extends ExpressionException {

    public String functionName;
    public String className;

    public UnsupportedFunctionException(String functionName, String className) {
        super();
        this.functionName = functionName;
        this.className = className;
    }
}
