package coldfusion.runtime;

/**
 * A function that needs a one-dimensional array was given one with more dimensions.
 */
public class ArrayNotOneDimensionException extends ExpressionException {

    public ArrayNotOneDimensionException() {
        super();
    }
}
