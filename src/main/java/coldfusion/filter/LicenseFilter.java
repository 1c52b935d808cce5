package coldfusion.filter;

import coldfusion.license.LicenseManager;
import coldfusion.runtime.ApplicationException;

/**
 * Refuses a request from an address the license does not serve. An edition limited to one
 * address (besides the local host) takes the first remote address it is asked about and serves
 * only that one.
 */
public class LicenseFilter extends FusionFilter {

    public LicenseFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        String address = context.getRequest() == null ? null : context.getRequest().getRemoteAddr();
        if (address == null || !LicenseManager.isValidIP(address)) {
            throw new InvalidIPException(address);
        }
        next.invoke(context);
    }

    /**
     * The license does not allow requests from this address.
     */
    public static class InvalidIPException extends ApplicationException {
        public String address;

        public InvalidIPException(String address) {
            super();
            this.address = address;
        }
    }
}
