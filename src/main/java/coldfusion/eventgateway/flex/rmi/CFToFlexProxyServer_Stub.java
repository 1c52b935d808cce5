/*
 * Client-side RMI stub for the CFToFlexProxy interface. sendToFlexAdapter sends its AsyncMessage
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

public final class CFToFlexProxyServer_Stub extends RemoteStub implements CFToFlexProxy, Remote
{
    private static Method $method_sendToFlexAdapter_0;
    
    @Override
    public boolean sendToFlexAdapter(final AsyncMessage message) throws RemoteException {
        try {
            // The long argument is the RMI method hash of sendToFlexAdapter.
            final Object o = this.ref.invoke(this, CFToFlexProxyServer_Stub.$method_sendToFlexAdapter_0, new Object[] { message }, -3535152433568584538L);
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
            CFToFlexProxyServer_Stub.$method_sendToFlexAdapter_0 = loadClass("coldfusion.eventgateway.flex.rmi.CFToFlexProxy")
                    .getMethod("sendToFlexAdapter", loadClass("flex.messaging.messages.AsyncMessage"));
        }
        catch (NoSuchMethodException ex) {
            // A missing method also becomes an Error, which aborts initialization of the stub
            // class.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    public CFToFlexProxyServer_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    private static final long serialVersionUID = 2L;
}
