package coldfusion.debugger.rds;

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
     * Makes the answer an error with the message; the cause's trace follows it.
     */
    public void setError(String message, Throwable cause)
    {
        if (message == null && cause != null) {
            message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        }
        response.setError(message, cause);
    }

    public byte[] getMessageBytes()
    {
        return response.getBytes();
    }
}
