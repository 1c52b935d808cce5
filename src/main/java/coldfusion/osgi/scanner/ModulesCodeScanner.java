/*
 * Works out which optional server modules an installation uses, by walking the .cfm and .cfc files
 * under a path and by reading five WDDX config files from the runtime lib directory. scan runs
 * each config reader on its own thread and walks the code on the calling thread, with all of them
 * adding names to one shared set. It joins every thread before returning the set. The code walk
 * needs the translator built first and dummy FusionContexts made current, and scanCode puts the
 * caller's context back afterwards. An exception on the calling thread, including an interrupted
 * join, is logged and makes scan return null.
 */
package coldfusion.osgi.scanner;

import coldfusion.compiler.ASTstart;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.WddxDeserializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.InputSource;

public class ModulesCodeScanner {

	/**
	 * Built by createNeoTranslator for each scan and then used for every file. If construction
	 * throws IOException the field keeps its earlier value (null on a first scan), and each file's
	 * translate call then fails and is logged in walkThroughNode.
	 */
	private NeoTranslator translator = null;

	public Set<String> scan(final String path) {
		try {
			// The set is synchronized because six threads add to it at once. Being a set, it drops
			// duplicates: sequelink and msaccess datasources both yield "odbc", which is stored
			// once.
			final Set<String> modules = Collections.synchronizedSet(new HashSet<String>());
			@SuppressWarnings("unchecked")
			Thread scanDatabasesThread = new Thread() {
 
				@Override
				public void run() {
					scanDatabases(modules);
				}
			};
			@SuppressWarnings("unchecked")
			Thread scanSessionStorageThread = new Thread() {
 
				@Override
				public void run() {
					scanSessionStorage(modules);
				}
			};	
			@SuppressWarnings("unchecked")
			Thread scanDebuggerThread = new Thread() {
 
				@Override
				public void run() {
					scanDebugger(modules);
				}
			};

			@SuppressWarnings("unchecked")
			Thread scanAxisThread = new Thread() {
 
				@Override
				public void run() {
					scanAxis(modules);
				}
			};
			@SuppressWarnings("unchecked")
			Thread scanCloudThread = new Thread() {
 
				@Override
				public void run() {
					scanCloud(modules);
				}
			};
			// The config readers are started before scanCode so that they run while the directory
			// walk is in progress.
			scanDatabasesThread.start();
			scanSessionStorageThread.start();
			scanDebuggerThread .start();
			scanAxisThread.start();
			scanCloudThread.start();
			scanCode(path, modules);
			// Each join waits for its reader to finish, so every addition is visible in the set
			// before it is returned.
			scanDatabasesThread.join();
			scanSessionStorageThread.join();
			scanDebuggerThread .join();
			scanAxisThread.join();
			scanCloudThread.join();
			return modules;
		} catch(Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
		return null;
	}

	private void scanCode(String path, Set<String> modules) {
		// The translator has to exist before the walk starts, because every file is translated
		// with it.
		// the walk makes dummy contexts current on this (server) thread: the caller's comes back after
		FusionContext callerContext = FusionContext.getCurrent();
		try {
			createNeoTranslator(path);
			JJTreeVisitor validator = new ModulesCodeScannerValidator(modules);
			_scanCode(path, validator);
		} finally {
			FusionContext.setCurrent(callerContext);
		}
	}

	/**
	 * Keys are lowercase because scanDatabases lowercases each DRIVER value before the lookup. For
	 * example, "MSSQLServer" becomes "mssqlserver", which maps to "sqlserver". Drivers with no key
	 * add nothing.
	 */
	public static Map<String, String> dbModules = new HashMap<String, String>();
	
	static {
		dbModules.put("mysql_dd", "mysql");
		dbModules.put("db2", "db2");
		dbModules.put("sybase", "sybase");
		dbModules.put("sequelink", "odbc");
		dbModules.put("oracle", "oracle");
		dbModules.put("derby", "derby");
		dbModules.put("mssqlserver", "sqlserver");
		dbModules.put("postgresql", "postgresql");
		dbModules.put("msaccess", "odbc");
		dbModules.put("apache derby embedded", "derby");
	}

	/**
	 * Element 0 of the deserialized Vector is a ConfigMap of datasources, each a ConfigMap with a
	 * DRIVER string. If the file is missing, the error is logged and nothing is added. An
	 * exception on any entry ends the loop, and matches found before it stay in the set.
	 */
	private void scanDatabases(Set<String> modules) {
		String file = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-datasource.xml";
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = null;
		try {
			source = new InputSource(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			CFLogs.SERVER_LOG.error(e);
			return;
		}
		try {
			Vector v = (Vector) deserializer.deserialize(source);
			ConfigMap map = (ConfigMap) v.elementAt(0);
			Enumeration elements = map.elements();
			while(elements.hasMoreElements()) {
				ConfigMap element = (ConfigMap) elements.nextElement();
				String driver = ((String) element.get("DRIVER")).toLowerCase();
				if (dbModules.containsKey(driver)) {
					modules.add(dbModules.get(driver));
				}
			}
		} catch(Exception e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			closeSource(source);
		}

	}

	/**
	 * Unlike the other readers, this one expects the top level to be a ConfigMap rather than a
	 * Vector. Each entry may be a ConfigMap or a Struct, and its lowercased serviceName is looked
	 * up in the validator's cloudModules table. It catches Throwable, not only Exception.
	 */
	private void scanCloud(Set<String> modules) {
		String file = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-cloud-config.xml";
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = null;
		try {
			source = new InputSource(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			CFLogs.SERVER_LOG.error(e);
			return;
		}
		try {
			ConfigMap map = (ConfigMap) deserializer.deserialize(source);
			if (null != map) {
				Enumeration elements = map.elements();
				if (null != elements) {
					while(elements.hasMoreElements()) {
						Object elem = elements.nextElement();
						String driver = "";
						if (elem instanceof ConfigMap) {
							ConfigMap element = (ConfigMap) elem;
							driver = ((String) element.get("serviceName")).toLowerCase();
						} else if (elem instanceof coldfusion.runtime.Struct) {
							Struct element = (Struct) elem;
							driver = ((String) element.get("serviceName")).toLowerCase();
						}
						if (ModulesCodeScannerValidator.cloudModules.containsKey(driver)) {
							modules.add(ModulesCodeScannerValidator.cloudModules.get(driver));
						}
					}
				}
			}
		} catch(Throwable e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			closeSource(source);
		}

	}

	/**
	 * Reads the ConfigMap at index 15 of the deserialized Vector. Only a sessionStorage value
	 * equal to "redis", in any case, adds "redissessionstorage".
	 */
	private void scanSessionStorage(Set<String> modules) {
		String file = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-runtime.xml";
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = null;
		try {
			source = new InputSource(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			CFLogs.SERVER_LOG.error(e);
			return;
		}
		try {
			Vector v = (Vector) deserializer.deserialize(source);
			ConfigMap map = (ConfigMap) v.elementAt(15);
			String storage = ((String) map.get("sessionStorage")).toLowerCase();
			if (storage.equals("redis")) {
				modules.add("redissessionstorage");
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			closeSource(source);
		}
	}


	/**
	 * If robust_enabled is absent, unboxing the null Boolean throws a NullPointerException, which
	 * is logged, and "debugger" is not added.
	 */
	private void scanDebugger(Set<String> modules) {
		String file = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-debug.xml";
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = null;
		try {
			source = new InputSource(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			CFLogs.SERVER_LOG.error(e);
			return;
		}
		try {
			Vector v = (Vector) deserializer.deserialize(source);
			ConfigMap map = (ConfigMap) v.elementAt(0);
			Boolean robust = (Boolean) map.get("robust_enabled");
			if(robust) {
				modules.add("debugger");
			}
		} catch(Exception e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			closeSource(source);
		}
	}

	/**
	 * Any entry at all in the first map adds "axis". An empty map adds nothing.
	 */
	private void scanAxis(Set<String> modules) {
		String file = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "neo-xmlrpc.xml";
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = null;
		try {
			source = new InputSource(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			CFLogs.SERVER_LOG.error(e);
			return;
		}
		try {
			Vector v = (Vector) deserializer.deserialize(source);
			ConfigMap map = (ConfigMap) v.elementAt(0);
			if (map.size() > 0) {
				modules.add("axis");
			}
		} catch(Exception e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			closeSource(source);
		}
	}

	/**
	 * Closes the FileReader wrapped by the InputSource. Callers reach this only after the reader
	 * was opened, so source is not null here.
	 */
	private static void closeSource(InputSource source) {
		try {
			source.getCharacterStream().close();
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * Recurses depth first. The suffix test is on "cfm" or "cfc" without a dot and ignores case. A
	 * path that is neither a file nor a listable directory makes listFiles return null, and that
	 * branch stops there.
	 */
	private void _scanCode(String path, JJTreeVisitor validator) {
		if(new File(path).isFile()) {
			if(path.toLowerCase().endsWith("cfm") || path.toLowerCase().endsWith("cfc")) {
				CFLogs.SERVER_LOG.info("Scanning : "  + path);
				walkThroughNode(new File(path), validator);
			}
		} else {
			File [] paths = new File(path).listFiles();
			if (paths == null) {
				return;
			}
			for(File ipath : paths) {
				_scanCode(ipath.getAbsolutePath(), validator);
			}
		}
	}

	/**
	 * The dummy context must be current before the translator is created, because the translator
	 * is built from that context's application.
	 */
	private void createNeoTranslator(String path) {
		FusionContext fusionContext = SecurityAnalyzerUtils.getDummyFusionContext(path);
		FusionContext.setCurrent(fusionContext);
		try {
			translator = new NeoTranslator(fusionContext.application);
		} catch(IOException e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * Each file gets a fresh dummy context for its own path before translation. The validator
	 * visits the resulting tree and records modules into the set. Throwable is caught so that one
	 * unparsable file is logged and the walk moves on to the rest.
	 */
	private void walkThroughNode(File filepath, JJTreeVisitor validator) {
		ASTstart root = null;
		try {
			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));
			root = translator.translateToASTNode(filepath.getAbsolutePath());
			root.accept(validator);
		} catch(Throwable e) {
			CFLogs.SERVER_LOG.error("Could not parse file : " + filepath.getAbsolutePath());
			CFLogs.SERVER_LOG.error(e);
		}
	}
}
