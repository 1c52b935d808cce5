package coldfusion.flash.adapter;

import coldfusion.flash.FlashContext;
import coldfusion.flash.FlashProxy;
import coldfusion.util.RuntimeWrapper;

import flashgateway.action.ActionContext;
import flashgateway.action.ServiceMetadata;
import flashgateway.action.message.MessageHeader;
import flashgateway.adapter.ServiceAdapter;
import flashgateway.debug.DebugContext;
import flashgateway.debug.DebugEvent;
import flashgateway.io.ASObject;
import flashgateway.sql.PageableResultSet;
import flashgateway.sql.PagedResultSet;
import flashgateway.util.RB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
* ColdFusion Adapter.
* 
* Resolves the invoked service as a ColdFusion page and runs it through the FlashProxy,
* using a FlashContext as the state of the invocation.
* 
* @see coldfusion.flash.FlashContext
* 
*/
public class ColdFusionAdapter extends ServiceAdapter
{
    /**
     * These are the standard Servlet include attribute names. Setting them by hand makes the
     * called page see the request as an include of calledPage.
     */
    public static final String INC_CONTEXT_PATH="javax.servlet.include.context_path";
    public static final String INC_SERVLET_PATH="javax.servlet.include.servlet_path";
    public static final String INC_REQUEST_URI="javax.servlet.include.request_uri";

    public ColdFusionAdapter()
    {
        name = "ColdFusion Adapter";
    }
    
    /**
    * Actual invocation of the service function.
    * Exceptions and return value and debug output are extracted from the returned
    * FlashContext object and processed according to AMF protocol.
    * 
    * @param context the ActionContext for this invocation.
    * @param serviceName the service address (to be mapped to page by the adapter).
    * @param functionName the name of the function to invoke.
    * @param arguments the arguments to the function.
    * @throws Throwable error from execution of the page.
    * @return the result of the invocation
    */
    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List arguments) throws Throwable
    {
        // Logs the target as "service:function".
        gateway.getLogger().logDebug(RB.getString(this,"CFAdapter.invoke",serviceName + ":" + functionName));

        //get the request context
        FlashContext flashContext = getFlashContext(context, serviceName, functionName);
        //invoke FlashProxy
        if (flashContext != null)
        {
            // Computed first because all three include attributes below are built from it.
            String calledPage = FlashProxy.convertTemplateAddress(flashContext);

            //The following lines manually add CFM specific information to the request.
            flashContext.request.setAttribute(INC_CONTEXT_PATH,flashContext.contextPath);
            flashContext.request.setAttribute(INC_SERVLET_PATH, calledPage);
            // The request URI is the context path followed by the page path.
            flashContext.request.setAttribute(INC_REQUEST_URI, flashContext.contextPath + calledPage);
            //pass credentials specified by app into adapter
            Iterator iter = context.getRequestMessage().getHeaders().iterator();
            while(iter.hasNext())
            {
                MessageHeader header = (MessageHeader)iter.next();
                if (header.getName().equals("Credentials"))
                {
                    // Header data that is not a Map fails this cast with a ClassCastException.
                    Map loginInfo = (Map)header.getData();
                    if (loginInfo != null)
                    {
                        Object u = loginInfo.get("userid");
                        Object p = loginInfo.get("password");

                        if( u != null )
                            flashContext.username = u.toString();
                        if( p != null )
                            flashContext.password = p.toString();
                    }
                }
            }
            // With null arguments, mappedArgs and args keep their FlashContext defaults.
            if(arguments != null)
            {
                    // mappedArgs is non-null only for a single ASObject argument. args always gets
                    // the full positional array as well.
                    flashContext.mappedArgs = processArguments(arguments);
                flashContext.args = arguments.toArray();
            }
            try
            {
                FlashProxy fp = new FlashProxy();
                fp.invokeTemplate(flashContext);
            }
            catch (RuntimeException ex)
            {
                //a RuntimeWrapper around a FileNotFoundException means the function could not be found
                if (ex instanceof RuntimeWrapper)
                {
                                RuntimeWrapper rw = (RuntimeWrapper) ex;
                                Throwable t = rw.getRootCause();
                                // A missing template is reported as a missing method of the
                                // service.
                                if (t instanceof FileNotFoundException)
                                {
                                    throw new Exception(RB.getString(this, "CFAdapter.noSuchMethod",
                                                    serviceName, functionName));
                                }
                                
                        // Any other root cause is thrown unwrapped, so callers see it rather than
                        // the wrapper.
                        throw t;
                }
                throw ex;
            }
            finally
            {
                // In finally so debug events are copied even when the page throws.
                processDebugEvents(context.getDebugContext(), flashContext);
            }

            //package return value for the server

            if (flashContext.returnValue != null)
            {
                gateway.getLogger().logDebug(RB.getString(this,"CFAdapter.return",flashContext.returnValue.toString(), flashContext.returnValue.getClass().getName()));
            }
            else
            {
                gateway.getLogger().logDebug(RB.getString(this,"CFCAdapter.returnNull"));
            }
            //check for Pageable RS
            testPageable(flashContext);

            checkURLReWrite(flashContext, context);
            return flashContext.returnValue;
        }
        return null;
    }


    // Support for URL rewriting

    protected void checkURLReWrite(FlashContext flashContext, ActionContext context)
    {
        // Does nothing when the context carries no URL.
        if (flashContext.url != null)
        {
                HttpServletRequest request = context.getHttpRequest();
                request.getSession(false);
            // Rebuilt the same way getFlashContext stored flashContext.url (URL, then "?" and
            // query), so an unchanged URL compares equal.
            StringBuffer reqURL = HttpUtils.getRequestURL(request);
            if (request.getQueryString() != null)
            {
                reqURL.append("?").append(request.getQueryString());
            }
            // Assuming if there is difference in url paths, session is rewritten
            if (!reqURL.toString().trim().equalsIgnoreCase(flashContext.url.trim()))
            {
                        // "> 0" means a '?' or ';' in the first position does not count.
                        boolean newHasQuery = flashContext.url.indexOf('?') > 0;
                        boolean newHasSemicolon = flashContext.url.indexOf(';') > 0;

                        boolean oldHasQuery = reqURL.toString().indexOf('?') > 0;
                        if (newHasQuery || newHasSemicolon)
                        {
                            // Positions are found in the lowercased URL, and only the first
                            // occurrence of each name is used.
                            int posCFID = flashContext.url.toLowerCase().indexOf("cfid");
                            int posCFToken = flashContext.url.toLowerCase().indexOf("cftoken");
                            int posJSessionID = flashContext.url.toLowerCase().indexOf("jsessionid");
                            StringBuffer appendString = new StringBuffer();
                            boolean addedParam = false;

                            if (posCFID > 0)
                            {
                                if (!oldHasQuery)
                                {
                                    appendString.append("?");
                                }
                                else
                                {
                                    appendString.append("&");
                                }
                                String cfid = flashContext.url.substring(posCFID);
                                int posNextParam = cfid.indexOf('&');
                                if (posNextParam > -1)
                                {
                                    cfid = cfid.substring(0, posNextParam);
                                }
                                appendString.append(cfid);
                                addedParam = true;
                            }
                            if (posCFToken > 0)
                            {
                                if (!oldHasQuery && !addedParam)
                                {
                                    appendString.append("?");
                                }
                                else
                                {
                                    appendString.append("&");
                                }
                                String cftoken = flashContext.url.substring(posCFToken);
                                int posNextParam = cftoken.indexOf('&');
                                if (posNextParam > -1)
                                {
                                    cftoken = cftoken.substring(0, posNextParam);
                                }
                                appendString.append(cftoken);
                                addedParam = true;
                            }
                            // jsessionid is introduced with ';', preceded by '?' when the original
                            // request had no query string.
                            if (posJSessionID > 0)
                            {
                                if (!oldHasQuery)
                                {
                                    appendString.append("?;");
                                }
                                else
                                {
                                    appendString.append(";");
                                }
                                String jsess = flashContext.url.substring(posJSessionID);
                                int posNextParam = jsess.indexOf('&');
                                if (posNextParam > -1)
                                {
                                    jsess = jsess.substring(0, posNextParam);
                                }
                                appendString.append(jsess);
                            }
                            // The header is sent only when at least one parameter was found.
                            if (appendString.length() > 0)
                            {
                                MessageHeader mh = new MessageHeader("AppendToGatewayUrl" ,false, appendString.toString());
                                context.getResponseMessage().addHeader(mh);
                            }
                        }
            }

}
    }

    /**
     * On the "ColdFusion on J2EE" platform, the given context is returned unchanged. Elsewhere the
     * CFSERVLET_CONTEXT init parameter wins over defaultContextPath, and if both are null the
     * given context is kept. Per the Servlet API, getContext can return null when cross-context
     * access is refused.
     */
    protected ServletContext findColdFusion(ServletContext servletContext, String defaultContextPath) throws ServletException
    {
        ServletContext cfmServletContext = servletContext;
        //Unless running as ColdFusion on J2EE, the servlet context to use may be named
        //by the CFSERVLET_CONTEXT init parameter, falling back to the given default path.
        if(!gateway.getServerPlatform().equals("ColdFusion on J2EE"))
        {
            //look for context parameter
            String contextPath = servletContext.getInitParameter("CFSERVLET_CONTEXT");
            if (contextPath == null)
            {
                contextPath = defaultContextPath;
            }
            if(contextPath != null)
            {
                cfmServletContext = servletContext.getContext(contextPath);
            }
        }
        return cfmServletContext;
    }

    //Wraps a ResultSet as pageable when requested and caches pageable results in the session
    protected void testPageable(FlashContext context)
    {
        Object result = context.returnValue;
        // Wrapping happens only when makePageable is set and pageSize is positive.
        if (result != null && result instanceof ResultSet && context.makePageable)
        {
            if (context.pageSize > 0)
            {
                ResultSet rs = (ResultSet) result;
                try
                {
                    result = new PagedResultSet(rs, context.pageSize);
                }
                catch (SQLException ex)
                {
                    // On SQLException, returnValue stays untouched and nothing is cached.
                    return;
                }
            }
        }
        // A PageableResultSet returned by the page itself is cached even without makePageable.
        if (result instanceof PageableResultSet)
        {
            // Creates a session if none exists, so the cached result can be found by its ID later.
            HttpSession session = context.request.getSession(true);
            cachePageableResultSet(session, (PageableResultSet) result);
        }
        context.returnValue = result ;
    }

    /**
     * Converts an argument list into the appropriate form
     * CF supports argument lists or argument maps
     * 
     * @param arguments arguments are passed directly to the function
     * @return Map object used to pass up named parameters, or null
     * @see coldfusion.flash.FlashContext#mappedArgs
     */
    protected Map processArguments(List arguments)
    {
        Map map = null;
        // Two or more arguments, or one non-ASObject, yield null, so only positional args are
        // used.
        if(arguments.size() == 1 && arguments.get(0) instanceof ASObject)
        {
            map = (Map) arguments.get(0);
        }
        return map;
    }

    public ServiceMetadata describeService(ActionContext context, String serviceAddress)
    {
        // No service metadata is offered.
        return null;
    }

    /**
     * Constructs the FlashContext object that is the state for the FlashProxy.
     * 
     * @param actionContext the ActionContext for this invocation.
     * @param serviceAddress the address of the service to be resolved by the adapter.
     * @param functionName the name of the function to invoke.
     * @return initialized FlashContext object for this ColdFusionAdapter.
     */
    protected FlashContext getFlashContext(ActionContext actionContext, String serviceAddress, String functionName)
    {
        // functionName may be null, as when supportsService resolves a path.
        ServletContext gatewayServletContext = actionContext.getServlet().getServletContext();
        FlashContext flashContext = new FlashContext();
        //store abstract properties in the context
        flashContext.functionName = functionName;
        flashContext.address = serviceAddress;
        // The context path is always empty here.
        flashContext.contextPath = "";
        flashContext.servletContext = gatewayServletContext;
        //store concrete properties in the context
        flashContext.request = actionContext.getHttpRequest();
        flashContext.response = actionContext.getHttpResponse();
        // store the original URL request (before rewrite)
        flashContext.url = HttpUtils.getRequestURL(flashContext.request).toString();
        if (flashContext.request.getQueryString() != null)
        {
            flashContext.url += "?" + flashContext.request.getQueryString();
        }
        //return the updated context
        return flashContext;
    }
    
    /**
     * Runs only when debug output and the "coldfusion" flag are both on. Entries that are not Maps
     * are skipped. debugData that is null or not a List reports ColdFusion debugging as disabled.
     */
    protected void processDebugEvents(DebugContext debugContext, FlashContext flashContext)
    {
        if (debugContext.getShowDebug() && debugContext.getShowDebugFlag("coldfusion"))
        {
            Object o = flashContext.debugData;
            if (o != null && o instanceof List)
            {
                List events = (List) o;
                gateway.getLogger().logDebug(RB.getString(this,"CFAdapter.debugEvents",new Integer(events.size()).toString()));
                for (int i = 0; i < events.size(); i++)
                {
                    if (events.get(i) instanceof Map)
                    {
                        debugContext.addEventRaw(new DebugEvent((Map) events.get(i)));
                    }
                }
            }
            else
            {
                debugContext.informColdFusionDebugDisabled();
            }
        }
    }

    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception
    {
        boolean supports = false;
        boolean supportedType = true;
        // If either type is null the service type is treated as matching; otherwise they are
        // compared case-insensitively.
        if( type != null && serviceType != null )
            supportedType = type.equalsIgnoreCase(serviceType);

        if( supportedType )
        {
            supports = super.supportsService(context, serviceName, functionName, parameters, type);
            if(!supports)
            {
                context.getServlet().getServletContext();
                try
                {
                    //as a local page
                    if(isLegalService(serviceName))
                    {
                        // Supported only when the address is legal and the resolved template path
                        // is a directory.
                        File f = FlashProxy.resolveTemplatePath(getFlashContext(context, serviceName, null));
                        if(f.isDirectory())
                        {
                            supports = true;
                                }
                    }
                    if(supports)
                    {
                        // Only supported services are cached.
                        cacheService(serviceName, functionName, parameters, serviceType);
                    }
                }
                catch (Throwable ex) {/* not supported */ supports = false; }
            }
        }
        return supports;
    }

        /**
         * Prevents requests for WEB-INF and META-INF from being mapped as CF-destinations.
         * @param serviceName the requested service address
         * @return true if the address is not null and names neither WEB-INF nor META-INF
         */
        protected boolean isLegalService(String serviceName)
        {
                // A case-insensitive substring test, so "a.web-inf.b" is also rejected.
                boolean isLegal = false;
                if (serviceName != null)
                {
                        String upcaseService = serviceName.toUpperCase();
                        if (upcaseService.indexOf("WEB-INF") == -1 && upcaseService.indexOf("META-INF") == -1)
                        {
                                isLegal = true;
                        }
                }
                return isLegal;
        }
        /**
         * Stored under the result set's own ID. A null session stores nothing, and an
         * IllegalStateException from the session reaches the caller.
         */
        protected void cachePageableResultSet(HttpSession session, PageableResultSet prs) throws IllegalStateException
        {
                //If valid session, store Pageable RS
                if (session != null)
                {
                          try
                          {
                              session.setAttribute(prs.getID(), prs);
                          }
                          catch (IllegalStateException ex)
                          {
                            // Rethrow to take appropriate action
                              throw ex;
                          }
                }
        }

    class OnlyCfm implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            // Case-sensitive, so ".CFM" is not accepted.
            if (name.endsWith(".cfm"))
                return true;
            return false;
        }

    }
}
