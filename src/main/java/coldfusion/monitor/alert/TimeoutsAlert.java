/*
 * Raises a timeouts alert when the number of timed-out requests counted over roughly the
 * configured interval reaches the configured count. incrementTimeoutsCount adds to a per-run
 * counter. TimeoutsAlertTask runs with a period that getAlertTaskInterval reports as half the
 * interval, and it sums the current and previous run counters through isTimedout. loadAlert sets
 * the thresholds and period, resets both counters and reports whether scheduling must change, so
 * it has to run before the task. The task then drives the active, recovered and invalidated states
 * and their actions, and finally shifts the counters under the alert's lock.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.server.ConfigMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TimeoutsAlert extends Alert {	
	
	/** Number of timed out requests to raise the alert */
	private int timeoutsCountThreshold;
	/** Interval in milliseconds in which timed out requests count is considered */	
	private long timeoutsIntervalThreshold;
	
	public static final int DEFAULT_TIMEOUTS_INTERVAL = 1000*60;
	public static final int DEFAULT_TIMEOUTS_COUNT = 10;
	
	/**
	 * Single task instance reused for every scheduled run; it reads and shifts this alert's
	 * counters.
	 */
	private TimeoutsAlertTask task = new TimeoutsAlertTask();
	
	/** Track the timedout requests count. taskInterval value can change based on the
	 * timeoutsIntervalThreshold value. so we need to track the timedout requests count in
	 * every alert task run which happens more than once before timeoutsIntervalThreshold
	 */
	private int timeoutsCountInLastRun = 0;
	
	/**
	 * Timeouts counted since the last task run; incremented under the alert's lock and moved into
	 * timeoutsCountInLastRun by the task.
	 */
	private int timeoutsCountInThisRun = 0;
	
	/**
	 * Task period in milliseconds, half the interval threshold; compared on reload to detect a
	 * scheduling change.
	 */
	private long taskInterval;
	
	private static final Set allowedConfigKeys;
	
	static {
		// Accepted config keys are this alert's two keys plus the base alert's keys, kept sorted
		// by the TreeSet.
		allowedConfigKeys = new TreeSet();
		allowedConfigKeys.add("timeoutsinterval");
		allowedConfigKeys.add("timeoutscount");
		allowedConfigKeys.addAll(baseAllowedConfigKeys);
	}

	public String getAlertName() {
		return "timeoutsalert";
	}

	public Set allowedConfigurationKeys() {
		return allowedConfigKeys;
	}

	protected void translateAlertSettings(Map settings) {
		Settings.translateDouble(settings, "timeoutsinterval");
		Settings.translateDouble(settings, "timeoutscount");
	}

	public boolean loadAlert(Map settings, MonitoringService ms) {
		boolean taskConfigChanged = false;
		this.timeoutsCountThreshold = Settings.toIntValue(settings, "timeoutscount", DEFAULT_TIMEOUTS_COUNT);
		this.timeoutsIntervalThreshold = Settings.toLongValue(settings, "timeoutsinterval", DEFAULT_TIMEOUTS_INTERVAL);
		
		this.timeoutsCountInLastRun = 0;
		this.timeoutsCountInThisRun = 0;
		
		// Example: the default 60000 ms interval gives a 30000 ms period, so two consecutive runs
		// cover one full interval; an interval of 1 ms gives 0, which is raised to 1.
		long newTaskInterval = this.timeoutsIntervalThreshold/2;
		// task interval cannot be 0
		if(newTaskInterval == 0) {
			newTaskInterval = 1;
		}
		
		// Only a changed period marks the config changed; threshold changes alone do not, unless
		// the check below disables the alert.
		if(newTaskInterval != this.taskInterval) {
			taskConfigChanged = true;
			this.taskInterval = newTaskInterval;		
		}
		
		if(this.isEnabled()) {
			// A zero count would make isTimedout true on every run, so a zero count or interval
			// disables the alert and forces a config change.
			if(this.timeoutsCountThreshold == 0 || this.timeoutsIntervalThreshold == 0) {
				logger.info("Disabling timeouts alert: TIMEOUTS_COUNT_THRESHOLD and TIMEOUTS_INTERVAL_THRESHOLD must be positive non-zero integers.");
				this.setEnabled(false);
				taskConfigChanged = true;
			}
		}
		
		return taskConfigChanged;
	}

	protected Object[] getMessageParameters() {
		return new Object[]{new Integer(this.timeoutsCountThreshold), new Long(this.timeoutsIntervalThreshold)};
	}

	protected Object[] getMessageParameters(String state) {
		Object[] msgParam;
		if("INVALIDATED".equals(state)) {
			// Messages show the interval in seconds: 60000 ms becomes 60, and integer division
			// truncates 1500 ms to 1.
			msgParam = new Object[]{new Integer(this.timeoutsCountThreshold), new Long(this.timeoutsIntervalThreshold/1000), this.getInvalidatedAt()};
		} else if("ACTIVE".equals(state)) {
			msgParam = new Object[]{new Integer(this.timeoutsCountThreshold), new Long(this.timeoutsIntervalThreshold/1000)};
		} else {
			
			// A null killed-threads list is reported as zero killed threads.
			if(this.getKilledThreadsList() != null) {
				msgParam =  new Object[]{new Integer(this.timeoutsCountThreshold), new Long(this.timeoutsIntervalThreshold/1000), new Integer(this.getKilledThreadsList().size()), Boolean.toString(this.isRejectRequestProcessed())};
			} else {
				msgParam =  new Object[]{new Integer(this.timeoutsCountThreshold), new Long(this.timeoutsIntervalThreshold/1000), new Integer(0), Boolean.toString(this.isRejectRequestProcessed())};
			}
		}
		return msgParam;
	}

	protected Runnable getAlertTask() {
		return this.task;
	}

	protected long getAlertTaskInterval() {
		return this.taskInterval;
	}

	public boolean isTimedout() {
		boolean alertStateReached = false;
		
		// The sum of the previous and current runs approximates the count over one full interval;
		// for example, 4 + 6 reaches the default threshold of 10.
		if(this.timeoutsCountInLastRun + this.timeoutsCountInThisRun >= this.timeoutsCountThreshold) {
			alertStateReached = true;
		}
		
		if(this.isEnabled()) {
			// Warning starts at 80% of the threshold: with a threshold of 10, a sum of 8 or 9 sets
			// warning without raising the alert. Status flags change only while the alert is
			// enabled.
			if(((double)this.timeoutsCountInLastRun + this.timeoutsCountInThisRun) >= 0.8*this.timeoutsCountThreshold) {
				this.setStatusFlag(ALERT_WARNING_STATUS);
			} else {
				this.setStatusFlag(ALERT_OK_STATUS);
			}
		}
		
		return alertStateReached;
	}

	protected ConfigMap defaultValues() {
		ConfigMap map = new ConfigMap();
		map.put("enabled", Boolean.FALSE);
		map.put("timeoutscount", new Double(DEFAULT_TIMEOUTS_COUNT));
		map.put("timeoutsinterval", new Double(DEFAULT_TIMEOUTS_INTERVAL));
		map.put("dumpsnapshot", Boolean.FALSE);
		map.put("alert_processing_cfc", "");
		map.put("notifyonalert", Boolean.FALSE);
		map.put("killthreadthreshold", new Double(DEFAULT_KILLTHREADTHRESHOLD));
		map.put("killthreadsenabled", Boolean.FALSE);
		map.put("rejectrequestsenabled", Boolean.FALSE);
		return map;
	}
	
	/**
	 * Synchronized on the alert so an increment cannot race with the task's counter shift;
	 * timeouts are ignored while the alert is disabled.
	 */
	public synchronized void incrementTimeoutsCount() {
		if(this.isEnabled()) {
			this.timeoutsCountInThisRun++;
		}
	}
	
	private class TimeoutsAlertTask implements Runnable {

		public void run() {
			logger.debug("Checking for timeouts alert...");
			// The enabled check comes after isTimedout, so an alert that is disabled while still
			// active gets invalidated instead of being left active.
			if(isTimedout()) {
				if(isEnabled()) {
					dumpSnapshot();
					if(! isActive()) {
						logger.info(new StringBuffer("Alert: Timeouts alert state detected. ")
						.append(timeoutsCountThreshold)
						.append(" or more requests have timed out in the last ")
						.append(timeoutsIntervalThreshold)
						.append(" milliseconds").toString());
						setActive();
					}
					// The notification and the actions below are called on every run while the
					// condition persists, not only on first detection.
					sendActiveNotification();
					killThreads();
					invokeCFC();
					rejectNewRequests();
				} else if(isActive()) {
					logger.info("Alert: Timeouts alert was disabled while active. Server might not have recovered from alert condition.");
					setInvalidated();
					invokeCFC();
					sendRecoveredNotification();
				}
			} else {
				// not an alert condition. If server was in alert state, reset the state.
				if(isActive()) {
					logger.info("Alert: Server recovered from timeouts alert state.");
					setRecovered();
					invokeCFC();
					sendRecoveredNotification();
				}
			}
			
			// Using the same lock as incrementTimeoutsCount keeps an increment from landing
			// between the copy and the reset.
			synchronized(TimeoutsAlert.this) {
				if(isEnabled()) {
					timeoutsCountInLastRun = timeoutsCountInThisRun;
					timeoutsCountInThisRun = 0;
				}
			}
		}
		
	}
}
