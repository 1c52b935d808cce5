package coldfusion.wddx;

/**
 * A WDDX packet that cannot be read: not well-formed XML, or an element, attribute or value the
 * packet format does not allow.
 */
public class WddxDeserializationException extends Exception {

    public WddxDeserializationException(String message) {
        super(message);
    }

    public WddxDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WddxDeserializationException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
