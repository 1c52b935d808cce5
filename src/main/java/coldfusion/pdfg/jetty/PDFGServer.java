package coldfusion.pdfg.jetty;

import coldfusion.log.CFLogs;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.xml.XmlConfiguration;

public class PDFGServer {

	private static final String  JETTY_XML = "jetty.xml";

	private static PDFGServer instance = null;

	private int serverPort = 0;

	private String protocol;

	private Server server;

	private File jettyFile = new File(ServiceFactory.getRuntimeService().getLibDir(), JETTY_XML);

	private JettyXmlHandler xmlHandler;

	private String serverHost;

	/**
	 * Lazily creates the single instance on first use.
	 */
	public static PDFGServer getInstance() {

		if(instance == null) {
			instance = new PDFGServer();
		}

		return instance;
	}

	/**
	 * Constructor. 
	 */
	private PDFGServer() {
		
		if(xmlHandler == null) {
			xmlHandler = JettyXmlHandler.getInstance(jettyFile);
		}
	}

	/**
	 * Starts the Jetty Server.
	 * @throws Exception 
	 */
	public void startServer() throws Exception {

		if(isRunning()) {
			return;
		}

		server = configureServer();

		// Logged before the null check below, so this message appears even when configuration
		// failed.
		CFLogs.MONITOR_LOG.info( RB.getString(this, "startServerMsg", String.valueOf(serverPort)));

		try {

			// the server could not configure properly
			if(server == null) {
				String error = RB.getString(this, "errorServerStart");
				CFLogs.SERVER_LOG.error(error);
				throw new Exception(error);
			}
			
			// serve files through CFFileServlet
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/");
			// The servlet is mounted under the root context, so its files are reachable at
			// /CFPDFServiceFileServlet/.
			context.addServlet(new ServletHolder(new CFFileServlet()),"/CFPDFServiceFileServlet/*");
			// The handler must be set before start for the servlet to be registered.
			server.setHandler(context);
			
			// The shutdown hook is added only after a successful start, and each successful start
			// adds one more hook.
			server.start();

			/*
			 * Add a shutdown hook to gracefully terminate PDFG service as part of VM shutdown 
			 */
			Runtime.getRuntime().addShutdownHook(new Thread() { @Override public void run() { stopServer(); } });
			

		} catch (Exception e) {
			// Logged here and rethrown, so the caller still sees the failure.
			CFLogs.SERVER_LOG.error(e);
			throw e;
		}
	}

	/**
	 * Configures the Jetty server to be started on the port specified 
	 * in the jetty.xml file.  
	 * @throws Exception 
	 *
	 */
	private Server configureServer() throws Exception {

		Server server = null;

		try {
			// check for valid default jetty.xml  
			if (jettyFile != null && jettyFile.exists()) {

				// configure server by parsing jetty.xml
				FileInputStream jettyStream = new FileInputStream(jettyFile);
				XmlConfiguration configuration;
				try {
					configuration = new XmlConfiguration(jettyStream);
				} finally {
					jettyStream.close();
				}

				if (configuration != null) {
					// configure() returns Object; the cast assumes jetty.xml builds a Server.
					server = (Server)configuration.configure();

					// configure the default port to listen on. 
					Connector []connectors = server.getConnectors();

					// With no connectors, serverHost and serverPort keep their earlier values.
					if(connectors != null && connectors.length > 0) {
						// Only the first connector is inspected and given the port; it is assumed
						// to be a ServerConnector.
						@SuppressWarnings("deprecation")
						ServerConnector serverConnector = (ServerConnector)connectors[0];

						// get the host bound in the jetty.xml file 
						serverHost = serverConnector.getHost(); 

						// Rereads the port from jetty.xml on every configuration and overwrites
						// serverPort.
						int port = this.getPort(true);

						// check availability of port. If not, get a random port. 
						serverPort = getPortToRun(port);	

						// Replaces the jetty.xml port with the checked port, which may be a random
						// one.
						serverConnector.setPort(serverPort);
					}
				}
			}

		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			throw e;
		}
		return server;
	}

	/**
	 * 
	 *  Checks whether default port specified in jetty.xml is free.  
	 *  If it is free, initially tries the default port, else disposes it
	 *  and configures a random port.
	 * @throws Exception 
	 * 
	 */
	private int getPortToRun(int defaultPort) throws Exception {
		
		int port = defaultPort;
		
			try {
				// Any bind failure, such as the port being in use or denied, leads to the
				// fallback.
				checkIfPortFree(defaultPort);
			}catch (Exception e) {
				CFLogs.SERVER_LOG.error(e);
				try {
					// Port 0 makes the OS choose a free ephemeral port.
					port = getFreeSocketPort(0);
				} catch (Exception e1) {
					CFLogs.SERVER_LOG.error(e1);
					throw e1;
				}
			}
			
			return port;
	}
	
	/**
	 * Checks that the port can be bound. When a security manager is installed,
	 * the check runs as a privileged action.
	 */
	private synchronized void checkIfPortFree(final int portToTry) throws Exception {

		// Inside doPrivileged, only this code's permissions decide whether the bind is allowed,
		// not those of its callers.
		if (System.getSecurityManager() == null) {
			portCheck(portToTry);
		} else {
			try {
				AccessController.doPrivileged( new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						portCheck(portToTry);
						return new Integer(0);// indicates nothing
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
		}
	}

	private void portCheck(final int portToTry) throws IOException{
		// Binding and closing at once only tests availability; a failure throws IOException.
		ServerSocket soc = new ServerSocket(portToTry);
		soc.close();
	}

	public  int getFreeSocketPort(final int portToTry)throws Exception {
		if (System.getSecurityManager() == null) {
			ServerSocket soc = new ServerSocket(portToTry);
			int serverPort = soc.getLocalPort();
			soc.close();
			return serverPort;
		} else {

			try {
				return (Integer) AccessController.doPrivileged( new PrivilegedExceptionAction()
				{
					public Object run() throws Exception 
					{
						ServerSocket soc = new ServerSocket(portToTry);
						int serverPort = soc.getLocalPort();
						soc.close();
						return new Integer(serverPort);
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
		}
	}


	/**
	 * Returns true if jetty is running or starting. 
	 */
	public boolean isRunning() {

		// A starting server also counts as running, so startServer does not start it twice.
		if(server != null && (server.isRunning() || server.isStarted() || server.isStarting())) {
			return true;
		}

		return false;
	}

	/**
	 * Stops the server. 
	 */
	public void stopServer() {
		
		try{
			CFLogs.MONITOR_LOG.info( RB.getString(this, "stopServerMsg") );
			// If the server was never started, server is null and the resulting exception is
			// swallowed below.
			server.stop();
		}
		catch(Throwable t)
		{
			// failures while stopping are ignored
		}
	}

	/**
	 * Gets the current port on which the Jetty Server is running.
	 */
	public int getPort() {
		// Returns the port chosen at start, which differs from jetty.xml when the default was
		// busy.
		return getPort(false);
	}

	/**
	 * Gets the current port for the Jetty Server.
	 * 
	 * @param readXML whether to re-read the port from jetty.xml
	 */
	private int getPort(boolean readXML) {

		// if no port is known yet or a re-read is requested, get the port set in jetty.xml
		if(serverPort == 0 || readXML) {
			serverPort = new Integer(xmlHandler.getPortValue());
		}

		return serverPort;
	}

	/**
	 * Gets the current protocol in which the Jetty Server is working.
	 */
	public String getProtocol() {

		// if not read yet, get the protocol set in jetty.xml
		if(protocol == null) {
			// Cached after the first read; later changes to jetty.xml are not seen.
			protocol = xmlHandler.getProtocol();
		}

		return protocol;
	}

	/**
	 * Gets the host that the Jetty Server is bound to.
	 */
	public String getHost() {
		return serverHost;
	}

}
