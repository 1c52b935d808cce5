package coldfusion.tagext.html.ajax;

import coldfusion.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used to serve JS down to clients.
 */

public class JsServlet extends HttpServlet {
	/**
	 * The cache is keyed by canonical path, so different spellings of one file share an entry.
	 * Hashtable is synchronized, which allows concurrent requests.
	 */
	private Hashtable filepathVsCacheObject = new Hashtable();	
	private final String IF_MODIFIED_SINCE = "If-Modified-Since";

	/**
	 * Serves the requested JS file, caching it by canonical path.
	 * A cached file not modified since the client's If-Modified-Since
	 * date is answered with 304.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		String uri = request.getRequestURI();
		
		String contextRoot = request.getContextPath();
		String contextPath = getServletContext().getRealPath("/");
		int index = uri.indexOf(contextRoot);

		if (contextRoot.length() > 1 && index == 0) {			
			// Drops the first path segment, e.g. "/x/a.js" becomes "/a.js".
			uri = uri.substring(uri.indexOf('/',1));
		}

		String path = contextPath + File.separatorChar + uri;
		
		File file = new File(path);		
        //canonicalize file to avoid cross directory path 		
		File canonicalFile = Utils.getCanonicalFile(file);
		String canonicalPath = canonicalFile.getCanonicalPath();
		String basePath = new File(contextPath + File.separatorChar).getCanonicalPath();
		// After canonicalization, paths resolving outside the web root get 404. For example,
		// "/../x.js" resolves above the root.
		if (!isWithin(basePath, canonicalPath)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		JavaScriptCacheObject cacheObj = (JavaScriptCacheObject) filepathVsCacheObject.get(canonicalFile.getCanonicalPath());
		
		if (cacheObj != null) {
			// -1 means the header is absent, which is also what getDateHeader returns when there
			// is none.
			long modifiedSince = -1;
			try {
				modifiedSince = request.getDateHeader(IF_MODIFIED_SINCE);	
			} catch (IllegalArgumentException iae) {
				//the header could not be parsed as a date;
				//treat it as not set
			}
			
			try {
				// 304 is sent only when the client supplied a date and the cached file is
				// unchanged since then.
				if (modifiedSince >= 0 && !cacheObj.isModifiedSince(modifiedSince)) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);	
				} else {
					writeResponse(request, response, cacheObj.getData());
				}	
			} catch (FileNotFoundException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				// The stale entry is dropped so the next request tries to load the file again.
				filepathVsCacheObject.remove(canonicalPath);
			}	
					
			return;     		    		
		}
						
		try {
			cacheObj = new JavaScriptCacheObject(canonicalFile);
			writeResponse(request, response, cacheObj.getData());
			// The file is cached only if loading and getData did not throw FileNotFoundException.
			filepathVsCacheObject.put(canonicalPath, cacheObj);
        }catch (FileNotFoundException e) {
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }		
	}

	private static boolean isWithin(String basePath, String path) {
		// The separator is appended so that a sibling such as "/webapps" does not match base
		// "/web".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	private void writeResponse(HttpServletRequest request, HttpServletResponse response, byte[] data) {
		try {
		 	// The bytes from getData are gzip data; a client that does not accept gzip gets them unpacked.
		 	String accept = request.getHeader("Accept-Encoding");
		 	boolean gzip = accept != null && accept.indexOf("gzip") >= 0;
		 	if (gzip) response.setHeader("Content-Encoding","gzip");
		 	String type = getServletContext().getMimeType(request.getRequestURI());
		 	response.setContentType(type != null ? type : "application/javascript");
			if (gzip) response.getOutputStream().write(data);
			else new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data)).transferTo(response.getOutputStream());
		} catch (IOException ioe) {
		}		
	}
}
