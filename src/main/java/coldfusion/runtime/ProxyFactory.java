package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the objects CreateObject and cfobject ask for, by type. Components are resolved by
 * name; the other types go to the factory registered for them (Java and .NET are registered by
 * default). A type without a factory is reported as unknown.
 */
public abstract class ProxyFactory {

    public static final String COMPONENT = "COMPONENT";

    private static final Map factories = new HashMap();

    // type -> class name of its factory, created on first use
    private static final Map factoryClasses = new HashMap();

    static {
        factoryClasses.put("JAVA", "coldfusion.runtime.java.JavaProxyFactory");
        factoryClasses.put("DOTNET", "coldfusion.runtime.dotnet.DotNetProxyFactory");
        factoryClasses.put(".NET", "coldfusion.runtime.dotnet.DotNetProxyFactory");
        factoryClasses.put("COM", "coldfusion.runtime.com.ComProxyFactory");
    }

    /**
     * Creates an object of this factory's type. propMap holds the attributes of the request, and
     * "pageContext", the page context of the caller.
     */
    public abstract Invokable getProxy(String className, Map propMap) throws Throwable;

    /**
     * Creates an object of the given type ("COMPONENT", "JAVA", ".NET", ...). For a component,
     * properties may hold "pageContext" and "cfcReference", an existing proxy to build the
     * component into.
     */
    public static Object getProxy(String type, String className, Map properties) throws Throwable {
        if (type == null) {
            throw new UnknownObjectTypeException(null);
        }
        if (properties == null) {
            properties = new HashMap();
        }
        String key = type.trim().toUpperCase();
        if (key.equals(COMPONENT)) {
            return getComponent(className, properties);
        }
        ProxyFactory factory = getFactory(key);
        if (factory == null) {
            throw new UnknownObjectTypeException(type);
        }
        return factory.getProxy(className, properties);
    }

    private static Object getComponent(String name, Map properties) throws Throwable {
        Object pc = properties.get("pageContext");
        NeoPageContext pageContext = null;
        if (pc instanceof NeoPageContext) {
            pageContext = (NeoPageContext) pc;
        } else {
            FusionContext fc = FusionContext.getCurrent();
            if (fc != null) {
                pageContext = fc.pageContext;
            }
        }
        Object ref = properties.get("cfcReference");
        TemplateProxy dupProxy = (ref instanceof TemplateProxy) ? (TemplateProxy) ref : null;
        TemplateProxy proxy = TemplateProxyFactory.resolveName(name.trim(), pageContext, dupProxy);
        // the component must carry every function of the interfaces it implements
        TemplateProxyFactory.verifyInterfaceImplementation(proxy, pageContext);
        return proxy;
    }

    /**
     * Makes factory serve the given type, in place of any factory it had.
     */
    public static void register(String type, ProxyFactory factory) {
        String key = type.trim().toUpperCase();
        synchronized (factories) {
            if (factory == null) {
                factories.remove(key);
                factoryClasses.remove(key);
            } else {
                factories.put(key, factory);
            }
        }
    }

    public static ProxyFactory getFactory(String type) {
        String key = type.trim().toUpperCase();
        synchronized (factories) {
            ProxyFactory f = (ProxyFactory) factories.get(key);
            if (f != null) {
                return f;
            }
            String className = (String) factoryClasses.get(key);
            if (className == null) {
                return null;
            }
            try {
                f = (ProxyFactory) Class.forName(className, true, ProxyFactory.class.getClassLoader()).newInstance();
            } catch (ClassNotFoundException e) {
                return null;
            } catch (LinkageError e) {
                return null;
            } catch (Exception e) {
                throw new ObjectException(e);
            }
            factories.put(key, f);
            // the .NET names share one factory, and so its assembly cache
            for (java.util.Iterator it = factoryClasses.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (className.equals(e.getValue()) && !factories.containsKey(e.getKey())) {
                    factories.put(e.getKey(), f);
                }
            }
            return f;
        }
    }
}
