// Stand-in for the ADO-over-JNI bridge (not available from a registry): loads the bridge's
// native library. The library is Windows-only and is not shipped, so loading it fails and the
// bridge is reported as not loaded.
package com.inzoom.adojni;

public class DllInit
{
    private static boolean loaded = false;

    private DllInit()
    {
    }

    public static synchronized boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Loads the native library under the given OEM licence code.
     */
    public static synchronized void runRoyaltyFree(long oemCode) throws Exception
    {
        throw new UnsatisfiedLinkError("The ADO bridge library is not available on this platform.");
    }
}
