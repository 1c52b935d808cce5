/*
 * Builds command lines for the jnbproxy.exe tool and runs it as a child process, either to
 * generate a proxy jar for .NET classes or to list the supporting classes one class depends on.
 * Overloads that take a list of assembly files join them into a semicolon-separated path, and when
 * a manifest reader is set they widen that path with each assembly's referenced assemblies.
 * getCommandList assembles the shared options, and each caller appends its class selection before
 * handing the array to Runtime.exec. During generation both output pipes are drained on background
 * threads. Listing parses stdout on the calling thread and can filter out names found in the
 * static coreSystemClasses set.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides API and functionality for generating Java Proxies to access .NET Assemblies. 
 *
 */
public class ProxyGenerator {

	/**
	 * Absolute path of jnbproxy.exe inside the bin directory given to the constructor. It is
	 * always the first element of every command array.
	 */
	private String jnbProxy;
	private String port;
	private String protocol;
	/**
	 * Static, so one set is shared by every instance and the last call to setCoreSystemClasses
	 * wins. It is read only when a listing excludes core classes.
	 */
	private static Set coreSystemClasses;
	/**
	 * Evaluated once, from os.name, when the class loads. Every generation and listing path throws
	 * UnsupportedOperationException when it is false.
	 */
	private static final boolean isWindows = System.getProperty("os.name")
			.toUpperCase().startsWith("WINDOWS");
	private static Logger logger = CFLogs.DOTNET_LOG;
	/**
	 * Optional. When it is null, getAssemblyPath only joins the given files and makes no manifest
	 * lookups.
	 */
	private AssemblyManifestReader manifestReader;

	public ProxyGenerator(File jnbProBinDir, String port, String protocol) {
		this.jnbProxy = new File(jnbProBinDir, "jnbproxy.exe").getAbsolutePath();
		this.port = port;
		this.protocol = protocol;
	}
	
	/** This method is used to set core system classes, which should be excluded
	 * from the dependency lists 
	 */
	void setCoreSystemClasses(Set classSet) {
		coreSystemClasses = classSet;
	}

	public void setAssemblyManifestReader(AssemblyManifestReader assemblyManifestReader) {
		this.manifestReader = assemblyManifestReader;
	}

	/**
	 * The assembly path, including any manifest lookups, is resolved here before the delegated
	 * overload checks for Windows.
	 */
	public void generateProxy(String className, List assemblies, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
		String assemblyPath = getAssemblyPath(assemblies);
		generateProxy(className, assemblyPath, proxyList, outputJar, includeSupportingClasses);
	}
	
	
	public void generateProxy(String className, String assemblyPath, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
		if (!isWindows) {
			throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
		}
		String[] commandArray = getProxyGenCommandArray(className, assemblyPath, proxyList, outputJar, includeSupportingClasses);
		executeProxyGen(commandArray);
	}
	
	public void generateProxy(Set classes, List assemblies, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
		if (!isWindows) {
			throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
		}
		String assemblyPath = getAssemblyPath(assemblies);
		String[] commandArray = getProxyGenCommandArray(classes, assemblyPath, proxyList, outputJar, includeSupportingClasses);
		executeProxyGen(commandArray);
	}
	
	public void generateProxy(File classListFile, String assemblyPath,
			List proxyList, File outputJar, boolean includeSupportingClasses)
			throws ProxyGenerationException {
		if (!isWindows) {
			throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
		}
		List cmdList = getCommandList(assemblyPath, proxyList, outputJar, includeSupportingClasses);
		// The class list file is passed with /f after the common options, in place of individual
		// class names.
		cmdList.add("/f");
		cmdList.add(classListFile.getAbsolutePath());
		String[] commandArray = (String[]) cmdList.toArray(new String[cmdList.size()]);
		executeProxyGen(commandArray);
	}

	private void executeProxyGen(String[] commandArray) throws ProxyGenerationException {
		Runtime runtime = Runtime.getRuntime();
		int exitValue;
		try {
			Process p = runtime.exec(commandArray);
			// Both pipes must be drained while the child runs so that it does not stall on a full
			// buffer and waitFor can return.
			consumeStreams(p);
			p.waitFor();
			exitValue = p.exitValue();
		} catch (Throwable e) {
			logger.error("Error while generating the proxy jar : ", e);
			StringBuffer buff = new StringBuffer();
			for (int i=0;i<commandArray.length;i++) {
				buff.append(commandArray[i]).append(" ");
			}
			logger.error(new StringBuffer().append("Command to generate proxy was ").append(buff.toString()).toString());
			throw new ProxyGenerationException(e);
		}
		// A non-zero exit raises an exception with no cause. Only exit code zero returns normally.
		if (exitValue != 0) {
			throw new ProxyGenerationException();
		}

	}
	
	public Set getDependentClasses(String className, List assemblies, boolean includeCoreClasses) throws ProxyGenerationException {
		return getDependentClasses(className, getAssemblyPath(assemblies), includeCoreClasses);
	}
	
	/**
	 * Runs jnbproxy with /ls. Class names are parsed from stdout on the calling thread, and stderr
	 * is logged on its own thread.
	 */
	public Set getDependentClasses(final String className, String assemblyPath, boolean includeCoreClasses) throws ProxyGenerationException {
		if (!isWindows) {
			throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
		}
		
		Runtime runtime = Runtime.getRuntime();
		String[] commandArray = getListCommandArray(className, assemblyPath);
		try {
			Process p = runtime.exec(commandArray);
			final Set classSet = new HashSet();
			// stderr is drained on its own thread, while stdout is read to end-of-stream before
			// waitFor, so the set is complete when it is returned.
			consumeStream(p.getErrorStream(), true);
			readClasses(p.getInputStream(), classSet, includeCoreClasses);
			p.waitFor();
			return classSet;
		} catch (Throwable e) {
			logger.error(new StringBuffer().append("Error occurred in generating the dependent class list ").append(Arrays.asList(commandArray)).toString(), e);
			StringBuffer buff = new StringBuffer();
			for (int i=0;i<commandArray.length;i++) {
				buff.append(commandArray[i]).append(" ");
			}
			logger.error(new StringBuffer().append("Command to generate proxy was ").append(buff.toString()).toString());
			throw new ProxyGenerationException(e);
		}
	}

	private void readClasses(final InputStream in, final Set classSet, final boolean includeCoreClasses) {
		// run is called directly rather than on a new thread, so parsing finishes before
		// readClasses returns.
		new Runnable() {
			
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String className;
					boolean listStarted = false;
					// Lines up to and including the header are skipped, and each later line is
					// taken as one class name. For example, output "...", "List of supporting
					// classes:", "System.Object", "My.Foo" with core set {System.Object} and
					// includeCoreClasses false yields {My.Foo}.
					while ((className = reader.readLine()) != null) {
						if (listStarted) {
							if (includeCoreClasses) {
								classSet.add(className);
							} else {
								if (coreSystemClasses != null && coreSystemClasses.contains(className) == false) {
									classSet.add(className);
								}
							}
						} else if (className.startsWith("List of supporting classes")) {
							listStarted = true;
						}
					}
				} catch (IOException e) {
				} finally {
					try {reader.close();} catch (IOException e1) {}
				}
			}
		}.run();
	}

	private void consumeStreams(Process p) {
		// stdout is read and discarded, and stderr is logged at error level.
		consumeStream(p.getInputStream(), false);
		consumeStream(p.getErrorStream(), true);
	}
	
	

	private void consumeStream(final InputStream in, final boolean log) {
		new Thread(new Runnable() {
			
			public void run() {
				// Output is read in 512-byte chunks and each chunk is logged as its own message,
				// decoded with the platform charset, so one line may be split across log entries.
				byte[] buff = new byte[512];
				int read;
				try {
					while ((read = in.read(buff)) != -1) {
						if (log) {
							logger.error(new String(buff,0,read));
						}
					}
				} catch (IOException e) {
				} finally {
					try {in.close();} catch (IOException e) {}
				}
			}
		}).start();
	}

	
	
	private String[] getListCommandArray(String className, String assemblyPath) {
		// With no proxy list and no output jar, getCommandList adds no /d, /n or /proxiespath
		// options, and passing true leaves out /ns.
		List cmdList = getCommandList(assemblyPath, null, null, true);
		cmdList.add("/ls");
		cmdList.add(className);
		return (String[]) cmdList.toArray(new String[cmdList.size()]);
	}

	private String[] getProxyGenCommandArray(String className, String assemblyPath, List proxyList, File outputJar, boolean includeSupportingClasses) {
		List cmdList = getCommandList(assemblyPath, proxyList, outputJar, includeSupportingClasses);
		cmdList.add(className);
		return (String[]) cmdList.toArray(new String[cmdList.size()]);
	}
	
	private String[] getProxyGenCommandArray(Set classes, String assemblyPath, List proxyList, File outputJar, boolean includeSupportingClasses) {
		List cmdList = getCommandList(assemblyPath, proxyList, outputJar, includeSupportingClasses);
		// Class names are appended in the set's iteration order.
		cmdList.addAll(classes);
		return (String[]) cmdList.toArray(new String[cmdList.size()]);
	}

	/**
	 * Options are added in a fixed order: executable, optional /al path, /host localhost, either
	 * the output directory and name or /ls, optional /ns, optional /proxiespath, then the fixed
	 * tail carrying the port and protocol.
	 */
	private List getCommandList(String assemblyPath, List proxyList,
			File outputJar, boolean includeSupportingClasses) {
		List cmdList = new ArrayList();
		cmdList.add(this.jnbProxy);
		if ((assemblyPath != null) && (assemblyPath.length() > 0)) {
			cmdList.add("/al");
			cmdList.add(assemblyPath);
		}
		cmdList.add("/host");
		cmdList.add("localhost");
		if (outputJar != null) {
			cmdList.add("/d");
			cmdList.add(outputJar.getParent());
			cmdList.add("/n");
			String name = outputJar.getName();
			// Only the last extension is removed. For example, C:\out\Lib.Proxy.jar gives /d
			// C:\out /n Lib.Proxy, and a name without a dot is kept whole.
			int indexOfDot = name.lastIndexOf('.');
			if (indexOfDot != -1) {
				name = name.substring(0, indexOfDot);
			}
			cmdList.add(name);
		} else {
			cmdList.add("/ls");
		}
		if (!includeSupportingClasses) {
			cmdList.add("/ns");
		}
		String proxiesPath = expandList(proxyList);
		if (proxiesPath != null) {
			cmdList.add("/proxiespath");
			cmdList.add(proxiesPath);
		}
		cmdList.add("/nj");
		cmdList.add("/pd");
		cmdList.add("j2n");
		cmdList.add("/port");
		cmdList.add(this.port);
		cmdList.add("/pro");
		// "http" in any letter case maps to "h", and every other protocol value maps to "b".
		String protocolStr = this.protocol.equalsIgnoreCase("http") ? "h" : "b";
		cmdList.add(protocolStr);
		cmdList.add("/cf");
		
		return cmdList;
	}

	private String expandList(List list) {
		// Returns null for a null or empty list, which getCommandList treats as no option.
		// Elements must be File objects. For example, [C:\a\A.dll, C:\b\B.dll] becomes
		// "C:\a\A.dll;C:\b\B.dll".
		if ((list == null) || (list.isEmpty())) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String semicolon = "";
		for (int i = 0; i < list.size(); i++) {
			File file = (File) list.get(i);
			sb.append(semicolon).append(file.getAbsolutePath());
			semicolon = ";";
		}
		return sb.toString();
	}

	private String getAssemblyPath(List assemblies) {
		String assemblyPath = expandList(assemblies);

		if (this.manifestReader == null) {
			return assemblyPath;
		}

		Set referencedSet = new HashSet();
		DotNetService dotNetService = ServiceFactory.getDotNetService();
		// Points the current server agent at localhost, using the .NET service's local port
		// (turned into a string) and protocol, before any manifest is read.
		DotNetServerAgent.setCurrent("localhost", new StringBuffer().append(
				"").append(dotNetService.getLocalDotnetPort()).toString(),
				dotNetService.getProtocol(), false);

		for (int i = 0; i < assemblies.size(); i++) {
			File file = (File) assemblies.get(i);

			String[] references = this.manifestReader
					.getReferencedAssemblies(file.getAbsolutePath());
			for (int j = 0; j < references.length; j++) {
				String reference = references[j];
				// The HashSet drops duplicate references across assemblies, so each name is
				// appended once, in no defined order.
				referencedSet.add(reference);
			}
		}

		// If no assembly reports a reference, the plain joined path is returned.
		if (referencedSet.size() == 0) {
			return assemblyPath;
		}

		// Each reference is appended after a ";" exactly as the reader returned it. For example,
		// "C:\a\A.dll" with reference R becomes "C:\a\A.dll;R".
		StringBuffer sb = new StringBuffer(assemblyPath);
		String semicolon = ";";
		Iterator iterator = referencedSet.iterator();
		while (iterator.hasNext()) {
			String file = (String) iterator.next();
			sb.append(semicolon).append(file);
		}
		return sb.toString();
	}
}
