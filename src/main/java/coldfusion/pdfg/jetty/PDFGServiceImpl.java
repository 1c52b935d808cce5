package coldfusion.pdfg.jetty;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.server.ConfigMap;
import coldfusion.server.PDFGService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PDFGServiceImpl extends ServiceBase implements PDFGService {

	/** The PDF service managers this server hands work to, by name. */
	private final ConfigMap serviceManagers = new ConfigMap();

	private String serverIPAddress;

	private  String hostName;

	private Logger logger = CFLogs.SERVER_LOG;

	public PDFGServiceImpl() {

		try {

			// Resolved once at construction; later address changes are not picked up.
			InetAddress localHost = InetAddress.getLocalHost();
			serverIPAddress =  localHost.getHostAddress();
			hostName = localHost.getHostName();
		}
		catch (UnknownHostException e) {

			logger.warn("PDFG Service: Unable to determine server IP address.", e);
			// On failure the IP becomes empty, while hostName stays null.
			serverIPAddress = "";
		}
	}

	@Override
	public void load()throws ServiceException {
		// not using this functionality.
	}

	@Override
	public void start() throws ServiceException {
		// Only base service startup runs here; Jetty is started separately through
		// startJettyServer.
		super.start();
	}
	
	@Override
	public void store()throws ServiceException {
		// not using this functionality.
	}
  
	/**
	 * Starts Jetty Server, only if it is not already running.
	 * @throws ServiceException
	 */
	public void startJettyServer() throws ServiceException {

		try {
			
			// start the PDFG Server if not running
			if (!isPDFGServerRunning()) {
				// startServer also returns early when running, so this check only avoids the call.
				PDFGServer.getInstance().startServer();
			}
		} catch (Exception e) {
			CFLogs.MONITOR_LOG.error(e);
			// Wrapped so callers deal only with ServiceException.
			throw new ServiceException(e);
		}

	}

	/**
	 * Stops Jetty Server.
	 * @throws ServiceException
	 */
	public void stopJettyServer() throws ServiceException {

		try {
			// stopServer swallows its own errors, so this catch sees only failures from
			// getInstance.
			PDFGServer.getInstance().stopServer();
		} catch (Exception e) {
			CFLogs.MONITOR_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 *  Returns true if Jetty Server is running.
	 */
	public boolean isPDFGServerRunning() {
		return PDFGServer.getInstance().isRunning();
	}

	/**
	 * Gets the port on which the jetty server is configured to run.  
	 */
	public int getJettyServerPort() {
		return PDFGServer.getInstance().getPort();
	}

	/**
	 * Gets the protocol of Jetty Server. 
	 */
	public String getJettyServerProtocol() {
		return PDFGServer.getInstance().getProtocol();
	}

	/**
	 * Gets the Server IP address
	 */
	public String getServerIPAddress() {
		return serverIPAddress;
	}

	/**
	 * Gets the Server host name
	 */
	public String getServerHostName() {
		return hostName;
	}

	public void addServiceManager(String name, String host, int port, int weight, boolean https) {
		ConfigMap manager = new ConfigMap();
		manager.put("name", name);
		manager.put("enabled", Boolean.TRUE);
		serviceManagers.put(name, manager);
		editServiceManager(name, host, port, weight, https);
	}

	public void editServiceManager(String name, String host, int port, int weight, boolean https) {
		ConfigMap manager = getServiceManager(name);
		manager.put("hostname", host);
		manager.put("port", Integer.valueOf(port));
		manager.put("weight", Integer.valueOf(weight));
		manager.put("https", Boolean.valueOf(https));
	}

	public void removeServiceManager(String name) {
		serviceManagers.remove(name);
	}

	/** The manager of that name; an unknown name is an error. */
	public ConfigMap getServiceManager(String name) {
		ConfigMap manager = (ConfigMap) serviceManagers.get(name);
		if (manager == null) {
			throw new IllegalArgumentException("There is no PDF service manager named " + name + ".");
		}
		return manager;
	}

	public ConfigMap getAllServiceManagers() {
		return serviceManagers;
	}

	public void enableServiceManager(String name) {
		getServiceManager(name).put("enabled", Boolean.TRUE);
	}

	public void disableServiceManager(String name) {
		getServiceManager(name).put("enabled", Boolean.FALSE);
	}

	/** Whether the manager takes connections at its host and port. */
	public boolean verifyServiceManager(String name) {
		ConfigMap manager = getServiceManager(name);
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress((String) manager.get("hostname"), ((Integer) manager.get("port")).intValue()), 5000);
			return true;
		} catch (Exception e) {
			logger.warn("PDFG Service: service manager " + name + " does not answer.", e);
			return false;
		}
	}

	public boolean isInstanceOfPDFGService(Object source) {
		return source instanceof PDFGService;
	}
}
