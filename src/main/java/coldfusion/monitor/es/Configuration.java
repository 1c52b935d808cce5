/*
 * Keeps the monitoring state for one server instance as a JVM-wide enum singleton. This state
 * covers the instance's identity (host, instance name, port, cluster, group and instance ids), its
 * settings read from the Elasticsearch configuration indices, and caches of the applications,
 * databases and sites already recorded in misc_data. getConfigId chooses the cluster id first,
 * then the group id, then the instance id, and that value is the suffix of every settings lookup
 * and misc_data document id, so identity must be set before settings or lists are used. Profiling
 * runs in this order: startProfiling, then setListToProfile, then validateUrlForProfiling per
 * request, then stopProfiling.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.GenericSettings;
import coldfusion.monitor.MonitorSettings;
import coldfusion.monitor.alert.AlertConfig;
import coldfusion.monitor.alert.CustomAlertManager;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFDataSource;

import com.google.common.net.UrlEscapers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A single-element enum, so INSTANCE is the one shared configuration, built once on first access.
 */
public enum Configuration {
	INSTANCE;

	private List<AlertConfig> alertConfig;
	private GenericSettings genSettings;
	private MonitorSettings mntrSettings;
	private boolean codeProfilerOn;
	private boolean isSettingLoaded;
	private boolean memoryProfilerOn;
	private Set<String> listToProfile;
	private String profileId, profilingLevel;
	private String instanceId;
	private String hostName;
	private String instanceName;
	private String displayName;
	private String instancePort;
	private String clusterId;
	private String serverIPAddress;
	/**
	 * Holds a comma-separated list of cluster names built by setClusters, and stays null until the
	 * first call.
	 */
	private StringBuilder clusters;
	private String groupId;
	private String groupName;
	/**
	 * Keys here are "<app>_<configId>", while applications holds the bare names; updateAppList
	 * creates both sets together.
	 */
	private Set<String> appList;
	private Set<String> applications;
	/**
	 * Holds "<db>_<configId>" keys, added only after Elasticsearch accepted the document.
	 */
	private Set<String> dbList;
	private Set<String> siteList;
	private CodeProfilingRecord codeProfilingRecord = null;
	private String PMTDashboardUrl;
	private Cluster clusterObj;
	/**
	 * Created lazily by getDataSourcesMap, this maps a datasource name to a Struct with host,
	 * port, vendor and db_server_name.
	 */
	private Map<String, Struct> dataSources = null;
	private boolean esHealthy = true;
	/**
	 * Maps a URL path to the query-parameter maps that qualify it for profiling; a null list means
	 * any request to that path qualifies.
	 */
	private Map<String, List<Map<String, String>>> urlsToBeProfiled = null;
	private String uuid;
	private boolean httpsEnabled;

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	public void setHttpsEnabled(boolean httpsEnabled) {
		this.httpsEnabled = httpsEnabled;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isEsHealthy() {
		return esHealthy;
	}

	public void setEsHealthy(boolean esHealthy) {
		this.esHealthy = esHealthy;
	}

	public Cluster getClusterObj() {		
		return clusterObj;
	}

	public void setClusterObj(Cluster clusterObj) {		
		this.clusterObj = clusterObj;
	}

	private Logger logger = CFLogs.MONITOR_LOG;

	/**
	 * Resolves the local IP once; on failure it stays empty, so ids built later from it start with
	 * ":".
	 */
	private Configuration() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			serverIPAddress = localHost.getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn("Monitoring Service: Unable to determine the IP address of the server.", e);
			serverIPAddress = "";
		}
	}
	
	public boolean checkIfDBExists(String db){
		if(dbList == null){
			return false;
		}else{
			// Both the key under the current config id and a cached datasource entry are required;
			// for db "orders" and config id "c1" the key is "orders_c1", so a db recorded under an
			// earlier config id reads as absent.
			if(dbList.contains(db + Fields.UNDER_SCORE + getConfigId()) && getDataSourcesMap().containsKey(db)){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public boolean checkIfAppExists(String app){
		if(appList == null){
			return false;
		}else{
			if(appList.contains(app + Fields.UNDER_SCORE + getConfigId())){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public boolean checkIfSiteExists(String site){
		if(siteList == null){
			return false;
		}else{
			if(siteList.contains(site + Fields.UNDER_SCORE + getConfigId())){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Uses the _update endpoint with doc_as_upsert, so an existing document is merged or else
	 * created, and retry_on_conflict=5 retries version conflicts. The local sets change only on
	 * 200 or 201, so after a failed write checkIfAppExists stays false and a later call writes
	 * again.
	 */
	public void updateAppList(String app, boolean isRest) {
		Struct doc = new Struct();
		doc.put("app_name", app);
		doc.put("cluster_id", clusterId);
		doc.put("instance_id", instanceId);
		doc.put("group_id", groupId);
		doc.put("rest", isRest);

		Struct appJson = new Struct();
		appJson.put("doc", doc);
		appJson.put("doc_as_upsert", true);
		String urlES = "/misc_data/applications/" + app + Fields.UNDER_SCORE + getConfigId()
				+ "/_update?retry_on_conflict=5";
		String jsonDocument = JSONConverter.INSTANCE.toJson(appJson);
		int status = ElasticSearchClient.INSTANCE.indexDocument(jsonDocument, modifyURL(urlES));

		if (status != 200 && status != 201) {
			logger.error("Error updating application list with application name " + app + " status code " + status);
		} else {
			// This is the only place the applications set is created, alongside appList.
			if (appList == null) {
				appList = new HashSet<String>();
				applications = new HashSet<String>();
			}
			appList.add(app + Fields.UNDER_SCORE + getConfigId());
			applications.add(app);
		}
	}
	
	/**
	 * Guava's fragment escaper percent-encodes characters such as spaces (to %20) but keeps "/"
	 * and "?", so the path segments and the query string stay intact.
	 */
	private String modifyURL(String urlES) {
		return UrlEscapers.urlFragmentEscaper().escape(urlES);
	}

	/**
	 * Unlike applications, this indexes the whole document directly, first adding the host, port,
	 * vendor and server name from the datasource cache.
	 */
	public void updateDBList(String db) {
		Struct doc = new Struct();
		doc.put("db_name", db);
		doc.put("cluster_id", clusterId);
		doc.put("instance_id", instanceId);
		doc.put("group_id", groupId);
		updateDataSourceDetails(doc, db);

		int status = ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.INSTANCE.toJson(doc),
				modifyURL("/misc_data/databases/" + db + Fields.UNDER_SCORE + getConfigId()));

		if (status != 200 && status != 201) {
			logger.error("Error updating db list with db " + db + " status code " + status);
		} else {
			if (dbList == null) {
				dbList = new HashSet<String>();
			}
			dbList.add(db + Fields.UNDER_SCORE + getConfigId());
		}
	}

	/**
	 * Follows the same pattern as updateDBList: the key is cached only after a 200 or 201 status.
	 */
	public void updateSiteList(String site, String siteType) {
		Struct doc = new Struct();
		doc.put("site_name", site);
		doc.put("site_type", siteType);
		doc.put("cluster_id", clusterId);
		doc.put("instance_id", instanceId);
		doc.put("group_id", groupId);
		String siteURL = "/misc_data/sites/" + site + Fields.UNDER_SCORE + getConfigId();
		int status = ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.INSTANCE.toJson(doc), modifyURL(siteURL));

		if (status != 200 && status != 201) {
			logger.error("Error updating site list with site name " + site);
		} else {
			if (siteList == null) {
				siteList = new HashSet<String>();
			}
			siteList.add(site + Fields.UNDER_SCORE + getConfigId());
		}
	}

	public boolean isMonitoringEnabled() {
		// Needs both the stored monitoring flag and a healthy Elasticsearch; the no-arg getter
		// creates default settings when none are loaded.
		return getMonitorSettings().isMonitoringEnabled() && isEsHealthy();
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * Reloads every setting because, while clusterId is null, getConfigId now returns this group
	 * id.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
		initializeSettings();
	}

	public boolean isMemoryProfilerOn() {
		return memoryProfilerOn;
	}

	public void setMemoryProfilerOn(boolean memoryProfilerOn) {
		this.memoryProfilerOn = memoryProfilerOn;
	}

	public Set<String> getListToProfile() {
		return listToProfile;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getprofilingLevel() {
		return profilingLevel;
	}

	public GenericSettings getGenericSettings() {
		return genSettings;
	}

	/**
	 * Falls back lazily to a default MonitorSettings; the String overload reads from Elasticsearch
	 * instead.
	 */
	public MonitorSettings getMonitorSettings() {
		if (mntrSettings == null) {
			mntrSettings = new MonitorSettings();
		}
		return mntrSettings;
	}

	public boolean isCodeProfilerOn() {
		return codeProfilerOn;
	}

	public void startProfiling(String level, String profileId) {
		codeProfilerOn = true;
		this.profileId = profileId;
		profilingLevel = level;
		// Stamps the start time now and uses 0 as the stop time until stopProfiling sets it.
		codeProfilingRecord = new CodeProfilingRecord(profileId, level, System.currentTimeMillis(), 0, instanceId);
	}

	/**
	 * Clears the in-memory profiling state before indexing the finished record. Any failure in the
	 * indexing call is caught and logged, so callers continue.
	 */
	public void stopProfiling() {
		codeProfilerOn = false;
		profileId = null;
		profilingLevel = null;
		codeProfilingRecord.setStopTime(System.currentTimeMillis());
		urlsToBeProfiled = null;
		try {
			ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.INSTANCE.toJson(codeProfilingRecord), "/misc_data",
					"/profiling_history");
		} catch (Throwable th) {
			logger.error("Exception while pushing profiling history in DataSource ");
			th.printStackTrace();
		}
	}

	public String getClusters() {
		return clusters.toString();
	}

	/**
	 * The first call creates the builder; calls with "a" then "b" give "a,b".
	 */
	public void setClusters(String cluster) {
		if (clusters == null) {
			clusters = new StringBuilder();
			clusters.append(cluster);
		} else {
			clusters.append(",").append(cluster);
		}
	}

	/**
	 * Loads the monitor, generic and alert settings for the current config id, then has
	 * CustomAlertManager reload. isSettingLoaded becomes true only when monitor settings were
	 * returned, and nothing here resets it.
	 */
	public void initializeSettings() {
		String id = getConfigId(); 
		mntrSettings = getMonitorSettings(id);
		genSettings = getGenericSettings(id);
		alertConfig = getAlertSettings(id);
		CustomAlertManager.INSTANCE.load();
		if (mntrSettings != null) {
			isSettingLoaded = true;
		}
	}
	
	/**
	 * An empty name falls back to the local IP address, which ends up in hostName; if the lookup
	 * fails, hostName keeps its old value.
	 */
	public void setHostName(String name) {
		if (name.isEmpty()) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
				InetAddress localHost = InetAddress.getLocalHost();
                hostName = localHost.getHostAddress();
                hostName = hostName.trim();
			} catch (UnknownHostException ex) {
				logger.warn("Exception while fetching Host Name ", ex);
			}
		} else {
			// While hostName is still the "$HOSTNAME$" placeholder, the instance id is rebuilt
			// from the user-supplied name before hostName is replaced.
			if (Fields.DEFAULT_HOST_NAME.equals(hostName)) {
				setInstanceId(name + ":" + instanceName + ":" + instancePort);
			}
			hostName = name;
            hostName = name.trim();
			logger.trace("Host Name " + name + " has been provided by User ");
		}
	}
	
	public void findGroupId(){	
	}	

	/**
	 * With clusterId null, groupId "g1" and instanceId "h:cf:8500", this returns "g1".
	 */
	public String getConfigId() {
		if (clusterId != null) {
			return clusterId;
		} else if (groupId != null) {
			return groupId;
		} else {
			return instanceId;
		}
	}

	public List<AlertConfig> getAlertSettings(String id) {
		String baseUrl = "/configuration/alert_settings/";
		String json = null;
		// Uses the document stored for this id if indexExists reports it, else the shared
		// "default" document; the monitor and generic loaders follow the same rule.
		if (ElasticSearchClient.INSTANCE.indexExists(baseUrl + id)) {
			json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + id);
			logger.debug("Alert Settings retireved from Data Source: " + id);
		} else {
			json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + "default");
			logger.debug("Alert Settings retireved from Data Source: default");
		}
		return JSONConverter.INSTANCE.toAlertSettings(json);
	}

	public MonitorSettings getMonitorSettings(String id) {
		String json;
		String baseUrl = "/configuration/monitor_settings/";
		json = null;
		if (ElasticSearchClient.INSTANCE.indexExists(baseUrl + id)) {
			json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + id);
		} else {
			json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + "default");
		}
		return JSONConverter.INSTANCE.toMonitorSettings(json);
	}
	
	public GenericSettings getGenericSettings(String id) {
		GenericSettings genSettings = null;
		String baseUrl = "/configuration/generic_settings/";
		if (ElasticSearchClient.INSTANCE.indexExists(baseUrl + id)) {
			String json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + id);
			genSettings = JSONConverter.INSTANCE.toGenericObject(json);
		} else {
			String json = ElasticSearchClient.INSTANCE.getDocument(baseUrl + "default");
			genSettings = JSONConverter.INSTANCE.toGenericObject(json);
		}
		return genSettings;
	}

	public List<AlertConfig> getAlertConfig() {
		return alertConfig;
	}

	public boolean isSettingsLoaded() {
		return isSettingLoaded;
	}

	/**
	 * Locks the current settings object, then swaps in fresh settings. The scheduler is told only
	 * when old and new both exist and the non-request interval differs, for example 30 to 60.
	 */
	public void updateMonitorSettings(String id) {
		synchronized (mntrSettings) {
			MonitorSettings oldMonitorSetting = mntrSettings;
			mntrSettings = getMonitorSettings(id);
			if (mntrSettings != null) {
				isSettingLoaded = true;
			}
			if (mntrSettings != null && oldMonitorSetting != null && oldMonitorSetting.getNonRequestTaskInterval() != mntrSettings.getNonRequestTaskInterval()) {
				TaskScheduler.INSTANCE.changeScheduleInterval(mntrSettings.getNonRequestTaskInterval());
			}
		}
	}
	
	public void updateGenericSettings(String id) {
		// Replaces the generic settings, then tells CustomAlertManager to reread its general
		// settings from them.
		synchronized (genSettings) {
			genSettings = getGenericSettings(id);
			CustomAlertManager.INSTANCE.loadGeneralSettings();
		}
	}

	/**
	 * Reloads the alert list for this id and passes settingType through so CustomAlertManager can
	 * reload the matching configurations.
	 */
	public void updateAlertSettings(String id, String settingType) {
		alertConfig = getAlertSettings(id);
		CustomAlertManager.INSTANCE.loadAlertConfigs(settingType);
	}

	/**
	 * Clears settings and the dashboard URL only; identity, the static lists and isSettingLoaded
	 * are left as they are.
	 */
	public void reset() {
		genSettings = null;
		mntrSettings = null;
		alertConfig = null;
		PMTDashboardUrl = null;
		CustomAlertManager.INSTANCE.reset();
	}
	
	/**
	 * Dispatches on the level given to startProfiling: "URL" adds entries to the URL map,
	 * "APPLICATION" replaces the set, and any other level ignores the input.
	 */
	public void setListToProfile(String[] urlsOrApps) {
		if ("URL".equals(profilingLevel)) {
			storeInMemoryUrlProfilingList(urlsOrApps);
		} else if ("APPLICATION".equals(profilingLevel)) {
			listToProfile = Arrays.stream(urlsOrApps).collect(Collectors.toCollection(HashSet::new));
		}
	}

	private void storeInMemoryUrlProfilingList(String[] urlsOrApps) {
		for (int i = 0; i < urlsOrApps.length; i++) {
			String urlWithQryParams = urlsOrApps[i];
			storeURLWithQryParameterMap(urlWithQryParams);
		}
	}

	public void storeURLWithQryParameterMap(String urlWithQryParams) {
		// Only the text before the first "?" and the part between the first and second "?" are
		// used; "/a.cfm?x=1&y=2" stores key "/a.cfm" with the map {x=1, y=2}.
		String[] urlParts = urlWithQryParams.split("\\?");
		String url = urlParts[0].trim();
		if (urlsToBeProfiled == null) {
			urlsToBeProfiled = new HashMap<String, List<Map<String, String>>>();
		}
		if (urlParts.length > 1) {
			List<Map<String, String>> listOfQueryParamMap = null;
			if (urlsToBeProfiled.containsKey(url)) {
				// If the path was stored earlier without parameters (null list), later entries
				// with parameters are dropped, so the path keeps matching every request.
				if (urlsToBeProfiled.get(url) != null) {
					listOfQueryParamMap = urlsToBeProfiled.get(url);
					updateURLMapWithQueryParamList(urlParts, url, listOfQueryParamMap);
				}
			} else {
				listOfQueryParamMap = new ArrayList<Map<String, String>>();
				updateURLMapWithQueryParamList(urlParts, url, listOfQueryParamMap);
			}
		} else { // No Query params are in url except URL
			// A null value marks the path to be profiled whatever its query parameters are.
			urlsToBeProfiled.put(url, null);
		}
	}

	private void updateURLMapWithQueryParamList(String[] urlParts, String url, List<Map<String, String>> listOfQueryParamMap) {
		Map<String, String> paramValueMap = convertQryParamsToMap(urlParts[1]);
		listOfQueryParamMap.add(paramValueMap);
		urlsToBeProfiled.put(url, listOfQueryParamMap);
	}

	/**
	 * "a=1&b" gives {a=1, b=""}. A repeated key keeps its last value, and in "a=1=2" only "1" is
	 * kept.
	 */
	public Map<String, String> convertQryParamsToMap(String qryParams) {
		Map<String, String> qryParamKeyValueMap = new HashMap<String, String>();
		String qryParamsArray[] = qryParams.split("&");
		for (int i = 0; i < qryParamsArray.length; i++) {
			String keyValue[] = qryParamsArray[i].split("=");
			// a parameter without "=" has an empty value
			qryParamKeyValueMap.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return qryParamKeyValueMap;
	}

	public String getServerIPAddress() {
		return serverIPAddress;
	}

	public String getServerHostName() {
		return hostName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String contextRoot) {
		instanceName = contextRoot;
	}

	public String getInstancePort() {
		return instancePort;
	}

	public void setInstancePort(String j2eePort) {
		instancePort = j2eePort;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * Standalone instances read cluster data through TomCatCluster and then look for a matching
	 * remote cluster; others build the instance id from host, name and port. In both cases the
	 * group id is looked up only if no cluster id was found.
	 */
	public void updateClusterData(boolean isStandAlone) {
		if (isStandAlone) {
			persistClusterData("coldfusion.monitor.TomCatCluster");
			clusterId = findClusterIdForRemoteCFInstance();
		} else {
			instanceId = ElasticSearchUtil.getInstanceId(hostName, instanceName, instancePort);
		}
		findAndSetGroupFilter();
		logger.debug("ClusterId: " + clusterId + " GroupId: " + groupId + " InstanceId: " + instanceId);
	}

	/**
	 * Does the same cluster work as the standalone branch of updateClusterData, but never looks up
	 * a group id and does nothing when not standalone.
	 */
	public void updateClusterIdForRemoteInstance(boolean isStandAlone) {
		if (isStandAlone) {
			persistClusterData("coldfusion.monitor.TomCatCluster");
			clusterId = findClusterIdForRemoteCFInstance();
		}
		logger.debug("ClusterId: " + clusterId + " GroupId: " + groupId + " InstanceId: " + instanceId);
	}

	private void findAndSetGroupFilter() {
		// Queries the group only when no cluster id exists and the Elasticsearch client is
		// initialized.
		if (clusterId == null && ElasticSearchClient.INSTANCE.isInitialized()) {
			groupId = ElasticSearchClient.INSTANCE.findGroupId(instanceId);
		}
	}

	/**
	 * If the IP lookup sets clusterId, the host lookup sees a non-null value and just returns it.
	 */
	private String findClusterIdForRemoteCFInstance() {
		clusterId = findClusterIdUsingIP();	
		clusterId = findClusterIdUsingHost();
		return clusterId;
	}

	/**
	 * An instance matches on its instance id or on IP plus port. When the cluster names it
	 * differently, the cluster's name is adopted, the heartbeat document under the old name is
	 * deleted and static metrics are refreshed.
	 */
	private String findClusterIdUsingIP() {
		if (clusterId == null && ElasticSearchClient.INSTANCE.isInitialized()) {
			Cluster clstrObj = ElasticSearchClient.INSTANCE.findClusterId(serverIPAddress, instancePort);
			if (clstrObj != null && clstrObj.getInstances() != null) {
				for (Cluster.Instance inst : clstrObj.getInstances()) {
					if (instanceId.equals(inst.getInstanceId()) || compareHostAndPort(inst, serverIPAddress)) {
						clusterId = clstrObj.getClusterId();
						if (!instanceName.equals(inst.getName())) {
							String oldInstanceName = instanceName;
							instanceName = inst.getName();
							ElasticSearchClient.INSTANCE.deleteDocument("misc_data", "instance-heartbeat",
									serverIPAddress + ":" + oldInstanceName + ":" + instancePort);
							TaskScheduler.INSTANCE.updateStaticMetrics();
						}
					}
				}
				
			}
			if (clusterId != null) {
				// Rebuilds the instance id from the IP so it uses the instance name that may have
				// just been adopted.
				INSTANCE.setInstanceId(serverIPAddress + ":" + instanceName + ":" + instancePort);
			}			
		}
		return clusterId;
	}

	private boolean compareHostAndPort(Cluster.Instance inst, String host) {
		// The port is compared as text, so an instance port of 8500 matches instancePort "8500".
		return inst.getHost().equals(host) && String.valueOf(inst.getPort()).equals(instancePort);
	}

	private String findClusterIdUsingHost() {
		if (clusterId == null && ElasticSearchClient.INSTANCE.isInitialized()) {
			Cluster clstrObj = ElasticSearchClient.INSTANCE.findClusterId(hostName, instancePort);		
			if (clstrObj != null && clstrObj.getInstances() != null) {
				for (Cluster.Instance inst : clstrObj.getInstances()) {
					// Unlike the IP lookup, this one accepts only instances flagged as remote.
					if (inst.isRemote() && (instanceId.equals(inst.getInstanceId()) || compareHostAndPort(inst, hostName))) {
						clusterId = clstrObj.getClusterId();
						if (!instanceName.equals(inst.getName())) {
							// The heartbeat is deleted before instanceName changes, so the key
							// uses the old name.
							ElasticSearchClient.INSTANCE.deleteDocument("misc_data", "instance-heartbeat", hostName + ":" + instanceName + ":" + instancePort);
							instanceName = inst.getName();
							TaskScheduler.INSTANCE.updateStaticMetrics();
						}
					}
				}
			}
			if (clusterId != null) {
				INSTANCE.setInstanceId(hostName + ":" + instanceName + ":" + instancePort);
			}
		}
		return clusterId;
	}

	/**
	 * Reports the server as WebLogic when its system property is set, as WebSphere when its
	 * runtime class loads, and returns null otherwise.
	 */
	private static String getApplicationServer() {
		if (System.getProperty("weblogic.Name") != null)
			return "WebLogic";
		try {
			Class.forName("com.ibm.websphere.runtime.ServerName");
			return "WebSphere";
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String id) {
		instanceId = id;
	}

	public String getPMTDashboardUrl() {
		return PMTDashboardUrl;
	}

	public void setPMTDashboardUrl(String pMTDashboardUrl) {
		PMTDashboardUrl = pMTDashboardUrl;
	}

	public void persistClusterData(String clusterImpl) {
		try {
			Class<?> c = Class.forName(clusterImpl);
			Method method = c.getDeclaredMethod("updateClusterData");
			// invoke(null) needs a static, no-argument updateClusterData on the named class that
			// returns a Map. A missing "https" entry makes Boolean.valueOf return false.
			Map<String, String> inst = (Map<String, String>) method.invoke(null);
			instanceName = inst.get("instanceName");
			instancePort = inst.get("instancePort");
			clusterId = inst.get("clusterId");
			httpsEnabled = Boolean.valueOf(inst.get("https"));
			instanceId = ElasticSearchUtil.getInstanceId(hostName, instanceName, instancePort);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public String findInstanceName() {
		RuntimeService runtimeService = ServiceFactory.getRuntimeService();
		String rootDir = runtimeService.getRootDir();
		return getRootDirName(rootDir);
	}

	/**
	 * Takes the text after the last separator, so "/opt/cf/cfusion" gives "cfusion"; with no
	 * separator, lastIndexOf returns -1 and the whole string is returned.
	 */
	private static String getRootDirName(String rootDir) {
		int index = rootDir.lastIndexOf(File.separator);
		return rootDir.substring(index + 1);
	}

	public Set<String> getApplications() {
		return this.applications;
	}

	public void updateUniqueApplications(String appName) {
		applications.add(appName);
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public Map<String,Struct> getDataSourcesMap(){
		if(dataSources == null){
			dataSources = new ConcurrentHashMap<String, Struct>();
		}
		return dataSources;
	}	

	/**
	 * Reads the cache first and calls the datasource service only on a miss. If that lookup fails
	 * too, the document is indexed without the host, port, vendor and server name fields.
	 */
	private void updateDataSourceDetails(Struct hostPortMap, String dbName) {
		try {
			dataSources = getDataSourcesMap();
			if (!dataSources.containsKey(dbName)) {
				updateHostPort(dbName);
			}
			if (dataSources.containsKey(dbName)) {
				Struct dbMap = dataSources.get(dbName);
				hostPortMap.put("host", dbMap.get("host"));
				hostPortMap.put("port", dbMap.get("port"));
				hostPortMap.put("vendor", dbMap.get("vendor"));
				hostPortMap.put("db_server_name", dbMap.get("db_server_name"));
			}
		} catch (Throwable th) {
			logger.error("Exception while getting datasource details for " + dbName, th);
		}
	}

	/**
	 * On any failure nothing is cached, so the next updateDBList call for this name tries the
	 * lookup again.
	 */
	private void updateHostPort(String dbName) {
		try {
			Struct dbDetails = new Struct();
			CFDataSource cf = (CFDataSource) ServiceFactory.getDataSourceService().getDatasource(dbName);
			dbDetails.put("host", cf.getDataSourceDef().getHost());
			dbDetails.put("port", cf.getDataSourceDef().getPort());
			dbDetails.put("vendor", cf.getDataSourceDef().getVendor());
			dbDetails.put("db_server_name", cf.getDataSourceDef().getDatabase());
			dataSources.put(dbName, dbDetails);
		} catch (Throwable th) {
			logger.error("Exception while fetching the host port of the DB in Configuration for db " + dbName, th);
		}		
	}

	/**
	 * Emptying these sets makes every check*Exists call return false, so the next updates index
	 * the documents again. The applications set and the datasource cache are kept.
	 */
	public void clearStaticList() {
		if (dbList != null && !dbList.isEmpty()) {
			dbList.clear();
		}

		if (siteList != null && !siteList.isEmpty()) {
			siteList.clear();
		}

		if (appList != null && !appList.isEmpty()) {
			appList.clear();
		}
	}

	/**
	 * Needs an exact path match. A null list accepts any parameters; otherwise at least one stored
	 * parameter map must fully match the request.
	 */
	public boolean validateUrlForProfiling(String url, Map reqQryParameters) {
		if (urlsToBeProfiled.containsKey(url)) {
			if (urlsToBeProfiled.get(url) == null) {
				return true;
			} else {
				List<Map<String, String>> paramKeyList = urlsToBeProfiled.get(url);
				boolean paramMatches = false;
				for (Map<String, String> storedQryParam : paramKeyList) {
					if (matchesEachQueryParam(reqQryParameters, storedQryParam)) {
						paramMatches = true;
						break;
					}
				}
				return paramMatches;
			}
		}
		return false;
	}

	/**
	 * Every stored key must exist in the request with the stored value equal to the first request
	 * value, and extra request parameters are ignored. For example, stored {x=1} matches a request
	 * with x=["1","2"], and an empty stored map matches any request.
	 */
	private boolean matchesEachQueryParam(Map reqQryParameters, Map<String, String> storedQryParam) {
		boolean profileUrl = true;
		for (Map.Entry<String, String> entryObj : storedQryParam.entrySet()) {
			// Request values are cast to String[], as in a servlet parameter map.
			String values[] = (String[]) reqQryParameters.get(entryObj.getKey());
			boolean keyExists = reqQryParameters.containsKey(entryObj.getKey());
			String storedParamValue = entryObj.getValue();
			if (!keyExists || !storedParamValue.equals(values[0])) {
				profileUrl = false;
				break;
			}
		}
		return profileUrl;
	}

	static final class Fields {
		static final String UNDER_SCORE = "_";
		static final String FORWARD_SLASH = "/";
		/**
		 * This placeholder host name is checked in setHostName.
		 */
		static final String DEFAULT_HOST_NAME = "$HOSTNAME$";
	}

	/**
	 * Removes only the key under the current config id; the bare name stays in applications.
	 */
	public void removeApplication(String applicationName) {
		appList.remove(applicationName + Fields.UNDER_SCORE + getConfigId());
	}

	public void removeSite(String siteName) {
		siteList.remove(siteName + Fields.UNDER_SCORE + getConfigId());
	}
}
