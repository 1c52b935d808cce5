package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.JVMDebugThreadManager;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import com.sun.jdi.VirtualMachine;

/**
 * This class manages the debugging session for a given ColdFusion JVM.
 * All the requests are routed via this class
 * 
 */

public class DebuggerRDSRequestManager 
{
	CFJVMDebugManager debugMgr = null;
	String host = null;
	int port = -1;
	String cfRootDir = null;
	String ctxRoot = null;
	String canonicalCtxRoot = null;
	boolean attachedToDebugger = false;
	private int activeSessionCount = 0;
	private int maxSessionCount = 0;
	private boolean debuggerStopped = false;
	private boolean traceDebugger = false; //false by default
	

	public DebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRoot, int maxSessions)
	{
		this(host, ctxRoot, canonicalCtxRoot, port, cfRoot, maxSessions, false);			
	}
	
	public DebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRoot, int maxSessions, boolean traceDebugger)
	{
		debugMgr = new CFJVMDebugManager(ctxRoot, canonicalCtxRoot, traceDebugger);
		this.host = host;
		this.port = port;
		this.cfRootDir = cfRoot;
		this.maxSessionCount	= maxSessions;		
		this.ctxRoot = ctxRoot;
		this.traceDebugger = traceDebugger;
	}
	
	/**
	 * Connects to the given ColdFusion JVM.
	 * This is done in a lazy fashion so as not to causing any blocking on this request
	 * 
	 * @return true if connection is made, false otherwise
	 */
	public synchronized boolean connectToDebugger(RdsResponse resp)
	{
		if (attachedToDebugger)
		{
			return true;
		}
		try 
		{
			debugMgr.attachToCFJVM(host, port);
			attachedToDebugger = true;
			return true;
		}catch(Throwable e)
		{
			attachedToDebugger = false;			
			CFDebuggerLogger.log(e);
			resp.setError("Error connecting to JVM for debugging at " + host + ":" + port + ".\n" + e.getMessage());
			return false;
		}			
	}
		
	/**
	 * Processes the given debugger related RDS request 
	 * 
	 * @param req RDS request
	 * @param resp RDS response
	 */
	public void processRequest(RdsRequest req, RdsResponse resp)
	{				
		String command = req.getMetaString(0);
		
		// Server info is answered before the attach and stopped checks, so it works even after a
		// stop.
		if (command.equalsIgnoreCase("DBG_GET_DEBUG_SERVER_INFO")) //returns the debug server info
		{
			DebugServerHandler.handleServerInfoRequest(req, resp, port, host, cfRootDir, ctxRoot, maxSessionCount);
			return;
		}
		
		if (debugMgr == null) {
			resp.setError("Debugger is not attached");
			return;
		} 
		
		//if debugger already stopped, return right away
		if (debuggerStopped)
			return;
		
		if (command.equalsIgnoreCase("DBG_SERVER_STOP")) {
			stopDebugger(false);
			return;
		}
		
		//attach to debugger now
		if (!attachedToDebugger && !connectToDebugger(resp)) {
			return;   //error 
		}
	
		if (command.equalsIgnoreCase("DBG_START")) //start new session with debug engine
		{
			// A slot is reserved before the session starts and is released if the handler returns
			// no session id.
			boolean canCreateSession = incrementActiveSessionCount();
			if (!canCreateSession)
			{
				resp.setError("Cannot start a new session. Max session count reached");
				return;
			}
			String sessionId = DebugStartRequestHandler.handleRequest(req, resp, debugMgr);
			if (sessionId == null)
			{
				//some error happened, so decrease session count
				decrementActiveSessionCount();
			}
		}
		else if (command.equalsIgnoreCase("DBG_REQUEST"))
		{
			DebugCommandHandler.handleRequest(req, resp, debugMgr);				
		}
		else if	(command.equalsIgnoreCase("DBG_STOP")) //close the debug session
		{
			DebugStopRequestHandler.handleRequest(req, resp, debugMgr);
			// The count drops on every DBG_STOP, whether or not the close succeeded.
			decrementActiveSessionCount();							
		} else if (command.equalsIgnoreCase("DBG_EVENTS"))
		{
			DebugEventsHandler.handleRequest(req, resp, debugMgr);
		}
	}
	
	/**
	 * @return port at which this JVM is being debugged
	 */
	public int getJVMDebugPort()
	{
		return port;
	}
	
	/**
	 * @return get the host
	 */
	public String getCFHost() {
		return host;
	}
		
	/**
	 * With maxSessionCount at 0 or below, every session is refused.
	 */
	private synchronized boolean incrementActiveSessionCount() 
	{
		if (activeSessionCount + 1 > maxSessionCount)
			return false;
		else
		{
			this.activeSessionCount++;
			return true;
		}
	}

	private synchronized void decrementActiveSessionCount() 
	{
		this.activeSessionCount--;
	}
	
	/**
	 * Stop the debugger for this JVM
	 * This basically stops all the wait breakpoints and resumes threads of 
	 * of CF target JVM if cf is being shutdown
	 * 
	 * @param cfShutdown if CF is shutting down
	 */
	public synchronized void stopDebugger(boolean cfShutdown) {	
		// Runs once; later calls return at once.
		if (debuggerStopped) {
			return;
		}
		
		//stop the VM - if it is already not dead
		VirtualMachine vm = debugMgr.getVm();
		
		if (vm != null) {
			boolean atLeastOneThreadResumed = false;
			try {
				debugMgr.stopEventManager();
				vm.eventRequestManager().deleteAllBreakpoints();
				atLeastOneThreadResumed = JVMDebugThreadManager.resumeWaitingThreads(vm);
			} catch (Throwable t) {
				CFDebuggerLogger.log(t);
			}
					
			debugMgr.onVMDisconnected(null);
			
			try {
				boolean disposeVm = true;
				// When CF is shutting down and a thread was resumed, the VM is kept and handed to
				// the exit thread, which exits it. Otherwise it is disposed, and the exit thread
				// only ends this process.
				if (cfShutdown && atLeastOneThreadResumed) {
					disposeVm = false;
				}				
				
				if (disposeVm) {
					vm.dispose();
					vm = null;
				}
			} catch (Throwable t) {
				CFDebuggerLogger.log(t);
			}
		}
		
		//stop it after some delay
		DebuggerExitThread exitThread = new DebuggerExitThread(vm);
		exitThread.start(); //start 
				
		debuggerStopped = true;
	}
	
	public boolean isTraceDebugger() {
		return traceDebugger;
	}

	public void setTraceDebugger(boolean traceDebugger) {
		this.traceDebugger = traceDebugger;
	}
}
