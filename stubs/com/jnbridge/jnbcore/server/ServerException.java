// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): the Java-side listener could not be started or stopped.
package com.jnbridge.jnbcore.server;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
