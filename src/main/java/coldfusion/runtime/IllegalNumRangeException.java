package coldfusion.runtime;

/**
 * A number outside the range min to max that a function accepts.
 */
public class IllegalNumRangeException extends ExpressionException {

    public String value;
    public String min;
    public String max;

    public IllegalNumRangeException(int value, int min, int max) {
        super();
        this.value = String.valueOf(value);
        this.min = String.valueOf(min);
        this.max = String.valueOf(max);
    }

    public IllegalNumRangeException(double value, double min, double max) {
        super();
        this.value = format(value);
        this.min = format(min);
        this.max = format(max);
    }

    // whole numbers without a fraction: 7 rather than 7.0
    private static String format(double d) {
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }
}
