package coldfusion.runtime;

/**
 * An operation that works on one-dimensional arrays only, used on one with more dimensions.
 */
public class ArrayGenericMultiDimException extends ExpressionException {

    public ArrayGenericMultiDimException() {
        super();
    }
}
