package coldfusion.debugger.rds;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.rds.RdsResponse;

/**
 * Builds the HTTP body of an RDS answer outside an operation, such as the error of a request
 * that could not be dispatched.
 */
public class RdsHttpResponseFormatter
{
    private final RdsResponse response = new RdsResponse();

    public void addMessage(String value)
    {
        response.addMetaData(value);
    }

    /**
     * Makes the answer an error with the message. The cause goes to the debugger's log, not to
     * the client.
     */
    public void setError(String message, Throwable cause)
    {
        if (message == null && cause != null) {
            message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        }
        if (cause != null) {
            CFDebuggerLogger.log(cause);
        }
        response.setError(message);
    }

    public byte[] getMessageBytes()
    {
        return response.getBytes();
    }
}
