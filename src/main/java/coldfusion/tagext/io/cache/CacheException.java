package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * An error of the cache engines, tags or functions.
 */
public class CacheException extends ApplicationException {

    public CacheException() {
        super();
    }

    public CacheException(Throwable cause) {
        super(cause);
    }
}
