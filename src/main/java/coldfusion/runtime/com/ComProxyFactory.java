package coldfusion.runtime.com;

import coldfusion.runtime.Invokable;
import coldfusion.runtime.ProxyFactory;

import java.util.Map;

/**
 * Makes the objects of type "COM": the properties may name the server to create the object on.
 */
public class ComProxyFactory extends ProxyFactory
{
    public Invokable getProxy(String className, Map propMap) throws Throwable
    {
        Object server = (propMap == null) ? null : propMap.get("server");
        String host = (server == null || server.toString().trim().length() == 0) ? null : server.toString().trim();
        return new ComProxy(className.trim(), host);
    }
}
