/*
 * Declares the operations a server monitoring service offers on top of Service. These cover
 * switches for monitoring, memory tracking and profiling, reports returned as raw List and Map
 * values, and reset methods paired with many of those reports. It also covers settings and alert
 * configuration, control over requests and threads, and accessors for the component monitor
 * objects. All state lives in the implementation, so the element types of each report are set by
 * the implementer, not by the compiler.
 */
package coldfusion.monitor;

import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.aliasing.AliasManager;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.server.Service;

import java.util.List;
import java.util.Map;

/**
 * 
 * MonitoringService is the interface which defines methods which can be called
 * from admin console.
 * 
 * 
 */
public interface MonitoringService extends Service {

    /**
     * Interface fields are implicitly public static final, so these two key strings are constants
     * that callers and implementers can use without an instance.
     */
    public static final String CFCACHE_CACHEHITRATIO = "CACHEHITRATIO";

    public static final String CFCACHE_CACHEDPAGECOUNT = "CACHEDPAGECOUNT";

    /**
     * Like most reports here this returns a raw Map, so keys and values are untyped Object and
     * callers must cast each entry to whatever type the implementation stores.
     */
    public Map getMonitorStatus();

    public boolean isMonitoringEnabled();

    public boolean isMemoryMonitoringEnabled();

    public void enableMemoryMonitoring();

    public void disableMemoryMonitoring();

    public boolean isProfilingEnabled();

    public void enableProfiling();

    public void disableProfiling();

    public boolean isLoaded();

    public boolean isMonitoringAdminEnabled();

    /**
     * The second parameter is a String (functionName) here and in getRequestMemoryUsedDetails, but
     * an int (lineNo) in getThreadMemoryUsedDetails.
     */
    public List getRequestDetails(String templatePath, String functionName);

    public List getTopSlowRequests();

    public List getAverageTopSlowRequests();

    public List getSlowRequestInvocationData(String invocationPath,
            String invocationName);

    public List getAverageSlowRequestInvocationData(String invocationPath,
            String invocationName);

    public List getTopCumulativeServerTimeSpent();

    public List getTopMemoryUsedRequests();

    public void resetTopMemoryUsedRequests();

    public List getRequestMemoryUsedDetails(String templatePath,
            String functionName);

    public List getRequestWithErrors();

    public Map getLastError();

    public List getTimedOutRequests();

    /**
     * Both bounds are passed as strings and the signature fixes no date format, so caller and
     * implementation have to agree on one.
     */
    public List getTimeOutHistoryData(String startDate, String endDate);

    public List getErrorHistoryData(String startDate, String endDate);

    public List getTopHitCounts();

    public Map getHitCountStats();

    public double getRequestLoad();

    public Map getRequestQueueStats();

    public double getAverageResponseTime();

    public int getLoggedInUserCount();

    public int getActiveSessionCount(String applicationName);

    public Map getCurrentReportsSize();

    public List getAllActiveRequests();

    /**
     * The boolean result is the only outcome signal, since no checked exception is declared; the
     * request is named by a string identifier.
     */
    public boolean abortRequest(String requestId);

    public List getTopSlowQueries();

    public void resetTopSlowQueries();

    public List getTopAverageSlowQueries();

    public void resetTopAverageSlowQueries();

    public void resetTopMemoryUsedQueries();

    public List getTopMemoryUsedQueries();

    public List getTopFrequentlyRunQueries();

    public void resetTopFrequentlyRunQueries();

    public List getActiveQueries();

    /**
     * Query details take a third key, an int line number, in addition to the template path and
     * function name that getRequestDetails uses.
     */
    public List getQueryDetails(String templatePath, String functionName, int lineNo);

    public List getCachedQueries();

    public Map getQueryCacheStats();
    
    public List getDbPoolStats();

    public void resetDbPoolStats();

    public List getTopMemoryUsedSessions();

    public void resetTopMemoryUsedSessions();

    public List getSessionMemoryUsedDetails(String sessionId);

    public Map getJVMMemoryStats();

    public List getAllActiveSessions();

    public List getActiveSessions(String applicationName);

    public List getServerScopeMemoryUsed();

    public Map getAllApplicationScopesMemoryUsed();

    public List getApplicationScopeMemoryUsed(String applicationName);

    public Map getMemoryUtilizationSummary();

    public List getRequestThrottleStats();
    
    public Map getCurrentThrottleStats();

    public Map getTemplateCacheStats();

    public List getAlertList();

    /**
     * Unlike the other reports, the snapshot comes back as a typed Snapshot object rather than a
     * raw collection.
     */
    public Snapshot getSnapshotData();

    /**
     * An alert is identified by its type together with its occurrence time, both given as strings.
     */
    public boolean deleteAlert(String alertType, String occurredAt);

    public List getAlertHistory();

    public void resetStats();

    public void resetTimedOutStats();

    public void resetErrorStats();

    public void resetCumulativeServerTimeSpentRequests();

    public void resetTopSlowRequests();

    public void resetAverageTopSlowRequests();

    public void resetThrottleStats();

    public void stopMonitoring();

    public void startMonitoring();

    public Map getMonitorSettings();

    /**
     * Settings arrive as one untyped Map, so the compiler checks neither the keys nor the types of
     * their values.
     */
    public void setMonitorSettings(Map settings);

    public Map getMonitorSettingsKeys();

    public void setAlertSettings(String alertType, Map settings);

    public Map getAlertSettings(String alertType);

    public List listValidAlertTypes();

    public List getAlertStatus(boolean enabled);

    public AlertManager getAlertManager();

    /**
     * These four accessors return plain String arrays rather than lists.
     */
    public String[] getIncludeList();

    public String[] getExcludeList();

    public String[] getIncludeProfilingList();

    public String[] getExcludeProfilingList();

    /**
     * A task is scheduled and cancelled through the same Runnable reference, so a caller that may
     * cancel later has to keep that object; the signature does not fix the unit of the long time
     * argument.
     */
    public void scheduleTask(Runnable task, long time);

    public void cancelTask(Runnable task);

    public MemoryMonitor getMemoryMonitor();

    public TimingRequestMonitor getTimingRequestMonitor();

    public RequestErrorMonitor getRequestErrorMonitor();

    public RequestThrottleMonitor getRequestThrottleMonitor();

    public QueryMonitor getQueryMonitor();

    public String getServerIPAddress();

    public String getServerHostName();

    public Map getMonitorSettingsInternal();

    public Map getAlertSettingsInternal();

    public List getTopSlowThreads();

    public List getSlowThreadInvocationData(String spawnedTemplate,
            int lineNo);

    public List getThreadDetails(String spawnedTemplate, int lineNo);

    public List getAllActiveCFThreads();

    public List getActiveCFThreads(String applicationName);

    public Map getCFThreadDetails(String threadName);

    /**
     * CF threads are addressed by name here and in getCFThreadDetails, while the slow-thread and
     * thread-memory reports are keyed by template path plus line number.
     */
    public boolean abortCFThread(String threadName);

    public List getTopMemoryUsedThreads();

    public void resetTopMemoryUsedThreads();

    public void callGC();

    public List getThreadMemoryUsedDetails(String spawnedTemplate, int lineNo);

    public void resetTopSlowCFThreads();

    public Map getCFThreadQueueStats();

    public boolean isRejectNewRequestsEnabled();

    public void rejectNewRequests();

    public void acceptNewRequests();

    public Map getHeartBeat();

    /**
     * An alias is added as a whole Map but deleted by name alone, and updateAlias takes a List of
     * entries.
     */
    public void addAlias(Map alias);

    public List getAliasSettings();

    public void deleteAlias(String name);

    public void updateAlias(List aliases);

    public AliasManager getAliasManager();

    public void createSnapshotDir();

}
