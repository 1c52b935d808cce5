package coldfusion.tagext.search;

import coldfusion.server.ServiceFactory;
import coldfusion.server.VerityService;

import com.verity.api.administration.VAdministration;

import java.util.Map;

/**
 * Sessions with the search server's administration interface, at the address the search service
 * settings hold ("address", as host:port).
 */
public final class Utils
{
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 9950;

    private Utils()
    {
    }

    /**
     * Opens an administration session; SearchServiceUnavailableException when there is no search
     * service or its server cannot be reached.
     */
    public static VAdministration adminConnect() throws SearchServiceUnavailableException
    {
        String address = DEFAULT_HOST + ":" + DEFAULT_PORT;
        try {
            VerityService vs = ServiceFactory.getVerityService();
            if (vs == null) {
                throw new IllegalStateException("The search service is not available");
            }
            Map settings = vs.getK2ServerSettings();
            Object a = (settings == null) ? null : settings.get("address");
            if (a != null && a.toString().trim().length() > 0) {
                address = a.toString().trim();
            }
            String host = address;
            int port = DEFAULT_PORT;
            int colon = address.lastIndexOf(':');
            if (colon >= 0) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1).trim());
            }
            VAdministration admin = new VAdministration();
            admin.connect(host.length() == 0 ? DEFAULT_HOST : host, port);
            return admin;
        } catch (SearchServiceUnavailableException e) {
            throw e;
        } catch (Exception e) {
            throw new SearchServiceUnavailableException(address, e);
        }
    }

    /**
     * Closes a session adminConnect opened; null is ignored.
     */
    public static void adminDisconnect(VAdministration admin)
    {
        if (admin != null) {
            admin.disconnect();
        }
    }
}
