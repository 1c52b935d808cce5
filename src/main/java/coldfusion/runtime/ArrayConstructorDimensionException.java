package coldfusion.runtime;

/**
 * An array asked for with a dimension other than 1, 2 or 3.
 */
public class ArrayConstructorDimensionException extends ExpressionException {

    public int dimension;

    public ArrayConstructorDimensionException(int dimension) {
        super();
        this.dimension = dimension;
    }
}
