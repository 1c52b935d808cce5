/*
 * Client-side RMI stub for the FlexToCFProxy interface. sendToCFGateway sends its AsyncMessage
 * through the RemoteRef given to the constructor and returns the boolean result from the remote
 * side. The reflected Method passed with each call is resolved once, in the static initializer. If
 * the interface or the message class cannot be found, the class therefore fails to load instead of
 * failing on first use.
 */
package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class FlexToCFProxyServer_Stub extends RemoteStub implements FlexToCFProxy, Remote
{
    private static Method $method_sendToCFGateway_0;
    
    @Override
    public boolean sendToCFGateway(final AsyncMessage message) throws RemoteException {
        try {
            // The long argument is the RMI method hash of sendToCFGateway.
            final Object o = this.ref.invoke(this, FlexToCFProxyServer_Stub.$method_sendToCFGateway_0, new Object[] { message }, 4914757682111565182L);
            // The remote reference hands back the result boxed as an Object, and this cast unboxes
            // it to the interface's boolean.
            return (boolean)o;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Turns a missing class into an Error, so the static initializer does not have to handle
     * ClassNotFoundException.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static {
        try {
            FlexToCFProxyServer_Stub.$method_sendToCFGateway_0 = loadClass("coldfusion.eventgateway.flex.rmi.FlexToCFProxy")
                    .getMethod("sendToCFGateway", loadClass("flex.messaging.messages.AsyncMessage"));
        }
        catch (NoSuchMethodException ex) {
            // A missing method also becomes an Error, which aborts initialization of the stub
            // class.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    public FlexToCFProxyServer_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    private static final long serialVersionUID = 2L;
}
