/*
 * Enum singleton that counts non-error requests by type and records their response times, then
 * turns the change since its last run into requests per second and average response time. record
 * feeds updateServerData, which bumps the total, the response-time average and the per-type
 * counter. load stores the service and calls initTimingStats, which replaces the LoadMetricTask
 * scheduled through that service when monitoring is on, or zeroes both averages when it is off.
 * getRequestLoad and getAverageResponseTime return the figures from the task's last run.
 */
package coldfusion.monitor.inmemory;

import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.AvgStatCalculator;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum TimingRequestMonitor {
	
	INSTANCE;

	private CountStatCalculator hitCountCalc = new CountStatCalculator();
	private AvgStatCalculator responseTimeCalc = new AvgStatCalculator();

	private long requestLoadAvgPeriod;
	private LoadMetricTask loadMetricTask;

	/**
	 * Keys are the five request-type strings seeded in the constructor; getHitCountStats and
	 * updateServerData look counters up by these exact strings.
	 */
	private Map hitStats = new HashMap(); // page, ws, flash, rcfc, gateway
	
	private double avgServerRequestLoad; 
	private double avgServerResponseTime;

	private InMemoryMonitoringService monitoringService;
	
	/**
	 * Read only by initTimingStats, so a new value applies at the next load.
	 */
	private long interval = 60L; // in seconds, 60 seconds by default

	TimingRequestMonitor() {
		hitStats.put("TEMPLATE REQUEST", new CountStatCalculator());
		hitStats.put("EVENT GATEWAY REQUEST", new CountStatCalculator());
		hitStats.put("FLASH REMOTING REQUEST", new CountStatCalculator());
		hitStats.put("CFC REQUEST", new CountStatCalculator());
		hitStats.put("WEB SERVICE REQUEST", new CountStatCalculator());
	}
	
	public long getInterval() {
		return this.interval;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public void record(RequestEvent e){
		RequestMonitorData rmd = e.getRequestMonitorData();
		// Requests flagged as errors are left out of all counts and timings here.
		if(!rmd.isError()) {
			updateServerData(rmd, rmd.getReqType());
		}
	}

	public long getTotalHitCount() {
		return hitCountCalc.getCount();
	}

	public Map getHitStats() {
		// Returns the live map, so callers see and can change the counters themselves.
		return hitStats;
	}
	
	public Map getHitCountStats() {
		Map hitStats = getHitStats();
		long totalHitCount = getTotalHitCount();
		Map struct = new Struct();
		struct.put("TEMPLATEHITCOUNT", new Long(((CountStatCalculator) hitStats.get("TEMPLATE REQUEST")).getCount()));
		struct.put("GATEWAYHITCOUNT", new Long(((CountStatCalculator) hitStats.get("EVENT GATEWAY REQUEST")).getCount()));
		struct.put("FLASHHITCOUNT", new Long(((CountStatCalculator) hitStats.get("FLASH REMOTING REQUEST")).getCount()));
		struct.put("RCFCHITCOUNT", new Long(((CountStatCalculator) hitStats.get("CFC REQUEST")).getCount()));
		struct.put("WSHITCOUNT", new Long(((CountStatCalculator) hitStats.get("WEB SERVICE REQUEST")).getCount()));
		struct.put("TOTALHITCOUNT", new Long(totalHitCount));
		return struct;
	}
	
	/**
	 * Rebuilds the total from the running average; an average of 250 over 40 requests gives 10000.
	 */
	private double getTotalServerTimeUsed() {
		return responseTimeCalc.getAvg() * responseTimeCalc.getCount();
	}

	public double getRequestLoad() {
		return avgServerRequestLoad;
	}

	public double getAverageResponseTime() {
		return avgServerResponseTime;
	}

	public void load(InMemoryMonitoringService ms, boolean enable) {
		monitoringService=ms;
		initTimingStats(enable);
	}

	private void initTimingStats(boolean enable) {
		// Converts seconds to the milliseconds scheduleTask expects, for example 60 gives 60000.
		requestLoadAvgPeriod = interval * 1000L;

		// The old task is cancelled before any new one is made, so reloading never leaves two
		// tasks updating the averages.
		if (loadMetricTask!=null) { 
			monitoringService.cancelTask(loadMetricTask);
		}

		// The enable argument of load is not read; the decision rests on the service's own flag.
		if (monitoringService.isMonitoringEnabled()) {
			loadMetricTask = new LoadMetricTask();
			monitoringService.scheduleTask(loadMetricTask, requestLoadAvgPeriod);
		}
		else {
			avgServerRequestLoad = 0;
			avgServerResponseTime = 0;
		}
	}
	
	public void resetCumulativeServerTimeSpentRequests() {
		responseTimeCalc.reset();
		// The task's baseline is zeroed along with the calculator so the next delta starts from
		// zero instead of going negative.
		if (loadMetricTask != null) {
			loadMetricTask.lastCumulativeServerTime = 0;
		}
	}

	/**
	 * requestType must be one of the five keys seeded in the constructor; the counter lookup has
	 * no fallback.
	 */
	private void updateServerData(RequestMonitorData rmd, String requestType) {
		hitCountCalc.incrementCount();
		responseTimeCalc.updateData(rmd.getResponseTime());
		((CountStatCalculator) hitStats.get(requestType)).incrementCount();
	}

	public void reset() {
		hitCountCalc.reset();
		responseTimeCalc.reset();
		Iterator counters = hitStats.values().iterator();
		while (counters.hasNext()) {
			((CountStatCalculator)counters.next()).reset();
		}
		// Clearing the task's baselines keeps the next delta from being negative after the
		// counters above drop to zero.
		if (loadMetricTask != null) {
			loadMetricTask.reset();
		}
	}


	private class LoadMetricTask implements Runnable {

		/**
		 * Set when the task is created, so the first run measures from creation rather than from
		 * load.
		 */
		private long lastRunTime = System.currentTimeMillis();
		private long lastHitCount = 0;
		private double lastCumulativeServerTime = 0;

		public void run() {
			long hitCount = hitCountCalc.getCount();
			long currentRunTime = System.currentTimeMillis();

			double hitCountDiff = hitCount - lastHitCount;
			double runTimeDiff = currentRunTime - lastRunTime;
			double cumulativeServerTime = getTotalServerTimeUsed();
			double cumulativeServerTimeDiff = cumulativeServerTime - lastCumulativeServerTime;

			// For example, 300 new hits over 60000 ms gives 300 / 60 = 5 requests per second.
			avgServerRequestLoad = hitCountDiff / (runTimeDiff / 1000D);
			// With 15000 of new response time over those 300 hits this gives 50; no new hits gives
			// 0 instead of dividing by zero.
			avgServerResponseTime = hitCountDiff==0 ? 0D : cumulativeServerTimeDiff/hitCountDiff;

			lastRunTime = currentRunTime;
			lastHitCount = hitCount;
			lastCumulativeServerTime = cumulativeServerTime;
		}

		public void reset() {
			// lastRunTime is kept, so the next rate still spans the real time since the last run.
			lastHitCount = 0;
			lastCumulativeServerTime = 0;
		}
	}
}
