package coldfusion.eventgateway.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * What a gateway calls to run a data management change (create, update, delete, batch) on a
 * destination of a remote Flex server.
 */
public interface CFToDataManagementProxy extends Remote
{
    public boolean performDataServiceTransaction(Map message) throws RemoteException;
}
