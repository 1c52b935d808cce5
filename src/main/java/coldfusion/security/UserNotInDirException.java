/*
 * Carries the user name and domain of a failed directory lookup; NTAuthentication raises it
 * without a cause from searches and with the naming exception from a refused bind.
 */
package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/**
 * The user does not exist in the domain's directory.
 */
public class UserNotInDirException extends ApplicationException
{
    public String username;
    public String domain;

    public UserNotInDirException(String username, String domain)
    {
        this.username = username;
        this.domain = domain;
    }

    public UserNotInDirException(String username, String domain, Throwable cause)
    {
        super(cause);
        this.username = username;
        this.domain = domain;
    }
}
