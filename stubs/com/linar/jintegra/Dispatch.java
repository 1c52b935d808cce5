// Stand-in for the Java-COM bridge (not available from a registry): a late-bound COM object.
// COM is not available on this platform, so creating one always fails with an
// AutomationException.
package com.linar.jintegra;

import java.io.IOException;

public class Dispatch
{
    /** The COM error code for "class not registered". */
    public static final int REGDB_E_CLASSNOTREG = 0x80040154;

    /**
     * Creates the COM object of the ProgID, on the named host when there is one.
     */
    public Dispatch(String progID, String host) throws IOException
    {
        throw new AutomationException(REGDB_E_CLASSNOTREG,
                "COM is not available on this platform; cannot create " + progID
                        + (host == null || host.length() == 0 ? "" : " on " + host),
                "Java-COM bridge");
    }

    public Object invokeMethodByName(String name, Object[] args) throws IOException
    {
        if (released) {
            throw new AutomationException(0x80010108, "The COM object " + name + " was called on has been released", "Java-COM bridge");
        }
        throw new AutomationException(REGDB_E_CLASSNOTREG, "COM is not available on this platform", "Java-COM bridge");
    }

    private boolean released;

    /** Lets go of the COM object; later calls fail. */
    public synchronized void release()
    {
        released = true;
    }
}
