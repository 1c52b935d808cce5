// Stand-in for the Flash Remoting gateway API (not available from a registry): the gateway's log, written
// through java.util.logging.
package flashgateway.log;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger log;

    public Logger() {
        this("flashgateway");
    }

    public Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void logDebug(String message) {
        log.log(Level.FINE, message);
    }

    public void logInfo(String message) {
        log.log(Level.INFO, message);
    }

    public void logError(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
