/*
 * Implements the cfschedule tag, storing each attribute in a field through its setter and doing
 * all the work in doStartTag. doStartTag gets the cron service first, requires file and path when
 * publish is set, and then dispatches on the action. The update action checks the operation and
 * the interval, parses the dates and passes every attribute to updateTask. The delete, pause,
 * resume and run actions each make a single cron-service call. Failures from the service calls are
 * wrapped in SchedulingException, and a successful call returns SKIP_PAGE.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.NeoException;
import coldfusion.scheduling.CronTabEntry;
import coldfusion.server.CronService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.security.Permission;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class ScheduleTag extends GenericTag {
	private static final GenericTagPermission tp = new GenericTagPermission("cfschedule");

	protected Permission getPermission() {
		return tp;
	}

	/**
	 * Only null or a zero-length string counts as empty, so a string of spaces passes.
	 */
	private boolean isEmpty(String s) {
		if (s == null || s.length() == 0)
			return true;
		else
			return false;
	}

	public void setAction(String value) {
		this.action = value;
	}

	public String getAction() {
		return this.action;
	}

	public void setTask(String value) {
		this.task = value;
	}

	public String getTask() {
		return this.task;
	}

	public void setOperation(String value) {
		this.operation = value;
	}

	public String getOperation() {
		return this.operation;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public String getUrl() {
		return this.url;
	}

	public void setFile(String value) {
		this.file = value;
	}

	public String getFile() {
		return this.file;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getPath() {
		return this.path;
	}

	public void setStartDate(String value) {
		this.startDate = value;
	}

	public String getStartDate() {
		return this.startDate;
	}

	public void setStartTime(String value) {
		this.startTime = value;
	}

	public String getStartTime() {
		return this.startTime;
	}

	public void setEndDate(String value) {
		this.endDate = value;
	}

	public String getEndDate() {
		return this.endDate;
	}

	public void setEndTime(String value) {
		this.endTime = value;
	}

	public String getEndTime() {
		return this.endTime;
	}

	public void setInterval(String value) {
		this.interval = value;
	}

	public String getInterval() {
		return this.interval;
	}

	public void setPublish(boolean value) {
		this.publish = value;
	}

	public boolean isPublish() {
		return this.publish;
	}

	public void setRequestTimeOut(String value) {
		this.requestTimeOut = value;
	}

	public String getRequestTimeOut() {
		return requestTimeOut;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	protected String getPassword() {
		return password;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public String getUsername() {
		return this.username;
	}

	public void setProxyServer(String value) {
		this.proxyServer = value;
	}

	public String getProxyServer() {
		return this.proxyServer;
	}

	public void setProxyPassword(String value) {
		this.proxyPassword = value;
	}

	public String getProxyPassword() {
		return this.proxyPassword;
	}

	public void setProxyUser(String value) {
		this.proxyUser = value;
	}

	public String getProxyUser() {
		return this.proxyUser;
	}

	public void setResolveURL(boolean value) {
		this.resolveURL = value;
	}

	public boolean isResolveURL() {
		return this.resolveURL;
	}

	public void setPort(String value) {
		this.port = value;
	}

	public String getPort() {
		return this.port;
	}

	public void setProxyPort(String value) {
		this.proxyPort = value;
	}

	public String getProxyPort() {
		return this.proxyPort;
	}

	public void release() {
		task = null;
		operation = null;
		url = null;
		file = null;
		path = null;
		startDate = null;
		startTime = null;
		endDate = null;
		endTime = null;
		interval = null;
		requestTimeOut = null;
		password = null;
		username = null;
		proxyServer = null;
		port = null;
		proxyPort = null;
		super.release();
	}

	public int doStartTag() throws JspException {

		Date sdate = null;
		Date edate = null;
		Date stime = null;
		Date etime = null;
		CronService cs;

		try {
			// The cron service is fetched before any attribute is checked, so a service failure is
			// printed and wrapped even when the attributes are invalid.
			cs = ServiceFactory.getCronService();
			ServiceFactory.getLoggingService().getLogger("coldfusion.schedule");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SchedulingException(this, ex);
		}

		// file and path are required when publishing
		if (this.publish) {
			if (isEmpty(file)) {
				throw new RequiredAttributesException("CFSCHEDULE", "file");
			}
			if (isEmpty(path)) {
				throw new RequiredAttributesException("CFSCHEDULE", "path");
			}
		}

		// Schedule tasks
		if (action.equalsIgnoreCase("update")) {
			// Only HttpRequest is accepted, in any case, which the default HTTPRequest satisfies.
			if (!operation.equalsIgnoreCase("HttpRequest")) {
				throw new InvalidTagAttributeException("CFSCHEDULE", "operation", operation);
			}

			try {
				// The start date and start time are always parsed. The end date and end time are
				// parsed only when they are non-empty, otherwise they stay null when passed to
				// updateTask.
				sdate = CFPage.ParseDateTime(this.startDate);
				stime = CFPage.ParseDateTime(this.startTime);

				if (!isEmpty(endDate))
					edate = CFPage.ParseDateTime(this.endDate);
				if (!isEmpty(endTime))
					etime = CFPage.ParseDateTime(this.endTime);

				// The interval is checked before mergeDates and updateTask, so a bad interval
				// stops the update before the service is called.
				this.validate_interval(interval);

				CronTabEntry.mergeDates(sdate, stime, false);

				cs.updateTask(task, operation, url, file, this.path, sdate, edate, stime, etime, interval, this.publish,
						this.requestTimeOut, this.password, this.username, this.proxyServer, this.proxyUser,
						this.proxyPassword, this.resolveURL, this.port, this.proxyPort);

			} catch (IllegalDateFormatException ex) {
				throw new SchedulingException(this, ex);
			} catch (java.lang.NumberFormatException ex) {
				throw new SchedulingException(this, ex);
			} catch (java.lang.Exception ex) {
				throw new SchedulingException(this, ex);
			}
			// Delete Tasks
		} else if (action.equalsIgnoreCase("delete")) {
			try {
				cs.deleteTask(task);
			} catch (Exception e) {
				throw new SchedulingException(this, e);
			}

		} else if (action.equalsIgnoreCase("pause")) {
			try {
				cs.pauseTask(task);
			} catch (Exception e) {
				throw new SchedulingException(this, e);
			}

			// Resume task
		} else if (action.equalsIgnoreCase("resume")) {
			try {
				cs.resumeTask(task);
			} catch (Exception e) {
				throw new SchedulingException(this, e);
			}

			// Run task
		} else if (action.equalsIgnoreCase("run")) {
			try {
				// The task name __list prints the service's task list to the tag output instead of
				// running a task.
				if (task.equalsIgnoreCase("__list")) {
					out.println(cs.list());
				} else if (cs.isTaskPaused(task)) {
					// A paused task is not run and raises TaskPausedException instead.
					throw new TaskPausedException(this, task);
				}

				else {
					cs.runCall(task);
				}
			} catch (Exception e) {
				throw new SchedulingException(this, e);
			} catch (Throwable e) {
				throw new SchedulingException(this, e);
			}

		} else {
			throw new InvalidTagAttributeException("CFSCHEDULE", "action", action);
		}

		// SKIP_PAGE stops evaluation of the rest of the page after the tag.
		return Tag.SKIP_PAGE;
	}

	private void validate_interval(String str) {
		// Null and the four keywords are accepted in any case. Any other value must parse as an
		// int, so 3600 passes while 1h throws IncorrectInterval.
		if (str == null || str.equalsIgnoreCase("Daily") || str.equalsIgnoreCase("Weekly")
				|| str.equalsIgnoreCase("Monthly") || str.equalsIgnoreCase("once")) {
			return;
		}

		// any other interval must be a number of seconds
		try {
			Integer.parseInt(str);
		} catch (Exception e) {
			throw new IncorrectInterval(this, str);
		}
	}

	/**
	 * These defaults make a tag with only a task and dates an update with an HTTP request on ports
	 * 80, unless setters change them.
	 */
	protected String action = "update";
	protected String task;
	protected String operation = "HTTPRequest";
	protected String url;
	protected String file;
	protected String path;
	protected String startDate;
	protected String startTime;
	protected String endDate;
	protected String endTime;
	protected String interval;
	protected String requestTimeOut;
	protected String password;
	protected String username;
	protected String proxyServer;
	protected String proxyUser;
	protected String proxyPassword;
	protected String port = "80";
	protected String proxyPort = "80";
	protected boolean publish = false;
	protected boolean resolveURL = false;

	/**
	 * The scheduling exceptions keep the tag instance, and TaskPausedException and
	 * IncorrectInterval also expose the task name or interval that caused them.
	 */
	public static class SchedulingException extends NeoException {
		private final ScheduleTag scheduleTag;

		SchedulingException(ScheduleTag scheduleTag, Throwable ex) {
			super(ex);
			this.scheduleTag = scheduleTag;
		}
	}

	public static class TaskPausedException extends NeoException {
		private final ScheduleTag scheduleTag;
		public String Task;

		TaskPausedException(ScheduleTag scheduleTag, String Task) {
			this.scheduleTag = scheduleTag;
			this.Task = Task;
		}
	}

	public static class IncorrectInterval extends ExpressionException {
		private final ScheduleTag scheduleTag;
		public String interval = null;

		IncorrectInterval(ScheduleTag scheduleTag, String str) {
			this.scheduleTag = scheduleTag;
			this.interval = str;
		}
	}
}
