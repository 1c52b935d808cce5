package coldfusion.runtime;

/**
 * Ends the processing of a page (cfabort and the tags that send a whole response). It passes
 * cfcatch and the application's onError untouched.
 */
public class AbortException extends NeoException {

    public AbortException() {
        super();
    }
}
