package coldfusion.xml.rpc;

/**
 * A component method called as a web service failed, or its component cannot be offered as a
 * web service. Web service clients see it as the fault of the call.
 */
public class CFCInvocationException extends Exception
{
    public CFCInvocationException()
    {
        super();
    }

    public CFCInvocationException(String message)
    {
        super(message);
    }

    public CFCInvocationException(Throwable cause)
    {
        super(messageOf(cause), cause);
    }

    public CFCInvocationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static String messageOf(Throwable t)
    {
        if (t == null)
        {
            return null;
        }
        String type = t.getClass().getName();
        int dot = type.lastIndexOf('.');
        String shortType = dot < 0 ? type : type.substring(dot + 1);
        String message = t.getMessage();
        return message == null ? shortType : shortType + " : " + message;
    }
}
