// Stand-in for the Flash Remoting gateway API (not available from a registry): one debug event, as a map of
// its properties.
package flashgateway.debug;

import java.util.HashMap;
import java.util.Map;

public class DebugEvent {
    private final Map properties;

    public DebugEvent(Map properties) {
        this.properties = properties == null ? new HashMap() : new HashMap(properties);
    }

    public Map getProperties() {
        return properties;
    }
}
