package coldfusion.debugger.rds.handler;

import coldfusion.runtime.ApplicationException;

/**
 * No port could be had for the debugger's web server.
 */
public class DebuggerPortException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    public String reason;

    public DebuggerPortException(String reason)
    {
        this.reason = reason == null ? "" : reason;
    }
}
