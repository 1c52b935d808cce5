/*
 * An application error for a debugger process that could not start, carrying a reason that is
 * never null.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.runtime.ApplicationException;

/**
 * The debugger's process could not be started.
 */
public class DebuggerStartFailedException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    public String reason;

    public DebuggerStartFailedException(String reason)
    {
        this.reason = reason == null ? "" : reason;
    }
}
