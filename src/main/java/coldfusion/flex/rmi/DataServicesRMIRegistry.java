package coldfusion.flex.rmi;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI registry through which the event gateways and the data services adapters of a Flex
 * server on another machine find each other. Gateways bind under "cfeventgateway/&lt;gateway id&gt;",
 * the adapters under "cfeventadapter/&lt;destination&gt;" and "cfdataserviceadapter/&lt;destination&gt;".
 * The port is the system property coldfusion.flex.rmi.port, 1099 when it is not set. The
 * registry runs in this JVM unless another process already serves one on that port.
 */
public final class DataServicesRMIRegistry
{
    public static final int DEFAULT_PORT = Registry.REGISTRY_PORT;
    public static final String PORT_PROPERTY = "coldfusion.flex.rmi.port";

    /** The registry this JVM created, or null. */
    private static Registry registry;

    private DataServicesRMIRegistry()
    {
    }

    public static int getDefaultPort()
    {
        Integer port = Integer.getInteger(PORT_PROPERTY);
        return (port == null || port.intValue() <= 0) ? DEFAULT_PORT : port.intValue();
    }

    /**
     * Makes sure a registry serves the port: the one this JVM made, else one that another
     * process runs there, else a new one in this JVM.
     */
    public static synchronized void startRegistry() throws RemoteException
    {
        if (registry != null) {
            return;
        }
        int port = getDefaultPort();
        try {
            registry = LocateRegistry.createRegistry(port);
        } catch (ExportException portTaken) {
            // another process holds the port: use it when it is a registry that answers
            Registry other = LocateRegistry.getRegistry(null, port);
            other.list();
        }
    }

    /**
     * Starts the registry again after it stopped answering: the one this JVM made is unexported
     * and a new one created on the port.
     */
    public static synchronized void forceStartRegistry() throws RemoteException
    {
        if (registry != null) {
            try {
                registry.list();
                return;
            } catch (RemoteException dead) {
                try {
                    UnicastRemoteObject.unexportObject(registry, true);
                } catch (RemoteException notExported) {
                    // already gone
                }
                registry = null;
            }
        }
        registry = LocateRegistry.createRegistry(getDefaultPort());
    }

    /**
     * Stops the registry this JVM made, if any; objects bound in it are no longer found.
     */
    public static synchronized void stopRegistry()
    {
        if (registry == null) {
            return;
        }
        try {
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (RemoteException e) {
            // already gone
        }
        registry = null;
    }

    /**
     * The RMI name of an object bound on this machine's registry, e.g.
     * "//localhost:1099/cfeventadapter/chat".
     */
    public static String localName(String name)
    {
        return "//localhost:" + getDefaultPort() + "/" + name;
    }

    /**
     * Starts the registry if needed and binds the object under name, replacing an earlier one.
     */
    public static void bind(String name, Remote object) throws RemoteException
    {
        startRegistry();
        try {
            Naming.rebind(localName(name), object);
        } catch (MalformedURLException e) {
            throw new RemoteException("Bad RMI name " + name, e);
        }
    }

    /**
     * Removes the binding of name; false when there was none or the registry is gone.
     */
    public static boolean unbind(String name)
    {
        try {
            Naming.unbind(localName(name));
            return true;
        } catch (NotBoundException e) {
            return false;
        } catch (RemoteException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Whether a caller at host may use an object bound here: with no allowed hosts, only this
     * machine (a loopback address or one of its own addresses); otherwise a host whose address
     * is that of an entry (names are resolved), or this machine when an entry names it.
     */
    public static boolean isAllowedHost(String host, String[] allowed)
    {
        InetAddress caller;
        try {
            caller = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        boolean local = isThisMachine(caller);
        if (allowed == null || allowed.length == 0) {
            return local;
        }
        for (int i = 0; i < allowed.length; i++) {
            String a = allowed[i] == null ? "" : allowed[i].trim();
            if (a.length() == 0) {
                continue;
            }
            try {
                InetAddress[] addrs = InetAddress.getAllByName(a);
                for (int j = 0; j < addrs.length; j++) {
                    if (addrs[j].equals(caller) || (local && isThisMachine(addrs[j]))) {
                        return true;
                    }
                }
            } catch (UnknownHostException e) {
                // an entry that does not resolve admits no one
            }
        }
        return false;
    }

    private static boolean isThisMachine(InetAddress addr)
    {
        if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * A comma list of hosts as an array; null or blank gives an empty one.
     */
    public static String[] hostList(String list)
    {
        if (list == null || list.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = list.split(",");
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                out.add(parts[i].trim());
            }
        }
        return out.toArray(new String[out.size()]);
    }
}
