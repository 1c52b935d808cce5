// Stand-in for the Flash Remoting gateway API (not available from a registry): the base of the adapters the
// gateway hands a call to. It remembers the services an adapter said it supports.
package flashgateway.adapter;

import flashgateway.Gateway;
import flashgateway.action.ActionContext;
import flashgateway.action.ServiceMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ServiceAdapter {
    protected String name;
    protected Gateway gateway;
    protected String serviceType;

    private final Set supported = new HashSet();

    public void init(Gateway gateway, String serviceType) {
        this.gateway = gateway;
        this.serviceType = serviceType;
    }

    public String getName() {
        return name;
    }

    public String getServiceType() {
        return serviceType;
    }

    public abstract Object invokeFunction(ActionContext context, String serviceName, String functionName,
            List arguments) throws Throwable;

    public abstract ServiceMetadata describeService(ActionContext context, String serviceAddress);

    /**
     * True when the service was cached as supported by an earlier call.
     */
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters,
            String type) throws Exception {
        synchronized (supported) {
            return supported.contains(key(serviceName, type));
        }
    }

    protected void cacheService(String serviceName, String functionName, List parameters, String type) {
        synchronized (supported) {
            supported.add(key(serviceName, type));
        }
    }

    private static String key(String serviceName, String type) {
        return String.valueOf(type) + ":" + serviceName;
    }
}
