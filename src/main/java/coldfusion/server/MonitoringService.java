/*
 * Contract for a Service that covers monitoring. It declares switches and flags, host and port
 * updates, task scheduling, heartbeat and memory maps, metric updates that name their event
 * sender, and access to a datastore client. Only signatures are declared here, so every behaviour
 * comes from the implementing class.
 */
package coldfusion.server;

import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.datastore.MonitoringDatastoreClient;
import coldfusion.runtime.Struct;

import java.util.Map;

public interface MonitoringService extends Service {
    /**
     * Interface fields are implicitly public, static and final, so both cache key names are
     * constants even without the final modifier.
     */
    public static String CFCACHE_CACHEHITRATIO = "CACHEHITRATIO";

    public static String CFCACHE_CACHEDPAGECOUNT = "CACHEDPAGECOUNT";

    public void disableMonitoring();

    public void setStandaloneCF(boolean standaloneCF);

    public boolean isStandaloneCF();

    public int getLoggedInUserCount();

    /**
     * Takes the service, translation and monitored hosts as separate strings, but only one port
     * and one SSL flag, and reports the outcome as a boolean.
     */
    public boolean reload(String serviceHost, int servicePort, String translationHost, String monitoredHost,
            boolean isSSLEnabled);

    public boolean isPartOfCluster();

    public void setPartOfCluster(boolean partOfCluster);

    public boolean intializeNodeWithEs(ESDetails esDetaiils, int monitoredServerHttpPort);

    public boolean setBlankEsSetting(String esSettingName, int defaultSettingValue);

    public void updateJ2eeHostPort(String host, int port, String type, boolean isSSLEnabled);

    public int getMonitoredPort();

    public void updateHeartBeatStartedFlag(boolean heartBeatStarted);

    public void getCFInfo();

    public Map getGlobalVFSMemoryStats();

    /**
     * The timeout is passed as a long, named in seconds.
     */
    public void scheduleTask(Runnable task, long timeoutSec);

    public void cancelTask(Runnable task);

    public void callGC();

    public Map getHeartBeat();

    public void setCacheProperties(Map props);

    public void stopMonitoring();

    public String getMailPassword();

    public void reEncryptPasswordForMigration(String string, String decodedString, int algoVersion,
            int encodingVersion);

    public boolean isMonitoringEnabled();

    public boolean isRejectNewRequestsEnabled();

    public boolean isInstanceOfMonitoringService(Object source);

    public Object getSystemInfo();

    /**
     * Each of the three update methods takes the event's sender as a plain Object alongside the
     * data.
     */
    public void updateSystemInfo(Struct infoMap, Object eventSender);

    public void updateNetworkMetrics(NonRequestData networkMetrics, Object eventSender);

    public void updateOtherSystemMetrics(NonRequestData systemMetrics, Object eventSender);

    public MonitoringDatastoreClient getDatastoreClient();

}
