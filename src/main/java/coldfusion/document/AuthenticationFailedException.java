package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The server of a document asked for credentials that were not given or not accepted.
 */
public class AuthenticationFailedException extends ApplicationException {

    public String url;

    public AuthenticationFailedException(String url) {
        this.url = url;
    }
}
