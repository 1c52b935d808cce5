// Stand-in for the Flash Remoting gateway API (not available from a registry): the gateway an adapter
// belongs to, giving its logger and the name of the platform it runs on.
package flashgateway;

import flashgateway.log.Logger;

public class Gateway {
    private final Logger logger;
    private final String serverPlatform;

    public Gateway(String serverPlatform) {
        this(serverPlatform, new Logger());
    }

    public Gateway(String serverPlatform, Logger logger) {
        this.serverPlatform = serverPlatform == null ? "" : serverPlatform;
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getServerPlatform() {
        return serverPlatform;
    }
}
