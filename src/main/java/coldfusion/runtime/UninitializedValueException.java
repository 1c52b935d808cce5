package coldfusion.runtime;

/**
 * A null value where an object is needed.
 */
public class UninitializedValueException extends ExpressionException {

    public UninitializedValueException() {
        super();
    }
}
