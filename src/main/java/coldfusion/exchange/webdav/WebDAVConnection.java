/*
 * Holds one WebDAV session to a mail server and passes each calendar, contact, task, message and
 * folder operation to a new manager object built around this connection. login chooses the URL
 * class by protocol, puts the mail id and password into it, and stores the resulting
 * CFWebDAVResource in webDavResource. With form-based authentication it first posts the
 * credentials and hands the returned cookie to the resource. A basic login that fails with status
 * 440 is retried once in form mode. The stored resource is the shared state: isOpen tests it, and
 * closeConnection, logoff and finalize release it, while a static debug flag set at class load or
 * by setExchangeDebug is passed to every resource built afterwards.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.webdav.lib.WebdavResource;

@SuppressWarnings("deprecation")
public class WebDAVConnection extends ExchangeConnection {

	/**
	 * Null until login succeeds and again after closeConnection; isOpen reports on it and
	 * getWebDAVResournce exposes it.
	 */
	WebdavResource webDavResource = null;	

	/**
	 * getExchangeServerDecimalSeperator returns either this or commaSeperator.
	 */
	public static final char dotSeperator = '.';
	public static final char commaSeperator = ',';

	/**
	 * Replaced on each login by "/" plus the configured app name, so an app name of "owa" gives
	 * "/owa"; it reaches the resource only when a form login returned a cookie.
	 */
	private String cookiePath = "/exchange";
	
	/**
	 * Static, so it is shared by every connection; its value is copied into each CFWebDAVResource
	 * at login, so a change affects only logins made afterwards.
	 */
	public static boolean debugWebDAV = false;
	
    public static final String webDAVDebugPropertyName = "DEBUG_EXCHANGE";
    
    static {
		Object tmpObj = System.getProperty(webDAVDebugPropertyName);
		// The match ignores case, so "TRUE" or "True" turn debugging on, while a missing property
		// or values such as "yes" or "1" leave it false.
		if ((tmpObj != null ) && (tmpObj.toString().toLowerCase().equals("true")))
			debugWebDAV = true;
    }
    
    public WebDAVConnection(ExchangeLoginInfo loginInfo) {
	    // No network work happens here; login must run before any of the operations below can use
	    // webDavResource.
	    super(loginInfo);
    }

    protected void finalize() throws Throwable {
    	// closeConnection can run more than once, since its null check skips a resource that is
    	// already closed.
    	closeConnection();	    
    	super.finalize();
    }

    public static void setExchangeDebug(boolean debug) {
    	debugWebDAV = debug;
    }
    
    public void closeConnection() {
	    try	{
		    // The field is cleared only after close returns normally; if close throws, the
		    // reference stays and isOpen still reports true.
		    if (webDavResource != null)	{
		    	webDavResource.close();
		    	webDavResource = null;
		    }
	    } catch (IOException e)	{
	    	//Ignore this exception as nothing can be done about it.
	    }	    
    }
    
    public WebDAVLoginInfo getWebDAVLoginInfo()    {
	  // Returns null once logoff has cleared loginInfo; a login info of any other subtype makes
	  // the cast throw ClassCastException.
	  if (loginInfo == null)	    
	  	return null;
	  else	    
	  	return (WebDAVLoginInfo)loginInfo;
    }

    public void login() throws Throwable {
    	// Passing true allows the single form-login fallback on status 440.
    	login(true);
    }
    
    //On status 440 the login is retried once with form based authentication.
    public void login(boolean retry) throws Throwable {
	    WebDAVLoginInfo loginInfo = getWebDAVLoginInfo();
	    String exchangeAppName = loginInfo.getExchangeAppName();
	    cookiePath = new StringBuffer().append("/").append(exchangeAppName).toString();
	    boolean formBasedAuth = loginInfo.isFormBasedAuthentication();
	    String cookies = null;
	    // formBasedLogin returns null when the form post answers 200, so that case continues below
	    // along the same path as a login without form authentication.
	    if (formBasedAuth)
	    	cookies = formBasedLogin();
	    
		String url = loginInfo.getExchangeUrl();
		HttpURL httpUrl = null;
		// The protocol is compared ignoring case, so "HTTPS" also picks HttpsURL; any other value
		// gives a plain HttpURL.
		if (loginInfo.getProtocol().equalsIgnoreCase("https"))
			httpUrl = new HttpsURL(url) ;
		else
			httpUrl = new HttpURL(url);
		
	    // Both branches below get these credentials through the URL's user info.
	    httpUrl.setUserinfo(loginInfo.getMailId(), loginInfo.getUserPassword());
	    
		// cookies is null either because form authentication is off or because the form post
		// returned 200 rather than a redirect.
		if (cookies == null) {
			try {
				webDavResource = new CFWebDAVResource(httpUrl, loginInfo, debugWebDAV);
			} catch (HttpException he) {
			    int status = he.getReasonCode();
			    // The error is passed on unless all three hold: retries are allowed, the status is
			    // 440, and form mode was not already in use. The nested call passes false, so
			    // there is at most one retry.
			    if (!retry || status != 440 || formBasedAuth) {
			    	throw he;
			    }
			    	
			    try {
			    	// The flag is set on the shared login info before the nested call so that call
			    	// takes the form path; on success it stays set, and later logins go straight
			    	// to form mode.
			    	loginInfo.setFormBasedAuthentication(true);
			    	login(false);
			    } catch (Throwable t) {
			    	// On failure the flag is restored and the original 440 error is thrown, not
			    	// the error from the retry.
			    	loginInfo.setFormBasedAuthentication(false);
			    	throw he;
			    }
			}
		}
		else
			webDavResource = new CFWebDAVResource(httpUrl, cookies, loginInfo, cookiePath, debugWebDAV);
	}

	/**
	 * Posts destination, username and password as a URL-encoded form to the form-authentication
	 * URL. A 200 answer gives null, a 302 redirect gives the value of its Set-Cookie header, and
	 * any other status becomes an HttpException carrying the status line, with the status as
	 * reason code.
	 */
	public String formBasedLogin() throws Throwable {
		PostMethod postMethod = null;
		try {
			WebDAVLoginInfo loginInfo = getWebDAVLoginInfo();
			String url = loginInfo.getUrlForFormedBasedAuthentication();
			postMethod = new PostMethod(url);
		    postMethod.addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	
			postMethod.addParameter("destination", loginInfo.getExchangeUrl());
			postMethod.addParameter("username", loginInfo.getMailId());
			postMethod.addParameter("password", loginInfo.getUserPassword());
			
			// A separate HttpClient is used for this post, so the cookie is passed to the WebDAV
			// resource as a string rather than through shared client state.
			HttpClient client = new HttpClient();
			HostConfiguration hostConfig = client.getHostConfiguration();
	        hostConfig.setHost(url);
	        // With commons-httpclient's DefaultHttpMethodRetryHandler, this allows one retry and
	        // none for a request that was already sent.
	        postMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(1,false));
			int status = client.executeMethod(postMethod);
			if (status == HttpStatus.SC_OK)
				return null;
			else if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				// The header value is read while the return expression is evaluated, before the
				// finally block releases the connection.
				return postMethod.getResponseHeader("Set-Cookie").getValue();
			} else {
				HttpException excp = new HttpException(postMethod.getStatusLine().toString());
				excp.setReasonCode(status);
				throw excp;
			}
		} catch (Throwable t) {
			throw t;
		} finally {
			if (postMethod != null)
				postMethod.releaseConnection();
		}
		
	}
	
	//Base class implementation.
    public void logoff() {
        // Clearing loginInfo afterwards makes getWebDAVLoginInfo return null, so this object
        // cannot log in again.
        closeConnection();
        loginInfo = null;
    }

    public WebdavResource getWebDAVResournce() {
        return webDavResource;
    }

    public void createAppointment(ExchangeAppointment apt, boolean sendNotification)  throws Throwable {
	    // Each operation builds a fresh manager around this connection, and none is cached, so no
	    // manager state carries over from one call to the next at this level.
	    CalendarManager cal = new CalendarManager(this);
	    cal.createAppointment(apt, sendNotification);
    }

    public ArrayList getAppointments(AppointmentFilterInfo filter) throws Throwable {
	    CalendarManager cal = new CalendarManager(this);
	    return cal.getAppointments(filter);
    }

    public void deleteAppointments(String [] uids, boolean notify, String message) throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
    	cal.deleteAppointments(uids, notify, message);
    }

    public void deleteAppointment(String href) throws Throwable{
    	CalendarManager cal = new CalendarManager(this);
    	cal.deleteAppointment(href);    	
    }

    public void modifyAppointments(String [] uids, ExchangeAppointment apt, 
    		String [] attachedFileNames, Object[] attachedFileContents, 
    		boolean sendNotification) throws Throwable {
	    CalendarManager cal = new CalendarManager(this);
	    cal.modifyAppointments(uids, apt, attachedFileNames, attachedFileContents, sendNotification);
    }

    public String findMeetingUID(String href) throws Throwable {
	    CalendarManager cal = new CalendarManager(this);
	    return cal.findMeetingUID(href);
	}

    public String getExchangeTimeZone() throws Throwable {
		// Derived from the JVM's default time zone on this machine, not queried from the server,
		// and the id is returned as its string form.
		return String.valueOf(Utils.guessCDOTimeZoneId(Calendar.getInstance().getTimeZone()));
	}

    public void responseToMeetingRequest(String uid, int responseCode, 
    		boolean sendResponse, String responseMessage) throws Throwable {
	    CalendarManager cal = new CalendarManager(this);
	    cal.responseToMeetingRequest(uid, responseCode, sendResponse, responseMessage);
	}

    public void modifyAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable {
  	    CalendarManager cal = new CalendarManager(this);
  	    cal.modifyAppointment(apt,  sendNotification);
    }
   
    public void modifyAppointment(ExchangeAppointment apt, 	
			String [] attachedFileNames, Object[] attachedFileContents, 
    		boolean sendNotification) throws Throwable{
     	CalendarManager cal = new CalendarManager(this);
     	cal.modifyAppointment(apt, attachedFileNames, attachedFileContents, sendNotification);
    }
        
	public ArrayList getAppointmentAttachments(String uid, boolean getContent) throws Throwable {
		CalendarManager mgr = new CalendarManager(this);
		return mgr.getAttachments(uid, getContent);
	}
	
	public void deleteAppointmentAttachments(String uid, String [] fileNames) throws Throwable {
		CalendarManager mgr = new CalendarManager(this);
		mgr.deleteAttachments(uid, fileNames);
	}
	
	/**
	 * Contact operations follow the same pattern, each with a new ContactManager.
	 */
	public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
		ContactManager mgr = new ContactManager(this);
	    return mgr.getContacts(filter);
	}
	
	public void createContact(ExchangeContact contact) throws Throwable {
		ContactManager mgr = new ContactManager(this);
	    mgr.createContact(contact);
	}
	
	public void modifyContacts(String [] uids, ExchangeContact contact) throws Throwable {
		ContactManager mgr = new ContactManager(this);
	    mgr.modifyContacts(uids, contact);
	}
	
	public void deleteContacts(String [] uids) throws Throwable {
		ContactManager mgr = new ContactManager(this);
	    mgr.deleteContacts(uids);
	}
	
	public void addContactAttachments(String uid, String [] fileNames, Object [] contents) throws Throwable {
		ContactManager mgr = new ContactManager(this);
	    mgr.addAttachments(uid, fileNames, contents);
	}
	
	public ArrayList getContactAttachments(String uid, boolean getContent) throws Throwable {
		ContactManager mgr = new ContactManager(this);
		return mgr.getAttachments(uid, getContent);
	}
	
	public void deleteContactAttachments(String uid, String [] fileNames) throws Throwable {
		ContactManager mgr = new ContactManager(this);
		mgr.deleteAttachments(uid, fileNames);
	}
	
	public void modifyContact(ExchangeContact ct, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		ContactManager mgr = new ContactManager(this);
		mgr.modifyContact(ct, attachedFileNames, attachedFileContents);
	}
	
	public void createContact(ExchangeContact ct, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		ContactManager mgr = new ContactManager(this);
		mgr.createContact(ct, attachedFileNames, attachedFileContents);
	}
	
	public void createAppointment(ExchangeAppointment apt, 	
			String [] attachedFileNames, Object[] attachedFileContents, 
    		boolean sendNotification) throws Throwable {
		CalendarManager mgr = new CalendarManager(this);
		mgr.createAppointment(apt, attachedFileNames, attachedFileContents, sendNotification);
	}
	
	/**
	 * Task operations each construct a new TaskManager.
	 */
	public ArrayList getTasks(TaskFilterInfo filter) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		return mgr.getTasks(filter);
	}
	
	public void modifyTask(ExchangeTask task) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.modifyTask(task);
	}
	
	public void modifyTask(ExchangeTask task, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.modifyTask(task, attachedFileNames, attachedFileContents);
	}
	
	public void createTask(ExchangeTask task) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.createTask(task);
	}

	public void createTask(ExchangeTask task, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.createTask(task, attachedFileNames, attachedFileContents);
	}
	
	public void deleteTasks(String [] uids) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.deleteTasks(uids);
	}
	
	public void addTaskAttachments(String href, String [] fileNames, Object []  inStreams) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.addAttachments(href,fileNames,inStreams);
	}

	public ArrayList getTaskAttachments(String uid, boolean getContent) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		return mgr.getAttachments(uid,getContent);
	}
	
	public void deleteTaskAttachments(String uid, String [] fileNames) throws Throwable {
		TaskManager mgr = new TaskManager(this);
		mgr.deleteAttachments(uid, fileNames);
	}
	
	/**
	 * Message operations each construct a new MessageManager; the overloads with a folder argument
	 * pass it through to the manager.
	 */
	public ArrayList getMessages(MessageFilterInfo filter) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		return mgr.getMessages(filter);
	}
	
	public void createMessage(ExchangeMessage msg, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		mgr.createMessage(msg, attachedFileNames, attachedFileContents);
	}
	
	public void modifyMessage(ExchangeMessage msg) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		mgr.modifyMessage(msg);
	}
	
	public void modifyMessage(ExchangeMessage msg, String [] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		mgr.modifyMessage(msg, attachedFileNames, attachedFileContents);
	}
	
	public void deleteMessages(String [] uids) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		mgr.deleteMessages(uids);
	}
	
	public void deleteMessages(String [] uids, String folder) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		mgr.deleteMessages(uids, folder);
	}
	
	public void addMessageAttachments(String href, String [] fileNames, Object [] inStreams) throws Throwable  {
		MessageManager mgr = new MessageManager(this);
		mgr.addAttachments(href, fileNames, inStreams);
	}
	
	public ArrayList getMessageAttachments(String uid, boolean getContent) throws Throwable  {
		MessageManager mgr = new MessageManager(this);
		return mgr.getAttachments(uid, getContent);
	}
	
	public ArrayList getMessageAttachments(String uid, boolean getContent, String messageFolder) throws Throwable  {
		MessageManager mgr = new MessageManager(this);
		return mgr.getAttachments(uid, getContent, messageFolder);
	}
	
	public void deleteMessageAttachments(String uid, String [] fileNames) throws Throwable  {
		MessageManager mgr = new MessageManager(this);
		mgr.deleteAttachments(uid, fileNames);
	}
	
	public void deleteMessageAttachments(String uid, String [] fileNames, String messageFolder) throws Throwable  {
		MessageManager mgr = new MessageManager(this);
		mgr.deleteAttachments(uid, fileNames, messageFolder);
	}
	
	public ArrayList getMessageMeetingInfo(String meetingUID, String mailUID) throws Throwable {
		MessageManager mgr = new MessageManager(this);
		return mgr.getMeetingInfo(meetingUID,mailUID);
	}
	
    public boolean isOpen() {
    	// Reports only whether a resource object is held; no request is sent to check the server.
    	return webDavResource != null ? true : false;
    }

    
    public String getLabel(){
    	return "ExchangeConnection";
    }
    
    /**
     * Fills a Struct, used through the Map interface, with the host, mailbox, mail id, port and
     * protocol, and with the proxy entries only when they are set.
     */
    public Object getMetadata() {	
    		//TODO : currently sending a struct for Exchange Meta Data.
    	    WebDAVLoginInfo webDAVLogInfo = (WebDAVLoginInfo)this.getLoginInfo();
    	    Map mp = new Struct();
    	    mp.put("ExchangeHost",webDAVLogInfo.getExchangeHost());
    	    mp.put("MailBoxName",webDAVLogInfo.getMailBoxName());
    	    mp.put("MailId",webDAVLogInfo.getMailId());
    	    int portVal = -1;
    	    // A port of -1 means none was configured and is reported as 80.
    	    if((portVal = webDAVLogInfo.getPort()) == -1){
    	    	portVal = 80;
    	    }
    	    mp.put("Port",new Integer(portVal));
    	    mp.put("Protocol",webDAVLogInfo.getProtocol());
    	    String proxyHost;
    	    // ProxyHost is added only when non-null, and ProxyPort only when it is not -1; portVal
    	    // is reused here to hold the proxy port.
    	    if((proxyHost = webDAVLogInfo.getProxyHost()) != null){
    	    	mp.put("ProxyHost",proxyHost);
    	    }
    	    if((portVal = webDAVLogInfo.getProxyPort()) != -1){
    	    	mp.put("ProxyPort", new Integer(portVal));
    	    }
    	    return mp;
    }
    

    public ArrayList getSubFolders(String folderName, boolean recurse) throws Throwable {
        WebDAVFolderManager folderMgr = new WebDAVFolderManager(this);    	
        // The connection is given both to the manager's constructor and to getFolders.
        return folderMgr.getFolders(this,folderName,recurse);
    }
    
    public void moveMessages(MessageFilterInfo filter, String destinationFolder) throws Throwable {
        MessageManager msgMgr = new MessageManager(this);    	
        // Finds the messages to move with the same filter type that getMessages uses.
        msgMgr.moveMessages(filter,destinationFolder);
    }

    //Languages listed below use a comma as decimal separator; all others use a dot.
    public char getExchangeServerDecimalSeperator(){
	String language = ((WebDAVLoginInfo)loginInfo).getExchangeServerLanguage(); 
    	if(language == null)
    		return WebDAVConnection.dotSeperator;
    	language = language.toLowerCase();
    	// An empty name or "english" gives a dot, as does any name not matched below, such as
    	// "japanese".
    	if(language.equals("english") || language.length() == 0)
    		return WebDAVConnection.dotSeperator;
    	// Prefixes are matched on the lower-cased name, so "German (Switzerland)" becomes "german
    	// (switzerland)", starts with "german" and gives a comma; "ukrain" covers both "ukraine"
    	// and "ukrainian".
    	if(language.startsWith("bulgaria") || language.startsWith("spanish") || 
    			language.startsWith("spain") || language.startsWith("french") ||
    			language.startsWith("german") || language.startsWith("chinese") ||
				language.startsWith("china") || language.startsWith("croatia") ||
				language.startsWith("czech") || language.startsWith("danish") ||
				language.startsWith("denmark") || language.startsWith("dutch") ||
				language.startsWith("netherlands") || language.startsWith("greek") ||
				language.startsWith("greece") || language.startsWith("hungarian") ||
				language.startsWith("hungary") || language.startsWith("iceland") || 
				language.startsWith("indonesia") || language.startsWith("bahasa") ||
				language.startsWith("italian") || language.startsWith("italy") ||
				language.startsWith("latvia") || language.startsWith("lithuania") ||
				language.startsWith("norwegian") || language.startsWith("norway") ||
				language.startsWith("bokmal") || language.startsWith("polish") ||
				language.startsWith("poland") || language.startsWith("romania") ||
				language.startsWith("russia") || language.startsWith("serbia") ||
				language.startsWith("slovak") || language.startsWith("slovenia") ||
				language.startsWith("swedish") || language.startsWith("sweden") ||
				language.startsWith("turkish") || language.startsWith("turkey") ||
				language.startsWith("ukrain") || language.startsWith("vietnam"))
    		return WebDAVConnection.commaSeperator;
    	return WebDAVConnection.dotSeperator;
    }
}
