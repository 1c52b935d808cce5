// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): an internal class of the bridge, used only as a type marker.
package com.jnbridge.jnbcore;

public abstract class at {
}
