// Stand-in for the search server administration API (not available from a registry): an
// administration session with the search server, which here runs inside this JVM and so is
// reachable only at an address of this machine.
package com.verity.api.administration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class VAdministration
{
    private String host;
    private int port = -1;
    private boolean connected;

    public VAdministration()
    {
    }

    /**
     * Opens the session. Fails with IOException when the address is not one of this machine,
     * since no other search server exists here.
     */
    public synchronized void connect(String host, int port) throws IOException
    {
        if (connected) {
            throw new IOException("Already connected to " + this.host + ":" + this.port);
        }
        if (port <= 0 || port > 65535) {
            throw new IOException("Invalid search server port " + port);
        }
        String h = (host == null || host.trim().length() == 0) ? "localhost" : host.trim();
        InetAddress addr = InetAddress.getByName(h);
        if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress()
                && NetworkInterface.getByInetAddress(addr) == null) {
            throw new IOException("No search server at " + h + ":" + port
                    + "; only the search server of this machine is available");
        }
        this.host = h;
        this.port = port;
        this.connected = true;
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    public synchronized void disconnect()
    {
        connected = false;
    }
}
