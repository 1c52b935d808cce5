package coldfusion.mail;

import coldfusion.runtime.ApplicationException;

/**
 * A mail could not be prepared or queued: no server to send it through, a spool file that could
 * not be written, a bad server setting. The cause says what went wrong.
 */
public class MailSessionException extends ApplicationException
{
    public MailSessionException(Throwable cause)
    {
        super(cause);
    }

    public String getMessage()
    {
        Throwable cause = getRootCause();
        String m = (cause == null || cause == this) ? null : cause.getMessage();
        return (m == null || m.length() == 0) ? "The mail could not be prepared for delivery."
                : "The mail could not be prepared for delivery: " + m;
    }
}
