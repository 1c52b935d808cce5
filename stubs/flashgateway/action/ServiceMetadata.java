// Stand-in for the Flash Remoting gateway API (not available from a registry): the description of a service
// (its name and the functions it offers).
package flashgateway.action;

import java.util.ArrayList;
import java.util.List;

public class ServiceMetadata {
    private final String name;
    private final List functions = new ArrayList();

    public ServiceMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List getFunctions() {
        return functions;
    }

    public void addFunction(String functionName) {
        functions.add(functionName);
    }
}
