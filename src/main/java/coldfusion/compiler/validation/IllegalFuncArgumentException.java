package coldfusion.compiler.validation;

import coldfusion.runtime.ExpressionException;

/**
 * Argument number argPosition of functionName has a value (value) that the function cannot use
 * as the type it needs.
 */
public class IllegalFuncArgumentException extends ExpressionException {

    public String functionName;
    public String value;
    public int argPosition;
    public String type;

    public IllegalFuncArgumentException(String functionName, String value, int argPosition, Class type) {
        this.functionName = functionName;
        this.value = value;
        this.argPosition = argPosition;
        this.type = type == null ? "" : type.getName();
    }
}
