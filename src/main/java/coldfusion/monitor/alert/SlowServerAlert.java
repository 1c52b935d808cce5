/*
 * Raises an alert when the server's average response time, read from the timing request monitor on
 * each run, exceeds a threshold in milliseconds. loadAlert reads that single threshold and
 * disables the alert if it is zero. The inner task updates the warning or OK status flag, then
 * raises, invalidates or recovers the alert. While the average stays above the threshold and the
 * alert is enabled, each run repeats the snapshot, notification, thread killing, CFC call and
 * request rejection.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * - this class is responsible for the following -
 *  1. run a periodic task that checks whether the
 *     server is running slow ie. the average response time of the server
 *     has gone over a certain threshold. A threshold based alert that is disabled by
 *     default.
 *  2. Gets the average response time from the timing request monitor.
 *  3. based on configured parameters, it can notify, invoke a CFC, take a snapshot,
 *     kill threads or reject new requests.
 */

public class SlowServerAlert extends Alert
{
	/**
	 * Compared directly with the monitor's average, which the log messages treat as milliseconds.
	 */
	private long responseTimeThreshold;

	public static final long DEFAULT_SLOWSERVER_RESPONSETIMETHRESHOLD = 20000;   //20 sec

	private SlowServerAlertTask task;

	private static final Set allowedConfigKeys;

	static
	{
    	allowedConfigKeys = new TreeSet();
    	allowedConfigKeys.add("responsetimethreshold");
    	allowedConfigKeys.addAll(baseAllowedConfigKeys);
	}

	public SlowServerAlert()
	{
    	super();
    	this.task = new SlowServerAlertTask();
	}

	public long getResponseTimeThreshold()
	{
		return this.responseTimeThreshold;
	}

	public String getAlertName()
	{
		return "slowserveralert";
	}

    public Set allowedConfigurationKeys()
    {
    	return allowedConfigKeys;
    }

	public void translateAlertSettings(Map settings)
	{
		Settings.translateDouble(settings, "responsetimethreshold");
	}

	public boolean loadAlert(Map settings, MonitoringService ms)
	{
		boolean taskConfigChanged = false;

		// get configuration values
		this.responseTimeThreshold = Settings.toLongValue(settings, "responsetimethreshold", DEFAULT_SLOWSERVER_RESPONSETIMETHRESHOLD);

		// Only zero is caught; this is the only case where loadAlert returns true.
		if (this.isEnabled() && this.responseTimeThreshold == 0)
		{
			logger.info("Disabling slow server alert: RESPONSETIMETHRESHOLD must be a positive non-zero integer.");

			this.setEnabled(false);
			taskConfigChanged = true;
		}

		return taskConfigChanged;
	}

	public Runnable getAlertTask()
	{
		return this.task;
	}

    protected Object[] getMessageParameters(String state)
    {
        Object[] msgParam;
        // Two parameters for INVALIDATED, one for ACTIVE, three for other states; the threshold is
        // shown in whole seconds by integer division, so 20000 gives 20 and 999 gives 0.
        if ("INVALIDATED".equals(state)) {
            msgParam = new Object[] {
                new Long(this.responseTimeThreshold / 1000),
                this.getInvalidatedAt()
            };
        } else if ("ACTIVE".equals(state)) {
            msgParam = new Object[] {
                new Long(this.responseTimeThreshold / 1000),
            };
        } else {

            if(this.getKilledThreadsList() != null) // killtheads enabled
            msgParam = new Object[] {
                    new Long(this.responseTimeThreshold / 1000),
                    new Integer(this.getKilledThreadsList().size()),            // kill threads
                    Boolean.toString(this.isRejectRequestProcessed())           // rejecttrequestsenables
                };
            else
                msgParam = new Object[] {
                new Long(this.responseTimeThreshold / 1000),
                new Integer(0),            // kill threads
                Boolean.toString(this.isRejectRequestProcessed())           // rejecttrequestsenables
                };

        }
        return msgParam;
    }

	protected ConfigMap defaultValues()
	{
		ConfigMap map = new ConfigMap();
		map.put("enabled", Boolean.FALSE);
		map.put("responsetimethreshold", new Double(DEFAULT_SLOWSERVER_RESPONSETIMETHRESHOLD));
		map.put("alert_processing_cfc", "");
		map.put("notifyonalert", Boolean.FALSE);
		map.put("killthreadsenabled",Boolean.FALSE);   // default is false
        map.put("killthreadthreshold",new Long(DEFAULT_KILLTHREADTHRESHOLD));  // 60 sec busytime for thread to be killed.
        map.put("rejectrequestsenabled",Boolean.FALSE);   // default is false
        map.put("dumpsnapshot", Boolean.FALSE);
		return map;
	}

	private class SlowServerAlertTask implements Runnable
	{
		public void run()
		{
			logger.debug("Checking for slow server alert...");

			// The monitor is looked up through ServiceFactory on every run, not taken from the
			// service passed to loadAlert.
			TimingRequestMonitor m = ServiceFactory.getMonitoringService().getTimingRequestMonitor();
			double avgServerResponseTime = m.getAverageResponseTime();

			if (isEnabled() && (!isActive()))
			{
				// Warning starts at 80 percent: the default 20000 ms gives 16000 ms, so an average
				// of 17000 gives warning and 15000 gives OK.
				if (avgServerResponseTime >= (0.8 * responseTimeThreshold))
							setStatusFlag(ALERT_WARNING_STATUS);
				else
							setStatusFlag(ALERT_OK_STATUS);
			}

			// Strictly greater: an average of exactly 20000 ms does not raise the alert, though it
			// does give the warning flag.
			if (avgServerResponseTime > responseTimeThreshold)
			{
				if (isEnabled())
				{
					dumpSnapshot(); // take snapshot
					if (! isActive())
					{
						logger.info("Alert: Server average response time has gone over threshold " + responseTimeThreshold + " milliseconds");
						setActive();
					}
					sendActiveNotification();

					killThreads();
					invokeCFC();
					rejectNewRequests();
				}
				else if (isActive())
				{
						// Disabled while active is marked invalidated rather than recovered, and
						// the CFC and recovery notification still run.
						logger.info("Alert: SlowServer alert was disabled while active. Server might not have recovered from alert condition.");
						setInvalidated();
						invokeCFC();
						sendRecoveredNotification();
				}
			}
			else
			{
				// Recovery is handled only for an alert that was active; otherwise nothing
				// happens.
				if (isActive())
				{
						logger.info("Alert: Server average response time recovered to under " + responseTimeThreshold + " milliseconds");
						setRecovered();
						invokeCFC();
						sendRecoveredNotification();
				}
			}
		}
	}
}
