// Stand-in for the JNBridge .NET bridge API (not available from a registry; the .NET side does not run on this platform): marks .NET proxies whose value is mapped to a Java value in their NativeImpl field.
package com.jnbridge.jnbcore;

public interface ByValueMappedCollectionMarker {
}
