/*
 * Tells the operating system family by prefix tests on the lower-cased os.name system property.
 */
package coldfusion.server;

import java.util.Locale;

/**
 * Facts about the operating system the server runs on.
 */
public final class SystemInfo
{
    /**
     * Read once at class load; a missing property gives "", making every test false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private SystemInfo()
    {
    }

    public static boolean isWindows()
    {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac()
    {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isAIX()
    {
        return OS_NAME.startsWith("aix");
    }
}
