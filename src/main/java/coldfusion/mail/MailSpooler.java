/*
 * Spools outgoing mail and delivers it on a timer. storeMail either sends a message at once,
 * queues it in memory, or writes it to the spool directory as a text file of "name:  value" lines.
 * Each scheduled run re-lists that directory, reads files back into MailImpl objects through a
 * soft cache, and sends them over JavaMail transports; failed mail goes to the undeliverable
 * directory. Settings come from a serialized ConfigMap, and every setter writes back into that map
 * so store() can persist it. load must run before start, because start reads the schedule from the
 * settings that load creates.
 */
package coldfusion.mail;

import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.MailSpoolService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.SoftCache;
import coldfusion.wddx.Base64Encoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.naming.InitialContext;

public class MailSpooler extends ServiceBase implements MailSpoolService, Runnable
{
	/**
	 * The spool and undeliver paths come from settings; setSettings replaces a "{neo.rootdir}"
	 * prefix with the server root directory.
	 */
	private String emailSpoolDir = null, emailUndeliverDir = null, emailTempDir = null;
	private String mailServer = null;
	private String username = "";
	private String password = "";
	/**
	 * -1 means no value yet; validate copies these defaults into any host whose port or timeout is
	 * still -1.
	 */
	private int mailPort = -1;
	private int mailTimeout = -1;
	/**
	 * Kept as Boolean objects so they can go straight into the settings map; verifyServer and
	 * validate unwrap them when building default hosts.
	 */
	private Boolean useTLS = Boolean.FALSE;
	private Boolean useSSL = Boolean.FALSE;
	private boolean bMailSentLoggingEnable = true;
	private boolean bSpoolEnable = true;
	/**
	 * Created by doStartup from the path strings and null until then; postSpoolMail compares
	 * against spoolDir to decide whether to take the spool lock.
	 */
	private File spoolDir = null;
	private File undeliverDir = null;
    /* logger receives errors, sentlogger receives information about sent and undelivered mail. */
	private Logger logger = null, sentlogger = null;

	/**
	 * These four fast-mail options are only read from settings with a fast-mail license; without
	 * one, setSettings forces pooling and memory spooling off.
	 */
	private boolean bMaintainConnections = true;
	private int maxDeliveryThreads = 10;
	private boolean spoolToMemory = false;
	private int spoolMessagesLimit = 50000;

	/**
	 * Separates name from value on every spool file line; processFile splits each line at the
	 * first occurrence of this string.
	 */
	private final String separator = ":  ";
	private final String rootDirPattern = "{neo.rootdir}";
	/**
	 * Length of the root-directory pattern, used to cut it off a configured path before prefixing
	 * rootdir.
	 */
	private final int rootDirLen = rootDirPattern.length();

	private String severity = "warning";

    /**
     * Delivery interval in milliseconds, while settings hold it in seconds.
     */
    private long schedule_time = 0;
    private ConfigMap settings;

	private boolean bFastMail = false; // requires a license that allows fast mail

	/**
	 * When true, retrieveMail calls fetch directly, so the spool file is always reread instead of
	 * going through the cache's get.
	 */
	private boolean bypassSoftCache = false;

	private File configfile = null;

	private String rootdir = null;
	/**
	 * Set by doStartup and cleared by stop; while it is false, run only reschedules itself.
	 */
	private boolean mailSpoolerStarted = false;

	/**
	 * Maps spool file names to MailImpl objects; storeMail caches the object it just wrote, and
	 * the fetch override rebuilds one from disk.
	 */
	private final SpoolerSoftCache mailStorage = new SpoolerSoftCache();
	private final ConnectionPool connectionPool = new ConnectionPool();

	/**
	 * Threads writing new spool files share the read lock, and refreshSpoolFiles takes the write
	 * lock, so a directory listing never catches a file that is still being written.
	 */
	private final MailRWLock spoolLock = new MailRWLock();
	/**
	 * Timeout in seconds from the system property coldfusion.spooltimeout, default 60, multiplied
	 * by 1000 where the lock is requested.
	 */
	private final int SPOOL_LOCK_TIMEOUT = Integer.getInteger("coldfusion.spooltimeout", 60).intValue();

	/**
	 * Snapshot of spool file names taken by the last refresh; retrieveMail removes names from the
	 * head, so each name is handed to only one delivering thread.
	 */
	private final List spoolFiles = Collections.synchronizedList(new LinkedList());
	/**
	 * Server key (HostImpl.toString) mapped to the Date of its last connection failure; deliver
	 * skips such a server for one minute.
	 */
	private final Map badServers = Collections.synchronizedMap(new HashMap());

	/**
	 * In-memory queue used when spoolToMemory is on; all access synchronizes on the list itself.
	 */
	private final LinkedList spoolMessages = new LinkedList();

	/**
	 * Loaded lazily by processFile to look up the no-failover warning text.
	 */
	static Class mailTagClass;

	public String getEmailTempDir()
	{
		return this.emailTempDir;
	}

	/**
	 * Keeps the config file and root directory and hands the file to the base class's watch setup;
	 * settings stay null until load runs.
	 */
	public MailSpooler(File file, String rootdir)
	{
		configfile = file;
		this.rootdir = rootdir;
		setEnableWatch(true);
		setWatchFile(configfile);
	}

    /**
     * Cancels any earlier scheduling of this runnable before scheduling the first run one interval
     * from now, so repeated starts do not stack runs.
     */
    public void start() throws ServiceException
    {
		super.start();

        try
        {
            setSchedule(((Number) settings.get("schedule")).intValue());

            SchedulerService ss = (SchedulerService) ServiceFactory.getSchedulerService();
			ss.cancel(this);
			ss.schedule(this, System.currentTimeMillis() + getSchedule());

			settings.setUnchanged();           // reset state flag
			settings.setConfigMapListener(this);  // register for changes
        }
		catch (Throwable ex)
		{
			throw new ServiceException(ex);
		}
    }

    /**
     * Deserializes the ConfigMap, applies it, and creates the directories only on the first load;
     * later loads just reapply settings. Any failure, including a missing required key, is wrapped
     * in ServiceException.
     */
    public void load() throws ServiceException
    {
        try
		{
			settings = (ConfigMap)deserialize(configfile);
			settings.init(this, "configuration");
			// The field was assigned on the line above, which matters because the setters called
			// inside setSettings write into the field, not into the parameter.
			setSettings(settings);

			if (!mailSpoolerStarted)
			{
				doStartup();
			}
		}
		catch (Throwable ex)
		{
			throw new ServiceException(ex);
		}
    }

    public void stop() throws ServiceException
    {
		// Clearing the flag first makes a run that still fires skip delivery.
		mailSpoolerStarted = false;
		try {
			SchedulerService ss = (SchedulerService) ServiceFactory.getSchedulerService();
			ss.cancel(this);
		}
		catch(Throwable t)
		{
			throw(new ServiceException(t));
		}
    }

    public void store() throws ServiceException
    {
        serialize(settings, configfile);
		settings.setUnchanged();      // reset state flag
    }

	/**
	 * Returns the live ConfigMap itself; the setters below keep it in step with the fields.
	 */
	public Map getSettings()
	{
		return settings;
	}

	/**
	 * Copies every configured value into fields through the setters. The port, timeout,
	 * mailsentloggingenable and schedule keys must be present: a missing one throws
	 * NullPointerException on unboxing. Optional keys keep the current field value when they are
	 * absent.
	 */
	public void setSettings(Map settings)
	{
		LicenseService ls = ((LicenseService) ServiceFactory.getLicenseService());
		if (ls != null)
			bFastMail = ls.allowFastMail();

		emailSpoolDir = (String) settings.get("spooldir");
		// Everything before the pattern is dropped; for example "{neo.rootdir}/Mail/Spool" with
		// rootdir "/opt/srv" becomes "/opt/srv/Mail/Spool".
		if (emailSpoolDir != null && emailSpoolDir.indexOf(rootDirPattern) != -1)
		{
			emailSpoolDir = rootdir + emailSpoolDir.substring(emailSpoolDir.indexOf(rootDirPattern) +
															 rootDirLen);
		}
		emailUndeliverDir = (String) settings.get("undeliverdir");
		if (emailUndeliverDir != null && emailUndeliverDir.length() > rootDirLen)
		{
			if (emailUndeliverDir.indexOf(rootDirPattern) >= 0 && emailUndeliverDir.indexOf(rootDirPattern) != -1)
		    {
				emailUndeliverDir = rootdir + emailUndeliverDir.substring(emailUndeliverDir.indexOf(rootDirPattern) +
																 rootDirLen);
			}
		}

		// Both loggers must be fetched before setSeverity below, because it sets the priority of
		// logger.
		logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mail");
		/* create sentlogger instance of type Logger */
		sentlogger = ServiceFactory.getLoggingService().getLogger("coldfusion.mailsent");

		// The config options
		setServer((String)settings.get("server"));
        setPort(((Number) settings.get("port")).intValue());
        setTimeout(((Number) settings.get("timeout")).intValue());
        setMailSentLoggingEnable(((Boolean) settings.get("mailsentloggingenable")).booleanValue());
		setSeverity(settings.get("severity") != null?(String)settings.get("severity"):"warning");
        setSchedule(((Number) settings.get("schedule")).intValue());

		Object val = settings.get("spoolenable");		
		if (val != null)
		{			
			bSpoolEnable = ((Boolean)val).booleanValue();
		}
		val = settings.get("usetls");
		if (val != null)
		{			
			useTLS = (Boolean)val;
		}
		val = settings.get("usessl");
		if (val != null)
		{			
			useSSL = (Boolean)val;
		}
		val = settings.get("username");
		if (val != null)
		{			
			username = (String)val;
		}
		val = settings.get("password");
		if (val != null)
		{			
			password = (String)val;
		}


		// Only license holders can change these options; without a license the stored maxthreads
		// and spoolmessageslimit are ignored and the field defaults stay in force.
		if (bFastMail)
		{
			val = settings.get("maintainconnections");
			if (val != null)
				bMaintainConnections = ((Boolean)val).booleanValue();

			val = settings.get("spooltomemory");
			if (val != null)
				spoolToMemory = ((Boolean)val).booleanValue();

			val = settings.get("maxthreads");
			if (val != null)
				maxDeliveryThreads = ((Number)val).intValue();

			val = settings.get("spoolmessageslimit");
			if (val != null)
				spoolMessagesLimit = ((Number)val).intValue();
		}
		else
		{
			// always disable without a fast mail license
			bMaintainConnections = false;
			spoolToMemory = false;
		}
	}

	/**
	 * Both path strings must already be set; new File(null) throws NullPointerException.
	 */
	private void doStartup()
	{
		// get the directory file objects in order
		spoolDir = new File(emailSpoolDir);
		if (!spoolDir.exists())
		{
			spoolDir.mkdirs();
		}

		undeliverDir = new File(emailUndeliverDir);
		if (!undeliverDir.exists())
		{
			undeliverDir.mkdirs();
		}

		mailSpoolerStarted = true;
	}

	public synchronized boolean isMailSentLoggingEnable()
	{
		return bMailSentLoggingEnable;
	}

	/**
	 * Each setter updates the field and the matching settings key, so a later store() persists the
	 * change.
	 */
	public synchronized void setMailSentLoggingEnable(boolean bEnable)
	{
		bMailSentLoggingEnable = bEnable;
		settings.put("mailsentloggingenable", bEnable ? Boolean.TRUE : Boolean.FALSE);
	}

	public synchronized String getServer() {
		return mailServer;
	}

	public synchronized void setServer(String server) {
		mailServer = server;
		settings.put("server", server);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		settings.put("password", password);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		settings.put("username", username);
	}

	public synchronized String getSeverity() {
		return severity;
	}

	/**
	 * Also changes the priority of the error logger, so logger must be initialized before this is
	 * called.
	 */
	public synchronized void setSeverity(String level)
	{
		severity = level;
		logger.setPriority(level);
		settings.put("severity", level);
	}

	public synchronized int getPort() {
		return mailPort;
	}

	public synchronized void setPort(int port)
	{
		mailPort = port;
		settings.put("port", new Integer(port));
	}

	/**
	 * The double overloads truncate toward zero, for example 25.9 becomes port 25.
	 */
	public synchronized void setPort(double port)
	{
		mailPort = new Double(port).intValue();
		settings.put("port", new Integer(mailPort));
	}

	public synchronized int getTimeout() {
		return mailTimeout;
	}

	public synchronized void setTimeout(int timeout)
	{
		mailTimeout = timeout;
		settings.put("timeout", new Integer(timeout));
	}

	public synchronized void setTimeout(double timeout)
	{
		mailTimeout = new Double(timeout).intValue();
		settings.put("timeout", new Integer(mailTimeout));
	}

	public synchronized long getSchedule() {
		return schedule_time;
	}

	/**
	 * Values below 1 are raised to 1 second; for example 30 gives schedule_time 30000 ms while
	 * settings keep 30.
	 */
	public synchronized void setSchedule(int sched)
	{
		if (sched <= 0) sched = 1;  //make sure there is a minimum schedule of 1 sec

		// the interval is kept in ms internally
		schedule_time = sched * 1000;
		settings.put("schedule", new Integer(sched));
	}

	public synchronized void setSchedule(double sched)
	{
		int s = new Double(sched).intValue();
		if (s <= 0) s = 1;  //make sure there is a minimum schedule of 1 sec

		// the interval is kept in ms internally
		schedule_time = s * 1000;

		settings.put("schedule", new Integer(s));
	}

	public synchronized boolean isSpoolEnable()
	{
		return bSpoolEnable;
	}

	public synchronized void setSpoolEnable(boolean bEnable)
	{
		bSpoolEnable = bEnable;
		settings.put("spoolenable", bEnable ? Boolean.TRUE : Boolean.FALSE);
	}

	public synchronized boolean isMaintainConnections()
	{
		return bMaintainConnections;
	}

	/**
	 * Silently ignored without a fast-mail license, leaving both field and settings unchanged.
	 */
	public synchronized void setMaintainConnections(boolean bEnable)
	{
		if (bFastMail)
		{
			bMaintainConnections = bEnable;
			settings.put("maintainconnections", bEnable ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public synchronized int getMaxDeliveryThreads()
	{
		return maxDeliveryThreads;
	}

	/**
	 * Stored whatever the license, but only deliverFast reads it, and that runs only with the
	 * license.
	 */
	public synchronized void setMaxDeliveryThreads(int count)
	{
		maxDeliveryThreads = count;
		settings.put("maxthreads", new Integer(count));
	}

	public synchronized void setMaxDeliveryThreads(double count)
	{
		maxDeliveryThreads = new Double(count).intValue();
		settings.put("maxthreads", new Integer(maxDeliveryThreads));
	}


	public synchronized boolean isSpoolToMemory()
	{
		return spoolToMemory;
	}

	/**
	 * Like setMaintainConnections, this does nothing without a fast-mail license.
	 */
	public synchronized void setSpoolToMemory(boolean bEnable)
	{
		if (bFastMail)
		{
			spoolToMemory = bEnable;
			settings.put("spooltomemory", bEnable ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public synchronized int getSpoolMessagesLimit()
	{
		return spoolMessagesLimit;
	}


	/**
	 * Caps the in-memory queue; storeMail spools to disk once the queue holds this many messages.
	 */
	public synchronized void setSpoolMessagesLimit(int count)
	{
		spoolMessagesLimit = count;
		settings.put("spoolmessageslimit", new Integer(count));
	}


	public synchronized void setSpoolMessagesLimit(double count)
	{
		spoolMessagesLimit = new Double(count).intValue();
		settings.put("spoolmessageslimit", new Integer(spoolMessagesLimit));
	}

	public void setUseTLS(boolean bEnable)
	{
			useTLS = bEnable;
			settings.put("usetls", useTLS);
	}

	public boolean isUseTLS()
	{
		return useTLS.booleanValue();
	}

	public void setUseSSL(boolean bEnable)
	{
			useSSL = bEnable;
			settings.put("usessl", useSSL);
	}
	
	public boolean isUseSSL()
	{
		return useSSL.booleanValue();
	}


	/**
	 * Not written to settings, so it lasts only for the life of this object.
	 */
	public void setBypassSoftCache(boolean bEnable)
	{
		bypassSoftCache = bEnable;
	}

	/**
	 * Builds hosts from the default settings and tries only the first one: it connects, closes,
	 * and reports true. Any exception, or an empty host list, gives false.
	 */
	public boolean verifyServer()
	{
		HostImpl[] list = HostImpl.parseServer(getServer(),getPort(), getUsername(), getPassword(),
				getTimeout(), useTLS.booleanValue(), useSSL.booleanValue());
		if (list.length < 1)
			return false;
		HostImpl ms = list[0];
		try {
			Session s = ms.getSession();
			Transport t = s.getTransport(ms.getProtocol());
			t.connect(ms.getHost(), ms.getPort(), ms.getUsername(), ms.getPassword());
			try { t.close(); } catch (MessagingException ce) { }
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fills in delivery details the message lacks. With no servers it builds a list from the
	 * default server, preferring the message's own port, timeout and credentials when set (port
	 * and timeout above 0, credentials non-null). Otherwise it replaces each host's -1 port or
	 * timeout with the defaults. The servers are written back only when something changed.
	 */
	public void validate(MailImpl mailobj)
	throws MailSessionException
	{
		boolean bSetSource = false;
		HostImpl[] servers = mailobj.getServers();

		if (servers == null || servers.length == 0)
		{
			bSetSource = true;

			int port = mailobj.getPort();
			int timeout = mailobj.getTimeout();
			String username = mailobj.getUsername();
			String password = mailobj.getPassword();

			servers = HostImpl.parseServer(getServer(),
					(port > 0) ? port : getPort(),
					(username != null) ? username : getUsername(),
					(password != null) ? password : getPassword(),
					(timeout > 0) ? timeout : getTimeout(),
					useTLS.booleanValue(), useSSL.booleanValue());
			// The default server string parsed to no hosts, so there is nowhere to send; the
			// subject and sender are logged first.
			if (servers.length == 0)
			{
				logger.error("Mail: '" + mailobj.getSubject() + "' From: '"+mailobj.getSender()+"' was missing server information.");
				throw new ServerMissingException(this);
			}
		}
		else
		{
			for (int i = 0; i < servers.length; i++)
			{
				HostImpl ms = servers[i];

				if (ms.getPort() == -1)
				{
					// use the default port
					int port = getPort();
					ms.setPort(port);
					bSetSource = true;
				}
				if (ms.getTimeout() == -1)
				{
					// use the default timeout
					int timeout = getTimeout();
					ms.setTimeout(timeout);
					bSetSource = true;
				}
			}
		}

		if (bSetSource)
		{
			mailobj.setServers(servers);
		}
	}

 	/**
 	 * The per-message spool flag overrides the global one. Unspooled mail is delivered on the
 	 * calling thread; on failure deliver writes it to the undeliver directory and throws
 	 * MailDeliveryException.
 	 */
 	public void storeMail(MailImpl mailobj)
	throws MailSessionException, MailDeliveryException
    {
		boolean bSpoolIt = false;

		if (mailobj.getSpoolEnable()!=null)
		{			
			bSpoolIt = mailobj.getSpoolEnable().booleanValue();
			
		}
		else
		{
			bSpoolIt = isSpoolEnable();
		}

		if (!bSpoolIt)
		{
			deliver(mailobj, null);
		}
		else
		{
			// Mail goes to memory only while the queue is below the limit; at the default of
			// 50000, the 50001st queued message falls back to a disk file.
			if (spoolToMemory && spoolMessages.size() < spoolMessagesLimit)
			{
				postMessage(mailobj);
			}
			else
			{
				String filename = null;
				try
				{
					// Under a security manager the file is written inside doPrivileged, so this
					// code's own permissions apply rather than the caller's.
					if (System.getSecurityManager() == null)
						filename = postSpoolMail(mailobj, spoolDir);
					else
					{
						// run the retrieval as a privileged operation
						final MailImpl mObj = mailobj;
						filename = (String) AccessController.doPrivileged(new PrivilegedExceptionAction()
						{
							public Object run() throws Exception
							{
								return postSpoolMail(mObj, spoolDir);
							}

						});
					}

					// Caching the object under its file name lets delivery skip reparsing the file
					// when the entry is still present.
					mailStorage.put(filename, mailobj);
				}
				catch (Exception e)
				{
					logger.error(e);
					// filename is only set after postSpoolMail finished writing, so this branch
					// moves a complete file aside when the later cache put fails.
					if (filename != null)
					{
						postUndeliverMail(filename);
					}
					throw new MailSessionException(e);
				}
			}
		}
	}

	/**
	 * Returns true only when no mail is left; after any attempt, successful or not, it returns
	 * false so callers keep looping. The one-element array receives the spool file name, which
	 * stays null for in-memory messages.
	 */
	private boolean sendMail()
	{
		String[] filename = new String[1];
		MailImpl impl = retrieveMail(filename);
		if (impl == null)
			return true;

		try
		{
			deliver(impl, filename[0]);
		} catch (MailDeliveryException ex) {
			// the error has already been logged
		}

		return false;
	}

	public void deliver(MailImpl impl)
		throws MailDeliveryException
	{
		deliver(impl, null);
	}

	/**
	 * Tries the message's servers in order until one accepts it. A connection failure marks the
	 * server bad and moves on to the next one. A SendFailedException, or a failure while sending
	 * on a new connection, ends delivery at once. A pooled connection that fails is reconnected
	 * and tried once more. On any failure the mail is moved to the undeliver directory and
	 * MailDeliveryException is thrown.
	 */
	private void deliver(MailImpl impl, String filename)
		throws MailDeliveryException
	{
		final long ONE_MINUTE = 60 * 1000;

		if (impl == null) return;

		Transport connection = null;
		HostImpl server = null;
		boolean frompool = false;
		String deliveryHost;

		try
		{
			// in case we are going to try re-delivery with a new connection
			Session session = null;

			Exception lastException = null;

			HostImpl[] serverList = impl.getServers();

			for (int i = 0; i < serverList.length; i++)
			{
				server = serverList[i];

				String serverKey = server.toString();

				// The last server is never skipped, so at least one is tried; for example, with
				// servers A and B where A failed 30 seconds ago, only B is tried.
				if (i < (serverList.length - 1) && badServers.containsKey(serverKey))
				{
					// retry the server every minute or so at least
					long now = System.currentTimeMillis();

					long lasttime = ((Date)badServers.get(serverKey)).getTime();

					if (now < (lasttime + ONE_MINUTE))
						continue;
				}

				// see if there is a previous connection to re-use
				if (bMaintainConnections)
				{
					connection = connectionPool.checkout(serverKey);
					if (connection != null) frompool = true;
				}

				if (connection == null)
				{
					try
					{
						session = server.getSession();
						session.setDebug(impl.isDebug());
						connection = getConnection(server, session);
						// A successful connect clears any earlier bad mark, so the server is no
						// longer skipped.
						badServers.remove(server.toString());
					}
					catch (Exception e)
					{
						badServers.put(server.toString(), new Date());
						lastException = e;
						continue;
					}
				}

				// The message is built from the session of the connection about to be used.
				Message msg = impl.createMessage(session);

				try
				{
					connection.sendMessage(msg, msg.getAllRecipients());
					if (bMaintainConnections)
						connectionPool.checkin(serverKey, connection);
					lastException = null;
					break;
				}
				catch (SendFailedException sendex)
				{
					// return soon on a SendFailedException and don't re-try

					if (bMaintainConnections)
						connectionPool.checkin(serverKey, connection);

					throw sendex;
				}
				catch (MessagingException e)
				{
					// A new connection that fails while sending is not retried: the exception
					// leaves the loop, so later servers are not tried either.
					if (!frompool)
					{
						if (bMaintainConnections)
						{
							try { connection.close(); } catch (MessagingException cex) { }
						}
						throw e;
					}

					// try re-auth and connecting and try again
					try { connection.close(); } catch (MessagingException cex) { }
					session = server.getSession();
					session.setDebug(impl.isDebug());

					try
					{
						connection = getConnection(server, session);
					}
					catch (MessagingException mex)
					{
						badServers.put(server.toString(), new Date());
						lastException = mex;
						continue;
					}

					try
					{
						connection.sendMessage(msg, msg.getAllRecipients());

						if (bMaintainConnections)
							connectionPool.checkin(serverKey, connection);

						lastException = null;
						break;
					}
					catch (SendFailedException sendex)
					{
						// return soon on a SendFailedException and don't re-try

						if (bMaintainConnections)
							connectionPool.checkin(serverKey, connection);

						throw sendex;
					}
					catch (MessagingException mex)
					{
						if (bMaintainConnections)
						{
							try { connection.close(); } catch (MessagingException cex) { }
						}
						throw mex;
					}
				}
			}

			// Still set only when every server was skipped or failed to connect.
			if (lastException != null) throw lastException;

			deliveryHost = server.getHost();
		}
		catch (Exception ex)
		{
			// Spool-file mail is moved to the undeliver directory by name; memory or direct mail
			// is written there as a new file.
			logger.error(ex);

			if (filename != null)
			{
				postUndeliverMail(filename);
			}
			else
			{
				postUndeliverMessage(impl);
			}

			throw new MailDeliveryException(ex);
		}
		finally
		{
			// Without pooling every connection is closed here; with pooling the branches above
			// already checked it in or closed it.
			if (!bMaintainConnections && connection != null)
			{
				try
				{
					connection.close();
				}
				catch (MessagingException mex)
				{
					// do nothing
				}
			}
		}

		// Attachments marked for removal are deleted only after a successful send, so undelivered
		// mail keeps its files.
		deleteAttachments(impl);

		if (filename != null)
		{
			// remove the spool file
			removeSpoolFile(filename);
		}

		if (isMailSentLoggingEnable())
		{
			// log to the mailsent log file
			InternetAddress[] to = impl.getRecipient();
			String to_string = "";
			for (int i = 0; i < to.length; i++)
			{
				to_string += to[i].getAddress();
				if (i + 1 < to.length)
					to_string += ", ";
			}
			sentlogger.info("Mail: '" + impl.getSubject() + "' From:'" +
								impl.getSender() + "' To:'" + to_string + "' was successfully sent using " + deliveryHost);
		}
    }

	/**
	 * Deletes each attachment file that the message marks for removal and that still exists; a
	 * MessagingException stops the loop silently.
	 */
	private void deleteAttachments(MailImpl impl)
	{
		try
		{
			if (impl.getAttachements() == null)
			{
				return;
			}
			Iterator itr = impl.getAttachements().keySet().iterator();
			while (itr.hasNext())
			{
				String tempStr = (String) itr.next();
				File tempAttach = new File(tempStr);
				if (impl.isRemoveAttachment(tempStr) && tempAttach.exists())
				{
					tempAttach.delete();
				}
			}
		}
		catch (MessagingException ex)
		{
			// should never get here!
		}
	}

	/**
	 * Opens a transport for the host's protocol and connects with its host, port and credentials.
	 */
	private Transport getConnection (HostImpl svr, Session session)
		throws MessagingException
	{
		Transport t = session.getTransport(svr.getProtocol());

		try
		{
			t.connect(svr.getHost(), svr.getPort(), svr.getUsername(), svr.getPassword());
		}
		catch (AuthenticationFailedException e)
		{
			// ensure that the exception is never thrown without a message

			String msg = e.getMessage();
			// An AuthenticationFailedException with a null or empty message is replaced by one
			// that reads "Authentication Failed".
			if (msg != null && msg.length() != 0)
				throw e;

			throw new AuthenticationFailedException("Authentication Failed");
		}

		return t;
	}

	/**
	 * The scheduler calls this each interval. It re-lists the spool directory and then delivers in
	 * fast or standard mode. It always reschedules itself afterwards, even when stopped or after
	 * an error, so the cycle never ends by itself.
	 */
	public void run()
	{
		if (mailSpoolerStarted)
		{
			try {
				refreshSpoolFiles();

				if (bFastMail)
				{
					deliverFast();

					if (bMaintainConnections)
					{
						// Close & cleanup connections
						logger.debug("Closing mail server connections.");
						// Pooled connections are closed at the end of every run, so none are held
						// between runs.
						connectionPool.cleanup();
					}
				}
				else
				{
					deliverStandard();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("Next mail spool run in "+getSchedule()/1000+" seconds.");

		SchedulerService ss = (SchedulerService) ServiceFactory.getSchedulerService();
		ss.schedule(this, (System.currentTimeMillis() + getSchedule()));
	}

	/**
	 * Sends at most one batch per run on this thread. Up to 100 files the batch is 35; above that
	 * it is size / (int) ln(size), kept between 35 and 1000. For example, 1000 files give ln 6.9,
	 * cast to 6, so 166 messages.
	 */
	private void deliverStandard()
	{
		int batch_size = 35;
		int size = spoolFiles.size();

		if (size > 100)
		{
			batch_size = size / (int) Math.log(size);
			if (batch_size > 1000) batch_size = 1000;
			if (batch_size < 35) batch_size = 35;
		}

		try
		{
			boolean done = false;
			for (int count = 0; (!done) && (count < batch_size); count++)
			{
				done = sendMail();
			}
		}
		catch (Exception e)
		{
			logger.error(e);
		}
	}

	/**
	 * Sends every spooled file and queued message in this run. It uses one worker thread per 10
	 * messages, at least 1 and at most maxDeliveryThreads. For example, 45 messages give 4
	 * threads, 5 messages run on this thread, and 500 messages are capped at the default of 10.
	 */
	private void deliverFast()
	{
		try
		{
			int messages = spoolFiles.size();

			synchronized (spoolMessages)
			{
				messages += spoolMessages.size();
			}

			if (messages == 0) return;

			int thread_count = (int) (messages / 10);
			if (thread_count > maxDeliveryThreads) thread_count = maxDeliveryThreads;
			if (thread_count < 1) thread_count = 1;

			if (thread_count == 1)
			{
				logger.debug("Running delivery in this thread ("+spoolFiles.size()+" entries).");

				// for a low number of entries, don't bother with the thread overhead.
				boolean done = false;
				while (!done)
				{
					done = sendMail();
				}
			}
			else
			{
				logger.debug("Starting up " + thread_count + " worker threads to deliver " + messages + " messages.");

				WorkerStatus status = new WorkerStatus();
				// Must be set before any worker starts, because workerBegin compares the begun
				// count against it.
				status.expected = thread_count;

				// Every worker shares the memory queue and the spool name list and keeps taking
				// mail until sendMail reports nothing left; exceptions are logged without stopping
				// the worker.
				Runnable work = new Runnable()
				{
					public void run()
					{
						status.workerBegin();

						boolean done = false;
						while (!done)
						{
							try
							{
								done = sendMail();
							}
							catch (Exception e)
							{
								logger.error(e);
							}
						}

						status.workerEnd();
					}
				};

				for (int i = 0; i < thread_count; i++)
				{
					Thread t = new Thread(work, "mailWorker-"+i);
					t.start();
				}

				// Waiting for every worker to start keeps waitDone from seeing active == 0 and
				// returning before all workers have begun.
				status.waitBegin();
				logger.debug("Worker threads started (" + thread_count + "), waiting...");
				status.waitDone();
				logger.debug("Worker threads finished (all " + thread_count + " of them)");
			}
		}
		catch (Exception e)
		{
			logger.error(e);
		}
	}


    /**
     * Moves a spool file, named relative to the spool directory, into the undeliver directory by
     * renaming it, after deleting any file of the same name there.
     */
    private void postUndeliverMail(String filename)
	throws MailSessionException
    {
		try
		{
			File spoolFile = new File(
								emailSpoolDir + java.io.File.separatorChar + filename);
			File undeliverMail = new File(
								emailUndeliverDir + java.io.File.separatorChar + filename);

			if (undeliverMail.exists()) undeliverMail.delete();

			spoolFile.renameTo(undeliverMail);

			if (isMailSentLoggingEnable())
				sentlogger.info("Moved undelivered mail: " + filename + " to " + emailUndeliverDir + " directory");
        }
		catch (Exception ex)
		{
            logger.error("Unable to post to " + emailUndeliverDir + " directory: " + ex.toString());
			throw new MailSessionException(ex);
        }
	}

	/**
	 * Writes the message as a new spool-format file in the undeliver directory; failures are only
	 * logged, not thrown.
	 */
	void postUndeliverMessage(MailImpl message)
	{
		try
		{
			String filename = postSpoolMail(message, this.undeliverDir);
			if (isMailSentLoggingEnable())
				sentlogger.info("Wrote undelivered mail: " + filename + " to " + emailUndeliverDir + " directory");
        }
		catch (Exception ex)
		{
            logger.error("Unable to post to " + emailUndeliverDir + " directory: " + ex.toString());
        }
	}

	private void postMessage(MailImpl message)
	{
		synchronized (spoolMessages)
		{
			spoolMessages.addLast(message);
		}
	}

	/**
	 * Writes one message as a line-based file and returns the generated name, such as
	 * Mail123.cfmail. The read lock is taken only for the spool directory. If anything fails
	 * before the final close, the partial file is deleted, so the spool never holds a truncated
	 * message.
	 */
	private String postSpoolMail(MailImpl impl, File directory)
	throws MailSessionException
	{
		boolean lockSpool = spoolDir.equals(directory);

		try
		{
			if (lockSpool)
			{
				try
				{
					spoolLock.requestReadLock(SPOOL_LOCK_TIMEOUT * 1000);
				}
				catch (InterruptedException e)
				{
					throw new MailSessionException(new SpoolLockTimeoutException(this));
				}
			}

			try
			{
				File temp = File.createTempFile("Mail", ".cfmail", directory);
				String filename = temp.getName();
				BufferedWriter out = null;
				boolean written = false;
				try
				{
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));

				// The type line always comes first, because processFile rejects a file whose first
				// line is empty.
				out.write("type" + separator + impl.getContentType());
				out.newLine();

				HostImpl[] servers = impl.getServers();
				if (servers.length > 0)
				{
					for (int j = 0; j < servers.length; j++)
					{
						out.write("server" + separator);
						HostImpl host = servers[j];
						out.write(host.toString());
						out.newLine();

						String username = host.getUsername();
						String password = host.getPassword();
						// Credentials are written only when both are set; the password is Base64
						// of its default-charset bytes, which processFile decodes.
						if (username != null && password != null)
						{
							out.write("server-username" + separator + username);
							out.newLine();

							out.write("server-password" + separator + Base64Encoder.encode(password.getBytes()));
							out.newLine();
						}
					}
				}

				// These locals shadow the fields; only a true value is written, and absence means
				// off.
				Boolean useTLS = impl.getUseTLS();
				if ((useTLS != null) && useTLS.booleanValue()) {
					out.write ("usetls" + separator + "true");
					out.newLine();
				}

				Boolean useSSL = impl.getUseSSL();
				if ((useSSL != null) && useSSL.booleanValue()) {
					out.write ("usessl" + separator + "true");
					out.newLine();
				}


				// Zero or negative port and timeout values are omitted.
				int port = impl.getPort();
				if (port > 0)
				{
					out.write("port" + separator + port);
					out.newLine();
				}
				int timeout = impl.getTimeout();
				if (timeout > 0)
				{
					out.write("timeout" + separator + timeout);
					out.newLine();
				}


				InternetAddress sender = impl.getSender();
				if (sender != null)
				{
					out.write("from" + separator + sender.toString());
					out.newLine();
				}
				InternetAddress[] to = impl.getRecipient();

				writeAddress("to", to, out);

				InternetAddress[] cc = impl.getCc();
				if (cc != null)
				{
					writeAddress("cc", cc, out);
				}

				InternetAddress[] bcc = impl.getBcc();
				if (bcc != null)
				{
					writeAddress("bcc", bcc, out);
				}

				InternetAddress[] replyto = impl.getReplyTo();
				if (replyto != null)
				{
					writeAddress("replyto", replyto, out);
				}

				if (impl.getFailTo() != null)
				{
					out.write("failto" + separator + singleLine(impl.getFailTo()));
					out.newLine();
				}

				// Line breaks become spaces because each line is one record; a newline inside the
				// subject would start a bogus record.
				String subject = impl.getSubject().replace('\n', ' ').replace('\r', ' ');
				out.write("subject" + separator + subject);
				out.newLine();

				try
				{
					Header[] headers = impl.getHeaders();
					for (int j = 0; j < headers.length; j++)
					{
						Header h = headers[j];
						out.write(singleLine(h.getName()) + separator + singleLine(h.getValue()));
						out.newLine();
					}
				}
				catch (Exception e)
				{
					logger.error(e);
					throw new MailSessionException(e);
				}				

				try
				{
					// Each body line is written as its own "body" record. In multipart mail each
					// part is framed by start and end markers carrying its type, and null parts
					// are skipped.
					if (!impl.isMultipart())
					{
						writeBody(out, impl.getBody());
					}
					else
					{
						String[] parts = impl.getBodyParts();
						String[] types = impl.getBodyTypes();
						if (parts != null)
						{
							for (int i = 0; i < parts.length; i++)
							{
								if (parts[i] != null)
								{
									out.write("bodypart-start" + separator + types[i]);
									out.newLine();
									writeBody(out, parts[i]);
									out.write("bodypart-end" + separator + types[i]);
									out.newLine();
								}
							}
						}
					}
				}
				catch (MessagingException e)
				{
					logger.error(e);
					throw new MailSessionException(e);
				}

				try
				{
					Map attachements = impl.getAttachements();
					if (attachements != null)
					{
						// for each attachment, write the file name & its type
						Iterator it = attachements.keySet().iterator();
						while (it.hasNext())
						{
							String file = (String) it.next();
							MimeBodyPart part = (MimeBodyPart) attachements.get(file);
							String type = part.getHeader("Content-Type", null);
							String dispo = part.getDisposition();
							String id = part.getHeader("Content-ID", null);

							out.write("file" + separator + file);
							out.newLine();

							if (type != null)
							{
								// Remove '\r\n' from type
								type = type.replaceAll("\r\n", "");
								out.write("file-type" + separator + type);
								out.newLine();
							}

							if (dispo != null)
							{
								out.write("file-disposition" + separator + dispo);
								out.newLine();
							}

							if (id != null)
							{
								out.write("file-id" + separator + id);
								out.newLine();
							}

							out.write("remove" + separator + impl.isRemoveAttachment(file));
							out.newLine();
						}
					}
				}
				catch (MessagingException e)
				{
					logger.error(e);
					throw new MailSessionException(e);
				}

				out.close();
				// Set only after a successful close, which keeps the file from being deleted in
				// the finally block.
				written = true;

				return filename;
				}
				finally
				{
					if (!written)
					{
						if (out != null)
						{
							try { out.close(); } catch (IOException e) { }
						}
						temp.delete();
					}
				}
			}
			catch (IOException ex)
			{
				logger.error(ex);
				throw new MailSessionException(ex);
			}
		}
		finally
		{
			if (lockSpool)
			{
				spoolLock.releaseReadLock();
			}
		}
    }

	/**
	 * Replaces each CR and LF with a space, so "a\r\nb" becomes "a  b"; null passes through.
	 */
	private static String singleLine(String text)
	{
		if (text == null)
			return null;
		return text.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Writes the field name and the addresses joined by commas on one line; an empty array leaves
	 * just the field name and separator.
	 */
	private void writeAddress(String field, InternetAddress[] to, BufferedWriter out)
		throws IOException
	{
		out.write(field + separator);
		for (int i = 0; i < to.length; i++)
		{
			out.write(to[i].toString());
			if (i < to.length - 1)
				out.write(",");
		}
		out.newLine();
	}

	/**
	 * Splits the text into lines, dropping their terminators, and writes each one as a "body"
	 * record; a null body writes nothing. For example, "Hi\nthere" gives two records, which
	 * processFile turns back into "Hi\r\nthere\r\n".
	 */
	private void writeBody(BufferedWriter out, String bodytext)
			throws MailSessionException
	{
		if (bodytext != null)
		{
	        StringReader sr = new StringReader(bodytext);
			BufferedReader br = new BufferedReader(sr);
            try
            {
	            String line = br.readLine();
                while (line != null)
                {
                    out.write("body" + separator + line);
                    out.newLine();

                    line = br.readLine();
                }
			}
			catch (IOException e)
			{
				logger.error(e);
				throw new MailSessionException(e);
            }
		}
	}


	/**
	 * Takes the next message, in-memory queue first, then the spool names. filename[0] is set only
	 * for spool-file mail.
	 */
	private MailImpl retrieveMail(String[] filename)
	{
		MailImpl retMail = null;

		synchronized (spoolMessages)
		{
			if (spoolMessages.size() > 0)
			{
				retMail = (MailImpl)spoolMessages.removeFirst();
				return retMail;
			}
		}

		while (spoolFiles.size() > 0)
		{
			String key = (String) spoolFiles.remove(0);
			MailImpl impl;

			// ensure that the mails are not re-used

			synchronized (mailStorage)
			{
				if (bypassSoftCache)
				{
					impl = (MailImpl) mailStorage.fetch(key);
				}
				else
				{
					impl = (MailImpl) mailStorage.get(key);
				}

				// The entry is removed under the same lock, so a delivered message is not found in
				// the cache again.
				mailStorage.remove(key);
			}

			// A null result means the file could not be read (fetch already moved it aside), so
			// the loop tries the next name.
			if (impl != null)
			{
				retMail = impl;
				filename[0] = key;
				break;
			}
		}

		return retMail;
	}

	/**
	 * Lists the spool directory under the write lock, then replaces the name list. Names left
	 * unsent from the last run come back as long as their files still exist.
	 */
	private void refreshSpoolFiles()
		throws MailDeliveryException
	{
		String[] fileList = null;

		try
		{
			spoolLock.requestWriteLock(SPOOL_LOCK_TIMEOUT * 1000);
			fileList = spoolDir.list();
		}
		catch (InterruptedException e)
		{
			throw new MailDeliveryException(new SpoolLockTimeoutException(this));
		}
		finally
		{
			spoolLock.releaseWriteLock();
		}

		// replace the spool file list with the refreshed one

		synchronized (spoolFiles)
		{
			spoolFiles.clear();

			if (fileList != null)
			{
				spoolFiles.addAll(Arrays.asList(fileList));
			}
		}
	}

	/**
	 * Deletes the delivered message's file from the spool directory and returns whether the delete
	 * succeeded.
	 */
	private boolean removeSpoolFile(String filename)
	{
		File spoolFile = new File( emailSpoolDir + java.io.File.separatorChar + filename);

		return spoolFile.delete();
	}

	private MailImpl retrieveSpoolMail (String spoolFile)
	throws InvalidSpoolFileException, IOException, MessagingException
	{
		MailImpl mailimpl = new MailImpl();

		String filepath = spoolDir.getPath() + File.separator + spoolFile;

		// Read as UTF-8 to match the encoding postSpoolMail writes with.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), "UTF-8"));
		try {
			processFile(in, mailimpl);
		} finally {
			in.close();
		}

		return mailimpl;
	}

	/**
	 * Parses the record lines back into the message. Blank lines and lines with an empty name are
	 * skipped, and a line without the separator invalidates the whole file. Known names set
	 * message fields, "file" records consume the sub-record lines after them, and any other name
	 * becomes a message header. Finally the servers are set and validate fills in the defaults.
	 */
	private void processFile (BufferedReader in, MailImpl mailimpl)
		throws InvalidSpoolFileException, IOException, MessagingException
	{
		StringBuffer bf = new StringBuffer();
		String bodyType = null;
		List hostList = new ArrayList();
		HostImpl currentServer = null;
		String line = in.readLine();

		if ((line == null) || (line.length() == 0))
			throw new InvalidSpoolFileException(this);

		while (line != null)
		{
			if (line.length() == 0)
			{
				// get the next line, skip this blank one
				line = in.readLine();
				continue;
			}

			int indx = line.indexOf(separator);
			if (indx == -1)
				throw new InvalidSpoolFileException(this);

			String name = line.substring(0, indx);
			String value = line.substring(indx + separator.length());
			if (name.length() == 0 || value == null)
			{
				// get the next line, skip this one without a name
				line = in.readLine();
				continue;
			}

			if (name.equals("body"))
			{
				// Body lines build up here until a bodypart-end record, or until the end of the
				// file for single-part mail.
				bf.append(value).append("\r\n");
			}
			else if (name.equals("bodypart-start"))
			{
				  bodyType = value;
			}
			else if (name.equals("bodypart-end"))
			{
				mailimpl.addPart(bf.toString(), bodyType, null, -1);
				bf.delete(0, bf.length());
				bodyType = null;
			}
			else
			if (name.equals("server"))
			{
				currentServer = new HostImpl();

				// Split at the first colon; for example "smtp1:2525" gives host smtp1 and port
				// 2525, while a value without a colon leaves the port unset.
				int colon = value.indexOf(':');
				if (colon != -1)
				{
					int port = Integer.parseInt(value.substring(colon + 1));
					String host = (value.substring(0, colon));
					currentServer.setHost(host);
					currentServer.setPort(port);
				}
				else
				{
					currentServer.setHost(value);
				}

				// Without a fast-mail license only the first server is kept and later ones are
				// logged and dropped. currentServer still points at the dropped host, so its
				// credential lines land there.
				if (bFastMail == false && hostList.size() > 0)
				{
					logger.warn(RB.getString(
									(mailTagClass == null ? mailTagClass = classForName("coldfusion.tagext.net.MailTag") :
										mailTagClass),
									"MailTag.noFailover"
								));
				}
				else
				{
					hostList.add(currentServer);
				}
			}
			else
			if (name.equals("server-username"))
			{
				if (currentServer != null)
					currentServer.setUsername(value);
			}
			else
			if (name.equals("server-password"))
			{
				// Reverses the Base64 encoding that postSpoolMail applied, using the default
				// charset.
				if (currentServer != null)
					currentServer.setPassword(new String(Base64Encoder.decode(value)));
			}
			else
			if (name.equals("port"))
			{
				mailimpl.setPort(new Integer(value).intValue());
			}
			else
			if (name.equals("timeout"))
			{
				mailimpl.setTimeout(new Integer(value).intValue());
			}

			else
			if (name.equals("from"))
			{
				InternetAddress sender = new InternetAddress(value);
				mailimpl.setSender(sender);
			}
			else
			if (name.equals("to"))
			{
				mailimpl.setRecipient(MailImpl.setInternetAddress(value));
			}
			else
			if (name.equals("cc"))
			{
				mailimpl.setCc(MailImpl.setInternetAddress(value));
			}
			else
			if (name.equals("bcc"))
			{
				mailimpl.setBcc(MailImpl.setInternetAddress(value));
			}
			else
			if (name.equals("replyto"))
			{
				mailimpl.setReplyTo(MailImpl.setInternetAddress(value));
			}
       		else
           	if (name.equals("failto"))
           	{
           		mailimpl.setFailTo(value);
           	}
			else
			if (name.equals("subject"))
			{
				mailimpl.setSubject(value);
			}
			else
			if (name.equals("type"))
			{
				mailimpl.setContentType(value, null);
			}
			else
			if (name.equals("mimeattach"))
			{
				mailimpl.setAttachment(new File(value), Boolean.FALSE);
			}

			else
			if (name.equals("mailerid"))
			{
				mailimpl.setHeader("X-Mailer", value);
			}

			else
			if (name.equals("file"))
			{
				String filename;
				String type = null;
				String dispo = null;
				String id = null;
				Boolean remove = null;
				boolean readnext = false;

				// specified in a single two-part header
				int semi = value.indexOf(';');

				if (semi != -1)
				{
					filename = value.substring(0, semi);
					type = value.substring(semi + 1);
				}
				else
				{
					filename = value;
				}

				if (filename == null || filename.length() == 0)
					throw new InvalidSpoolFileException(this);

				// Reads the following lines as attachment sub-records until a line with a
				// different name. That line stays in line, and readnext makes the main loop
				// process it without reading another.
				if (type == null)
				{
					// get the next line
					line = in.readLine();

					readnext = true;

					while (line != null)
					{
						indx = line.indexOf(separator);

						if (line.length() == 0)
						{
							// get the next line, skip this blank one
							line = in.readLine();
							continue;
						}
						else
						if (indx == -1)
							throw new InvalidSpoolFileException(this);

						name = line.substring(0, indx);
						value = line.substring(indx + separator.length());
						if (name.length() != 0 && value != null)
						{
							if (name.equals("file-type"))
							{
								type = value;
							}
		  			        else
		  			        if (name.equals("file-disposition"))
							{
								dispo = value;
							}
							else
		  			        if (name.equals("file-id"))
							{
								id = value;
							}
							else
							if (name.equals("remove"))
							{
								remove = Boolean.valueOf(value);
							}
							else
								break; // not a sub-header: the main loop reads it
							line = in.readLine();
							continue;
						}

						line = in.readLine();
					}
				}

				// resolve the file name as a URL, or else as a file
				URL url_obj = resolveUrl(filename);
				// A name that resolves as a URL becomes a URL attachment, which takes no remove
				// flag; anything else is treated as a local file path.
				if (url_obj != null)
				{
					mailimpl.setAttachment(url_obj, type, dispo, id);
				}
				else 
				{
					File file_obj = new File(filename);
					mailimpl.setAttachment(file_obj, type, dispo, id, remove);
				}

				if (readnext)
					continue;
			}

			else
			// attachment sub-headers are not valid outside of a file entry
			if (name.equals("file-type")||
				name.equals("file-disposition")||
				name.equals("file-id"))
			{
				throw new InvalidSpoolFileException(this);
			}
			else
			if (name.equals("usetls") && "true".equals(value))
			{
				mailimpl.setUseTLS(true);
			}
			else
			if (name.equals("usessl") && "true".equals(value))
			{
				mailimpl.setUseSSL(true);
			}
			else
			{
				// Header records written by postSpoolMail come back through this branch.
				mailimpl.setHeader(name, value);
			}

			// get the next line
			line = in.readLine();
		}

		HostImpl[] hArray = new HostImpl[hostList.size()];
		hostList.toArray(hArray);

		mailimpl.setServers(hArray);
		mailimpl.validateServers();

		// A file without server lines gets the current default server here.
		validate(mailimpl);
		
		//Add last part to mailimpl
		if( bf.length() > 0 )
		{
		mailimpl.addPart(bf.toString(), null, null, -1);
		}

		return;
	}

	// does the complex work of resolving filepaths & URLs
	protected URL resolveUrl (String url)
	{
		URL url1 = null;

		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"))
		{
			try
			{
				url1 = new URL(url);
			}
			catch (Exception ex)
			{	// unable to make a URL, fail over to a file
			}
		}
		else
		if (url.startsWith("java:comp/env/url"))
		{
			try
			{
				InitialContext ctx = new InitialContext();
				url1 = (URL) ctx.lookup(url);
			}
			catch (Exception ex)
			{	// unable to make a URL, fail over to a file
			}
		}
		else
		{
			try
			{
				url1 = new URL(url);
			}
			catch (Exception ex)
			{	// unable to make a URL, fail over to a file
			}
		}

		return url1;
	}

    /**
     * Errors always go to the error log; other messages go to the sent-mail log only when that
     * logging is enabled.
     */
    public void writeToLog(String message, boolean bError)
    {
		if (bError)
		{
			logger.error(message);
		}
		else
		{
			if (isMailSentLoggingEnable())
				sentlogger.info(message);
		}
    }

	/**
	 * Built once, lazily. The three comma lists are parallel: the nth key pairs with the nth type
	 * and the nth formatter, and each list has 19 entries.
	 */
	public Map getResourceBundle()
	{
		if(rb == null)
		{
			rb = new HashMap();

			rb.put("configuration.keys",
				"severity,logpath,spooldir,undeliverdir,path,server,port,timeout," +
				"schedule,mailsentloggingenable,spoolenable,maintainconnections," +
				"maxthreads,spooltomemory,spoolmessageslimit,usetls,usessl,username,password");

			rb.put("configuration.types",
				"java.lang.String,java.lang.String,java.lang.String,java.lang.String," +
				"java.lang.String,java.lang.String,java.lang.Number,java.lang.Number," +
				"java.lang.Number,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean," +
				"java.lang.Number,java.lang.Boolean,java.lang.Number,java.lang.Boolean," +
				"java.lang.Boolean,java.lang.String,java.lang.String");

			rb.put("configuration.formats",
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter," +
				"coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter");

		}

		return rb;
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class classForName(String className)
	{
	   try
	   {
	      return Class.forName(className);
	   }
	   catch(ClassNotFoundException e)
	   {
	      throw new NoClassDefFoundError(e.getMessage());
	   }
	}

	/**
	 * Lets deliverFast wait for its workers. active counts running workers, and started turns true
	 * once the expected number have begun. A single notify is enough because only the launching
	 * thread waits. An interrupt ends either wait early without any signal.
	 */
	protected class WorkerStatus
	{
		private int active = 0;
		private boolean started = false;
		private int begun = 0, expected = 1;

		public synchronized void waitDone()
		{
			try
			{
				while (active > 0)
					wait();
			}
			catch (InterruptedException e)
			{ }
		}

		public synchronized void waitBegin()
		{
			try
			{
				while (!started)
					wait();
			}
			catch (InterruptedException e)
			{ }
		}

		public synchronized void workerBegin()
		{
			active++;
			// For example, with expected set to 4, the fourth call sets started to true and
			// releases waitBegin.
			started = ++begun >= expected;
			logger.debug(Thread.currentThread().getName() + " started up.");
			notify();
		}

		public synchronized void workerEnd()
		{
			active--;
			logger.debug(Thread.currentThread().getName() + " shutting down (" + active + " still active).");
			notify();
		}
	}

	public class SpoolerSoftCache extends SoftCache
	{
		/**
		 * Rebuilds a message from its spool file. Any read or parse failure is logged, the file is
		 * moved to the undeliver directory, and null is returned.
		 */
		protected Object fetch(Object key)
		{
			MailImpl impl = null;
			String filename = (String)key;

			try
			{
				impl = retrieveSpoolMail(filename);
			}
			catch (InvalidSpoolFileException spex)
			{
				spex.setFilename(filename);
				logger.error(spex);
				postUndeliverMail(filename);
			}
			catch (MessagingException msgex)
			{
				logger.error(msgex);
				postUndeliverMail(filename);
			}
			catch (IOException ioex)
			{
				logger.error(ioex);
				postUndeliverMail(filename);
			}

			return impl;
		}
	}

	/**
	 * Thrown, wrapped, when the spool lock is not granted within the timeout.
	 */
	public static class SpoolLockTimeoutException extends ApplicationException
	{
		private final MailSpooler spooler;

		public SpoolLockTimeoutException(MailSpooler spooler)
		{
			this.spooler = spooler;
		}
	}

	/**
	 * The file name starts as "unknown" until fetch sets the failing file's name.
	 */
	public static class InvalidSpoolFileException extends ApplicationException
	{
		public String filename;
		private final MailSpooler spooler;

		public InvalidSpoolFileException(MailSpooler spooler)
		{
			this.spooler = spooler;
			filename = "unknown";
		}

		public InvalidSpoolFileException(MailSpooler spooler, String file)
		{
			this.spooler = spooler;
			filename = file;
		}

		public void setFilename(String f)
		{
			filename = f;
		}
	}

	public static class ServerMissingException extends MailSessionException
	{
		private final MailSpooler spooler;

		public ServerMissingException(MailSpooler spooler)
		{
			// There is no underlying cause, so an empty Exception is passed to satisfy the
			// constructor.
			super(new Exception());
			this.spooler = spooler;
		}
	}
}
