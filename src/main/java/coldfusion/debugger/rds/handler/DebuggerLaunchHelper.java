package coldfusion.debugger.rds.handler;

import coldfusion.bootstrap.ClassloaderHelper;
import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides helper routine for launching coldfusion debugger
 * It spawns a JVM process passing appropriate arguments and options
 * 
 */
public class DebuggerLaunchHelper {
	Process debuggerProcess = null;
	boolean shutdownHookAdded = false;
	int serverPort = 0;
	String rootPath;
	String cfHost;
	String ctxRoot;
	int debugPort;
	int cfPort;
	int maxSessions;
	final static Object serverStartCheckMutex = new Object();
	final static String serverStartMsgMatch = "Started SelectChannelConnector";
	final static long waitTimeForServerStart = 15 * 1000; // milliseconds
	boolean serverStarted = false;
	boolean traceDebugger = false;  //by default, no tracing by debugger	
	
	/**
	 * Single shared instance; its synchronized methods keep launch and stop from overlapping.
	 */
	private static DebuggerLaunchHelper instance = new DebuggerLaunchHelper();		
	
	private DebuggerLaunchHelper() {
		
	}
	
	public static DebuggerLaunchHelper getInstance() {
		return instance;
	}
	
	/**
	 * Reads the child's stream on a new thread until a line holds the Jetty start message. The
	 * reader takes the mutex only to notifyAll after a match or end of stream, so it does not hold
	 * it while blocked on a read. The elapsed-time check runs only after each line arrives, so a
	 * silent child is caught only by the caller's timed wait. When that wait runs out, the flag is
	 * returned as it stands, and a slow start reads as false.
	 */
	private boolean checkServerStarted(final InputStream inStream, final long timeout) {
		Thread th = new Thread() {
			public void run() {						
				BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));						
				String msgs = null;
				long startMillis = 0;
				long nowMillis = 0;
				
				//mark the start
				startMillis = System.currentTimeMillis();
				
				try {							
					while ((msgs = rd.readLine()) != null) {
						if (msgs.indexOf(serverStartMsgMatch) >= 0) {
							serverStarted = true;
							break;							
						} 
						//check if we timed out
						nowMillis = System.currentTimeMillis();
						if (nowMillis - startMillis >= timeout) {
							serverStarted = false;
							throw new DebuggerServerTimeOutException();
						}
					}
				} catch (Exception e) {										
					CFDebuggerLogger.log(e);
					serverStarted = false;
					throw new DebuggerStartFailedException(e.getMessage());
				}
				
				//if gets here, then start completed
				synchronized(serverStartCheckMutex) {
					serverStartCheckMutex.notifyAll();
				}												
			}
		};
		
		// The reader is started while the mutex is held, so it cannot notify before wait() begins.
		// wait() releases the mutex, which lets the reader notify.
		synchronized(serverStartCheckMutex) {
			th.start();
			try {
				serverStartCheckMutex.wait(timeout);				
			} catch (InterruptedException e) {}
		}
		
		return serverStarted;
	}		
	
	/**
	 * Copies a child stream into the debugger log until the stream closes, so the child does not
	 * block on a full pipe.
	 */
	private void readInputStream(final InputStream inStream) {
		Thread th = new Thread () {
			public void run() {						
				BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));						
				String msgs = null;
				try {							
					while ((msgs = rd.readLine()) != null) {
						CFDebuggerLogger.log(msgs);
					}
				} catch (Exception e) {										
					CFDebuggerLogger.log(e);					
				}								
			}
		};
		
		th.start();
	}
	
	public synchronized int launchDebugger(String rootPath, String ctxRoot, int debugPort, int cfPort, String cfHost, int maxSessions) throws Exception {			
		this.rootPath = rootPath;
		this.debugPort = debugPort;
		this.cfPort = cfPort;
		this.cfHost = cfHost;
		this.maxSessions = maxSessions;
		this.ctxRoot = ctxRoot;
		
		return startDebugger();
	}
	
	/**
	 * This is a helper method that returns a free socket port  
	 * 
	 * @return Free port
	 */
	public synchronized static int getFreeSocketPort() throws Throwable {
		return getFreeSocketPort(0);
	}
	
	/**
	 * Port 0 lets the OS pick any free port, and a nonzero port is checked by binding it. The
	 * socket is closed before returning, so the port is free only at that moment. Under a security
	 * manager the bind runs privileged, so only this class's permissions are checked. The action's
	 * own exception is unwrapped and rethrown.
	 */
	public synchronized static int getFreeSocketPort(final int portToTry) throws Throwable {		
		if (System.getSecurityManager() == null) {
			ServerSocket soc = new ServerSocket(portToTry);
			int serverPort = soc.getLocalPort();
			soc.close();
			return serverPort;
		} else {
			try {		
				return ((Integer)AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								ServerSocket soc = new ServerSocket(portToTry);
								int serverPort = soc.getLocalPort();
								soc.close();
								return new Integer(serverPort);
							}
						}
					)).intValue();
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
		}		
	}
	
	/**
	 * Runs exec privileged for the same reason, and rethrows the action's own exception.
	 */
	private synchronized Process executeDebuggerStartCommand(final String[] startCommand) throws Throwable {
		if (System.getSecurityManager() == null) {		
			return Runtime.getRuntime().exec(startCommand);
		} else {
			try {		
				return ((Process)AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								return Runtime.getRuntime().exec(startCommand);
							}
						}
					));
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
		}		
	}
	
	/**
	 * Returns the current port while the child is alive, because exitValue() throws
	 * IllegalThreadStateException until the process ends.
	 */
	public synchronized int startDebugger() throws Exception {
		//if debugger is already running then return the serverPort and don't do anything		
		if (debuggerProcess != null) {
			try {
				debuggerProcess.exitValue();												
			} catch (IllegalThreadStateException tse) {
				//the debugger is alive and running so return
				return serverPort;
			}
			//since the process has already terminated, set the process 
			//object to null
			debuggerProcess = null;
		}				
		
		 
		
		
		serverPort = -1;
		try {	
			//by default, don't insist on specific port no
			int userSpecifiedPort = 0;
			// A non-numeric DEBUGGER_SERVER_PORT throws NumberFormatException, which is reported
			// as DebuggerPortException.
			String userPortString = System.getProperty("DEBUGGER_SERVER_PORT");
			if(userPortString != null)
			    userSpecifiedPort = Integer.valueOf(userPortString);
			serverPort = getFreeSocketPort(userSpecifiedPort);
		}catch (Throwable t) {
			CFDebuggerLogger.log(t);
			throw new DebuggerPortException(t.getMessage());
		} 
					
		String[] execPath = createArgs(rootPath, ctxRoot, debugPort, serverPort, cfPort, cfHost, maxSessions);
		
				
		try {					
			serverStarted = false; //set the flag to false
			try {
				debuggerProcess = executeDebuggerStartCommand(execPath);				
			} catch (Throwable t) {
				//log the error
				CFDebuggerLogger.log(t);	
				throw new DebuggerStartFailedException(t.getMessage());
			} 
						
			// The start message is looked for on stderr only.
			InputStream errStream = debuggerProcess.getErrorStream();  //OPTIMIZATION: fix this to merge the error and input stream into one thread
			InputStream inStream = debuggerProcess.getInputStream();
			boolean serverStarted = false;			
			ApplicationException startException = null;
			
			try {				
				serverStarted = checkServerStarted(errStream, waitTimeForServerStart);				
				
				if (serverStarted) {
					CFLogs.SERVER_LOG.info("ColdFusion debugger is listening at port " + serverPort);	
				} else {
					CFLogs.SERVER_LOG.error("Failed to start ColdFusion debugger at port " + serverPort);
				}
			} catch (ApplicationException e) {
				CFLogs.SERVER_LOG.error(e.getMessage());
				startException = e;
			}
			
			// On failure the child is destroyed and the command is logged. An ApplicationException
			// from the check is rethrown; otherwise -1 is returned.
			if (!serverStarted) {			
				if (debuggerProcess != null) {
					debuggerProcess.destroy();
				}
				
				debuggerProcess = null;
				CFDebuggerLogger.log("Failed to launch debugger using following command ...\n" + stringArrayToString(execPath));
				if (startException != null) {					
					throw startException;
				}
				return -1;				
			}
			
			//now read the errorinput stream continously so that it doesn't die		
			readInputStream(errStream);
			readInputStream(inStream);
			
			// addShutdownHook rejects a thread that is already registered, so the hook is added
			// once per instance.
			if (!shutdownHookAdded) {
				//add a shutdown hook
				Runtime.getRuntime().addShutdownHook(shutDownHandlerThread);
				shutdownHookAdded = true;
			}

		} catch (Exception e) {			
			//just log the error and throw it
			CFDebuggerLogger.log(e);
			throw e;
		}
		
		return serverPort;
	}
		
	private String stringArrayToString(String[] strArray) {
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < strArray.length; i++) {
			buf.append(strArray[i]);
			buf.append(" ");
		}
		
		return buf.toString().trim();
	}
		
	public synchronized void stopDebugger() {
		stopDebugger(false);
	}
	
	/**
	 * Asks the child to close over HTTP on its port; only opening the stream matters. The process
	 * handle is cleared even if the request fails, and the process is not destroyed here.
	 */
	public synchronized void stopDebugger(boolean cfShuttingDown) {					
		if (debuggerProcess == null) {
			return;
		}
		
		try {
			String strUrl = "http://localhost:" + serverPort + "/CFIDE/main/ide.cfm?cmd=CLOSE&cfshutdown="+ (cfShuttingDown ? "true" : "false");
			URL url = new URL(strUrl);
			url.openStream();
		} catch (Exception e) {
			CFDebuggerLogger.log(e);
		}
		
		CFLogs.SERVER_LOG.info("ColdFusion debugger is stopped");
		debuggerProcess = null;
	}
		
	/**
	 * Builds: java -cp <classpath> [-DDEBUGGER_TRACE=true] mainClass host debugPort serverPort
	 * maxSessions [ctxRoot [canonicalCtxRoot]].
	 */
	private String[] createArgs(String rootPath, String ctxRoot, int debugPort, int serverPort, int cfPort, String cfHost, int maxSessions) {
		
		String fileSep = System.getProperty("file.separator");
		
		//get the path to java 	
		String javaHome = System.getProperty("java.home"); //returns JRE if java is used from JRE
		String javaPath = javaHome + fileSep + "bin" + fileSep + "java";
		
		ArrayList args = new ArrayList();

		String cfLibPath = rootPath + fileSep + "lib" + fileSep;
		String cfUpdatesFolderPath = cfLibPath + fileSep + "updates" + fileSep;
		String debuggerLibPath = cfLibPath + "etc" + fileSep;
		String pathSep = System.getProperty("path.separator");
		String log4JJarName = getLog4JJarName(cfLibPath);
				
		// The classpath runs tools.jar, then the updates entries, then cfusion.jar. Classes found
		// in earlier entries win, so updates take precedence over cfusion.jar.
		StringBuffer cpBuf = new StringBuffer(cfLibPath);
		cpBuf.append("tools.jar"); 
		cpBuf.append(pathSep);
		addUpdatesFolderToClassPath(cpBuf, cfUpdatesFolderPath, pathSep);
		cpBuf.append(cfLibPath);
		cpBuf.append("cfusion.jar");  		
		cpBuf.append(pathSep);				
		if(log4JJarName != null) {
			cpBuf.append(cfLibPath);
			cpBuf.append(log4JJarName);
			cpBuf.append(pathSep);
		}
		cpBuf.append(cfLibPath);
		cpBuf.append("xercesImpl.jar");
		cpBuf.append(pathSep);				
		cpBuf.append(cfLibPath);
		cpBuf.append("xml-apis.jar");
		cpBuf.append(pathSep);
		
		
		
		//following JARs are required for debugger jetty server 
		cpBuf.append(debuggerLibPath); 
		cpBuf.append("jetty-6.0.0rc0.jar"); 
		cpBuf.append(pathSep);
		cpBuf.append(debuggerLibPath); 
		cpBuf.append("jetty-util-6.0.0rc0.jar");
		cpBuf.append(pathSep);
		
		cpBuf.append(debuggerLibPath); 
		cpBuf.append("servlet-api-2.5-6.0.0rc0.jar");
		cpBuf.append(pathSep);
		addRunningClassPath(cpBuf, pathSep);
		
		String mainClass = "coldfusion.debugger.server.jetty.CFJettyDebugServer";
		
		// A blank default is dropped by the length check below. Once traceDebugger is set true,
		// nothing here resets it.
		String traceOption = " ";
		String traceValue = System.getProperty("DEBUGGER_TRACE");
		if (traceValue != null && traceValue.toLowerCase().equals("true")) {		
			traceOption = "-DDEBUGGER_TRACE=true";
			traceDebugger = true;
		}
		CFDebuggerLogger.setEnabled(traceDebugger);
		
		//now populate args
		args.add(javaPath); //java path
		args.add("-cp");
		args.add(cpBuf.toString().trim());
		
		if (traceOption != null && traceOption.trim().length() > 0) { //sets the trace flag
			args.add(traceOption);
		}
		
		args.add(mainClass.trim());		
		args.add(cfHost);//hostname
		args.add(String.valueOf(debugPort));//cf jvm debug port
		args.add(String.valueOf(serverPort)); //debugger web server port
		args.add(String.valueOf(maxSessions));//max sessions allowed							
		
		//set ctx root
		String canonicalCtxRoot = null;
		// The canonical path is passed only when ctxRoot exists and resolves, so the child gets
		// one or two trailing arguments.
		if (ctxRoot != null) {
			args.add(ctxRoot);
			File ctxRootFile = new File(ctxRoot);
			if (ctxRootFile.exists()) {
				try {
					canonicalCtxRoot = ctxRootFile.getCanonicalPath();
				}catch (IOException ioe) {} //ignore
			}
			if (canonicalCtxRoot != null) {
				args.add(canonicalCtxRoot);				
			}
		}
		return (String[])args.toArray(new String[args.size()]);
	}
	
	/**
	 * The jars above are those of an installed server; a server run from its build has its classes
	 * and libraries (Jetty among them) where its own class loaders and class path find them.
	 */
	private void addRunningClassPath(StringBuffer cpBuf, String pathSep) {
		for (ClassLoader cl = getClass().getClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) cl).getURLs();
				for (int i = 0; i < urls.length; i++) {
					if ("file".equals(urls[i].getProtocol())) {
						try {
							cpBuf.append(new File(urls[i].toURI()).getPath());
							cpBuf.append(pathSep);
						} catch (Exception e) {
							CFDebuggerLogger.log(e);
						}
					}
				}
			}
		}
		cpBuf.append(System.getProperty("java.class.path"));
		cpBuf.append(pathSep);
	}
	
	private void addUpdatesFolderToClassPath(StringBuffer cpBuf, String folderPath, String pathSeperator) {
		File updatesDir = new File(folderPath);
		
		if (updatesDir.exists() && updatesDir.isDirectory()) {			
			List filePathsCpList = ClassloaderHelper.getFilePathsInUpdates(updatesDir);
			for (Iterator it = filePathsCpList.iterator(); it.hasNext();) {
				cpBuf.append(it.next());
				cpBuf.append(pathSeperator);
			}
		}
	}	
	
	/**
	 * Returns the first lib file named log4j*.jar, or null if none exists or the directory cannot
	 * be listed. File.list order is unspecified, so with several matches the winner is not fixed.
	 */
	private String getLog4JJarName(String cfLibPath) {
		File libDir = new File(cfLibPath);
		
		String[] fileNames = libDir.list();
		
		if (fileNames == null) {
			return null;
		}
		
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].startsWith("log4j") && fileNames[i].endsWith(".jar")) {
				return fileNames[i];
			}
		}
		
		return null;
	}
			
	/**
	 * Registered as a JVM shutdown hook; tells the child that CF itself is shutting down.
	 */
	Thread shutDownHandlerThread = new Thread()
	{
		public void run()
		{						
			stopDebugger(true);
		}
	};
	
	/**
	 * Stays true from a successful start until stopDebugger, even if the child exits in between.
	 */
	public boolean isDebugProcessRunning() {		
		return (debuggerProcess != null);
	}
}
