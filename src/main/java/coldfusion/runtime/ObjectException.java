package coldfusion.runtime;

/**
 * An error of CFML type Object: creating or calling an object.
 */
public class ObjectException extends NeoException {

    public ObjectException() {
        super();
    }

    public ObjectException(Throwable rootCause) {
        super(rootCause);
    }
}
