/*
 * Runs the bridge's Java side and holds the .NET integration settings. load reads protocol, port
 * and install directory from the serialized config file, or writes defaults; start launches
 * JNBMain with that protocol and port, and stop shuts it down. The class checks compare against
 * bridge base classes resolved once in static init. The proxy generator is created lazily from the
 * bin directory, port and protocol.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import com.jnbridge.jnbcore.JNBMain;
import com.jnbridge.jnbcore.server.ServerException;

import java.io.File;
import java.util.Properties;

public class DotNetServiceImpl extends ServiceBase implements DotNetService {
	
	/**
	 * Java-side listening port handed to JNBMain in start; load replaces it with the configured
	 * value.
	 */
	private int    port = 6085;
	private int    localDotnetPort = 6086;

	private String protocol = "tcp";

	private File    configFile;
	private ConfigMap    settings;

	private static final String PROTOCOL_STR = "protocol";
	private static final String PORT_STR = "port";
	private static final String JNBRIDGE_INSTALL_DIR = "install_dir";


	private ProxyGenerator proxyGenerator;

	private File     binDir;
	private String   outputDir;
	private boolean  dynamicReloading;
	private boolean  jnbridgeInstalled;

	/**
	 * Bridge base classes used by isDotNetClass, isProxyParent and isDotNetObject.
	 */
	private static Class dotnetObjectBaseClass;
	private static Class dotnetSideProxyClass;
	private static Class dotnetAtClass;

	static Class serviceImplClass;

	// JNBridge classes are loaded through this class's loader; if absent they stay null
	static {
		try {
			// The conditional fills serviceImplClass on first use, and the later lines reuse it.
			dotnetObjectBaseClass = (serviceImplClass == null ? (serviceImplClass = classForName("coldfusion.runtime.dotnet.DotNetServiceImpl")):serviceImplClass).getClassLoader().loadClass("com.jnbridge.jnbcore.DotNetObjectBase"); 
			dotnetSideProxyClass  = (serviceImplClass == null ? (serviceImplClass = classForName("coldfusion.runtime.dotnet.DotNetServiceImpl")):serviceImplClass).getClassLoader().loadClass("com.jnbridge.jnbcore.DotNetSideProxy"); 
			dotnetAtClass = (serviceImplClass == null ? (serviceImplClass = classForName("coldfusion.runtime.dotnet.DotNetServiceImpl")):serviceImplClass).getClassLoader().loadClass("com.jnbridge.jnbcore.at");
		} catch (ClassNotFoundException ex) {}	
	}

    public DotNetServiceImpl(File configFile) {
		this.configFile = configFile;
	}

	public void    setProtocol(String protocol) { this.protocol = protocol; }
	public String  getProtocol() { return protocol; }
	public void    setPort(int port) { this.port = port; }
	public int     getPort() { return port; }
	public void    setLocalDotnetPort(int port) { this.localDotnetPort = port; }
	public int     getLocalDotnetPort() { return localDotnetPort; }

	public File    getJNBridgeBinDir() { return binDir; }
	public boolean isJNBridgeInstalled() { return jnbridgeInstalled; }

	public void    setOutputDir(String outputDir) { this.outputDir = outputDir; }
	public String  getOutputDir() { return outputDir; }

	public void    setDynamicReloadingEnabled(boolean enabled) { this.dynamicReloading = enabled; }
	public boolean isDynamicReloadingEnabled() { return dynamicReloading; }

	/**
	 * Built from binDir, port and protocol as they are on the first call; later setPort or
	 * setProtocol calls do not change a generator that already exists.
	 */
	public ProxyGenerator getProxyGenerator() {
		if (proxyGenerator == null)
			proxyGenerator = new ProxyGenerator(binDir, "" + port, protocol);
		return proxyGenerator;
	}

	public void start() throws ServiceException {
		super.start();
		
		// Dynamic reloading is on exactly when the trusted cache is off, replacing any value set
		// through the setter.
		dynamicReloading = !ServiceFactory.getRuntimeService().isTrustedCache();

		Properties props = new Properties();
		props.setProperty("javaSide.serverType", protocol);
		props.setProperty("javaSide.port", port + "");
		try {
			JNBMain.start(props);
		} catch (ServerException ex) {
			throw new ServiceException(ex);
		}
	}

	public void stop() throws ServiceException {
		super.stop();
		try {
			JNBMain.stop();
		} catch (ServerException ex) {
			throw new ServiceException(ex);
		}

	}

	public void load() throws ServiceException {

		try {
			// A missing file leaves settings null, so the defaults below are written.
			if (configFile.exists()) {
				settings = (ConfigMap) deserialize(configFile);
				protocol = (String) settings.get(PROTOCOL_STR);
				String portStr = (String) settings.get(PORT_STR);
				// settings is assigned before parsing, so a parse failure here is logged below but
				// leaves settings non-null, and no defaults are stored.
				port = Integer.parseInt(portStr);
				String installDir = (String) settings.get(JNBRIDGE_INSTALL_DIR);
				// A null or blank install directory leaves binDir null and jnbridgeInstalled
				// false.
				if(installDir != null && installDir.trim().length() > 0) {
					binDir = new File(installDir);
					jnbridgeInstalled = binDir.exists();
				}
			}
		} catch (Throwable ex) {
			CFLogs.SERVER_LOG.applog("information","DotNetService","Unable to read neo-dotnet.xml. Creating default one.", ex);
		}

		// The defaults are the current protocol and port, "tcp" and "6085" unless changed earlier.
		if (settings == null) {
			settings = new ConfigMap();
			settings.put(PROTOCOL_STR, protocol);
			settings.put(PORT_STR, port + "");
			store();
		}

		settings.setConfigMapListener(this);
	}

	public void store() throws ServiceException {
		serialize(settings, configFile);
	}
	
	public boolean isDotNetClass(Class clazz) {
		return dotnetObjectBaseClass.isAssignableFrom(clazz) || dotnetSideProxyClass.isAssignableFrom(clazz);
	}
	
	/**
	 * Checks the reverse direction from isDotNetClass: true when clazz is a supertype of any of
	 * the three bridge classes, so Object.class always passes.
	 */
	public boolean isProxyParent(Class clazz) {
		return clazz.isAssignableFrom(dotnetAtClass) || clazz.isAssignableFrom(dotnetObjectBaseClass) || clazz.isAssignableFrom(dotnetSideProxyClass);
	}
	
	public boolean isDotNetObject(Object obj) {
		return dotnetObjectBaseClass.isInstance(obj) || dotnetSideProxyClass.isInstance(obj);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	};
}
