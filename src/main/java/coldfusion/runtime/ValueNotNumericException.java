package coldfusion.runtime;

/**
 * A value that is not numeric, at the 1-based position index, where a number is needed.
 */
public class ValueNotNumericException extends ExpressionException {

    public int index;

    public ValueNotNumericException(int index) {
        super();
        this.index = index;
    }
}
