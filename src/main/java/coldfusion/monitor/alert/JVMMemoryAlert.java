/*
 * Raises an alert when used heap exceeds a threshold given in megabytes, where used heap is total
 * memory minus free memory from the Runtime. loadAlert reads the threshold and the
 * garbage-collection switch. On each run the inner task measures usage, sets the warning or OK
 * status flag, then raises, invalidates or recovers the alert. While the condition holds and the
 * alert is enabled, every run repeats the snapshot, notification, optional garbage collection,
 * thread killing, CFC call and request rejection.
 */
package coldfusion.monitor.alert;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.server.ConfigMap;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *  This class is responsible for the following -
 *
 *  1. run a periodic task that checks whether the JVM memory usage has gone over the
 *     defined threshold. A threshold based alert that is disabled by default. This alert periodically calls
 *     Runtime.totalMemory() - freeMemory() to determine the used portion of the total heap.
 *  2. Based on configured parameters, it can notify, invoke a CFC, take a snapshot,
 *     run garbage collection, kill threads and reject new incoming requests.
 */

public class JVMMemoryAlert extends Alert {

	/**
	 * Megabytes; converted to bytes only when compared.
	 */
	private long jvmMemoryThreshold;
	public static final long JVMMEMORY_THRESHOLD = 450;

    private boolean garbageCollectionEnabled;

	private JVMMemoryAlertTask task;

    private static final Set allowedConfigKeys;

    static {
        allowedConfigKeys = new TreeSet();
        allowedConfigKeys.add("garbagecollectionenabled");
    	allowedConfigKeys.add("jvmmemorythreshold");
    	allowedConfigKeys.addAll(baseAllowedConfigKeys);
    }


	public JVMMemoryAlert() {
	    super();
	    this.task = new JVMMemoryAlertTask();
	}

    /**
     * Returns the alert's memory threshold in megabytes.
     */
    public long getGarbageCollectionThreshold()
    {
        return this.jvmMemoryThreshold;
    }

	public String getAlertName() {
    	return "jvmmemoryalert";
    }

    public Set allowedConfigurationKeys() {
    	return allowedConfigKeys;
    }

	public void translateAlertSettings(Map settings) {
        Settings.translateBoolean(settings, "garbagecollectionenabled");
		Settings.translateDouble(settings, "jvmmemorythreshold");
	}

    public boolean loadAlert(Map settings, MonitoringService ms) {
		boolean taskConfigChanged = false;

    	// get configuration values
        garbageCollectionEnabled = Settings.toBooleanValue(settings, "garbagecollectionenabled", false);

        jvmMemoryThreshold = Settings.toLongValue(settings, "jvmmemorythreshold", JVMMEMORY_THRESHOLD);

        // Only zero is caught; disabling here is the only case in which loadAlert returns true.
        if (this.isEnabled() && (jvmMemoryThreshold == 0)) {
        	logger.info("Disabling jvm memory alert: JVMMEMORY_THRESHOLD must be a positive non-zero integer.");

        	this.setEnabled(false);
        	taskConfigChanged = true;
        }

		return taskConfigChanged;
    }

    public Runnable getAlertTask()
    {
        return this.task;
    }

    protected Object[] getMessageParameters(String state) {
        Object[] msgParam;
        if ("INVALIDATED".equals(state)) {
            msgParam = new Object[] { 
				new Long(jvmMemoryThreshold),
                getInvalidatedAt()
            };
        }
        else if ("ACTIVE".equals(state)) {
            msgParam = new Object[] {
                    new Long(jvmMemoryThreshold)
            };		
        }
		else {    //alert raised state
            // Raised-state parameters: with a killed-threads list, four (threshold, killed count,
            // rejection flag, garbage-collection flag). Otherwise three, with a killed count of 0
            // and no garbage-collection entry. INVALIDATED passes threshold and invalidation time,
            // ACTIVE the threshold alone.
            if(this.getKilledThreadsList() != null) // killtheads enabled
		        msgParam = new Object[] {
					new Long(jvmMemoryThreshold),
					new Integer(this.getKilledThreadsList().size()),						// kill threads
					Boolean.toString(this.isRejectRequestProcessed()),					    //  rejecttrequestsenabled
					Boolean.toString(this.garbageCollectionEnabled)
				};
        	else
                msgParam = new Object[] { new Long(jvmMemoryThreshold), 
					new Integer(0),                                                          // kill threads
					Boolean.toString(this.isRejectRequestProcessed())                        // rejecttrequestsenabled
				};
        }
        return msgParam;
    }

    protected ConfigMap defaultValues() {
        ConfigMap map = new ConfigMap();
        map.put("enabled", Boolean.FALSE);
        map.put("garbagecollectionenabled", Boolean.FALSE);
        map.put("jvmmemorythreshold", new Long(JVMMEMORY_THRESHOLD)); // 450 MB of jvm memory allocated
        map.put("alert_processing_cfc", "");
        map.put("notifyonalert", Boolean.FALSE);
        map.put("killthreadsenabled", Boolean.FALSE);   // default is false
        map.put("killthreadthreshold",new Long(DEFAULT_KILLTHREADTHRESHOLD));  // 60 sec busytime for thread to be killed.
        map.put("rejectrequestsenabled", Boolean.FALSE);   // default is false
        map.put("dumpsnapshot", Boolean.FALSE);
        return map;
    }

    private void doGarbageCollection(){
        if (this.garbageCollectionEnabled){
            // System.gc only asks the JVM to collect and may free nothing; it runs after the
            // notification and before threads are killed.
            System.gc();
            logger.info("Alert: " + this.getAlertName() + ": Invoked Garbage Collection.");
        }
    }

    private class JVMMemoryAlertTask implements Runnable {
        public void run() {

            logger.debug("Checking for jvm memory alert...");

            Runtime runtime = Runtime.getRuntime();
            // Measures use of the currently allocated heap, not of the maximum heap size.
            long usedMem = runtime.totalMemory() - runtime.freeMemory();

           //current statusflag calculation
            if (isEnabled() && (! isActive())){
                // For the default 450 MB the warning line is 0.8 * 450 = 360 MB, that is
                // 377,487,360 bytes, computed in double arithmetic.
                if (usedMem >= (0.80 * jvmMemoryThreshold) * 1024*1024){
                    setStatusFlag(ALERT_WARNING_STATUS);   // jvmmemorythreshold in MB
                }
                else{
                    setStatusFlag(ALERT_OK_STATUS);
                }
            }

            // For 450 MB this is 471,859,200 bytes; usage must strictly exceed it to raise the
            // alert.
            if (usedMem > (jvmMemoryThreshold*1024L*1024L)){
                if (isEnabled()){
                    dumpSnapshot(); // take snapshot
                    if (!isActive()){
                        logger.info("Alert: JVM memory allocation has gone over threshold " +
                                     jvmMemoryThreshold + " MB");
                        setActive();
                    }
                    sendActiveNotification();
                    doGarbageCollection();
                    killThreads();
                    invokeCFC();
                    rejectNewRequests();
				} else if (isActive()){
					logger.info("Alert: JVM memory alert was disabled while active. Server might not have recovered from alert condition.");
					setInvalidated();
					invokeCFC();
					sendRecoveredNotification();
				} // else do nothing
			}
            else {
                if (isActive()) {
                    logger.info("Alert: JVM memory allocation recovered to under "+ jvmMemoryThreshold + " MB");
                    setRecovered();
                    invokeCFC();
                    sendRecoveredNotification();
                }
            }
        }
    }
}
