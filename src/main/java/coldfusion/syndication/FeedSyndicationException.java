package coldfusion.syndication;

import coldfusion.runtime.ApplicationException;

/**
 * An error of cffeed: reading, parsing or creating a feed.
 */
public class FeedSyndicationException extends ApplicationException {

    public FeedSyndicationException() {
        super();
    }

    public FeedSyndicationException(Throwable cause) {
        super(cause);
    }
}
