/*
 * A WebDAV resource whose HTTP client carries proxy settings and, when built from a cookie string,
 * the sessionid and cadata cookies taken from it. The cookie constructor parses the string into
 * cookieMap once. Each getSessionInstance call then sets the proxy and copies the map into a fresh
 * WebdavState scoped to the Exchange host and the given path.
 */
package coldfusion.exchange.webdav;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavState;

/**
 * The class is extended from WebdavResource. It can be created with or
 * without cookies, and applies proxy settings and session cookies to the
 * HTTP client it hands out.
 */

class CFWebDAVResource extends WebdavResource {
	/**
	 * Stays null when built without cookies, and then getSessionInstance leaves the client's state
	 * alone.
	 */
	HashMap cookieMap = null;
	HttpURL httpUrl = null;
	String cookieMatchingDomain = null;
	String cookieMatchingPath = null;
	WebDAVLoginInfo loginInfo = null;

	public CFWebDAVResource(HttpURL url, WebDAVLoginInfo loginInfo, boolean debug) throws IOException {
		super();
		httpUrl = url;
		this.setDebug(debug ? 1 : 0);
		this.loginInfo = loginInfo;
		// Fields are assigned before setHttpURL so they are in place for any getSessionInstance
		// call it makes.
		setHttpURL(url);
	}

	/**
	 * Uses the passed HttpURL to connect to the host and keeps only the
	 * sessionid and cadata cookies.
	 */
	public CFWebDAVResource(HttpURL url, String cookies, WebDAVLoginInfo loginInfo, String path, boolean debug)
            throws IOException {
		super();
		this.setDebug(debug ? 1 : 0);
		httpUrl = url;
		// Every cookie gets the Exchange host as domain and the path argument as path.
		cookieMatchingDomain = loginInfo.getExchangeHost();
		cookieMatchingPath = path;
		cookieMap = parseCookies(cookies);
		this.loginInfo = loginInfo;
		setHttpURL(url);
	}

	/**
	 * Gets the HTTPClient object from the superclass and sets up the proxy
	 * and the session cookies on it.
	 */

	public HttpClient getSessionInstance(HttpURL httpURL, boolean reset) throws IOException {
		HttpClient client = super.getSessionInstance(httpURL, reset);
		// The proxy is set only with a non-null host and a port other than -1.
		if (loginInfo.getProxyHost() != null && loginInfo.getProxyPort() != -1) {
			HostConfiguration hostConfig = client.getHostConfiguration();
			hostConfig.setProxy(loginInfo.getProxyHost(), loginInfo.getProxyPort());
		}

		if (cookieMap != null) {
			WebdavState state = new WebdavState();
			// Errors while adding cookies are ignored, and the client still gets the state with
			// whatever cookies were added.
			try {
				setCookies(state);
			} catch (Exception e) {
			}
			client.setState(state);
		}

		return client;
	}

	private void setCookies(WebdavState state) throws Exception {
		if (cookieMap == null)
			return;
		Iterator it = cookieMap.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next().toString();
			String value = cookieMap.get(name).toString();
			// Each cookie has max age -1 and is not marked secure.
			state.addCookie(new Cookie(cookieMatchingDomain, name, value, cookieMatchingPath, -1, false));
		}

	}

	/**
	 * Splits on newlines, then on semicolons, into name=value pairs, and a fragment without = gets
	 * an empty value. A path fragment that holds cadata= later on yields the cadata value, so
	 * path=/,cadata=XYZ gives cadata XYZ. Names are trimmed but values are not, and a later
	 * duplicate overwrites an earlier one.
	 */
	private HashMap parseCookies(String cookies) {
		HashMap cookieMap = new HashMap();
		StringTokenizer lineTokenizer = new StringTokenizer(cookies, "\n");
		while (lineTokenizer.hasMoreElements()) {
			String line = lineTokenizer.nextElement().toString();
			StringTokenizer cookieTokenizer = new StringTokenizer(line, ";");
			while (cookieTokenizer.hasMoreElements()) {
				String cookieStr = cookieTokenizer.nextElement().toString();
				int index = cookieStr.indexOf('=');
				String name;
				String value;
				if (index >= 0) {
					name = cookieStr.substring(0, index).trim();
					value = null;
					if (name.trim().equals("path")) {
						int cadataIndex = cookieStr.indexOf("cadata=");
						if (cadataIndex > 0) {
							value = cookieStr.substring(cadataIndex + "cadata=".length());
							name = "cadata";
						}
					}
					if (value == null)
						value = cookieStr.substring(index + 1);
				} else {
					name = cookieStr;
					value = "";
				}
				// Only sessionid and cadata are kept, matched case-insensitively but stored under
				// the name as written.
				if (name.equalsIgnoreCase("sessionid") || name.equalsIgnoreCase("cadata")) {
					cookieMap.put(name, value);
				}
			}
		}
		return cookieMap;
	}

}
