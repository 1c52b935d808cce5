// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): the .NET servers the bridge knows, and the current one. Objects can't be created on them.
package com.jnbridge.jnbcore;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class DotNetSide {

    private static Properties defaults;
    private static final Map servers = new HashMap();
    private static String current;

    private DotNetSide() {
    }

    public static synchronized void init(Properties props) {
        defaults = (Properties) props.clone();
    }

    public static synchronized void addServer(String name, Properties props) {
        if (defaults == null)
            throw new IllegalStateException("DotNetSide.init must be called before servers are added.");
        servers.put(name, props.clone());
    }

    /** global is kept for the bridge's signature; there is one current server. */
    public static synchronized void setServer(String name, boolean global) {
        if (!servers.containsKey(name))
            throw new IllegalArgumentException("Unknown .NET server " + name + ".");
        current = name;
    }

    static synchronized String currentServer() {
        return current;
    }
}
