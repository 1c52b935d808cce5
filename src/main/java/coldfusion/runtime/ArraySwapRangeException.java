package coldfusion.runtime;

/**
 * ArraySwap with a 1-based position beyond the array's size.
 */
public class ArraySwapRangeException extends ExpressionException {

    public int position;
    public int size;

    public ArraySwapRangeException(int position, int size) {
        super();
        this.position = position;
        this.size = size;
    }
}
