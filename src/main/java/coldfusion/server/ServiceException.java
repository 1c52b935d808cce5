package coldfusion.server;

/**
 * Checked failure of a service operation: starting, stopping, loading or storing its settings.
 */
public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The innermost cause, or this exception when nothing was wrapped.
     */
    public Throwable getRootCause()
    {
        Throwable t = this;
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }
}
