package coldfusion.license;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

/**
 * Static shortcuts to the license service for code outside the service layer. Without a license
 * service the most restrictive answer is given.
 */
public final class LicenseManager {

    private LicenseManager() {
    }

    public static LicenseService getLicenseService() {
        return ServiceFactory.getLicenseService();
    }

    /**
     * True when the license limits the server to the local host and one other address.
     */
    public static boolean isSingleIP() {
        LicenseService ls = getLicenseService();
        return ls == null || ls.isSingleIP();
    }

    /**
     * Whether a request from this address may be served under the license.
     */
    public static boolean isValidIP(String address) {
        LicenseService ls = getLicenseService();
        if (ls == null) {
            return false;
        }
        return !ls.isSingleIP() || ls.isValidIP(address);
    }

    public static boolean allowJSP() {
        LicenseService ls = getLicenseService();
        return ls != null && ls.allowJSP();
    }
}
