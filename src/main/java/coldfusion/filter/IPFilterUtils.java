/*
 * Guards the administrator, admin API and REST playground URL areas by client address.
 * checkAdminAccess matches the request path against a fixed prefix list. On a match, isAllowedIP
 * checks the remote address against the administrator allow-list from the security service, and a
 * miss throws AdminAccessdeniedException. Paths outside those prefixes are not checked.
 */
package coldfusion.filter;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.servicelayer.ExposedServiceManager;
import coldfusion.util.IPAddressUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IPFilterUtils {

	/**
	 * Lowercase prefixes, compared with the lowercased servlet path plus path info.
	 */
	private static final String[] PATHS = {"/restplay", "/cfide/restplay", "/cfide/administrator", "/cfide/adminapi", "/cfide/main",
			"/cfide/componentutils", "/cfide/wizards", "/cfide/servermanager"};

	// throws AdminAccessdeniedException if request is not from allowed IP
	// request.getRemoteAddr() to get the IP address of requesting client
	public static void checkAdminAccess(HttpServletRequest req) {
		String uri= req.getRequestURI();
		// The decoded, normalised path within the context is lowercased so the prefixes match under any
		// context and case, e.g. /app/CFIDE/Administrator/x becomes /cfide/administrator/x.
		String pathInfo = req.getPathInfo();
		String uriToMatch = (req.getServletPath() + (pathInfo == null ? "" : pathInfo)).toLowerCase();
		for(String path : PATHS)   {
			if (uriToMatch.startsWith(path)) {
				String ip = req.getRemoteAddr();
				if (!isAllowedIP(ip)) {
					throw new AdminAccessdeniedException(ServiceFactory.getSecurityService().getAllowedAdminIPList(), ip);
				}
				// Only the first matching prefix counts, so each request is checked at most once.
				break;
			}
		}

	}

	private static boolean isAllowedIP(String ip) {
		List allowedIPList = CFPage.ListToArray(ServiceFactory.getSecurityService().getAllowedAdminIPList());
		// Loopback clients are always admitted, and a null or empty allow-list admits every
		// address.
		if( IPAddressUtils.isLocalHost(ip) || allowedIPList == null || allowedIPList.size() == 0) {
			return true;
		}
		boolean allowed = false;
		try {
			boolean isIPv6 = false;
			boolean isAllowedIPv6 = false;
			// resolve hostname if needed
			InetAddress addr = InetAddress.getByName(ip);
			if( addr instanceof Inet6Address ) {
				isIPv6 = true;
			}
			ip = addr.getHostAddress(); // IP may be hostname
			for (Iterator iter = allowedIPList.iterator(); iter.hasNext();) {
				isAllowedIPv6 = false;
				String allowedIP = (String) iter.next(); 
				// An entry containing ':' counts as IPv6; entries of the other address family are
				// skipped, so an IPv4 client is never compared with an IPv6 entry.
				if( allowedIP.indexOf(':') != -1 ) {
					isAllowedIPv6 = true;
				}
				if( isIPv6 != isAllowedIPv6 ) {
				    continue;
				}
				boolean matched = ExposedServiceManager.matchIP(ip, allowedIP,isIPv6);
				if (matched) {
					allowed = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		// Any exception during lookup or matching leaves allowed false, so the request is refused.
		return allowed;
	}

	/**
	 * Carries the configured allow-list string and the rejected client address.
	 */
	public static class AdminAccessdeniedException extends NeoException {
		private static final long serialVersionUID = 1L;
		public String allowedipaddr;
		public String requestipaddr;

		public AdminAccessdeniedException(String allowedipaddr, String reqipaddr) {
			this.allowedipaddr = allowedipaddr;
			this.requestipaddr = reqipaddr;
		}
	}
}
