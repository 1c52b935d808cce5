/*
 * Holds the line debugger settings in one shared instance and keeps them in step with the debugger
 * launch helper and, on a standalone server, with the java.args entry of runtime/bin/jvm.config.
 * setDebuggingSettings loads the port, enabled flag and session limit from a ConfigMap and records
 * the session limit at load time. The setters compare new values against that limit and against
 * the first port read from jvm.config to decide whether a server restart is needed.
 * getDebuggerPort resolves the port lazily from jvm.config or a free default port. startDebugger
 * and restartDebugger pass the root directory, context root, port and session limit to the launch
 * helper.
 */
package coldfusion.debug;

import coldfusion.debugger.rds.handler.DebuggerLaunchHelper;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.JvmConfigUtils;
import coldfusion.util.OrderedProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * This class stores line debugging settings.
 */
public class LineDebuggerConfig {
		
	public static final String KEY_DEBUGGER_PORT = "LINE_DEBUGGER_PORT";
	public static final String KEY_DEBUGGER_ENABLED = "LINE_DEBUGGER_ENABLED";
	public static final String KEY_MAX_DEBUG_SESSIONS = "MAX_DEBUG_SESSIONS";
	public static final int DEFAULT_DEBUGGER_PORT = 5005;

	/**
	 * Static fields initialize in textual order, so this runs before isStandalone is assigned; the
	 * constructor only probes for a free default port and must not depend on isStandalone.
	 */
	private static LineDebuggerConfig debuggerConfig = new LineDebuggerConfig();
	/**
	 * Evaluated once at class load; true when the license service reports server type 1, and every
	 * jvm.config read or write is skipped when false.
	 */
	private static boolean isStandalone =  ServiceFactory.getLicenseService().getServerType() == 1; // in case of standalone serve type is 1	
	private int debuggerPort;
	private String cfRootDir = null;
	private String ctxRoot = null;
    private boolean debuggerEnabled = false;
    private int maxDebuugerSession = 5;
    private boolean serverNeedRestart = false;
    /**
     * Stays -1 until setDebuggingSettings sees a session value, so before that any real limit
     * differs from it and the setters flag a restart.
     */
    private int maxSessionsAtLoad = -1;
    /**
     * False means debuggerPort may not yet reflect jvm.config, so the next getDebuggerPort call
     * re-reads the file.
     */
    private boolean portConflictResolved = false;
    /**
     * Caches the jvm.config port from the first successful read; later rewrites of jvm.config do
     * not update it.
     */
    private int debuggerPortInJvmConfigAtLoad = -1;
    private boolean debuggerPortReadFromJvmConfigAtLoad = false;

    private LineDebuggerConfig() {
		debuggerPort = getDefaultDebuggerPort(); 
	}
	
    /**
     * Returns the debugger configuration object.
     * @return
     */
    public static LineDebuggerConfig getInstance(){
		return debuggerConfig;
	}
    
    /**
     * Returns the CF root directory.
     * @return
     * @throws Exception 
     */
    public String getCFRootDir() throws Exception{
		
		// Only a non-null root is cached, so a lookup that fails now is retried on the next call.
		if(cfRootDir != null)
			return cfRootDir;
		
		RuntimeService runtimeSvc = null;
		// A failure to obtain the runtime service is swallowed and reported as a null root, which
		// callers treat as no jvm.config to read or write.
		try {
			runtimeSvc = ServiceFactory.getRuntimeService();
		} catch (Exception e) {
		}
		if(runtimeSvc == null) return null;
		cfRootDir = runtimeSvc.getRootDir();
		return cfRootDir;
	}
	
	private void removeDebuggerSettingsInJvmConfig() throws Exception{
		
		if(!isStandalone)
			return;
		
		String pathSep = System.getProperty("file.separator");
		final String cfRootDir =  getCFRootDir();
		if(cfRootDir == null) return;
		final String jvmConigPath = cfRootDir
				+ pathSep + "runtime" + pathSep + "bin" + pathSep + "jvm.config";
		
		ArrayList args = new ArrayList();
	    JvmConfigUtils.getJavaArgsList(jvmConigPath, args, false);
	    Iterator it = args.listIterator();
	    StringBuffer newArgsBuf = new StringBuffer(200);
	    
		while(it.hasNext()){
			
			String arg = it.next().toString().trim();			
			// Drops every debugger option, so "-Xmx512m -Xdebug -Xrunjdwp:...,address=5005"
			// becomes "-Xmx512m " with a trailing space.
			if(!(arg.startsWith("-Xdebug") || arg.startsWith("-Xrunjdwp")))
				newArgsBuf.append(arg + " ");			
		}
		
		// The full property set is reloaded so that only java.args is replaced before the whole
		// set is written back.
		OrderedProperties props = JvmConfigUtils.getJVMConfig(jvmConigPath);
		props.setProperty("java.args", newArgsBuf.toString());
		FileOutputStream fos = null;
		try
		{
		    // Opening the stream truncates jvm.config before store writes the properties back.
		    fos = new FileOutputStream(jvmConigPath);
		    props.store(fos);
		    fos.close();
		}
		finally
		{
		    if(fos != null)
		        fos.close();
		}
	}
	
	private void setDebuggerPortInJvmConfig(int portnum) throws Exception{
		
		if(!isStandalone)
			return;
		
		String pathSep = System.getProperty("file.separator");
		final String cfRootDir =  getCFRootDir();
		if(cfRootDir == null) return;
		final String jvmConigPath = cfRootDir
				+ pathSep + "runtime" + pathSep + "bin" + pathSep + "jvm.config";
		
		ArrayList args = new ArrayList();
	    JvmConfigUtils.getJavaArgsList(jvmConigPath, args, false);
	    Iterator it = args.listIterator();
	    StringBuffer newArgsBuf = new StringBuffer(200);
	    
		while(it.hasNext()){
			
			String arg = it.next().toString().trim();			
			if(!(arg.startsWith("-Xdebug") || arg.startsWith("-Xrunjdwp")))
				newArgsBuf.append(arg + " ");			
		}
		//before changing the port remove the already existing debugger options
		String newArgs = "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + portnum + " " + newArgsBuf.toString();
		// For port 5006 and args "-Xmx512m", java.args becomes "-Xdebug
		// -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5006 -Xmx512m ".
		OrderedProperties props = JvmConfigUtils.getJVMConfig(jvmConigPath);
		props.setProperty("java.args", newArgs);
		FileOutputStream fos = null;
		try
		{
		    fos = new FileOutputStream(jvmConigPath);
		    props.store(fos);
		    fos.close();
		}
		finally
		{
		    if(fos != null)
		        fos.close();
		}
	}
	
	/**
	 * Returns the debugger port, resolving it from jvm.config or the default port if needed.
	 * @return
	 * @throws Exception 
	 */
	public int getDebuggerPort() throws Exception{
		
		// A value found in jvm.config replaces the stored port. If jvm.config has none, a stored
		// positive port is kept, and a port of zero or below gets the free default. Once resolved,
		// the cached port is returned until setDebuggingSettings clears the flag.
		if(debuggerPort <= 0 || !portConflictResolved) {
			
			int tempDebuggerPort = getDebuggerPortHelper();
			if (tempDebuggerPort < 0 && debuggerPort <= 0)
				debuggerPort = getDefaultDebuggerPort();
			else if(tempDebuggerPort > 0)
				debuggerPort = tempDebuggerPort;
			portConflictResolved = true;
		}
		return debuggerPort;
	}
	
	/**
	 * Sets debugger port.
	 * @param port
	 * @throws Exception 
	 */
	public void setDebuggerPort(final int port) throws Exception{
		
		/**
		 * If the port number or the number of sessions is changed then a restart is needed.
		 */
		if(maxDebuugerSession != maxSessionsAtLoad ||
				(isStandalone && getDebuggerPortAtLoadFromJvmConfig() != port)){
			setServerNeedRestart(true);
		}
		else {
			// Clears an earlier restart flag once both the session limit and the port are back at
			// their load-time values.
			setServerNeedRestart(false);
		}
		// jvm.config is rewritten whether or not a restart was flagged; on a non-standalone server
		// the call does nothing.
		setDebuggerPortInJvmConfig(port);
		debuggerPort = port;
	}
		
	/**
	 * This method reads the -Xdebug port from jvm.config.
	 * @param rootDir
	 * @return
	 * @throws Exception 
	 */
	private int getDebuggerPort(String rootDir) throws Exception {
		
		String pathSep = System.getProperty("file.separator");
		final String jvmConigPath = rootDir
				+ pathSep + "runtime" + pathSep + "bin" + pathSep + "jvm.config";
		
		String jvmArgs = JvmConfigUtils.getJavaArgs(jvmConigPath);
		
		int pos = jvmArgs.indexOf("-Xrunjdwp");		
		if(pos == -1)
			return -1;
		
		// Searching from the -Xrunjdwp position ignores any address= text that appears earlier in
		// the arguments.
		pos = jvmArgs.indexOf("address=", pos);
		if(pos == -1)
				return -1;
		StringBuffer portStr = new StringBuffer();
		// The offset 8 skips the characters of "address=". Collection stops at whitespace, so
		// "address=5005 -Xmx512m" yields 5005, while "address=5005,suspend=n" or
		// "address=host:5005" fails to parse and gives -1.
		for(int i = pos + 8;i < jvmArgs.length(); i++){
			
			char c = jvmArgs.charAt(i);
			if(Character.isWhitespace(c)) break;
			portStr.append(c);
		}
		try{
			return Integer.parseInt(portStr.toString());
		}
		catch(NumberFormatException ne){
			return -1;
		}
	}
	/**
	 * Returns -1 without caching when the server is not standalone, the root is unknown or reading
	 * fails; otherwise the first value read is cached and returned from then on.
	 */
	private int getDebuggerPortAtLoadFromJvmConfig(){
		
		if(!isStandalone)
			return -1;
		
		if(debuggerPortReadFromJvmConfigAtLoad){
			return debuggerPortInJvmConfigAtLoad;
		}
		try {
			final String cfRootDir =  getCFRootDir();
			if(cfRootDir == null)
				return -1;
			debuggerPortInJvmConfigAtLoad = getDebuggerPortHelper();			
			debuggerPortReadFromJvmConfigAtLoad = true;
			return debuggerPortInJvmConfigAtLoad;
		} catch (final Exception e) {
			return -1;
		}
		
	}
	
	private int getDebuggerPortHelper() throws Exception {
	
		// Unlike the load-time value, this reads jvm.config afresh on every call.
		int port = -1;
		String cfRootDir =  getCFRootDir();
		if(isStandalone && cfRootDir != null)
			port = getDebuggerPort(cfRootDir);
		return port;
	}
	
	public boolean isLineDebuggerEnabled(){
		
		return debuggerEnabled;
	}
	
	/**
	 * 
	 * @param isEnabled
	 * @throws Exception 
	 */
	public void setLineDebuggerEnabled(boolean isEnabled) throws Exception{
		
		debuggerEnabled = isEnabled;
		DebuggerLaunchHelper dbgHelper =  DebuggerLaunchHelper.getInstance();
		// Enabling only sets the flag. Disabling also stops a running debug process and strips the
		// debugger options from jvm.config.
		if(!debuggerEnabled) {
			if(dbgHelper.isDebugProcessRunning())
				dbgHelper.stopDebugger();
			removeDebuggerSettingsInJvmConfig();
		}
		
	}
	
	/**
	 * 
	 * @param lineDebuggingSettings
	 * @throws ServiceException 
	 */
	public void setDebuggingSettings(ConfigMap lineDebuggingSettings) throws ServiceException{
		
		Object tmpObj = null;
		int portInJvmConfigAtLoad = -1;
		try {
			// Read before the settings are applied so the stored port can be compared with the
			// jvm.config port.
			portInJvmConfigAtLoad = getDebuggerPortAtLoadFromJvmConfig();
		}
		catch(ServiceFactory.ServiceNotAvailableException sne){
			// A zero port falls through to the default-port probe at the end of this method.
			debuggerPort = 0;
			
		} 
		catch (Exception e) {			
			throw new ServiceException(e);
		}
		// Reset so getDebuggerPort re-reads jvm.config unless the stored port is shown to match
		// below.
		portConflictResolved = false;
		if(lineDebuggingSettings != null)
		try {
			if((tmpObj = lineDebuggingSettings.get(KEY_DEBUGGER_PORT)) != null){
				// Parsing through double accepts values such as "5005.0"; a fraction is truncated,
				// so "5005.7" gives 5005.
				debuggerPort = (int) Double.parseDouble(tmpObj.toString());
				/* If the server is not standalone or the port matches the one in jvm.config
				 * there is no need of port conflict check.
				 */
				if(debuggerPort == portInJvmConfigAtLoad || !isStandalone){
					portConflictResolved = true;
				}
				else{
					portConflictResolved = false;
				}
			}
				
			if((tmpObj = lineDebuggingSettings.get(KEY_DEBUGGER_ENABLED)) != null)
				debuggerEnabled = Cast._boolean(tmpObj.toString());
			
			if((tmpObj = lineDebuggingSettings.get(KEY_MAX_DEBUG_SESSIONS)) != null) {
				maxDebuugerSession = (int)Double.parseDouble(tmpObj.toString());
				// This load-time limit is what the setters compare against to decide on a restart.
				maxSessionsAtLoad = maxDebuugerSession;
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// A missing or non-positive port, including the zero set above, is replaced by the free
		// default port.
		if(debuggerPort <= 0)
			debuggerPort = getDefaultDebuggerPort();
	}
	
	public ConfigMap getDebuggingSettings(){
		
		ConfigMap lineDebuggingSettings = new ConfigMap();
		// The port key is left out when no positive port is set; the keys match those
		// setDebuggingSettings reads.
		if(debuggerPort > 0)
			lineDebuggingSettings.put(KEY_DEBUGGER_PORT, new Integer(debuggerPort));
		
		lineDebuggingSettings.put(KEY_DEBUGGER_ENABLED, debuggerEnabled?Boolean.TRUE:Boolean.FALSE);
		lineDebuggingSettings.put(KEY_MAX_DEBUG_SESSIONS, new Integer(maxDebuugerSession));
		return lineDebuggingSettings;
	}
	
	public int getMaxDebuggingSessions(){
		
		return maxDebuugerSession;
	}
	
	/**
	 * 
	 * @param maxSessions
	 */
	public void setMaxDebuggingSessions(final int maxSessions){
		
		/**
		 * If the number of sessions or the port has changed then a restart is needed.
		 */
		if(maxSessionsAtLoad != maxSessions ||
				(isStandalone && getDebuggerPortAtLoadFromJvmConfig() != debuggerPort)){
			setServerNeedRestart(true);
		}
		else {
			// Each setter overwrites the flag, so the last one called decides. This check uses the
			// current debuggerPort, so calling setDebuggerPort first lets it see the new port.
			setServerNeedRestart(false);
		}
		maxDebuugerSession = maxSessions;
	}
	
	public void stopLineDebugger(){
		
		DebuggerLaunchHelper.getInstance().stopDebugger();
	}
	
	/**
	 * 
	 * @throws Exception 
	 */
	public void startDebugger() throws Exception{		
		
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
		if(helper.isDebugProcessRunning())
			return;
		// Does nothing if a debug process already runs. The port goes through getDebuggerPort, so
		// a port in jvm.config takes precedence, and ctxRoot is null if setCtxRoot was never
		// called.
		helper.launchDebugger(getCFRootDir(), getCtxRoot(), getDebuggerPort(), 0, "localhost", getMaxDebuggingSessions());
	}
	
	/**
	 * 
	 * @throws Exception 
	 */
	public void restartDebugger() throws Exception{
		
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
		if(helper.isDebugProcessRunning())
			helper.stopDebugger();
		// Stopping first lets a changed port or session limit take effect on the new launch.
		helper.launchDebugger(getCFRootDir(), getCtxRoot(), getDebuggerPort(), 0, "localhost", getMaxDebuggingSessions());
	}
	
	public boolean isLineDebuggerRunning(){
		
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
		if(helper.isDebugProcessRunning())
			return true;
		else
			return false;
	}

	public boolean doesServerNeedRestart() {
		return serverNeedRestart;
	}

	/**
	 * 
	 * @param serverNeedRestart
	 */
	public void setServerNeedRestart(boolean serverNeedRestart) {
		this.serverNeedRestart = serverNeedRestart;
	}
	
	public String getCtxRoot() {
		return ctxRoot;
	}

	/**
	 * 
	 * @param ctxRoot
	 */
	public void setCtxRoot(String ctxRoot) {
		// Strips one trailing "." and then one trailing separator, so "/srv/app/wwwroot/." becomes
		// "/srv/app/wwwroot".
		if(ctxRoot.endsWith(".")){
			int index = ctxRoot.lastIndexOf('.');
			ctxRoot = ctxRoot.substring(0, index);
		}
		String fileSetp = System.getProperty("file.separator");
		if(ctxRoot.endsWith(fileSetp)){
			int index = ctxRoot.lastIndexOf(fileSetp);
			ctxRoot = ctxRoot.substring(0, index);
		}
		this.ctxRoot = ctxRoot;
	}
	
	/** 
	 * 
	 * @param ctx
	 */
	public void setCtxRoot(ServletContext ctx) {
		try{
		// Any throwable is swallowed, including the NullPointerException from a null real path,
		// leaving ctxRoot at its previous value.
		setCtxRoot(ctx.getRealPath("/"));
		}
		catch (Throwable t) {			
		}
		
	}
	
	private synchronized boolean isPortFree(final int portNum) {
        // Without a security manager the bind test runs directly; otherwise it runs in a
        // privileged block so it can open a socket.
        if(System.getSecurityManager() == null)
            return isPortFreeHelper(portNum);


        try{
            Object tmp = AccessController.doPrivileged(new PrivilegedExceptionAction(){
                public Object run() throws Exception{
                    return isPortFreeHelper(portNum) ? Boolean.TRUE : Boolean.FALSE;
                }

            });
            return ((Boolean)tmp).booleanValue();

        }catch(PrivilegedActionException ex){
        }
        // Reached only when the privileged action throws, in which case the port is reported as
        // free.
        return true;
    }
	
	private boolean isPortFreeHelper(int portNum){
        // Binding a fresh socket on the wildcard address tests availability. try-with-resources
        // closes it at once, and an IOException means the port is taken.
        try (ServerSocket soc = new ServerSocket()) {
            InetSocketAddress socAddress = new InetSocketAddress(portNum);
            soc.bind(socAddress);
            return true;
        } catch(IOException ie) {
            return false;
        }
    }
	
	private int getDefaultDebuggerPort(){
		
		if(isPortFree(DEFAULT_DEBUGGER_PORT))
			return DEFAULT_DEBUGGER_PORT;
		else{
			try {
				// Used when 5005 is taken; if getting a free port throws, 5005 is returned even
				// though the bind test failed.
				return DebuggerLaunchHelper.getFreeSocketPort();
			} catch (Throwable e) {
			}			
		}
		return DEFAULT_DEBUGGER_PORT;
	}
	
	/**
	 * This method checks if the port in use warning needs to be shown or not. Warning needs to be shown only when the current
	 * configured line debugger port in use and it is not the port configured in jvm.config.
	 * 
	 * @return
	 * @throws Exception 
	 */
	public boolean showPortInUseWarning() throws Exception{
		
		// A JVM started with -Xrunjdwp and server=y listens on that address itself, so for the
		// jvm.config port the bind test would report it busy, and no warning is shown.
		if(getDebuggerPort() == getDebuggerPortAtLoadFromJvmConfig())
			return false;
		return !isPortFree(getDebuggerPort());
	}
}
