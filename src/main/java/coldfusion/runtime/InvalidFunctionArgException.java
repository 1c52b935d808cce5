package coldfusion.runtime;

/**
 * Argument number argPosition of functionName has the value value, which is not what it must
 * be: expected.
 */
public class InvalidFunctionArgException extends ExpressionException {

    public String functionName;
    public int argPosition;
    public String value;
    public String expected;

    public InvalidFunctionArgException(String functionName, int argPosition, Object value, String expected) {
        super();
        this.functionName = functionName;
        this.argPosition = argPosition;
        this.value = String.valueOf(value);
        this.expected = expected;
    }
}
