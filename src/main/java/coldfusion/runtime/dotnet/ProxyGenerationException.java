package coldfusion.runtime.dotnet;

import coldfusion.runtime.ApplicationException;

/**
 * The .NET proxy generator failed: it could not be run (the root cause says why) or it ended
 * with an error.
 */
public class ProxyGenerationException extends ApplicationException {

    public ProxyGenerationException() {
        super();
    }

    public ProxyGenerationException(Throwable rootCause) {
        super(rootCause);
    }
}
