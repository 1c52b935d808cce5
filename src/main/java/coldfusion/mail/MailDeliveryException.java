package coldfusion.mail;

import coldfusion.runtime.ApplicationException;

/**
 * A mail could not be handed to any of its SMTP servers. It has been kept in the undeliver
 * directory; the cause is the error of the last server tried.
 */
public class MailDeliveryException extends ApplicationException
{
    public MailDeliveryException(Throwable cause)
    {
        super(cause);
    }

    public String getMessage()
    {
        Throwable cause = getRootCause();
        String m = (cause == null || cause == this) ? null : cause.getMessage();
        if (m == null || m.length() == 0)
            m = (cause == null || cause == this) ? null : cause.getClass().getName();
        return m == null ? "The mail could not be delivered." : "The mail could not be delivered: " + m;
    }
}
