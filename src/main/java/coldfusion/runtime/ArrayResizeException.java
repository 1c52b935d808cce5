package coldfusion.runtime;

/**
 * An array that could not be resized to the size asked for.
 */
public class ArrayResizeException extends ExpressionException {

    public ArrayResizeException() {
        super();
    }
}
