package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFEventGatewayAdapter;

import flex.messaging.messages.AsyncMessage;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The remote object an event gateway adapter binds for gateways of a server on another host:
 * messages from an allowed host go to the adapter's subscribers.
 */
public class CFToFlexProxyServer extends UnicastRemoteObject implements CFToFlexProxy
{
    private static final long serialVersionUID = 1L;

    private final transient CFEventGatewayAdapter adapter;

    public CFToFlexProxyServer(CFEventGatewayAdapter adapter) throws RemoteException
    {
        super();
        this.adapter = adapter;
    }

    public boolean sendToFlexAdapter(AsyncMessage message) throws RemoteException
    {
        String host;
        try {
            host = RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
            // a call from inside this JVM
            host = "127.0.0.1";
        }
        if (!adapter.isAllowedHost(host)) {
            throw new RemoteException("Host " + host + " is not allowed to send messages to destination "
                    + adapter.getDestination().getId() + ".");
        }
        try {
            adapter.send(message);
        } catch (RuntimeException e) {
            // the gateway sees the message only: the exception's class may not exist there
            throw new RemoteException(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return true;
    }
}
