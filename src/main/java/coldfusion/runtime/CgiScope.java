/*
 * Provides a read-only scope of CGI-style variables that are worked out on each lookup from the
 * current FusionContext's servlet request and context, not stored. Every lookup goes through
 * resolve, which tries a fixed set of underscore names mapped to request or context values first,
 * then request headers by the exact name, with underscores turned into hyphens, and, for names
 * starting with HTTP_, with that prefix removed. Header values pass through the security service's
 * cross-site protection before being returned. The static name table drives enumeration, size and
 * part of containsName, while resolveName turns any miss into an empty string.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.IteratorEnumeration;
import coldfusion.util.Utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public final class CgiScope extends Scope
{
	/**
	 * Fixed list of advertised variable names; it is what getNames enumerates and what size
	 * counts, even though resolve can answer other names too.
	 */
	private static final String[] names = { 
                "AUTH_PASSWORD",
                "AUTH_TYPE",
                "AUTH_USER",
                "CERT_COOKIE",
                "CERT_FLAGS",
                "CERT_ISSUER",
                "CERT_KEYSIZE", 
                "CERT_SECRETKEYSIZE",
				"CERT_SERIALNUMBER",
				"CERT_SERVER_ISSUER",
				"CERT_SERVER_SUBJECT",
				"CERT_SUBJECT", 
				"CF_TEMPLATE_PATH",
				"CONTENT_LENGTH",
				"CONTENT_TYPE",
				"CONTEXT_PATH",
				"GATEWAY_INTERFACE",
				"HTTP_ACCEPT",
				"HTTP_ACCEPT_ENCODING",
				"HTTP_ACCEPT_LANGUAGE",
				"HTTP_CONNECTION",
				"HTTP_COOKIE",
				"HTTP_HOST",
				"HTTP_USER_AGENT",
				"HTTP_REFERER",
				"HTTPS",
				"HTTPS_KEYSIZE",
				"HTTPS_SECRETKEYSIZE",
				"HTTPS_SERVER_ISSUER",
				"HTTPS_SERVER_SUBJECT",
                "PATH_INFO", 
				"PATH_TRANSLATED", 
				"QUERY_STRING", 
				"REMOTE_ADDR", 
				"REMOTE_HOST", 
				"REMOTE_USER", 
				"REQUEST_METHOD", 
				"SCRIPT_NAME",  
				"SERVER_NAME",									
				"SERVER_PORT", 
				"SERVER_PORT_SECURE", 						
				"SERVER_PROTOCOL", 
				"SERVER_SOFTWARE", 
				"WEB_SERVER_API"
				};
	/**
	 * Holds the names in upper case with empty values, so containsName can test membership after
	 * upper-casing the lookup name.
	 */
	private static Map cgivars;
	static
	{
		cgivars = new HashMap(names.length);
		for (int i = 0; i < names.length; ++i)
		{
			cgivars.put(names[i], "");
		}
	}

	/**
	 * The scope is read-only, so every attempt to set a variable throws.
	 */
	protected void bindName(String name, Object value)
	{
		throw new UnsupportedOperationException();
	}

	protected void unbindName(String name)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null when nothing matches, so callers can tell a miss from a real empty value.
	 */
	private Object resolve(String name)
	{
		final FusionContext fc = FusionContext.getCurrent();
		// Outside a request there is no context to read from, so every variable resolves to null.
		if (fc == null)
		{
			return null;
		}
		final HttpServletRequest request = fc.getRequest();
		final ServletContext application = fc.getServletContext();

		//check if it's one of the special variables
		Object ret = null;
		//all special variables contain an _ so names without one skip these checks
		if(name.indexOf('_') > 0)
		{
			// These checks are separate ifs rather than else-ifs, but each compares against a
			// distinct name, so at most one can set ret.
			if (name.equalsIgnoreCase("SCRIPT_NAME")) // standard variables
				ret = new StringBuffer().append(Utils.getContextPath(request)).append(Utils.getServletPath(request)).toString();
			if (name.equalsIgnoreCase("SERVER_NAME"))
				ret = request.getServerName();
			if (name.equalsIgnoreCase("SERVER_PORT"))
				ret = String.valueOf(request.getServerPort());
			if (name.equalsIgnoreCase("REMOTE_ADDR"))
				ret = request.getRemoteAddr();
			if (name.equalsIgnoreCase("REMOTE_HOST"))
				ret = request.getRemoteHost();
			if (name.equalsIgnoreCase("QUERY_STRING"))
				ret = Utils.getQueryString(request);
			if (name.equalsIgnoreCase("REQUEST_METHOD"))  
				ret = request.getMethod();
			if (name.equalsIgnoreCase("REQUEST_URI")) 
				ret = Utils.getRequestURI(request);
			if (name.equalsIgnoreCase("SERVER_PROTOCOL")) 
				ret = request.getProtocol();
			if (name.equalsIgnoreCase("PATH_INFO")) 
				ret = Utils.getPathInfo(request);
			if (name.equalsIgnoreCase("PATH_TRANSLATED"))        
				ret = application.getRealPath(request.getServletPath());
			if (name.equalsIgnoreCase("REMOTE_USER"))             
				ret = request.getRemoteUser();
			if (name.equalsIgnoreCase("AUTH_TYPE"))              
				ret = request.getAuthType();
			
			// Reported as the string "1" or "0" rather than a boolean.
			if (name.equalsIgnoreCase("SERVER_PORT_SECURE"))  
				ret = (request.isSecure()?"1":"0");
			
			if (name.equalsIgnoreCase("CF_TEMPLATE_PATH"))        
				ret = application.getRealPath(request.getServletPath());
			if (name.equalsIgnoreCase("CONTEXT_PATH"))
				ret = Utils.getContextPath(request);
			// Rewrites the name without setting ret, so the header lookups below search for
			// LAST_MODIFIED instead.
			if (name.equalsIgnoreCase("HTTP_IF_MODIFIED_SINCE"))
				name = "LAST_MODIFIED";
			//if it's a special var then return now
		}
		// A value found among the special names wins over any header of the same name.
		if (ret != null)
			return ret;

		//check the request header under the name as given
		String value = request.getHeader(name);
		
		// Exact-name header match, escaped for cross-site protection before it is returned.
		if (value != null) {
			value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
			return value;
		} else {
			//dont cache the request or the application because the values change per request
			if (serverInfo == null)
				{
					// Cached in static fields on first use and shared across all requests, since
					// the server info does not change per request.
					serverInfo = application.getServerInfo();
					isJRun = serverInfo.indexOf("JRun") >= 0;
				}
				// On a container whose server info contains the marker tested above, header
				// lookups stop here and the variable resolves to null.
				if (isJRun)
					return null;
		}

		//check the request header with converted underscores "_" to "-".  the variable name in the scope remains "_" though
		if (name.indexOf('_') != -1)
			{
				// For example HTTP_USER_AGENT is also tried as the header HTTP-USER-AGENT.
				value = request.getHeader(name.replace('_', '-'));
				if (value != null)
					return ServiceFactory.getSecurityService().crossSiteProtectString(value);
			}

		// check the request variables checking the http_blah format for the header.
		if (name.length() >= 5 && name.substring(0,5).equalsIgnoreCase("HTTP_")) {
			// For example HTTP_USER_AGENT becomes USER_AGENT, and if that header is absent,
			// USER-AGENT is tried.
			String sname = name.substring(5);	
			value = request.getHeader(sname);
			if (value == null && sname.indexOf('_') != -1)
				value = request.getHeader(sname.replace('_', '-'));
			if (value != null)
				value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
		}
		// Null when no special name or header matched.
		return value;
	}

	/**
	 * Misses become an empty string, so reading an unknown CGI variable never yields null.
	 */
	protected Object resolveName(String name)
	{
		Object o = resolve(name);
		return o != null?o:"";
	}

	/**
	 * Returns the resolved value for the key, not a normalised form of the key.
	 */
	public Object getCanonicalKey(Object key)
	{
		return resolveName((String) key);
	}

	protected boolean containsName( String name)
	{
		// True for any listed name, even when it resolves to nothing, and also for any unlisted
		// name that resolve can answer.
		return (cgivars.containsKey(name.toUpperCase()) || resolve(name) != null);
	}

	protected Enumeration getNames()
	{
		return new IteratorEnumeration(cgivars.keySet().iterator());
	}

	public int size()
	{
		return names.length;
	}


	private static String serverInfo;
	private static boolean isJRun = false;

	/**
	 * Cloning produces a plain struct copy of the resolved values rather than another live scope.
	 */
	public Object clone () throws CloneNotSupportedException {
		return this.cloneAsStruct();
	}

	/**
	 * Found is decided by containsName, so listed names are always reported found, with an empty
	 * string as the result when unresolved.
	 */
	public void search(ScopeSearchResult searcher) {

		String flatKey=searcher.getCanonicalUnifiedKey();
		if(this.containsName(flatKey)){
			searcher.setFound(true);
			searcher.setResult(this.get(flatKey));
		}else{
			searcher.setFound(false);
		}

	}
}
