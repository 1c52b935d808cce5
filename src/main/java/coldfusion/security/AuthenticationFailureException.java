/*
 * An application exception that records which user name and domain the directory refused, with or
 * without the underlying cause.
 */
package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/**
 * The directory refused the user's password.
 */
public class AuthenticationFailureException extends ApplicationException
{
    /**
     * Public and mutable, so handlers read the name and domain straight from the exception.
     */
    public String username;
    public String domain;

    public AuthenticationFailureException(String username, String domain)
    {
        this.username = username;
        this.domain = domain;
    }

    public AuthenticationFailureException(String username, String domain, Throwable cause)
    {
        super(cause);
        this.username = username;
        this.domain = domain;
    }
}
