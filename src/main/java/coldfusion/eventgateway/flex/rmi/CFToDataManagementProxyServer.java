package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFDataServicesAdapter;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

/**
 * The remote object a data services adapter binds for data management gateways of a server on
 * another host: changes from an allowed host are run on the adapter's destination.
 */
public class CFToDataManagementProxyServer extends UnicastRemoteObject implements CFToDataManagementProxy
{
    private static final long serialVersionUID = 1L;

    private final transient CFDataServicesAdapter adapter;

    public CFToDataManagementProxyServer(CFDataServicesAdapter adapter) throws RemoteException
    {
        super();
        this.adapter = adapter;
    }

    public boolean performDataServiceTransaction(Map message) throws RemoteException
    {
        String host;
        try {
            host = RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
            host = "127.0.0.1";
        }
        if (!adapter.isAllowedHost(host)) {
            throw new RemoteException("Host " + host + " is not allowed to change destination "
                    + adapter.getDestination().getId() + ".");
        }
        try {
            adapter.performDataServiceTransaction(message);
        } catch (RuntimeException e) {
            // the gateway sees the message only: the exception's class may not exist there
            throw new RemoteException(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return true;
    }
}
