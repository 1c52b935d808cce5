package coldfusion.runtime;

/**
 * An error of CFML type Application.
 */
public class ApplicationException extends NeoException {

    public ApplicationException() {
        super();
    }

    public ApplicationException(Throwable rootCause) {
        super(rootCause);
    }
}
