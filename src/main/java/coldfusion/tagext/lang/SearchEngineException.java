/*
 * Abstract base for search engine errors, built either with no arguments or around a cause.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;

public abstract class SearchEngineException extends NeoException {
    public SearchEngineException() {
        super();
    }
    public SearchEngineException(Throwable cause) { super(cause); }
}
