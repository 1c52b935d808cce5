/*
 * Treats the server as unresponsive when enough request threads in the thread dictionary have each
 * run longer than a busy-time threshold. loadAlert reads both thresholds and derives the task
 * interval as half the busy time. isHung counts long-running requests and updates the warning or
 * OK status flag. The inner task calls isHung on each run and drives the active, invalidated and
 * recovered transitions. currentHungThreadCount is shared: isHung writes it and the task's log
 * line reads it.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.server.ConfigMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *	This class is responsible for the following -
 *  1. run a periodic task that checks whether a configured number of request threads have been busy
 * 	   longer than a configured threshold. A threshold based alert that is disabled by default
 *  2. Based on configured parameters, it can notify, invoke a CFC, take a snapshot, kill threads
 *     or reject new requests.
 *  3. It does its own thread monitoring through the thread dictionary.
 *
 */

public class HungServerAlert extends Alert
{
    private int hungThreadCountThreshold;
    /**
     * Milliseconds, compared with elapsed request time from System.currentTimeMillis.
     */
    private long busyTimeThreshold;
    /**
     * Reset to zero at the start of each isHung call, so it only reflects the latest check.
     */
    private int currentHungThreadCount;
    public static final int DEFAULT_HUNGSERVER_BUSYTIMETHRESHOLD = 60000;   //60 seconds
    public static final int DEFAULT_HUNGSERVER_HUNGTHREADCOUNT = 8;
    private HungServerAlertTask task;
    /**
     * Starts at 0, which loadAlert never derives, so the first load always reports a changed task
     * configuration.
     */
    private long taskInterval;

    private static final Set allowedConfigKeys;

    static
    {
    	allowedConfigKeys = new TreeSet();
    	allowedConfigKeys.add("busytimethreshold");
    	allowedConfigKeys.add("hungthreadcount");
    	allowedConfigKeys.addAll(baseAllowedConfigKeys);
    }

    public HungServerAlert()
    {
        super();
        this.task = new HungServerAlertTask();
    }

    public String getAlertName()
    {
        return "unresponsiveserveralert";
    }

	public Set allowedConfigurationKeys()
	{
		return allowedConfigKeys;
	}

	protected void translateAlertSettings(Map settings)
	{
		Settings.translateDouble(settings, "busytimethreshold");
		Settings.translateDouble(settings, "hungthreadcount");
	}

    public boolean loadAlert(Map settings, MonitoringService ms)
    {
    	boolean taskConfigChanged = false;

    	// get configuration values
        this.hungThreadCountThreshold = Settings.toIntValue(settings, "hungthreadcount", DEFAULT_HUNGSERVER_HUNGTHREADCOUNT);
        this.busyTimeThreshold = Settings.toLongValue(settings, "busytimethreshold", DEFAULT_HUNGSERVER_BUSYTIMETHRESHOLD);

        // Example: the default 60000 ms gives a 30000 ms interval; thresholds of 0 or 1 divide to
        // 0 and are raised to 1.
        long newTaskInterval = this.busyTimeThreshold / 2; // interval is equal to half of busy time threshold
        if (newTaskInterval == 0)
        	newTaskInterval = 1; // can't have the interval to be zero

        if (newTaskInterval != this.taskInterval)
        {
        	taskConfigChanged = true;
        	this.taskInterval = newTaskInterval;
        }

        // Only values equal to zero are caught here; the alert is switched off and the change is
        // reported.
        if (this.isEnabled() && (this.hungThreadCountThreshold == 0 || this.busyTimeThreshold == 0))
        {
        	logger.info("Disabling unresponsive server alert: HUNGTHREADCOUNT and BUSYTIMETHRESHOLD must be positive non-zero integers.");

        	this.setEnabled(false);
        	taskConfigChanged = true;
        } // else nothing to do as alert task's run method checks for 'enabled' every time it is run

        // True when the interval differs from the previous load or the alert was disabled above.
        return taskConfigChanged;
    }

    protected Object[] getMessageParameters(String state)
    {
        Object[] msgParam;
        // Three parameters for INVALIDATED, two for ACTIVE, four for any other state; busy time is
        // shown in whole seconds by integer division, so 60000 gives 60 and 1500 gives 1.
        if ("INVALIDATED".equals(state)) {
            msgParam = new Object[] {
                new Integer(this.hungThreadCountThreshold),
                new Long(this.busyTimeThreshold / 1000),
                this.getInvalidatedAt()
            };
        } else if ("ACTIVE".equals(state)) {
            msgParam = new Object[] {
                new Integer(this.hungThreadCountThreshold),
                new Long(this.busyTimeThreshold / 1000)
            };
        }else {

            // With no killed-threads list the count is given as 0; the rejection flag is passed as
            // the string "true" or "false".
            if(this.getKilledThreadsList() != null) // killtheads enabled
            msgParam = new Object[] {
                    new Integer(this.hungThreadCountThreshold),
                    new Long(this.busyTimeThreshold / 1000),
                    new Integer(this.getKilledThreadsList().size()),            // kill threads
                    Boolean.toString(this.isRejectRequestProcessed())           // rejecttrequestsenables
                };
            else
                msgParam = new Object[] {
                        new Integer(this.hungThreadCountThreshold),
                        new Long(this.busyTimeThreshold / 1000),
                        new Integer(0),            // kill threads
                        Boolean.toString(this.isRejectRequestProcessed())           // rejecttrequestsenables
                    };

        }
        return msgParam;
    }

    protected Runnable getAlertTask()
    {
        return this.task;
    }

    protected long getAlertTaskInterval()
    {
    	return this.taskInterval;
    }

	public boolean isHung()
    {
        boolean hung = false;
        this.currentHungThreadCount = 0;
        long currentTime = System.currentTimeMillis();
        ThreadDictionary.FusionContextExtraInfo[] info = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < info.length; i++)
        {
            long startedAt = info[i].getMonitorData().getRequestStartTime();
            // Strictly longer counts: with 60000, a request started 60001 ms ago is hung, one
            // started exactly 60000 ms ago is not.
            if ((currentTime - startedAt) > this.busyTimeThreshold)
            		this.currentHungThreadCount += 1;
        }
        if (this.currentHungThreadCount >= this.hungThreadCountThreshold)
                hung = true;

       // calculate status flag
        if (this.isEnabled() && (! this.isActive()))
        {
            // Warning starts at 80 percent of the count: for 8 that is 6.4, so 7 hung threads give
            // warning and 6 give OK. While active or disabled the flag is left as it was.
            if (this.currentHungThreadCount >= (0.8 * this.hungThreadCountThreshold))
                this.setStatusFlag(ALERT_WARNING_STATUS);
            else
                this.setStatusFlag(ALERT_OK_STATUS);
        }

        return hung;
    }

    protected ConfigMap defaultValues()
    {
    	ConfigMap map = new ConfigMap();
    	map.put("enabled", Boolean.FALSE);
    	map.put("busytimethreshold", new Double(DEFAULT_HUNGSERVER_BUSYTIMETHRESHOLD));
    	map.put("hungthreadcount", new Double(DEFAULT_HUNGSERVER_HUNGTHREADCOUNT));
    	map.put("dumpsnapshot", Boolean.FALSE);
    	map.put("alert_processing_cfc", "");
    	map.put("notifyonalert", Boolean.FALSE);
        map.put("killthreadthreshold", new Double(DEFAULT_KILLTHREADTHRESHOLD)); // 60 sec busytime for thread to be killed
        map.put("killthreadsenabled",Boolean.FALSE);   // default is false
        map.put("rejectrequestsenabled",Boolean.FALSE);   // default is false

    	return map;
    }

    private class HungServerAlertTask implements Runnable
    {
        public void run()
        {

            logger.debug("Checking for hung server alert...");
            // isHung runs whether or not the alert is enabled, which lets the
            // disabled-while-active branch below see the condition.
            if (isHung())
            {
            	if (isEnabled())
                {
                    // Snapshot, notification and actions repeat on every run while the server
                    // stays hung; only the log line and setActive are limited to the first
                    // detection.
                    dumpSnapshot();
                    if (! isActive())
                    {
                        logger.info("Alert: Unresponsive server state detected. " +
                                currentHungThreadCount + " or more threads have been busy for over " + busyTimeThreshold + " milliseconds");
                        setActive();
                    }
                    sendActiveNotification();
                    killThreads();
                    invokeCFC();
                    rejectNewRequests();
                }
            	else
            	{
            		// Disabled while active is marked invalidated rather than recovered, yet the
            		// CFC and recovery notification still run; disabled and never active does
            		// nothing.
            		if (isActive())
            		{
    					logger.info("Alert: Unresponsive Server alert was disabled while active. Server might not have recovered from alert condition.");
                    	setInvalidated();
            			invokeCFC();
            			sendRecoveredNotification();
            		}
            	}
            }
            else
            {
            	// Recovery is handled only for an alert that was active, so a never-raised alert
            	// stays silent.
            	if (isActive())
                {
					logger.info("Alert: Server recovered from unresponsive state.");
                    setRecovered();
                    invokeCFC();
                    sendRecoveredNotification();
                }
            }
        }
    }
}
