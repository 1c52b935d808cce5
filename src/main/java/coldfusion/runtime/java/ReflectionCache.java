package coldfusion.runtime.java;

import coldfusion.util.SoftCache;

/**
 * Caches ObjectHandler instances per class.
 */
public final class ReflectionCache {

    //read once at class load
    private static final boolean cacheEnabled = System.getProperty("coldfusion.cachejavaproxy", "true").equalsIgnoreCase("true");


    /**
     * Static access only.
     */
    private ReflectionCache() {
    }

    /**
     * The singleton table of handler objects is soft reachable, so cached
     * entries may be released under memory pressure.
     */
    private static final SoftCache singleton = new SoftCache() {
        // Called on a miss; the key is the Class, so each class gets one handler until the entry
        // is released.
        protected Object fetch(Object type) {
            return new ObjectHandler((Class)type);
        }
    };

    /**
     * Retrieves an instance of a handler for the supplied type. A new one is
     * created on every call when caching is disabled.
     * 
     * @param type
     *            a Class representing an java class.
     * @return The handler for the type.
     */
    public static Introspectable get(Class type) {
        // Any property value other than "true", ignoring case, disables caching. Each call then
        // rescans the class by reflection.
        if (cacheEnabled) {
            return (Introspectable) singleton.get(type);
        } else {
            return new ObjectHandler(type);
        }
    }
}
