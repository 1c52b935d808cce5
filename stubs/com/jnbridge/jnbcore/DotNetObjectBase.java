// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): base of the Java proxies of .NET classes. Creating one needs the .NET side, so it fails here.
package com.jnbridge.jnbcore;

public abstract class DotNetObjectBase {

    protected DotNetObjectBase() {
        throw new IllegalStateException("The .NET side is not available on this platform: "
                + getClass().getName() + " cannot be created on the .NET server "
                + DotNetSide.currentServer() + ".");
    }
}
