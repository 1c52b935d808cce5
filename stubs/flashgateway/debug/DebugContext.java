// Stand-in for the Flash Remoting gateway API (not available from a registry): the debug settings of a call
// and the debug events gathered for it.
package flashgateway.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugContext {
    private boolean showDebug;
    private final Map flags = new HashMap();
    private final List events = new ArrayList();

    public boolean getShowDebug() {
        return showDebug;
    }

    public void setShowDebug(boolean showDebug) {
        this.showDebug = showDebug;
    }

    public boolean getShowDebugFlag(String name) {
        return Boolean.TRUE.equals(flags.get(name));
    }

    public void setShowDebugFlag(String name, boolean on) {
        flags.put(name, Boolean.valueOf(on));
    }

    public void addEventRaw(DebugEvent event) {
        events.add(event);
    }

    /**
     * Records that the server answered without debug data because its debugging is off.
     */
    public void informColdFusionDebugDisabled() {
        Map m = new HashMap();
        m.put("EventType", "DebugDisabled");
        m.put("message", "Debugging is not enabled on the server.");
        events.add(new DebugEvent(m));
    }

    public List getEvents() {
        return events;
    }
}
