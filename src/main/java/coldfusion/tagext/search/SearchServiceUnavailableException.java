/*
 * Records the address that could not be reached and the cause's message, which is null when there
 * is no cause.
 */
package coldfusion.tagext.search;

import coldfusion.tagext.lang.SearchEngineException;

/**
 * The search server cannot be reached.
 */
public class SearchServiceUnavailableException extends SearchEngineException
{
    public String address;
    public String message;

    public SearchServiceUnavailableException(String address, Throwable cause)
    {
        super(cause);
        this.address = address;
        this.message = (cause == null) ? null : cause.getMessage();
    }
}
