/*
 * Reads debugger settings from the servlet's init parameters and builds the
 * DebuggerRDSRequestManager that serves debugger RDS commands. A bad or missing parameter does not
 * fail init: the error is kept in initException and thrown on every later processCmd call.
 * stopDebugger forwards a shutdown to the request manager only when one was built.
 */
package coldfusion.debugger.rds;

import coldfusion.debugger.rds.handler.DebuggerRDSRequestManager;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.security.AuthorizedUser;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class DebuggerServlet extends RdsServlet
{
	private DebuggerRDSRequestManager    reqMgr        = null;
	/**
	 * Holds a configuration error from init; while it is set, reqMgr stays null and every command
	 * rethrows it.
	 */
	private ServletException initException = null;
					
	public void init(ServletConfig config) throws ServletException
	{
	    super.init(config);
	    initilizeDebugger(config);
	}
	
	private void initilizeDebugger(ServletConfig config)
	{
        String strPort = null;
        String strMaxSession = null;
        int port = -1;
        // Used when MAX_DEBUG_SESSIONS is absent.
        int maxDebugSessions = 5;
        String cfRootDir = null;
        String ctxRoot = null;
        String canonicalCtxRoot = null;
        boolean traceDebugger = false;
        
        String host = config.getInitParameter("DEBUG_HOST");

        // DEBUG_HOST defaults to localhost, while DEBUG_PORT has no default and is required.
        if(host == null)
        {
            host = "localhost";
        }
        strPort = config.getInitParameter("DEBUG_PORT");
        strMaxSession = config.getInitParameter("MAX_DEBUG_SESSIONS");
        
        Object tmpObj = config.getInitParameter("CTX_ROOT");
        if(tmpObj != null)
        {
            ctxRoot = tmpObj.toString();
            // CANONICAL_CTX_ROOT is read only when CTX_ROOT is present.
            tmpObj = config.getInitParameter("CANONICAL_CTX_ROOT");
            if(tmpObj != null)
            {
                canonicalCtxRoot = tmpObj.toString();
            }
        }
        
        if(host == null || strPort == null)
        {
            initException = new ServletException("HOST and PORT parameters are required to start CF Debugger");
            return;
        }
        try
        {
            // A DEBUG_PORT of "abc", for example, ends init with initException set and no request
            // manager built.
            port = Integer.parseInt(strPort);
        }
        catch(NumberFormatException ne)
        {
            initException = new ServletException("Invalid PORT number parameter", ne);
            return;
        }
        try
        {
            if(strMaxSession != null)
            {
                maxDebugSessions = Integer.parseInt(strMaxSession);
            }
        }
        catch(NumberFormatException ne)
        {
            initException = new ServletException("Invalid MAX_DEBUG_SESSIONS", ne);
            return;
        }
		
		String traceStr = config.getInitParameter("DEBUGGER_TRACE");

		// Any casing of "true" turns tracing on; any other value or a missing parameter leaves it
		// off.
		if (traceStr != null && traceStr.toLowerCase().equals("true"))
		{
			traceDebugger = true;
		}
        reqMgr = new DebuggerRDSRequestManager(host, ctxRoot, canonicalCtxRoot, port, cfRootDir, maxDebugSessions, traceDebugger);
        return;
	}
    
    public String getServletInfo()
	{
		return "CF Debugger Servlet";
	}
        
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException, IOException
	{

        if(initException != null)
        {
            throw initException;
        }
        reqMgr.processRequest(req,resp);

	}
    
    public void stopDebugger(boolean cfShutdown)
    {
        if(reqMgr != null)
        {
            reqMgr.stopDebugger(cfShutdown);
        }
    }
    
}
