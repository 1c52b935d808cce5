/*
 * Holds the on/off state for in-memory monitoring, memory monitoring and profiling, and answers
 * stats queries by delegating to singleton monitors. startMonitoring refuses to run while the
 * Elasticsearch client is initialized, turns on SoftCache stats, and on its first success loads
 * TimingRequestMonitor, which schedules its periodic load task back through scheduleTask. Each
 * scheduled task is wrapped in a RunnableWrapper that reschedules itself on the SchedulerService
 * after every run until cancelled, keyed in scheduledTasks by the caller's Runnable. Toggling
 * memory monitoring walks the server, application and live session scopes to set up or disable
 * their memory trackers.
 */
package coldfusion.monitor.inmemory;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.SoftCache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InMemoryMonitoringServiceImpl extends ServiceBase implements
		InMemoryMonitoringService {

	/**
	 * Set only through setMonitoringEnabled, so every change also refreshes stateChangedAt; the
	 * memory and profiling flags do not touch that date.
	 */
	private boolean isEnabled = false;
	private boolean isStarted = false;
	private boolean isMemoryMonitoringEnabled = false;
	private boolean isProfilingEnabled = false;
	private String serverIPAddress;
	/**
	 * Set when this object is built, and used as the base for SERVERUPTIME in getHeartBeat.
	 */
	private Date serverStartedAt = new Date();
	private Date stateChangedAt = new Date();
	private String localeString;

	private SchedulerService ss;
	/**
	 * Maps each caller's Runnable to the RunnableWrapper that drives it, so cancelTask can find
	 * the wrapper from the original task.
	 */
	private HashMap scheduledTasks;

	private Logger logger;

	public InMemoryMonitoringServiceImpl() {
		localeString = Locale.getDefault().getLanguage();
		ss = ServiceFactory.getSchedulerService();
		scheduledTasks = new HashMap();

		this.logger = CFLogs.SERVER_LOG;
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			this.serverIPAddress = localHost.getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn(
					"Monitoring Service: Unable to determine server IP address.",
					e);
			this.serverIPAddress = "";
		}
	}

	/**
	 * The value is in seconds and only changes the stored interval; it takes effect the next time
	 * TimingRequestMonitor.load recomputes its period, for example 60 becomes a 60000 ms schedule.
	 */
	public void setInterval(long interval) {
		TimingRequestMonitor.INSTANCE.setInterval(interval);
	}

	@Override
	public void start() throws ServiceException {
		super.start();
	}

	@Override
	public void stop() throws ServiceException {
		// stopMonitoring clears isEnabled before load runs, so load then finds monitoring off,
		// cancels the timing task and zeroes the averages.
		super.stop();
		stopMonitoring();
		TimingRequestMonitor.INSTANCE.load(this, false);
	}

	@Override
	public Map getMonitorStatus() {
		Struct status = new Struct();
		status.put("SERVERIPADDRESS", serverIPAddress);
		status.put("SERVERSTARTTIME", serverStartedAt);
		// ISENABLED reads the field directly, while the memory and profiling entries go through
		// their getters.
		status.put("ISENABLED", Boolean.valueOf(isEnabled));
		status.put("ISMEMORYMONITORINGENABLED", Boolean.valueOf(isMemoryMonitoringEnabled()));
		status.put("ISPROFILINGENABLED", Boolean.valueOf(isProfilingEnabled()));
		status.put("STATECHANGEDAT", stateChangedAt);
		status.put("CURRENTSERVERTIME", new Date());
		status.put("SERVERLOCALE", localeString);
		return status;
	}

	@Override
	public void startMonitoring() throws InMemoryMonitoringServiceException {

		// Repeated calls while already enabled return before the toolset check, so they neither
		// throw nor reset state.
		if (isEnabled)
			return;

		// In-memory monitoring cannot run alongside the Performance Monitoring Toolset
		if (ElasticSearchClient.INSTANCE.isInitialized()) {
			CFLogs.SERVER_LOG.error("Performance Monitoring Toolset is already configured and is running in this ColdFusion instance. Therefore, ColdFusion is unable to start In-Memory monitoring service.");
			throw new InMemoryMonitoringServiceException("Performance Monitoring Toolset is already configured and is running in this ColdFusion instance. Therefore, ColdFusion is unable to start In-Memory monitoring service.");
		}

		// Stats and the enabled flag are switched on only after the toolset check passes, so a
		// refused start leaves everything off.
		SoftCache.setStatsEnabled(true);
		setMonitoringEnabled(true);

		// TimingRequestMonitor is loaded only on the first successful start; a later start after
		// stopMonitoring leaves the timing task as it was scheduled then.
		if (!isStarted) {
			TimingRequestMonitor.INSTANCE.load(this, true);
			isStarted = true;
		}
	}

	@Override
	public void stopMonitoring() {

		// When monitoring is already off this returns at once, so memory monitoring or profiling
		// switched on separately is left as it is.
		if (!isEnabled)
			return;

		SoftCache.setStatsEnabled(false);
		setMonitoringEnabled(false);
		// Also disables memory monitoring, which walks every scope to turn its tracker off, even
		// when memory monitoring was never on.
		disableMemoryMonitoring();
		disableProfiling();
	}

	@Override
	public boolean isMonitoringEnabled() {
		return isEnabled;
	}

	private void setMonitoringEnabled(boolean enable) {
		isEnabled = enable;
		stateChangedAt = new Date();
	}

	@Override
	public boolean isMemoryMonitoringEnabled() {
		return isMemoryMonitoringEnabled;
	}

	@Override
	public void enableMemoryMonitoring() {
		isMemoryMonitoringEnabled = true;
		MemoryMonitor.getInstance().setEnabled(true);
		// Runs after MemoryMonitor is enabled so that scopes created before this call get trackers
		// too.
		onMonitoringEnabled();
	}

	@Override
	public void disableMemoryMonitoring() {
		isMemoryMonitoringEnabled = false;
		MemoryMonitor.getInstance().setEnabled(false);
		onMonitoringDisabled();
	}

	@Override
	public boolean isProfilingEnabled() {
		return isProfilingEnabled;
	}

	@Override
	public void enableProfiling() {
		isProfilingEnabled = true;
	}

	@Override
	public void disableProfiling() {
		isProfilingEnabled = false;
	}

	@Override
	public List getDbPoolStats() {
		return JDBCPoolMonitor.getInstance().getInMemoryDbPoolStats();
	}

	@Override
	public Map getHitCountStats() {
		return TimingRequestMonitor.INSTANCE.getHitCountStats();
	}

	@Override
	public Map getHeartBeat() {
		Map quickSnapShot = new Struct();

		// Queue counts come from the active request monitor's map, so both keys hold whatever
		// values it stores, including null if absent.
		Map allStats = ActiveRequestMonitor.INSTANCE.getRequestQueueStats();
		quickSnapShot.put("req_queued", allStats.get("req_queued"));
		quickSnapShot.put("req_running", allStats.get("req_running"));
		quickSnapShot.put("req_timeout", new Long(RequestErrorMonitor.INSTANCE.getTimedOutRequestsCount()));

		quickSnapShot.put("REQPERSEC", new Double(TimingRequestMonitor.INSTANCE.getRequestLoad()));
		quickSnapShot.put("AVGTIME", new Double(TimingRequestMonitor.INSTANCE.getAverageResponseTime()));
		// Boxed as a Double even though it is a count, unlike req_timeout which is boxed as a
		// Long.
		quickSnapShot.put("ALLREQERRORCOUNT", new Double(RequestErrorMonitor.INSTANCE.getRequestErrorsCount()));
		// Milliseconds since construction; for example, built at 1000000 and read at 1090000 gives
		// 90000.
		quickSnapShot.put("SERVERUPTIME", new Long(new Date().getTime() - this.serverStartedAt.getTime()));

		Map map = getJVMMemoryStats();
		quickSnapShot.put("FREEMEMORY", map.get("FREEMEMORY"));
		quickSnapShot.put("USEDMEMORY", map.get("USEDMEMORY"));

		return quickSnapShot;
	}

	@Override
	public Map getCFThreadQueueStats() {
		return ActiveRequestMonitor.getInstance().getCFThreadQueueStats();
	}

	@Override
	public Map getCurrentThrottleStats() {
		return RequestThrottleMonitor.getInstance().getCurrentThrottleStats();
	}

	@Override
	public Map getQueryCacheStats() {
		return QueryMonitor.getInstance().getQueryCacheStats();
	}

	@Override
	public Map getTemplateCacheStats() {
		return TemplateCacheMonitor.getTemplateCacheStats();
	}

	@Override
	public Map getMemoryUtilizationSummary() {
		return MemoryMonitor.getInstance().getMemoryUtilizationSummary();
	}

	@Override
	public Map getJVMMemoryStats() {
		Map map = new Struct();
		Runtime runtime = Runtime.getRuntime();
		// freeMemory is read once so used and free come from the same sample; with 512 MB total
		// and 200 MB free, USEDMEMORY is 312 MB and FREEMEMORY 200 MB, both in bytes.
		long freeMemory = runtime.freeMemory();
		map.put("USEDMEMORY", new Long(runtime.totalMemory() - freeMemory));
		map.put("FREEMEMORY", new Long(freeMemory));
		return map;
	}

	@Override
	public Map getRequestQueueStats() {
		return ActiveRequestMonitor.INSTANCE.getRequestQueueStats();
	}

	@Override
	public double getRequestLoad() {
		return TimingRequestMonitor.INSTANCE.getRequestLoad();
	}

	@Override
	public double getAverageResponseTime() {
		return TimingRequestMonitor.INSTANCE.getAverageResponseTime();
	}

	@Override
	public int getLoggedInUserCount() {
		return ActiveRequestMonitor.getInstance().getLoggedInUserCount();
	}

	@Override
	public int getActiveSessionCount(String cfApplicationName) {
		return ActiveRequestMonitor.getInstance().getActiveSessionCount(
				cfApplicationName);
	}

	@Override
	public List getAllActiveSessions() {
		// Passes null to the active request monitor's session lookup; the result is returned as
		// given.
		return ActiveRequestMonitor.getInstance().getAllActiveSessions(null);
	}

	@Override
	public int getActiveThreadCount() {
		return CFthreadDictionary.getInstance().getActiveThreadCount();
	}

	@Override
	public void resetDbPoolStats() {
		JDBCPoolMonitor.getInstance().reset();
	}

	@Override
	public void resetStats() {
		// Clears pool, timing and error counters; memory, cache and throttle stats are not reset
		// here.
		JDBCPoolMonitor.getInstance().reset();
		TimingRequestMonitor.INSTANCE.reset();
		RequestErrorMonitor.INSTANCE.reset();
	}

	@Override
	public void scheduleTask(Runnable task, long interval) 
	{
		// Cancelling first means scheduling the same Runnable again replaces its old chain instead
		// of adding a second one running beside it.
		cancelTask(task);
		RunnableWrapper r = new RunnableWrapper(task, interval);
		scheduledTasks.put(task, r);
		// interval is added to the current time in milliseconds, so the first run happens one
		// interval after this call, not at once.
		r.schedule();
	}

	@Override
	public void cancelTask(Runnable task) 
	{
		// An unknown or already cancelled task gives null and the call does nothing.
		RunnableWrapper r = (RunnableWrapper)scheduledTasks.get(task);
		if (r!=null) {
			r.cancel();
			scheduledTasks.remove(task);
		}
	}
	
	/**
	 * Turns a one-shot scheduler slot into a repeating task by scheduling itself again after each
	 * run.
	 */
	private class RunnableWrapper implements Runnable 
	{
		private Runnable runnable;
		private long interval;
		private boolean cancelled = false;
		
		public RunnableWrapper(Runnable runnable, long interval) {
			this.runnable=runnable;
			this.interval=interval;
		}
		
		public void schedule() {
			// Once cancelled, no further slot is booked, which ends the chain.
			if (cancelled)
				return;
			
			ss.schedule(this, System.currentTimeMillis() + interval );
		}
		
		@Override
		public void run() {
			// cancel only sets the flag, so a slot already booked still fires and returns here
			// without running the task.
			if (cancelled)
				return;

			runnable.run();
			// The next run is booked only after the task returns; if the task throws, schedule is
			// not reached and the chain stops.
			schedule();
		}
		
		public void cancel() {
			cancelled=true;
		}
	}
	
	private void onMonitoringEnabled() {
				
		//Turn on memory tracking for pre-existing scopes
		Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
		// setupMemoryTracking comes first because reload is then called on the proxy that
		// getMemoryTrackerProxy returns.
		serverScope.setupMemoryTracking();
		serverScope.getMemoryTrackerProxy().reload();
		
		//Enumerate pre-existing app-scopes and setup memory tracking on them
		Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
		while (appNames.hasMoreElements()) {
			String appName = (String) appNames.nextElement();
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			appScope.setupMemoryTracking();
			appScope.getMemoryTrackerProxy().reload();
		}

		//enumerate pre-existing session-scopes and setup memory tracking on them
		Iterator<SessionKeyObject> sessionKeyObjects = SessionTracker.getSessionKeyObjects();
		// The session iterator may be null, so it is checked before each step as well as after
		// each element.
		while (sessionKeyObjects!=null && sessionKeyObjects.hasNext()) {
			SessionKeyObject sessionKeyObj = sessionKeyObjects.next();
			SessionScope sessionScope = SessionTracker.getSession(sessionKeyObj.getAppName(), sessionKeyObj.getSessionId());
			// Missing or expired sessions are skipped, so only live sessions get tracking.
			if (sessionScope!=null && !sessionScope.expired()) {
				sessionScope.setupMemoryTracking();
				sessionScope.getMemoryTrackerProxy().reload();
			}
		}
		
	}
	
	private void onMonitoringDisabled() {
		
		// turn off all memory tracking.
		Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
		MemoryTrackerProxy serverScopeMTP = serverScope.getMemoryTrackerProxy();
		// A scope whose tracking was never set up may have no proxy, so each proxy is null-checked
		// before disable.
		if (serverScopeMTP!=null)
			serverScopeMTP.disable();
		
		Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
		while (appNames.hasMoreElements()) {
			String appName = (String) appNames.nextElement();
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			MemoryTrackerProxy appScopeMTP = appScope.getMemoryTrackerProxy();
			if (appScopeMTP!=null)
				appScopeMTP.disable();
		}

		Iterator<SessionKeyObject> sessionKeyObjects = SessionTracker.getSessionKeyObjects();
		while (sessionKeyObjects!=null && sessionKeyObjects.hasNext()) {
			SessionKeyObject sessionKeyObj = sessionKeyObjects.next();
			SessionScope sessionScope = SessionTracker.getSession(sessionKeyObj.getAppName(), sessionKeyObj.getSessionId());
			if (sessionScope!=null && !sessionScope.expired()) {
				MemoryTrackerProxy sessionScopeMTP = sessionScope.getMemoryTrackerProxy();
				if (sessionScopeMTP!=null)
					sessionScopeMTP.disable();
			}
		}

	}
}
