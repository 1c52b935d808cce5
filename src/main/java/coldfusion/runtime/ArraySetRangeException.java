package coldfusion.runtime;

/**
 * ArraySet with a range whose start is 0 or lies after its end (positions are 1-based).
 */
public class ArraySetRangeException extends ExpressionException {

    public int start;
    public int end;

    public ArraySetRangeException(int start, int end) {
        super();
        this.start = start;
        this.end = end;
    }
}
