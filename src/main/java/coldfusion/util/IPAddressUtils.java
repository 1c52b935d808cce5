package coldfusion.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers for telling local (loopback) addresses apart.
 */
public class IPAddressUtils
{
    private IPAddressUtils()
    {
    }

    /**
     * True for a loopback address: 127.x.x.x, ::1 in any spelling, the name "localhost", or a
     * host name all of whose addresses are loopback. Null, empty and unresolvable names give
     * false.
     */
    public static boolean isLocalHost(String host)
    {
        if (host == null)
            return false;
        host = host.trim();
        if (host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']')
            host = host.substring(1, host.length() - 1);
        int zone = host.indexOf('%');
        if (zone > 0 && host.indexOf(':') >= 0)
            host = host.substring(0, zone);
        if (host.length() == 0)
            return false;
        if (host.equalsIgnoreCase("localhost"))
            return true;
        try
        {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            if (addrs.length == 0)
                return false;
            for (int i = 0; i < addrs.length; i++)
            {
                if (!addrs[i].isLoopbackAddress())
                    return false;
            }
            return true;
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    /**
     * The address of this machine's host name, or 127.0.0.1 when it cannot be resolved.
     */
    public static String getLocalHostIP()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return "127.0.0.1";
        }
    }
}
