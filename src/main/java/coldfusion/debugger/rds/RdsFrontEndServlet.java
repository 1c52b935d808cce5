/*
 * Front-end HTTP servlet that owns two sub-servlets registered by name and routes RDS posts to
 * them by the request's ACTION value. init creates both with this servlet's config and adds a JVM
 * shutdown hook that stops the debugger. destroy tears the sub-servlets down and removes the hook.
 * GET requests with cmd=CLOSE stop the debugger, and each GET or POST first passes the
 * admin-access check. Failures during a post are written back to the client as an RDS error
 * message rather than thrown.
 */
package coldfusion.debugger.rds;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.rds.RdsGlobals;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RdsFrontEndServlet extends HttpServlet implements RdsGlobals
{ 
	private static final boolean debug = false;
	/**
	 * Maps upper-case action names to initialized servlet instances; filled only through
	 * loadServlet during init.
	 */
	private Map _servlets = new HashMap();
	private static final String DEBUGGER_SERVLET_NAME = "DBGREQUEST";

	/**
	 * Runs at JVM shutdown and stops the debugger without asking for a ColdFusion shutdown.
	 */
	private Thread shutDownHandlerThread = new Thread()
	{
	    public void run()
	    {
	        stopDebugger(false);
	    }
	};
	
	
	public void init() throws ServletException
	{
	    // Class objects are cached in static fields after the first lookup, so later instances of
	    // this servlet reuse them.
	    loadServlet("IDE_DEFAULT",  ideDefaultServletClass==null? (ideDefaultServletClass = classForName("coldfusion.debugger.rds.IdeDefaultServlet")): ideDefaultServletClass);
	    loadServlet(DEBUGGER_SERVLET_NAME, debuggerServletClass==null? (debuggerServletClass = classForName("coldfusion.debugger.rds.DebuggerServlet")): debuggerServletClass);
	    
	    Runtime.getRuntime().addShutdownHook(shutDownHandlerThread);
	}

	final void stopDebugger(boolean cfShutdown)
	{
		Servlet svr = getServlet(DEBUGGER_SERVLET_NAME);

		// With no registered debugger servlet, the JVM exits with status 1.
		if(svr != null)
		{
			DebuggerServlet dbgSer = (DebuggerServlet)svr;
			dbgSer.stopDebugger(cfShutdown);
		}
		else
		{
			System.exit(1);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		coldfusion.filter.IPFilterUtils.checkAdminAccess(req);
		String cmd = req.getParameter("cmd");

		if(cmd != null && cmd.equals("CLOSE"))
		{
			String cfShutdownStr = req.getParameter("cfshutdown");
			// Matched without regard to case; a missing value or anything other than "true" means
			// false.
			cfShutdownStr = (cfShutdownStr==null) ? "false" : cfShutdownStr;
			boolean cfShutdown = false;
			if(cfShutdownStr.equalsIgnoreCase("true"))
				cfShutdown = true;

			stopDebugger(cfShutdown);
		}
		else
			super.doGet(req, resp);

	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		debug("enter RdsFrontEndServlet.service()");
		coldfusion.filter.IPFilterUtils.checkAdminAccess(req);
		try
		{
			String action = req.getParameter("ACTION");
			if( action == null )
			{
				// When ACTION is not a request parameter, it is taken from the first value under
				// ACTION in the __cfmx__query_string attribute map.
				Map qString = (Map)req.getAttribute("__cfmx__query_string");
				String[] str = (String[])qString.get("ACTION");
				if( str != null )
					action = str[0];
			}

			if( action == null )
				throw new ServletException( "Could not locate Action attribute in request, RDS operation not defined" );

			// Upper-casing lets "dbgrequest", for example, match the DBGREQUEST entry.
			action = action.toUpperCase();

			Servlet servlet = getServlet(action);
			if( servlet == null )
				throw new ServletException("Operation not supported: " + action);

			servlet.service( req,  resp);
	    }
		catch( ServletException e )
		{
			// get the root cause of the servlet exception.
			Throwable tmpRoot = e;
			Throwable root = null;
			// Follows getRootCause through nested ServletExceptions until one has no cause or the
			// cause is not a ServletException. That innermost throwable is reported along with the
			// outer exception's message.
			while( root == null )
			{
				if( tmpRoot instanceof ServletException )
				{
					ServletException se = (ServletException)tmpRoot;
					if( se.getRootCause() == null )
						root = se;
					else
						tmpRoot = se.getRootCause();
				}
				else
					root = tmpRoot;
			}
			RdsHttpResponseFormatter rl = new RdsHttpResponseFormatter();
			rl.setError( e.getMessage(), root);
			resp.getOutputStream().write(rl.getMessageBytes());
		}
		catch (Throwable th)
		{
		    CFDebuggerLogger.log(th);
		    RdsHttpResponseFormatter rl = new RdsHttpResponseFormatter();
		    rl.setError( th.getMessage(), th);
		    resp.getOutputStream().write(rl.getMessageBytes());
		    
			log ("Error occured!:" + new String(rl.getMessageBytes()));
		}

		debug("exit dsFrontEndServlet.service()");
	}

    /**
     * Filled lazily by init through classForName.
     */
    static Class ideDefaultServletClass;
    static Class debuggerServletClass;

	void debug(final String message)
	{
		if (debug)
		{
            log(message);
		}
	}

	/**
	 * The servlet config value takes precedence; the context parameter is used only when the
	 * servlet config has none.
	 */
	public String getInitParameter(String name) 
	{
		String value = getServletConfig().getInitParameter(name);
		if (value == null) 
		{
			value = getServletContext().getInitParameter(name);
		}

		return value;
	}

	public void destroy() 
	{
		// Each sub-servlet is destroyed before the shutdown hook is removed.
		Iterator names = _servlets.keySet().iterator();
		while (names.hasNext())
		{
			String name = (String)names.next();
			Servlet s = (Servlet) _servlets.get(name);
			s.destroy();
		}
		try
		{
			// Removing the hook stops a destroyed servlet from stopping the debugger again at JVM
			// exit.
			Runtime.getRuntime().removeShutdownHook(shutDownHandlerThread);
		}
		catch (IllegalStateException e)
		{
			// JVM is already shutting down
		}
	}
	
	private Servlet getServlet(String action)
	{
		return (Servlet) _servlets.get(action);
	}

	private void loadServlet(String name, Class cls) throws ServletException
	{
		try 
		{
			Servlet s = (Servlet) cls.newInstance();
			s.init(getServletConfig());
			_servlets.put(name, s);
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	/**
	 * Plain messages are discarded; only log(String, Throwable) reaches CFDebuggerLogger.
	 */
	public void log(String msg) {

	}

	public void log(String msg, Throwable t) {

		CFDebuggerLogger.log(t);

	}
	
	static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns a missing class into an unchecked error, so the lookup can be used inside the
            // expressions in init.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
