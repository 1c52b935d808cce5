/*
 * Carries out the actions that an alert configuration turns on, once when the alert fires
 * (execute) and once when it recovers (recoverActions). For each action it builds a result struct
 * on the notification, holding a name, a success string of "true" or "false", and a message or
 * value. Action outcomes are gathered through appendMailMessage into one text buffer, but only
 * when mail is enabled. For that reason the mail step runs last, so the mail body holds every
 * message added before it. The thread dump id and the list of killed threads are kept in fields,
 * so the later CFC invocation in the same run can pass them on.
 */
package coldfusion.monitor.alert;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.GenericSettings;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ThreadDumpUtil;
import coldfusion.monitor.scheduler.HeapDump;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the actions configured for an alert.
 */
public class AlertAction {

	protected static Logger logger = CFLogs.MONITOR_LOG;

	AlertConfig config;
	/**
	 * Template paths of requests that killThreads aborted. It stays null unless killThreads has
	 * run, and it is passed to the CFC only when set.
	 */
	private java.util.List<String> killedThreadsList = null;
	/**
	 * Id returned by the thread dump in execute and reused as the CFC snapshot file name. It stays
	 * null when no dump was taken or the dump threw.
	 */
	String threadDumpOverview= null;
	String heapDumpFile = "";
	private CFCAlertStruct cfcAlertArgs;
	private AlertConfig.Actions actions;
	private Notification notification;
	private MonitoringService ms;
	/**
	 * Buffer of action outcomes for the mail body, starting with a heading line. It stays null
	 * until the first append made while mail is enabled.
	 */
	private StringBuilder mailMsg;

	/**
	 *
	 * @param config An alert configuration
	 * @param notification A representative data of alert information
	 */
	public AlertAction(AlertConfig config, Notification notification) {
		this.config = config;
		this.actions = config.getActions();
		this.notification = notification;
		// The monitoring service may be null. In that case the garbage-collection action is
		// skipped and killThreads aborts nothing.
		this.ms = ServiceFactory.getMonitoringService();
	}

	/**
	 * Runs the actions for a recovered alert
	 */
	public void recoverActions() {
		// Recovery reports only Slack and mail, and reopens request intake. The other actions have
		// no recovery step.
		java.util.List<Struct> actionList = new ArrayList<>();
		if (actions.isSlack()){
			Struct action = new Struct();
			sendAlertOnSlack(action);
			actionList.add(action);

		}
		// Intake is reopened whenever rejection is configured, and no result struct is added for
		// it.
		if(config.getActions().isRejectNewRequests())
			ActiveRequestMonitor.INSTANCE.acceptNewRequests();

		if (actions.isSendMail()) {
			Struct action = new Struct();
			sendNotification(action);
			actionList.add(action);
		}
		notification.setActions(actionList);
	}
	
	/**
	 * Associated set of trigger-actions
	 */
	public void execute() {

		// The order of actions matters: the thread dump and killThreads run before invokeCFC so
		// the CFC arguments can carry their results, and mail runs last so its body includes every
		// earlier message.
		java.util.List<Struct> actionList = new ArrayList<>();
		if (actions.isSlack()){
			Struct action = new Struct();
			sendAlertOnSlack(action);
			actionList.add(action);

		}
		if (actions.isTriggerThreadDump()) {
			Struct action = new Struct();
			action.put("name", "threaddump");
			try {
				this.threadDumpOverview = ThreadDumpUtil.getInstance().takeThreadDumpFromAlert(notification.getAlertId());
				this.notification.setThreadDumpId(this.threadDumpOverview);
				action.put("success", "true");
				action.put("value", this.threadDumpOverview);
				appendMailMessage(RB.getString(AlertAction.class, "THREAD_DUMP_SUCCESS.message", threadDumpOverview));
			} catch (Throwable t) {
				action.put("success", "false");
				action.put("message", RB.getString(AlertAction.class, "THREAD_DUMP_ERROR.message", t.getMessage()));
				appendMailMessage(RB.getString(AlertAction.class, "THREAD_DUMP_ERROR.message", t.getMessage()));
			}
			actionList.add(action);
		}

		if (actions.isTriggerHeapDump()) {
			Struct action = new Struct();
			action.put("name", "Heap Dump");
			// The path is stored on the notification even when the dump fails, because dumpHeap
			// returns the file name either way.
			String heapDumpFile = dumpHeap(action);
			notification.setHeapDumpFile(heapDumpFile);
			actionList.add(action);
		}

		if (actions.isKillThreads()) {
			Struct action = new Struct();
			killThreads(action);
			actionList.add(action);
		}

		if (actions.isInvokeCFC()) {
			Struct action = new Struct();
			action.put("name", "invoke-cfc");
			invokeCFC(action);
			actionList.add(action);
		}

		if(actions.isRejectNewRequests()) {
			Struct action = new Struct();
			action.put("name", "reject-new-request");
			action.put("success", "true");
			rejectNewRequests();
			actionList.add(action);
		}
		if(actions.isInvokeGarbageCollection()) {
			Struct action = new Struct();
			// Without a monitoring service, no GC runs and no result entry is added.
			if (ms != null) {
				try {
					action.put("name", "GarbageCollection");
					ms.callGC();
					action.put("success", "true");
				}
				catch(Exception ex){
					action.put("success", "false");
					action.put("message",RB.getString(AlertAction.class, "GC_ERROR.message",ex.getMessage()));
				}
				actionList.add(action);
			}
		}
		if(actions.isSendMail()) {
			Struct action = new Struct();
			sendNotification(action);
			actionList.add(action);
		}

		notification.setActions(actionList);
	}
	private void rejectNewRequests(){
		ActiveRequestMonitor.INSTANCE.rejectNewRequests();
	}
	protected void sendAlertOnSlack(Struct action) {
		action.put("name", "SlackNotification");
		String notifyalertslackwebhookurl = CustomAlertManager.getSlackWebHookUrl();
		SlackClient slackClient = SlackClient.getSlackClient();
		// A missing webhook URL is recorded as a failed action and added to the mail text, and
		// nothing is posted.
		if (notifyalertslackwebhookurl == null){
			setSlackMessageOnCompletion(action, "false", Messages.getString("SLACK_NOT_CONFIGURED.message"));
			return ;
		}
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
			String activeAtDisplay = dateFormatter.format(notification.getTimeStamp());
			String instanceId = activeAtDisplay + " "+ RB.getString(AlertAction.class, "INSTANCE.message")+ Configuration.INSTANCE.getInstanceId()+" " ;
			String emoji = "";
			// The emoji suffix also closes the JSON text string and the object, giving a payload
			// of the form {"text":" <message><time> <instance label><id> :fire:" }. The thumbsup
			// suffix is used for recovery.
			if(notification.getType().equals("recovery")){
				emoji = " :thumbsup:\" }";
			}
			else{
				emoji = " :fire:\" }";
			}
			String message = "{\"text\":\" " + this.notification.getMessage() + instanceId + emoji;
			slackClient.sendMessageToSlackChannel(notifyalertslackwebhookurl,message);
			setSlackMessageOnCompletion(action, "true", Messages.getString("SLACK_SUCCESS.message")+" "+notifyalertslackwebhookurl);
		} catch (Exception ex) {
			setSlackMessageOnCompletion(action, "false", Messages.getString("SLACK_ERROR.message") + " " + ex.getMessage());
			logger.error("Alert: " + this.notification.getName() + ": Failed to send slack notification.", ex);
		}
	}
	/**
	 * Each Slack outcome is also added to the mail text, so the mail reports it when mail is
	 * enabled.
	 */
	private void setSlackMessageOnCompletion(Struct action, String success, String message){
			action.put("success", success);
			action.put("message", message);
			appendMailMessage(message);
	}
	/**
	 * No mail is sent here. The subject, body and a sendMail flag are stored on the notification,
	 * and the body uses whatever mailMsg holds at this point.
	 */
	private void sendNotification(Struct action) {

		try {
			action.put("name", "sendmail");
			GenericSettings.MailConfig mailSetup = CustomAlertManager.getMailSetup();
			logger.debug("Mail configuration used is: sender " + mailSetup.getSenderEmail() + " receiver" + mailSetup.getReceiverEmail() + " host: " + mailSetup.getHost());
			String subject = constructSubject();
			String mailBody = constructBody();
			this.notification.setMailBody(mailBody);
			this.notification.setMailSubject(subject);
			this.notification.setSendMail(true);
			action.put("success", "true");
			action.put("message", RB.getString(AlertAction.class, "MAIL_SENT.message",mailSetup.getReceiverEmail()));
			logger.debug("Alert: " + config.getName() + ": Email notification sent.");
			// Success is recorded first. It is then replaced by a failure, and the send flag
			// cleared, when the configured mail host is empty.
			if(CustomAlertManager.getMailSetup().getHost().isEmpty()){
				String errorMsg = RB.getString(AlertAction.class, "MAIL_SERVER_NOT_CONFIGURED.message");
				this.notification.setSendMail(false);
				action.put("success", "false");
				action.put("message", RB.getString(AlertAction.class, "MAIL_FAILURE.message", config.getName(), errorMsg));
			}
		} catch(Throwable t) {
				action.put("success", "false");
				String errorMsg = t.getMessage();
				this.notification.setSendMail(false);
				action.put("message", RB.getString(AlertAction.class, "MAIL_FAILURE.message", config.getName(), errorMsg));
			logger.error("Failed to send email notification.", t);
		}
	}

	private String constructSubject(){
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
		String activeAtDisplay = dateFormatter.format(notification.getTimeStamp());
		String subject = "";
		// Putting the literal first means a null type falls through to the active subject instead
		// of throwing.
		if("recovery".equals(this.notification.getType())) {
			subject =  RB.getString(this, "recoveredmailsubject", config.getName(), activeAtDisplay);
		}
		else{
			subject = RB.getString(this, "activemailsubject", config.getName(), activeAtDisplay );
		}
		return subject;
	}
	/**
	 * The body is the alert message, then the instance id, optional cluster and group lines, and
	 * finally the collected action outcomes, each on its own line.
	 */
	private String constructBody(){
		StringBuilder message = new StringBuilder(this.notification.getMessage());
		message.append(System.lineSeparator());
		message.append("Instance ID: "+ Configuration.INSTANCE.getInstanceId());
		if(Configuration.INSTANCE.getClusterId() != null) {
			message.append(System.lineSeparator());
			message.append("Cluster: " + Configuration.INSTANCE.getClusterId());
		}
		// The group line is added when a group id is present, and it shows the group name.
		if(Configuration.INSTANCE.getGroupId() != null){
			message.append(System.lineSeparator());
			message.append("Group: "  + Configuration.INSTANCE.getGroupName());
		}
		message.append(System.lineSeparator());
		if (mailMsg !=null)
			message.append(mailMsg.toString());

		return message.toString();
	}
	/**
	 * Builds the single argument struct for onAlertStart. Empty strings stand in for a missing
	 * snapshot id or CFC name. The alert is marked active because invokeCFC, its only caller, runs
	 * only from execute.
	 */
	private void createCFCArgs() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
		String activeAtDisplay = dateFormatter.format(notification.getTimeStamp());
		this.cfcAlertArgs = new CFCAlertStruct();
		this.cfcAlertArgs.setAlertName(this.config.getName());
		this.cfcAlertArgs.setAlertDetailMessage(config.getMessage());
		this.cfcAlertArgs.setActiveAt(activeAtDisplay);
		this.cfcAlertArgs.setIsActive(true);
		if(this.threadDumpOverview !=null)
			this.cfcAlertArgs.setSnapshotFileName(this.threadDumpOverview);
		else
			this.cfcAlertArgs.setSnapshotFileName("");
		if(actions.getCfcFqn()!= null)
			this.cfcAlertArgs.setAlertProcessingCFC(actions.getCfcFqn());
		else
			this.cfcAlertArgs.setAlertProcessingCFC("");

	}

	/**
	 * Writes the heap to <root>/bin/HeapDump-<alertId>.hprof. On success it also records the dump
	 * against the alert id with the source "alert-triggered". It returns the path whether or not
	 * the dump succeeded.
	 */
	public String dumpHeap(Struct action) {
		String fileName = ServiceFactory.getRuntimeService().getRootDir() + File.separator + "bin"
				+ File.separator + "HeapDump-" + this.notification.getAlertId().toString() + ".hprof";
		try {
			HeapDump.dumpHeap(fileName, true);
			action.put("success", "true");
			action.put("message", RB.getString(AlertAction.class, "HEAP_DUMP_FILE_NAME.message",fileName));
			HeapDump.pushHeapDumpInfoToDataSource(this.notification.getAlertId().toString(), "alert-triggered");
			appendMailMessage(RB.getString(AlertAction.class, "HEAP_DUMP_FILE_NAME.message",fileName));
		} catch (Throwable th) {
			logger.warn("Exception while taking Heap Dump for Alert Id: " + this.notification.getAlertId().toString());
			action.put("success", "false");
			action.put("message", RB.getString(AlertAction.class, "HEAP_DUMP_ERROR.message"));
			appendMailMessage(RB.getString(AlertAction.class, "HEAP_DUMP_ERROR.message"));
		}
		return fileName;
	}

	private void invokeCFC(Struct action) {
		// The configured CFC value is treated as a file path. If no file exists there, the action
		// fails with a not-found message before any invocation context is built.
		File cfcFile = new File(config.getActions().getCfcFqn().trim());
		if (!cfcFile.exists()) {
			logger.warn("Cfc not invoked for " + this.notification.getName() + "as CFC does not exist.");
			action.put("success", "false");
			action.put("message", RB.getString(AlertAction.class, "CFC_NOT_FOUND.message",this.notification.getName()));
			return;
		}
		CFCInvokeContext cfcContext = new CFCInvokeContext();
		// Monitoring is turned off for this internal call. The canonical file path serves as both
		// the component and its alias, and path resolution is turned off.
		cfcContext.enableMonitoring = false;
		cfcContext.useMappings = true;
		cfcContext.remoteAccess = false;
		cfcContext.cfc = Utils.getCanonicalPath(cfcFile);
		cfcContext.cfcAlias = cfcContext.cfc;
		cfcContext.doNotResolvePath = true;
		createCFCArgs();
		// Killed threads are passed only when killThreads ran earlier in the same execute call.
		if (killedThreadsList != null) {
			this.cfcAlertArgs.setKilledThreadsList(killedThreadsList);
		}
		Object[] args = {this.cfcAlertArgs.getCFCArgs()};
		cfcContext.setMethod("onAlertStart", args);
		FusionContext fContext;
		try {
			fContext = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, null, null);
			FusionFilter filterChain = CFCInvokeFilter.getComponentFilterChain(cfcContext, false);
			filterChain.invoke(fContext);
			action.put("success", "true");
			action.put("message",  RB.getString(AlertAction.class, "CFC_INVOKE_SUCCESS.message", config.getName(), actions.getCfcFqn()));
			appendMailMessage(RB.getString(AlertAction.class, "CFC_INVOKE_SUCCESS.message", config.getName(), actions.getCfcFqn()));
			logger.debug("Alert: " + config.getName() + ": Invoked user-defined CFC: " + actions.getCfcFqn());
		} catch (Throwable t) {
			action.put("success", "false");
			action.put("message", RB.getString(AlertAction.class, "CFC_INVOKE_ERROR.message", config.getName(), actions.getCfcFqn(), t.getLocalizedMessage()));
			appendMailMessage(RB.getString(AlertAction.class, "CFC_INVOKE_ERROR.message", config.getName(), actions.getCfcFqn(), t.getLocalizedMessage()));
			logger.debug("Alert: " + config.getName() + ": Error invoking CFC " + actions.getCfcFqn() + " " + t.getLocalizedMessage());
		}
		// The current fusion context is cleared after success or failure, so the context built for
		// the CFC does not stay current on the alert thread.
		FusionContext.setCurrent(null);
	}


	/**
	 * Aborts each monitored request that has a URI and has run longer than the threshold, which is
	 * given in seconds. E.g. a threshold of 30 becomes 30000 ms, so a request started 45000 ms ago
	 * is aborted and one started 20000 ms ago is not. Each entry is locked while its data is read
	 * and the abort is attempted.
	 */
	public void killThreads(Struct action) {

		action.put("name", "kill-threads");
		long currentTime = System.currentTimeMillis();
		ThreadDictionary.FusionContextExtraInfo[] info = ThreadDictionary.getInstance().getCurrentValues();
		killedThreadsList = new java.util.ArrayList<>();
		for (int i = 0; i < info.length; i++) {
			synchronized (info[i]) {
				long startedAt = info[i].getMonitorData().getRequestStartTime();
				if (ms != null) {
					if( info[i].getMonitorData().getUri() != null && (currentTime - startedAt) > (actions.getThreadKillThreshhold() * 1000)) {
						logger.debug("thread killed for alert ? " + info[i].getMonitorData().getUri());
						boolean success = ActiveRequestMonitor.INSTANCE.abortRequest(info[i].getThreadName());
						// Only aborts that report success add the request's template path.
						if (killedThreadsList != null && success)
							killedThreadsList.add(info[i].getMonitorData().getTemplatePath());
					}
				}
				logger.debug("thread URI and time spent ? " + info[i].getMonitorData().getUri() + " time spent " + (currentTime - startedAt));
			}
		}
		logger.debug("killed thread size is "  + killedThreadsList.size());
		if (killedThreadsList != null && killedThreadsList.size() > 0) {
			action.put("success", "true");
			action.put("value", RB.getString(AlertAction.class, "THREAD_KILLED.message",killedThreadsList.size()));
			action.put("message", RB.getString(AlertAction.class, "THREAD_KILLED.message",killedThreadsList.size()));
			appendMailMessage(RB.getString(AlertAction.class, "THREAD_KILLED.message",killedThreadsList.size()));
		}
		else {
			// Killing no requests is still recorded as success, with a message saying none were
			// killed.
			action.put("success", "true");
			action.put("message", RB.getString(AlertAction.class, "THREAD_KILLED_ERROR.message"));
			appendMailMessage(RB.getString(AlertAction.class, "THREAD_KILLED_ERROR.message"));
		}
	}
	/**
	 * When mail is off, the text is dropped and null is returned. Otherwise the first call adds
	 * the heading line, and each message goes on a new line after it.
	 */
	private StringBuilder appendMailMessage(String msg){
		if (!this.actions.isSendMail())
			return null;
		if (mailMsg == null) {
			mailMsg = new StringBuilder();
			mailMsg.append(Messages.getString("ACTION_TAKEN.message"));
		}
		mailMsg.append(System.lineSeparator());
		mailMsg.append(msg);
		return mailMsg;
	}
}
