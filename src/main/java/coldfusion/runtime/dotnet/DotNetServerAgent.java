/*
 * Registers .NET-side servers with the bridge under a name built from protocol, host, port and SSL
 * flag, and makes one of them the current server. setCurrent derives the name, registering the
 * server the first time that name is seen; the very first registration also calls DotNetSide.init.
 * serverSet and initialized are shared static state guarded by serverSet's lock.
 */
package coldfusion.runtime.dotnet;

import com.jnbridge.jnbcore.DotNetSide;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class DotNetServerAgent {
	private static final Set serverSet = Collections.synchronizedSet(new HashSet());
	private static boolean initialized = false;
	
	public static void setCurrent(String host, String port, String protocol, boolean secure) {
		String serverName = getDotNetServerName(host, port, protocol, secure);
		DotNetSide.setServer(serverName, false);
	}

	/**
	 * Example: "tcp", "localhost", "6086", false gives "tcp_localhost_6086_false", upper-cased to
	 * "TCP_LOCALHOST_6086_FALSE", so hosts differing only in case share one entry.
	 */
	private static String getDotNetServerName(String host, String port, String protocol, boolean secure) {
		String servername = new StringBuffer().append(protocol)
		                                      .append("_")
											  .append(host)
											  .append("_")
											  .append(port)
											  .append("_")
											  .append(secure).toString();

		servername = servername.toUpperCase();
	
		// Lock-free fast path for names already registered.
		if (serverSet.contains(servername)) {
		    return servername;
		}
		
		synchronized (serverSet) {
			// Checked again under the lock so two threads can't both register the same name;
			// initialized is only read and written inside this block.
			if (!serverSet.contains(servername)) {					  
				Properties props = new Properties();
				
				props.setProperty("dotNetSide.serverType", protocol);
				props.setProperty("dotNetSide.host", host);
				props.setProperty("dotNetSide.port", port);
				props.setProperty("useSSL", ""+secure);

				if (!initialized) {
					DotNetSide.init(props); 
					initialized = true;
				}
				DotNetSide.addServer(servername, props);
				serverSet.add(servername);
			}
		}
		
		return servername;
		
	}
}
