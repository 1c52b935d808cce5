package coldfusion.server;

/**
 * Unchecked failure of a service, for calls that cannot declare ServiceException (a settings map
 * that stores itself on change, a setter, a lookup).
 */
public class ServiceRuntimeException extends RuntimeException
{
    public ServiceRuntimeException(String message)
    {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }

    public ServiceRuntimeException(String message, Throwable cause)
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
