package coldfusion.runtime.com;

import coldfusion.runtime.Invokable;
import coldfusion.runtime.ObjectException;

import com.linar.jintegra.AutomationException;
import com.linar.jintegra.Dispatch;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * A COM object made by CreateObject("com", ...) or cfobject type="com", reached through the
 * Java-COM bridge. Where the bridge has no COM (any platform but Windows with the bridge
 * installed) creating one fails with ComObjectInstantiationException.
 */
public class ComProxy implements Invokable
{
    private final String progID;
    private final String server;
    private Dispatch dispatch;

    /**
     * @param progID the COM class, as "Excel.Application"
     * @param server the host to create it on, or null for this machine
     */
    public ComProxy(String progID, String server)
    {
        this.progID = progID;
        this.server = server;
        try {
            dispatch = new Dispatch(progID, server);
        } catch (IOException e) {
            throw new ComObjectInstantiationException(progID, e);
        }
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable
    {
        Dispatch d;
        synchronized (this) {
            d = dispatch;
        }
        if (d == null) {
            throw new ComObjectReleasedException(progID, methodName);
        }
        return d.invokeMethodByName(methodName, args == null ? new Object[0] : args);
    }

    /**
     * Lets go of the COM object (ReleaseComObject); later calls fail.
     */
    public synchronized void release()
    {
        if (dispatch != null) {
            dispatch.release();
            dispatch = null;
        }
    }

    public String toString()
    {
        return "COM object " + progID + (server == null ? "" : " on " + server);
    }

    public static class ComObjectInstantiationException extends ObjectException
    {
        public String progID;
        public String message;
        public int code;

        public ComObjectInstantiationException(String progID, IOException cause)
        {
            super(cause);
            this.progID = progID;
            this.message = cause.getMessage();
            if (cause instanceof AutomationException) {
                this.code = ((AutomationException) cause).getCode();
            }
        }
    }

    public static class ComObjectReleasedException extends ObjectException
    {
        public String progID;
        public String method;

        public ComObjectReleasedException(String progID, String method)
        {
            this.progID = progID;
            this.method = method;
        }
    }
}
