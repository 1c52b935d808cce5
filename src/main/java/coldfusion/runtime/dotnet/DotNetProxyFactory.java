package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.ProxyFactory;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.IPAddressUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds DotNetProxy objects, caching one Assembly per distinct set of assembly files.
 */
public class DotNetProxyFactory extends ProxyFactory {
	public static class InvalidServerException extends ApplicationException {
	}
	public static class AssemblyNotFoundException extends ApplicationException {
		private String file;
		public AssemblyNotFoundException(String file) {
			this.file = file;
		}
		public String getFile() {
			return file;
		}
	}
	public static class AssemblyRegistrationException extends ApplicationException {
		public AssemblyRegistrationException(Throwable e) {
			super(e);
		}
	}


	
	public static final String ASSEMBLY="ASSEMBLY";

	public static final String PROTOCOL = "PROTOCOL";
	public static final String SECURE = "secure";
	//
	// Cache of loaded assemblies, keyed by their sorted set of assembly files.
	//
	private Map assemblyMap = new ConcurrentHashMap();
	

	public static final String default_protocol = "tcp";
	private static final String default_host = "localhost";
	//
	// This is the empty set that is used when no ASSEMBLY has been specified in the
	// CreateObject call.
	//
	private static final TreeSet emptySet = new TreeSet();
	private static Logger logger = CFLogs.DOTNET_LOG;

	public Invokable getProxy(String className, Map propMap)throws Throwable {
		
		// The permission check comes before any file lookup, class loading or registration.
		ServiceFactory.getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_DOTNET_OBJECT);
		
		String assemblyPath = (String)propMap.get(ASSEMBLY);
		
		String host = (String)propMap.get("server");
		// A missing server means localhost; a server given as blank or only spaces is rejected.
		host = (host == null) ? default_host : host.trim();
		if ( host.length() == 0 )
			throw new InvalidServerException();

		String port = (String)propMap.get("port");
		
		Boolean secureB = (Boolean)propMap.get(SECURE);
		boolean secure = secureB != null && secureB.booleanValue();
		
		String protocol = (String)propMap.get(PROTOCOL);
		// Lowercased, so "TCP" and "tcp" are the same; missing means tcp.
		protocol = (protocol != null) ? protocol.toLowerCase() : default_protocol;
		
		TreeSet fileset = getAssemblySet(assemblyPath);
		
		// The sorted file set is the key, so "a.dll;b.dll" and "b.dll,a.dll" share one Assembly.
		Assembly assembly = (Assembly)assemblyMap.get(fileset);
		if ( assembly == null ) {
			synchronized (this) {
				// Checked again under the lock, so two first requests for the same set do not each
				// build an Assembly.
				assembly = (Assembly)assemblyMap.get(fileset);
				if ( assembly == null ) {
					assembly = new Assembly(fileset);
					assemblyMap.put(fileset, assembly);
				}
			}
		}
		// Test the assembly for validity.
		Class aClass = assembly.loadClass(className);
		// Runs only after the class loaded, so a bad class name fails before the server agent is
		// set.
		DotNetServerAgent.setCurrent (host, port, protocol,secure );

		//DotNet registration part - Valid only for Windows OS 
		if ( SystemInfo.isWindows() && assembly.hasAssembly()
				// Only register when the dotnet host is the local machine.
				&& IPAddressUtils.isLocalHost(host)) {	
			registerWithDotNetSide(assembly);
		}
		
		try {
			// NoClassDefFoundError while building the proxy is reported as the assembly's
			// class-not-found exception, keeping the original as cause.
			return new DotNetProxy(aClass);
		} catch ( NoClassDefFoundError e ) {
			throw new Assembly.DotNetClassNotFoundException(e.getMessage(), e);
		}

	}
	
	/**
	 * Calls System.Reflection.Assembly.LoadFrom for each file, with the context loader switched to
	 * that class's loader meanwhile.
	 */
	private void registerWithDotNetSide(Assembly assembly) {
		Class assemblyClass = null;
		Thread thread = Thread.currentThread();
		ClassLoader oldLoader = thread.getContextClassLoader();
		
		try {
			assemblyClass = assembly.loadClass("System.Reflection.Assembly", false);
			Method meth = assemblyClass.getMethod("LoadFrom", (stringClass != null ? stringClass : (stringClass = loadClassByName("java.lang.String"))) );
							
			thread.setContextClassLoader(assemblyClass.getClassLoader());
			List list = assembly.getAssemblyList();
			for ( int i = 0; i < list.size(); i++ ) {
				File file = (File)list.get(i);
				try {
					// Loads the assembly on the dotnet side.
					meth.invoke(null, new Object[] { file.getAbsolutePath() });
				} catch (Exception e) {
					// One file failing is logged and the remaining files are still tried.
					logger.error(e);
				}
			}
		} catch (Exception e) {
			// Exceptions outside the per-file loop become AssemblyRegistrationException. Errors
			// are logged with loader details below and rethrown unchanged.
			throw new AssemblyRegistrationException(e); 
		} catch ( Error t ) { // Log errors here.
			if ( assemblyClass != null ) {
				logger.error("assemblyClass = " + assemblyClass.getName());
				ClassLoader classLoader = assemblyClass.getClassLoader();
				logger.error("assemblyClass Loader = " + classLoader);
				logger.error("This class Loader = " + this.getClass().getClassLoader());
				try {
					// We are trying to explicity load the classes into the assembly
					// classloader for catching the any in exception in logs
					classLoader.loadClass("com.jnbridge.jnbcore.DotNetObjectBase"); 
					logger.error("DotNetObject base got loaded by assembly classloader");
				}
				catch ( Throwable e1 ) {
					logger.error("DotNetObjectbase can not be loaded " + e1.getMessage(), e1);
				}
				logger.error(t);
			}
			throw t;
		} finally {
			//Restore the classloader set above.
			thread.setContextClassLoader(oldLoader);
		}
	}

	
	private TreeSet getAssemblySet ( String assemblyPath ) {
		// Validate the assembly paths and return a Set containing the sorted absolute path.
		// If the assembly path "string" is null or empty, then return in an empty Set. If an assembly
		// file is not specified as an absolute file, then have it picked up from the DotNet service
		// output directory. If the assembly is not found, then an exception (file not found) is thrown.
		
		if ( assemblyPath != null && assemblyPath.length() != 0 ) {
				// Ordered by absolute path, so a file listed twice is kept once and the token
				// order does not matter.
				TreeSet set = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					File file1 = (File)o1;
					File file2 = (File)o2;
					return file1.getAbsolutePath().compareTo( file2.getAbsolutePath() );
				}
			});

			// Comma or semicolon separates paths. Empty pieces, as in "a.dll;;b.dll", are skipped.
			StringTokenizer tokenizer = new StringTokenizer ( assemblyPath, ",;" );
			while ( tokenizer.hasMoreTokens() ) {
				String assembly = tokenizer.nextToken();
				File file = new File (assembly);
				if ( !file.isAbsolute() )
					file = new File(ServiceFactory.getDotNetService().getOutputDir(), 
							assembly);
				// The first missing file aborts the whole call, so no Assembly is built or cached
				// for it.
				if ( !file.exists() )
					throw new AssemblyNotFoundException(file.getAbsolutePath());
				try {
					// Canonical paths make different spellings of one file the same key. If
					// canonicalizing fails, the absolute path is used.
					set.add (file.getCanonicalFile());
				}
				catch ( IOException e ) {
					set.add (file.getAbsoluteFile());
				}
			}
			return set;
		}
		return emptySet; // the constant is explictly used to prevent the temptation to create TreeSet with each call
	
	}

    static Class stringClass;
	/**
	 * A missing core class becomes NoClassDefFoundError, as in CFDotNetTranslator.
	 */
	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
