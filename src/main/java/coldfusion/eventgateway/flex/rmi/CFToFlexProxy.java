package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What a gateway calls to hand a message to a messaging destination of a remote Flex server.
 */
public interface CFToFlexProxy extends Remote
{
    public boolean sendToFlexAdapter(AsyncMessage message) throws RemoteException;
}
