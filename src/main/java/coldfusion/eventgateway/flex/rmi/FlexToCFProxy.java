package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What a Flex server calls to hand a message to a gateway of this server.
 */
public interface FlexToCFProxy extends Remote
{
    public boolean sendToCFGateway(AsyncMessage message) throws RemoteException;
}
