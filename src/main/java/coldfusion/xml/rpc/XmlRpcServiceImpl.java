package coldfusion.xml.rpc;

import coldfusion.runtime.Invokable;
import coldfusion.runtime.ProxyFactory;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.XmlRpcService;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web service client service: proxies for web services named by their WSDL location or by
 * a name registered in the settings file (a WDDX struct of name to WSDL location, or to a struct
 * holding "wsdl"). While started it serves CreateObject("webservice", ...).
 */
public class XmlRpcServiceImpl extends ServiceBase implements XmlRpcService
{
    public static final String SETTINGS_FILE = "neo-xmlrpc.xml";

    private final File settingsFile;
    /** Registered name, lower case -> WSDL location. */
    private final Map services = new ConcurrentHashMap();

    public XmlRpcServiceImpl(File settingsFile)
    {
        this.settingsFile = settingsFile;
    }

    public void start() throws ServiceException
    {
        super.start();
        ProxyFactory.register("WEBSERVICE", new WebServiceProxyFactory(this));
    }

    public void stop() throws ServiceException
    {
        ProxyFactory.register("WEBSERVICE", null);
        super.stop();
    }

    public void load() throws ServiceException
    {
        Map fresh = new ConcurrentHashMap();
        Object settings = settingsFile == null ? null : deserialize(settingsFile);
        if (settings instanceof java.util.List && !((java.util.List) settings).isEmpty())
        {
            settings = ((java.util.List) settings).get(0); // the file holds an array: the services first
        }
        if (settings instanceof Map)
        {
            Iterator it = ((Map) settings).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                if (v instanceof Map)
                {
                    v = ((Map) v).get("wsdl");
                }
                if (e.getKey() != null && v != null)
                {
                    fresh.put(e.getKey().toString().toLowerCase(), v.toString());
                }
            }
        }
        services.putAll(fresh);
        services.keySet().retainAll(fresh.keySet());
        super.load();
    }

    /**
     * The WSDL location of a registered name, or the argument itself when it is not registered.
     */
    public String resolve(String webservice)
    {
        if (webservice == null)
        {
            return null;
        }
        String location = (String) services.get(webservice.trim().toLowerCase());
        return location != null ? location : webservice.trim();
    }

    public ServiceProxy getWebServiceProxy(String webservice, Map properties)
    {
        return new ServiceProxy(resolve(webservice), properties);
    }

    /**
     * Makes the objects of CreateObject("webservice", location).
     */
    static class WebServiceProxyFactory extends ProxyFactory
    {
        private final XmlRpcServiceImpl service;

        WebServiceProxyFactory(XmlRpcServiceImpl service)
        {
            this.service = service;
        }

        public Invokable getProxy(String className, Map propMap) throws Throwable
        {
            return service.getWebServiceProxy(className, propMap);
        }
    }
}
