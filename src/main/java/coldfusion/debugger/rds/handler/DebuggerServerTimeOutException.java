package coldfusion.debugger.rds.handler;

import coldfusion.runtime.ApplicationException;

/**
 * The debugger's web server did not report that it started in time.
 */
public class DebuggerServerTimeOutException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    public DebuggerServerTimeOutException()
    {
    }
}
