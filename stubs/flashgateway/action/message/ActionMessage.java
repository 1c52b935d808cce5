// Stand-in for the Flash Remoting gateway API (not available from a registry): a gateway message: its headers
// and bodies.
package flashgateway.action.message;

import java.util.ArrayList;
import java.util.List;

public class ActionMessage {
    private final List headers = new ArrayList();
    private final List bodies = new ArrayList();

    public List getHeaders() {
        return headers;
    }

    public void addHeader(MessageHeader header) {
        headers.add(header);
    }

    public List getBodies() {
        return bodies;
    }

    public void addBody(Object body) {
        bodies.add(body);
    }
}
