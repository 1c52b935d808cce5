/*
 * Base for monitoring alerts: it loads each alert's common settings, tracks the alert's lifecycle
 * (active, recovered, invalidated) with timestamps and a status flag, and carries out the
 * configured responses. Those responses are calling a user CFC, dumping a snapshot, emailing,
 * aborting long-running requests and rejecting new requests. Subclasses supply the name, message
 * parameters, extra settings, task and interval, and load() schedules or cancels that task.
 * setActive and recoverOrInvalidate reset the per-activation guard flags and record history
 * through the alert manager. Each response method checks its own switch and guard, so a task can
 * call them on every run without repeating work.
 */
package coldfusion.monitor.alert;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.mail.MailImpl;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.MailSpoolService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.MailTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.InternetAddress;

/**
 * Alert class specific implementation to be done in the derived class.
 * Controller class will invoke different method of the derived class base on its state
 */
public abstract class Alert {

    /**
     * Status flag values are consecutive from zero: OK is 0, WARNING is 1 and ACTIVE is 2. Nothing
     * in this class assigns WARNING; it can only arrive through setStatusFlag.
     */
    protected static final int ALERT_OK_STATUS = 0;
    protected static final int ALERT_WARNING_STATUS = ALERT_OK_STATUS + 1;
    protected static final int ALERT_ACTIVE_STATUS = ALERT_WARNING_STATUS + 1;
    
    /**
     * 1000 * 60 = 60,000 ms, so by default the alert task runs once a minute unless a subclass
     * overrides getAlertTaskInterval.
     */
    private static final long DEFAULT_TASK_INTERVAL = 1000 * 60;
    
    /* Enabled - true/false. false by default */
    private boolean enabled;
    /* Alert_processing_cfc - Component Name */
    private String cfcFQN;
    /* Alert Active Status */
    private boolean isActive = false;
    /* Dump Snapshot status */
    private boolean dumpsnapshot = true;
    /* Invocation Time */
    private Date activeAt = null;
    /* Recovered Time */
    private Date recoveredAt = null;
    /* Invalidated time */
    private Date invalidatedAt;
    /* List of Threads which are getting killed */
    private List killedThreadsList = null;
    /**
     * Stays null until setActive creates a fresh struct, so createCFCArgs and invokeCFC rely on
     * setActive having run first.
     */
    protected CFCAlertStruct cfcAlertArgs;
    /* Snapshot file name */
    private String snapshotFileName;

    /**
     * Per-activation guard: when true, invokeCFC does nothing more. It is set only after a
     * successful call and is cleared by setActive and recoverOrInvalidate.
     */
    private boolean cfcInvoked = false;
    /**
     * Per-activation guard for dumpSnapshot; it is cleared only by recoverOrInvalidate.
     */
    private boolean snapshotDumped = false;

    /* Email specific */
    private String notifyEmailId;
    /**
     * Forced to false in load when no notification address is configured, whatever notifyonalert
     * says.
     */
    private boolean doNotify = false;
    /**
     * The mail server credentials come from the monitor-wide settings map, not from this alert's
     * own settings.
     */
    private String mailServerUserId;
    private String mailServerPassword;
    private boolean notificationSent = false;

    private boolean killThreads = false;
    /**
     * Compared with each request's elapsed time in killThreads; a request is aborted only when its
     * elapsed time is strictly greater than this value.
     */
    private long killThreadThreshold; //in millis

    /**
     * Records that this alert switched the server to rejecting requests, so recoverOrInvalidate
     * knows to switch acceptance back on.
     */
    private boolean rejectRequestProcessed = false;
    private boolean rejectRequests = false;

    private int statusFlag = ALERT_OK_STATUS;

    public static final int DEFAULT_KILLTHREADTHRESHOLD = 60000; //in millis.
    
    /**
     * Keys shared by every alert, filled in the static block; being a TreeSet, it iterates them in
     * sorted order.
     */
    protected static final Set baseAllowedConfigKeys = new TreeSet();

    protected static Logger logger;

    private static final String SUFFIX_DISPLAY = ".display";
    private static final String SUFFIX_MESSAGE = ".message";

    public static final String FUNCTION_ONALERTSTART = "onAlertStart";
    public static final String FUNCTION_ONALERTEND = "onAlertEnd";

    private static final String EMPTY_STRING = "";

    static {
        baseAllowedConfigKeys.add("enabled");
        baseAllowedConfigKeys.add("alert_processing_cfc");
        baseAllowedConfigKeys.add("notifyonalert");
        baseAllowedConfigKeys.add("killthreadsenabled");
        baseAllowedConfigKeys.add("killthreadthreshold");
        baseAllowedConfigKeys.add("rejectrequestsenabled");
        baseAllowedConfigKeys.add("dumpsnapshot");
        logger = CFLogs.MONITOR_LOG;
    }

    /* Name of the derived Class. To Distinguish between Alerts */
    public abstract String getAlertName();

    /* Localized Name of the Alert. Displayed on the Active/Recover Dialog */
    public String getAlertDisplayName() {
        // The resource key is the alert name followed by ".display".
        return RB.getString(this, getAlertName() + SUFFIX_DISPLAY);
    }

    public void setStatusFlag(int flag) {
        statusFlag = flag;
    }

    public int getStatusFlag() {
        // A disabled alert always reports OK, and this call also overwrites the stored flag, so a
        // later re-enable starts from OK.
        if(!enabled) {
            statusFlag = ALERT_OK_STATUS;
        }
        return statusFlag;
    }

    public Date getInvalidatedAt() {
        return invalidatedAt;
    }

    public List getKilledThreadsList() {
        return killedThreadsList;
    }
    
    public boolean isRejectRequestProcessed() {
        return rejectRequestProcessed;
    }

    private String getDetailMessage() {
        return getDetailMessage("ACTIVE");
    }
    
    private String getDetailMessage(String state) {
        // The key joins the alert name, the lower-cased state and ".message" with no separator, so
        // state "ACTIVE" gives name + "active.message".
        return RB.getString(this, getAlertName()+state.toLowerCase()+SUFFIX_MESSAGE,getMessageParameters(state));
    }

    protected abstract Object[] getMessageParameters(String state);
    
    /* All allowed configuration Keys.  */
    public abstract Set allowedConfigurationKeys();

    /* Set this of keys which should be translated by default.
    * Alert specific keys can be added in translateAlertSettings. 
    */
    public void translateSettings(Map settings) {
        // The common keys are converted to typed values first, then the subclass converts its own
        // keys.
        Settings.translateBoolean(settings, "enabled");
        Settings.translateBoolean(settings, "notifyonalert");
        Settings.translateBoolean(settings, "killthreadsenabled");
        Settings.translateDouble(settings, "killthreadthreshold");
        Settings.translateBoolean(settings, "rejectrequestsenabled");
        Settings.translateBoolean(settings, "dumpsnapshot");
        translateAlertSettings(settings);
    }

    /* Set of keys identified by subclass to be translated */
    protected abstract void translateAlertSettings(Map settings);

    /* Task object for the corresponding Alert */
    protected abstract Runnable getAlertTask();

    /* Load Alert specific values from MonitorSettings object. */
    protected abstract boolean loadAlert(Map settings, MonitoringService ms);

    /* Interval between tasks */
    protected long getAlertTaskInterval() {
        return DEFAULT_TASK_INTERVAL;
    }

    public boolean isInvalidated() {
        return (invalidatedAt != null);
    }

    public void load(Map settings, MonitoringService ms) {

        boolean reschedule = false;

        // The alert counts as enabled only when its own setting is on and monitoring as a whole is
        // enabled; any change in that value forces a reschedule.
        boolean newEnabledValue = Settings.toBooleanValue(settings, "enabled", false) && ms.isMonitoringEnabled();
        if (enabled != newEnabledValue) {
            reschedule = true;
        }
        enabled = newEnabledValue;

        cfcFQN = Settings.toStringValue(settings, "alert_processing_cfc", null);

        doNotify = Settings.toBooleanValue(settings, "notifyonalert", false);
        // The address is read from the monitor-wide settings, so all alerts share one recipient.
        notifyEmailId = Settings.toStringValue(ms.getMonitorSettingsInternal(),"notifyalertemailid", null);

        killThreadThreshold = Settings.toLongValue(settings, "killthreadthreshold", DEFAULT_KILLTHREADTHRESHOLD);
        killThreads = Settings.toBooleanValue(settings, "killthreadsenabled", false);
        
        dumpsnapshot = Settings.toBooleanValue(settings, "dumpsnapshot", true);

        rejectRequests = Settings.toBooleanValue(settings, "rejectrequestsenabled", false);

        // A missing or whitespace-only address turns notification off, so sendNotification is
        // never reached without a recipient string.
        if(null == notifyEmailId || notifyEmailId.trim().length() == 0) {
            doNotify = false;
        }

        mailServerUserId = Settings.toStringValue(ms.getMonitorSettingsInternal(), "mailserveruserid", null);
        mailServerPassword = Settings.toStringValue(ms.getMonitorSettingsInternal(), "mailserverpassword", null);

        // loadAlert is placed before the || so it runs on every load, even when reschedule is
        // already true.
        reschedule = loadAlert(settings, ms) || reschedule;

        /* Update Scheduler. Contains both Enabled Settings & Non-monitorlevel changes. */
        if (reschedule) {
            // The task stays scheduled while the alert is enabled or still active, so an alert
            // disabled while active keeps running its task; otherwise the task is cancelled.
            if(isEnabled() || isActive()) {
                ms.scheduleTask(getAlertTask(), getAlertTaskInterval());
            } else {
                ms.cancelTask(getAlertTask());
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public boolean isActive() {
        return isActive;
    }

    public Date getActiveAt() {
        return activeAt;
    }

    /**
     * Starts a new activation: it clears the recovery and invalidation times, creates a new
     * killed-threads list and CFC struct, and sets the flag to ACTIVE. History is written last, so
     * the entry carries the new activeAt.
     */
    protected void setActive() {
        isActive = true;
        activeAt = new Date();
        recoveredAt = null;
        invalidatedAt = null;
        killedThreadsList = new ArrayList();
        cfcAlertArgs = new CFCAlertStruct();
        statusFlag = Alert.ALERT_ACTIVE_STATUS;
        cfcInvoked = false;
        ServiceFactory.getMonitoringService().getAlertManager().addHistory(getCurrentLog("ACTIVE"));
    }

    public Date getRecoveredAt() {
        return recoveredAt;
    }

    protected void setRecovered() {
        recoverOrInvalidate("RECOVERED");
    }

    protected void setInvalidated() {
        recoverOrInvalidate("INVALIDATED");
    }

    /**
     * Any reason other than "RECOVERED" is treated as an invalidation.
     */
    private void recoverOrInvalidate(String reason) {
        // The snapshot name is cleared before the history entry is built, so the logged
        // ALERTSNAPSHOTFILE is always the empty string here.
        snapshotFileName = null;
        if (reason.equals("RECOVERED")) {
            recoveredAt = new Date();
            ServiceFactory.getMonitoringService().getAlertManager().addHistory(getCurrentLog("RECOVERED"));
        } else {
            invalidatedAt = new Date();
            ServiceFactory.getMonitoringService().getAlertManager().addHistory(getCurrentLog("INVALIDATED"));
        }
        isActive = false;
        cfcInvoked = false;
        snapshotDumped = false;
        notificationSent = false;
        // acceptNewRequests is called only when this alert itself did the rejecting, so an alert
        // that never rejected leaves the server's request state alone.
        if(rejectRequestProcessed) {
            ServiceFactory.getMonitoringService().acceptNewRequests();
        }
        statusFlag = Alert.ALERT_OK_STATUS;
        rejectRequestProcessed = false;
    }

    /**
     * Copies the alert state into the CFC argument struct, using empty strings and false flags for
     * unset values.
     */
    protected void createCFCArgs() {
        cfcAlertArgs.setAlertName(getAlertDisplayName());
        cfcAlertArgs.setAlertDetailMessage(getDetailMessage());
        // The active flag follows whether activeAt was ever set, not isActive; recovery keeps
        // activeAt, so this stays true after recovery.
        if (activeAt != null ) {
            cfcAlertArgs.setActiveAt(activeAt.toString());
            cfcAlertArgs.setIsActive(true);
        } else {
            cfcAlertArgs.setActiveAt(EMPTY_STRING);
            cfcAlertArgs.setIsActive(false);
        }
        if (invalidatedAt != null ) {
            cfcAlertArgs.setInvalidatedAt(invalidatedAt.toString());
            cfcAlertArgs.setIsInvalidated(true);
        } else {
            cfcAlertArgs.setInvalidatedAt(EMPTY_STRING);
            cfcAlertArgs.setIsInvalidated(false);
        }
        if (recoveredAt != null ) {
            cfcAlertArgs.setRecoveredAt(recoveredAt.toString());
            cfcAlertArgs.setIsRecovered(true);
        } else {
            cfcAlertArgs.setRecoveredAt(EMPTY_STRING);
            cfcAlertArgs.setIsRecovered(false);
        }
        if (snapshotFileName !=null) {
            cfcAlertArgs.setSnapshotFileName(snapshotFileName);
        } else {
            cfcAlertArgs.setSnapshotFileName(EMPTY_STRING);
        }
        if (cfcFQN != null) {
            cfcAlertArgs.setAlertProcessingCFC(cfcFQN);
        } else {
            cfcAlertArgs.setAlertProcessingCFC(EMPTY_STRING);
        }
    }

    /**
     * Calls the configured CFC at most once per phase: onAlertStart while active and onAlertEnd
     * otherwise.
     */
    protected void invokeCFC() {
        
        // Returns early when the CFC already ran for this phase or when no CFC name is set,
        // including one that is only whitespace.
        if(cfcInvoked || cfcFQN == null || cfcFQN.trim().equals(EMPTY_STRING)) {
            return;
        }

        CFCInvokeContext cfcContext = new CFCInvokeContext();
        cfcContext.enableMonitoring = false;
        cfcContext.useMappings = true;
        cfcContext.remoteAccess = false;
        // The trimmed name is turned into a canonical file path, and that path is also used as the
        // alias.
        cfcContext.cfc = Utils.getCanonicalPath(new File(cfcFQN.trim()));
        cfcContext.cfcAlias = cfcContext.cfc;
        cfcContext.doNotResolvePath = true;

        createCFCArgs();

        // The list of aborted templates is passed only to the end call, and only when thread
        // killing is enabled.
        if (killThreads && (invalidatedAt != null || recoveredAt != null)) {
            cfcAlertArgs.setKilledThreadsList(killedThreadsList);
        }

        Object[] args = {cfcAlertArgs.getCFCArgs()};

        if(isActive()) {
            cfcContext.setMethod(FUNCTION_ONALERTSTART, args);
        } else {
            cfcContext.setMethod(FUNCTION_ONALERTEND, args);
        }

        try {
            FusionContext fContext = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, null,  null);
            FusionFilter filterChain = CFCInvokeFilter.getComponentFilterChain(cfcContext, false);
            filterChain.invoke(fContext);
            // The guard is set only on success; a failure leaves it false, so the next task run
            // tries again.
            cfcInvoked = true;
            logger.info("Alert: " + getAlertName() + ": Invoked user-defined CFC: " + cfcFQN);
        } catch(Throwable t) {
            logger.info("Alert: " + getAlertName() + ": Error invoking CFC " + cfcFQN + " " + t.getLocalizedMessage());
            cfcInvoked = false;
        }
        // Clears the thread's current FusionContext whether the call succeeded or failed.
        FusionContext.setCurrent(null);
    }

    /**
     * Aborts every tracked request that has run longer than the threshold. For example, with the
     * default 60,000 ms threshold, a request started 90,000 ms ago is aborted, but one at exactly
     * 60,000 ms is not.
     */
    public void killThreads() {

        if(!killThreads) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        ThreadDictionary.FusionContextExtraInfo[] info = ThreadDictionary.getInstance().getCurrentValues();
        MonitoringService monitorService = ServiceFactory.getMonitoringService();
        // A new list replaces the old one only while a configured CFC has not yet run, so that
        // call sees just the latest aborts. Otherwise names accumulate in the list from setActive.
        if(!cfcInvoked && cfcFQN!= null && !cfcFQN.trim().equals(EMPTY_STRING)) { // CFC Invoked only when there is something to send.
            killedThreadsList = new ArrayList();
        }
        for(int i = 0; i < info.length; i++) {
            // Each entry stays locked while its start time is read and its request is aborted.
            synchronized(info[i]) {
                long startedAt = info[i].getMonitorData().getRequestStartTime();
                if((currentTime - startedAt) > killThreadThreshold) {
                    boolean success = monitorService.abortRequest(info[i].getThreadName());
                    // Names are recorded only for successful aborts, and only once a list exists;
                    // before any setActive the list is null and nothing is recorded.
                    if(null != killedThreadsList && success) {
                        killedThreadsList.add(info[i].getMonitorData().getTemplatePath());
                    }
                }
            }
        }
    }

    /**
     * Writes at most one snapshot per activation. The file name is kept for the CFC arguments, the
     * mail attachment and the status map.
     */
    protected void dumpSnapshot() {

        if(!dumpsnapshot || snapshotDumped) {
            return;
        }

        try {
            snapshotFileName = ServiceFactory.getMonitoringService().getSnapshotData().dumpSnapshot(getAlertDisplayName(), getDetailMessage());
            snapshotDumped = true;
            logger.info("Alert: " + getAlertName() + ": Dumped snapshot to file: " + snapshotFileName);
        } catch(Throwable t) {
            logger.info("Alert: " + getAlertName() + ": Failed to dump snapshot", t);
            // A failed dump leaves the guard false, so the next task run tries again.
            snapshotDumped = false;
        }
    }

    protected void sendActiveNotification() {
        // Sent once per activation. notificationSent becomes true even when delivery failed,
        // because sendNotification catches and logs every error.
        if(!doNotify || notificationSent) {
            return;
        }
        sendNotification(true);
        notificationSent = true;
    }

    protected void sendRecoveredNotification() {
        // Unlike the active mail, this has no guard, so each call sends another mail.
        if(!doNotify) {
            return;
        }
        sendNotification(false);
    }

    /**
     * Builds a numbered list, for example "\n" + header + "\n1. a.cfm\n2. b.cfm"; it returns an
     * empty buffer when nothing was killed.
     */
    private StringBuffer getKillThreadsDetails() {
        
        if(killedThreadsList == null || killedThreadsList.size() == 0) {
            return new StringBuffer();
        }
        
        StringBuffer details =new StringBuffer("\n");
        details.append(RB.getString(this, "killedthreadsheader"));
        Iterator it = killedThreadsList.iterator();
        int i = 1;
        while(it.hasNext()) {
            details.append("\n");
            details.append(i++);
            details.append(". ");
            details.append((String)it.next());
        }
        return details;
    }

    /**
     * Every error, including a bad address or a failed delivery, is caught and logged, so callers
     * never see a failure.
     */
    private void sendNotification(boolean active) {
        try {
            MailImpl mailImpl = new MailImpl();
            String charset = RuntimeServiceImpl.getDefaultMailCharset();
            mailImpl.setContentType("text/plain", charset);
            mailImpl.setHeader("X-Mailer", MailTag.DEFAULT_MAILER_ID);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
            // Requires activeAt to be set; if it is null, formatting fails, the error is logged
            // and no mail goes out.
            String activeAtDisplay = dateFormatter.format(activeAt);

            String recoveredAtDisplay;
            if(recoveredAt == null) {
                recoveredAtDisplay = EMPTY_STRING;
            } else {
                recoveredAtDisplay = dateFormatter.format(recoveredAt);
            }

            String invalidatedAtDisplay;
            if(invalidatedAt == null) {
                invalidatedAtDisplay = EMPTY_STRING;
            } else {
                invalidatedAtDisplay = dateFormatter.format(invalidatedAt);
            }
            
            /* Set Subject */
            String subject;
            // For an end mail, the invalidation time takes priority over the recovery time when
            // choosing the subject.
            if(active) {
                subject = RB.getString(this, "activemailsubject", getAlertDisplayName(), activeAtDisplay);
            } else {
                if(invalidatedAt != null) {
                    subject = RB.getString(this, "invalidatedmailsubject", getAlertDisplayName(), invalidatedAtDisplay);
                } else {
                    subject = RB.getString(this, "recoveredmailsubject", getAlertDisplayName(), recoveredAtDisplay);
                }
            }
            mailImpl.setSubject(subject);
            
            /* Set Sender */
            String hostName = ServiceFactory.getMonitoringService().getServerHostName();
            String sender = RB.getString(this, "mailfrom", hostName);
            // The sender comes from a localized template filled with the server host name; only
            // the first parsed address is used.
            InternetAddress[] fromAddress = MailImpl.setInternetAddress(sender);
            mailImpl.setSender(fromAddress[0]);

            /* Set Recipient */
            InternetAddress[] recipient = MailImpl.setInternetAddress(notifyEmailId);
            // If the configured address cannot be parsed, an exception is thrown, logged by the
            // catch block, and no mail is sent.
            if(null == recipient) {
                throw new Exception("Invalid notification email id");
            }
            mailImpl.setRecipient(recipient);

            StringBuffer message;
            if(active) {
                message = new StringBuffer(getDetailMessage());
            } else {
                if(invalidatedAt != null) {
                    message = new StringBuffer(RB.getString(this, "invalidatedmailmessage", activeAtDisplay, invalidatedAtDisplay));
                    // Only end mails list the aborted requests.
                    message.append(getKillThreadsDetails());
                } else {
                    message = new StringBuffer(RB.getString(this, "recoveredmailmessage", activeAtDisplay, recoveredAtDisplay));
                    message.append(getKillThreadsDetails());
                }
            }

            mailImpl.addPart(message.toString(), null, null, -1);
            
            // The snapshot is attached only to the active mail, and only when a dump succeeded in
            // this activation.
            if (snapshotDumped && active) {
                File snapshotFile = new File(snapshotFileName);
                mailImpl.setAttachment(snapshotFile, Boolean.FALSE);
            }

            // Credentials are set only when configured; otherwise the mail goes out without them.
            if (null != mailServerUserId) {
                mailImpl.setUsername(mailServerUserId);
            }
            if (null != mailServerPassword) {
                mailImpl.setPassword(mailServerPassword);
            }

            MailSpoolService mailSpoolService = ServiceFactory.getMailSpoolService();
            // The spool validates the message before delivering it; a validation error ends up in
            // the catch block.
            mailSpoolService.validate(mailImpl);
            mailSpoolService.deliver(mailImpl);
            
            logger.info("Alert: " + getAlertName() + ": Email notification sent.");
            
        } catch(Throwable t) {
            logger.error("Alert: " + getAlertName() + ": Failed to send email notification.", t);
        }
    }

    /**
     * Builds a history entry; the state is matched case-insensitively, and any state other than
     * INVALIDATED or ACTIVE is logged as recovered.
     */
    public Map getCurrentLog(String state) {
        Map status = new Struct();
        status.put("ALERTTYPE",getAlertName());
        if("INVALIDATED".equalsIgnoreCase(state)) {
            status.put("ALERTSTATE","INVALIDATED".toLowerCase());
            status.put("OCCUREDAT",invalidatedAt);
            status.put("ALERTMESSAGE",getDetailMessage("INVALIDATED"));
        } else if("ACTIVE".equalsIgnoreCase(state)) {
            status.put("ALERTSTATE","ACTIVE".toLowerCase());
            status.put("OCCUREDAT",activeAt);
            status.put("ALERTMESSAGE",getDetailMessage("ACTIVE"));
        } else {
            status.put("ALERTSTATE","RECOVERED".toLowerCase());
            status.put("OCCUREDAT",recoveredAt);
            status.put("ALERTMESSAGE",getDetailMessage("RECOVERED"));
        }
        
        if(snapshotFileName != null) {
            status.put("ALERTSNAPSHOTFILE",snapshotFileName);
        } else {
            status.put("ALERTSNAPSHOTFILE",EMPTY_STRING);
        }
        return status;
    }
    
    /**
     * Reports the current state using the ACTIVE detail message. An invalidated alert shows as not
     * active, with "Disabled at" and its invalidation time added to the message.
     */
    public Map getStatus() {
        Map status = new Struct();
        status.put("ALERTTYPE",getAlertName());
        if(invalidatedAt == null) {
            status.put("ALERTISACTIVE",isActive());
            status.put("ALERTMESSAGE",getDetailMessage());
        } else {
            status.put("ALERTISACTIVE",Boolean.FALSE);
            status.put("ALERTMESSAGE",getDetailMessage()+"\nDisabled at "+invalidatedAt);
        }
        
        if(activeAt != null) {
            status.put("ALERTACTIVEAT",activeAt);
        } else {
            status.put("ALERTACTIVEAT",EMPTY_STRING);
        }
        if(recoveredAt != null) {
            status.put("ALERTRECOVEREDAT",recoveredAt);
        } else {
            status.put("ALERTRECOVEREDAT",EMPTY_STRING);
        }
        if(invalidatedAt != null) {
            status.put("ALERTINVALIDATEDAT",invalidatedAt);
        } else {
            status.put("ALERTINVALIDATEDAT",EMPTY_STRING);
        }
        // The snapshot path is reported only if the file still exists on disk.
        if(snapshotFileName != null && new File(snapshotFileName).exists()) {
            status.put("ALERTSNAPSHOTFILE",snapshotFileName);
        } else {
            status.put("ALERTSNAPSHOTFILE",EMPTY_STRING);
        }
        return status;
    }

    protected void rejectNewRequests() {
        // Rejection happens at most once per activation; recoverOrInvalidate clears the flag and
        // restores acceptance.
        if(!rejectRequests || rejectRequestProcessed) {
            return;
        }
        
        ServiceFactory.getMonitoringService().rejectNewRequests();
        rejectRequestProcessed = true;
        return;
    }

    protected abstract ConfigMap defaultValues();
}
