package coldfusion.monitor.inmemory;

import coldfusion.server.Service;

import java.util.List;
import java.util.Map;

/**
 * Service that reports in-memory monitoring stats and turns monitoring, memory monitoring and
 * profiling on and off.
 */
public interface InMemoryMonitoringService extends Service {
	
	/** Returns the server's IP, server start time and whether monitoring is enabled
	 * @return has keys such as SERVERIPADDRESS, SERVERSTARTTIME, ISENABLED
	 */
	public Map getMonitorStatus();
	
	/** Returns whether traffic monitoring is enabled 
	 */
	public boolean isMonitoringEnabled();
	
	/** Returns whether memory monitoring is enabled
	 */
	public boolean isMemoryMonitoringEnabled();
	
	/** Enables memory monitoring
	 */
	public void enableMemoryMonitoring();
	
	/** Disables memory monitoring
	 */
	public void disableMemoryMonitoring();
	
	/** Returns whether profiling is enabled
	 */
	public boolean isProfilingEnabled();
	
	/** Enables profiling
	 */
	public void enableProfiling();
	
	/** Disables profiling
	 */
	public void disableProfiling();
	
	/** Returns database connection pool stats for in-memory monitoring
	 */
	public List getDbPoolStats();
	
	/** Returns total hit count and hit count for page, web service, flash remoting, gateway, rcfc requests
	 * @return a map with keys TEMPLATEHITCOUNT, WSHITCOUNT, FLASHHITCOUNT, GATEWAYHITCOUNT, RCFCHITCOUNT, TOTALHITCOUNT
	 */
	public Map getHitCountStats();
	
	/** Returns average request load, average response time, error data, server load etc.
	 * Includes lightweight quick request monitor stats
	 * @return a map with the following keys REQPERSEC, AVGTIME, ALLREQERRORCOUNT, FREEMEMORY, USEDMEMORY
	 * req_queued, req_running, req_timeout, SERVERUPTIME
	 */
	public Map getHeartBeat();
	
	/** Returns stats for cfthread threads running on the server
	 */
	public Map getCFThreadQueueStats();
	
	/** Returns the throttle stats
	 */
	public Map getCurrentThrottleStats();
	
	/** Returns the query cache stats
	 */
	public Map getQueryCacheStats();
	
	/** Returns the template cache stats
	 */
	public Map getTemplateCacheStats();
	
	/** Returns the memory utilization summary
	 */
	public Map getMemoryUtilizationSummary();
	
	/** Returns the JVM Free and Used Memory Stats
	 * @return map with keys FREEMEMORY and USEDMEMORY
	 */
	public Map getJVMMemoryStats();
	
	/** Returns the Request Queue stats
	 * @return map including the keys req_queued, req_running
	 */
	public Map getRequestQueueStats();
	
	/** @return double count of requests per second
	 */
	public double getRequestLoad();
	
	/** @return double average time taken to execute a request
	 */
	public double getAverageResponseTime();
	
	/** @return int count of currently logged in users
	 */
	public int getLoggedInUserCount();
	
	/** @param cfApplicationName application name
	 * @return int count of currently active sessions
	 */
	public int getActiveSessionCount(String cfApplicationName);
	
	/** @return list of currently active sessions
	 */
	public List getAllActiveSessions();
	
	/** @return int count of currently active threads
	 */
	public int getActiveThreadCount();
	
	/** Resets db pool stats 
	 */
	public void resetDbPoolStats();
	
	/** Resets all stats
	 */
	public void resetStats();
	
	/**
	 * Starts collecting stats. Throws when monitoring cannot be started in this instance.
	 */
	public void startMonitoring() throws InMemoryMonitoringServiceException;
	/**
	 * Stops collecting stats, and also turns off memory monitoring and profiling.
	 */
	public void stopMonitoring();
	
	/**
	 * Runs the task repeatedly, waiting interval milliseconds after each run. Scheduling the same
	 * task again replaces its earlier schedule.
	 */
	public void scheduleTask(Runnable task, long interval);
	
	/**
	 * Stops later runs of a task passed to scheduleTask. Unknown tasks are ignored.
	 */
	public void cancelTask(Runnable task);
}
