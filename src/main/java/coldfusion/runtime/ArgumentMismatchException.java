package coldfusion.runtime;

/**
 * A function argument that does not have the expected form: functionName expected expected
 * but found found.
 */
public class ArgumentMismatchException extends ExpressionException {

    public String functionName;
    public String expected;
    public String found;

    public ArgumentMismatchException(String functionName, String expected, String found) {
        super();
        this.functionName = functionName;
        this.expected = expected;
        this.found = found;
    }
}
