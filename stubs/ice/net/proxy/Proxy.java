// Stand-in for the ICEbrowser network API (not available from a registry): an HTTP proxy server.
package ice.net.proxy;

import java.net.InetSocketAddress;

public class Proxy {

    private final String host;
    private final int port;

    public Proxy(String host, int port) {
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("A proxy needs a host");
        }
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The same proxy for java.net connections. */
    public java.net.Proxy toProxy() {
        return new java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    public String toString() {
        return host + ":" + port;
    }
}
