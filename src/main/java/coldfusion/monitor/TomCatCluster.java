/*
 * Builds a description of each cluster listed in the local config directory, with every member's
 * host, port and id, and writes at most one of them to the search index as an upsert document. The
 * local instance's name, port and HTTPS flag come from the process-server reader. A cluster id is
 * set only when a local, non-remote member matches that name and port. After one cluster has been
 * indexed and set on the shared configuration, the loop stops. The returned map holds the instance
 * name, port, cluster id (null when no match) and the https flag, all as strings.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.es.Cluster;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import com.adobe.coldfusion.entman.ClusterManager;
import com.adobe.coldfusion.entman.ProcessServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TomCatCluster {

	private static Logger logger = CFLogs.MONITOR_LOG;

	public static Map<String, String> updateClusterData() {
		String hostName = Configuration.INSTANCE.getServerHostName();
		logger.debug("Host name being used while updating cluster data " + hostName);
		String instanceName = Configuration.INSTANCE.findInstanceName();
		String instancePort = null;
		String clusterId = null;
		boolean httpsEnabled = false;
		boolean clusterUpdated = false;
		Map<String, String> instanceData = new HashMap<>();
		// The config directory is a sibling of the runtime root, e.g. root /opt/cf/cfusion gives
		// /opt/cf/cfusion/../config. Both readers must point at it before any port or server
		// lookup.
		String configDir = ServiceFactory.getRuntimeService().getRootDir() + File.separator + ".." +
				File.separator + "config";
		ClusterManager cm = new ClusterManager();
		ProcessServer ps = new ProcessServer();
		cm.setConfigDir(configDir);
		ps.setConfigDir(configDir);
		instancePort = ps.getServerPort(instanceName);
		httpsEnabled = ps.isHttpsEnabled(instanceName);

		for (String cluster : cm.getClusters()) {
			// Once a cluster has been written, later clusters are neither built nor indexed.
			if (clusterUpdated)
				break;
			logger.debug("Cluster name :" + cluster);
			Cluster cs = new Cluster();
			cs.setName(cluster);
			cs.setHost(hostName);
			List<Cluster.Instance> ls = new ArrayList<>();
			for (String server : cm.getServers(cluster)) {
				Cluster.Instance ins = new Cluster.Instance();
				ins.setName(server);
				if (ps.isServerRemote(server)) {
					Map<String, String> remoteInstance = ps.listRemoteServer(server);
					ins.setIsRemote(true);
					ins.setHost(remoteInstance.get("host"));
					// Integer.parseInt throws NumberFormatException when the remote entry has no
					// httpport or a non-numeric one, and that ends the whole update.
					int remotePort = Integer.parseInt(remoteInstance.get("httpport"));
					ins.setPort(remotePort);
					// Only the text before the first underscore is kept as the name, e.g. server
					// node1_h2 on host h2 with port 8500 becomes name node1 and id h2:node1:8500.
					String serverName  = server.split("_")[0];
					ins.setName(serverName);
					ins.setInstanceId(remoteInstance.get("host") + ":" + serverName + ":" + remotePort);
				} else {
					String port = ps.getServerPort(server);
					if (port != null && port.length() > 0) {
						ins.setPort(Integer.parseInt(port));
						// The id is claimed only once, by the first cluster that lists this
						// instance under its own name and port.
						if (clusterId == null && server.equals(instanceName) && instancePort.equals(port)) {
							clusterId = hostName + ":" + cluster;
						}
					}
					ins.setHost(hostName);
					ins.setIsRemote(false);
					// When the port lookup returns null or empty, no port is set and the id ends
					// in that raw value.
					ins.setInstanceId(hostName+":" + server + ":" + port);
				}
				ls.add(ins);
			}
			cs.setClusterId(hostName + ":" + cluster);
			cs.setInstances(ls);
			Struct docCluster = new Struct();
			docCluster.put("doc", cs);
			docCluster.put("doc_as_upsert", true);
			// Indexing needs a ready client and a cluster id. With doc_as_upsert, the _update
			// endpoint creates the document when it does not exist yet.
			if(ElasticSearchClient.INSTANCE.isInitialized() && clusterId != null){
				Configuration.INSTANCE.setClusterObj(cs);
				ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(docCluster),
						"/misc_data/cluster_config_data/" + hostName + ":" + cluster + "/_update");
				clusterUpdated = true;
			}
		}
		instanceData.put("instanceName", instanceName);
		instanceData.put("instancePort", instancePort);
		instanceData.put("clusterId", clusterId);
		if(httpsEnabled)
			instanceData.put("https", "true");
		else
			instanceData.put("https", "false");
		logger.trace("Instance name and port :" + instanceName + instancePort + "and clusterid " + clusterId);
		return instanceData;
	}
}
