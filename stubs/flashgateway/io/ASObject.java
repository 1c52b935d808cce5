// Stand-in for the Flash Remoting gateway API (not available from a registry): an ActionScript object: a map
// of its members with an optional class name.
package flashgateway.io;

import java.util.HashMap;

public class ASObject extends HashMap {
    private String type;

    public ASObject() {
    }

    public ASObject(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
