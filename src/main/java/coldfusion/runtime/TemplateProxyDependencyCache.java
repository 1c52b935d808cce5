package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records, for each component, the parents and interfaces it depends on and when the dependency
 * was last verified (0 meaning it must be verified again). Paths are the canonical template
 * paths.
 */
public final class TemplateProxyDependencyCache {

    private static final TemplateProxyDependencyCache instance = new TemplateProxyDependencyCache();

    // child path -> (parent path -> Long verified time)
    private final Map dependencies = new ConcurrentHashMap();

    private TemplateProxyDependencyCache() {
    }

    public static TemplateProxyDependencyCache getInstance() {
        return instance;
    }

    public boolean hasDepedencyInfo(String pagePath, String parentPagePath) {
        Map parents = parents(pagePath, false);
        return parents != null && parentPagePath != null && parents.containsKey(parentPagePath);
    }

    public void setDependencyInfo(String pagePath, String parentPagePath, long verifiedTime) {
        if (pagePath == null || parentPagePath == null) {
            return;
        }
        parents(pagePath, true).put(parentPagePath, Long.valueOf(verifiedTime));
    }

    /**
     * The time the dependency was last verified, 0 when it is unknown or must be verified again.
     */
    public long getSuperLastVerifiedTime(String pagePath, String parentPagePath) {
        Map parents = parents(pagePath, false);
        if (parents == null || parentPagePath == null) {
            return 0L;
        }
        Long t = (Long) parents.get(parentPagePath);
        return t == null ? 0L : t.longValue();
    }

    /**
     * Marks every dependency of the component as verified now.
     */
    public void markDependencyVerified(String pagePath) {
        Map parents = parents(pagePath, false);
        if (parents == null) {
            return;
        }
        Long now = Long.valueOf(System.currentTimeMillis());
        for (Iterator it = parents.keySet().iterator(); it.hasNext();) {
            parents.put(it.next(), now);
        }
    }

    /**
     * Forgets the component's dependencies, and resets to unverified every dependency on it.
     */
    public void removeDependencyInfo(String pagePath) {
        if (pagePath == null) {
            return;
        }
        dependencies.remove(pagePath);
        Long zero = Long.valueOf(0L);
        for (Iterator it = dependencies.values().iterator(); it.hasNext();) {
            Map parents = (Map) it.next();
            if (parents.containsKey(pagePath)) {
                parents.put(pagePath, zero);
            }
        }
    }

    public void clear() {
        dependencies.clear();
    }

    private Map parents(String pagePath, boolean create) {
        if (pagePath == null) {
            return null;
        }
        Map parents = (Map) dependencies.get(pagePath);
        if (parents == null && create) {
            synchronized (dependencies) {
                parents = (Map) dependencies.get(pagePath);
                if (parents == null) {
                    parents = new ConcurrentHashMap();
                    dependencies.put(pagePath, parents);
                }
            }
        }
        return parents;
    }
}
