package coldfusion.print;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the cfprint errors. The message of each subclass comes from its bundle, filled from its
 * public fields.
 */
public class CFPrintException extends ApplicationException {

    public CFPrintException() {
        super();
    }

    public CFPrintException(Throwable cause) {
        super(cause);
    }
}
