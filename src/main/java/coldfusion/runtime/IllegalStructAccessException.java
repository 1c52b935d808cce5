package coldfusion.runtime;

/**
 * A key that a struct does not hold (StructFind, StructUpdate, StructSort's path).
 */
public class IllegalStructAccessException extends ExpressionException {

    public String key;

    public IllegalStructAccessException(String key) {
        super();
        this.key = key;
    }
}
