// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): the Java side of the bridge. start checks and keeps its settings; no listener is opened,
// because no .NET side can call in.
package com.jnbridge.jnbcore;

import com.jnbridge.jnbcore.server.ServerException;

import java.util.Properties;

public final class JNBMain {

    private static Properties settings;

    private JNBMain() {
    }

    public static synchronized void start(Properties props) throws ServerException {
        if (settings != null)
            throw new ServerException("The Java side of the .NET bridge is already started.");
        String type = props.getProperty("javaSide.serverType", "tcp");
        if (!type.equalsIgnoreCase("tcp") && !type.equalsIgnoreCase("http"))
            throw new ServerException("Unknown .NET bridge protocol: " + type + " (tcp or http).");
        String port = props.getProperty("javaSide.port");
        try {
            int p = Integer.parseInt(port == null ? "" : port.trim());
            if (p <= 0 || p > 65535)
                throw new ServerException("The .NET bridge port " + port + " is out of range.");
        } catch (NumberFormatException e) {
            throw new ServerException("The .NET bridge port " + port + " is not a number.");
        }
        settings = (Properties) props.clone();
    }

    public static synchronized void stop() throws ServerException {
        settings = null;
    }
}
