package coldfusion.runtime;

/**
 * An array (or argument collection) position outside the bounds of one holding arraySize elements.
 */
public class InvalidArrayIndexException extends ExpressionException {

    public int index;
    public int arraySize;

    public InvalidArrayIndexException(int index, int arraySize) {
        super();
        this.index = index;
        this.arraySize = arraySize;
    }
}
