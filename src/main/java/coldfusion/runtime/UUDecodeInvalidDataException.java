package coldfusion.runtime;

/**
 * Data that is not valid UU-encoded text.
 */
public class UUDecodeInvalidDataException extends ExpressionException {

    public UUDecodeInvalidDataException() {
        super();
    }
}
