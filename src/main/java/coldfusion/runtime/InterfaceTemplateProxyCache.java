package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one proxy per CFML interface template, by canonical path, so that the components that
 * implement an interface share it. A cached proxy is dropped once its template has changed
 * (never under the trusted cache).
 */
public final class InterfaceTemplateProxyCache {

    private static final InterfaceTemplateProxyCache instance = new InterfaceTemplateProxyCache();

    private final Map proxies = new ConcurrentHashMap();

    private InterfaceTemplateProxyCache() {
    }

    public static InterfaceTemplateProxyCache getInstance() {
        return instance;
    }

    private static final class Entry {
        final TemplateProxy proxy;
        final long cachedTime;

        Entry(TemplateProxy proxy, long cachedTime) {
            this.proxy = proxy;
            this.cachedTime = cachedTime;
        }
    }

    /**
     * The cached proxy of the template, or null when there is none or its template changed since.
     */
    public TemplateProxy getTemplateProxy(String path) {
        if (path == null) {
            return null;
        }
        Entry e = (Entry) proxies.get(path);
        if (e == null) {
            return null;
        }
        if (isChanged(path, e)) {
            proxies.remove(path);
            return null;
        }
        return e.proxy;
    }

    public boolean containsProxy(String path) {
        return path != null && proxies.containsKey(path);
    }

    /**
     * True when the template was modified after its proxy was cached; false when nothing is
     * cached for it.
     */
    public boolean isTemplateChanged(String path) {
        Entry e = path == null ? null : (Entry) proxies.get(path);
        return e != null && isChanged(path, e);
    }

    public void setTemplateProxy(String path, TemplateProxy proxy, long time) {
        if (path == null || proxy == null) {
            return;
        }
        if (proxy.getProxyCreationTime() == 0) {
            proxy.setProxyCreationTime(time);
        }
        proxies.put(path, new Entry(proxy, time));
    }

    public void removeTemplateProxy(String path) {
        if (path != null) {
            proxies.remove(path);
        }
    }

    public void clear() {
        proxies.clear();
    }

    /**
     * The proxy of the interface at path: the cached one while its template is unchanged, else a
     * new one, which is cached. Null when the template is a component, not an interface.
     * alreadyLookedupClasses holds the templates already met on this walk up the interface
     * hierarchy.
     */
    public TemplateProxy getTemplateProxyFromPath(String path, NeoPageContext pageContext, HashSet alreadyLookedupClasses)
            throws Throwable {
        TemplateProxy proxy = getTemplateProxy(path);
        if (proxy != null) {
            return proxy;
        }
        File file = new File(path);
        Class c = TemplateClassLoader.findClass(pageContext.getServletContext(), file.getPath());
        if (c == null) {
            throw new CfJspPage.NoSuchTemplateException(path);
        }
        if (!CFInterface.class.isAssignableFrom(c)) {
            return null;
        }
        proxy = TemplateProxyFactory.resolveName(pageContext, file, null, false, alreadyLookedupClasses);
        setTemplateProxy(path, proxy, System.currentTimeMillis());
        return proxy;
    }

    private static boolean isChanged(String path, Entry e) {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        if (runtime != null && runtime.isTrustedCache()) {
            return false;
        }
        long modified = TemplateClassLoader.getLastModifiedTime(path);
        if (modified <= 0) {
            modified = new File(path).lastModified();
        }
        return modified > e.cachedTime;
    }
}
