package coldfusion.eventgateway.flex.rmi;

import coldfusion.eventgateway.flex.FlexMessagingGateway;

import flex.messaging.messages.AsyncMessage;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The remote object a messaging gateway binds for a remote Flex server: messages from an
 * allowed host go to the gateway as incoming events.
 */
public class FlexToCFProxyServer extends UnicastRemoteObject implements FlexToCFProxy
{
    private static final long serialVersionUID = 1L;

    private final transient FlexMessagingGateway gateway;

    public FlexToCFProxyServer(FlexMessagingGateway gateway) throws RemoteException
    {
        super();
        this.gateway = gateway;
    }

    public boolean sendToCFGateway(AsyncMessage message) throws RemoteException
    {
        String host;
        try {
            host = RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
            // a call from inside this JVM
            host = "127.0.0.1";
        }
        if (!gateway.verifyHost(host)) {
            throw new RemoteException("Host " + host + " is not allowed to send messages to gateway "
                    + gateway.getGatewayID() + ".");
        }
        return gateway.incomingMessage(message);
    }
}
