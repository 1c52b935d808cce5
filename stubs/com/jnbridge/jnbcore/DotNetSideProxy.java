// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): base of the Java classes the .NET side calls back.
package com.jnbridge.jnbcore;

public abstract class DotNetSideProxy {

    protected DotNetSideProxy() {
    }
}
