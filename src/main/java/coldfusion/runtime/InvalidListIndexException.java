/*
 * Carries the function name, the rejected position and the list's length in public fields that the
 * constructor sets from its arguments in the same order.
 */
package coldfusion.runtime;

/**
 * A list position outside 1 to the list's length.
 */
public class InvalidListIndexException extends ExpressionException {

    public String functionName;
    public int index;
    public int listLength;

    public InvalidListIndexException(String functionName, int index, int listLength) {
        super();
        this.functionName = functionName;
        this.index = index;
        this.listLength = listLength;
    }
}
