/*
 * Reads, creates, updates, moves and deletes mail items in a WebDAV mailbox, together with their
 * attachments and meeting details. getMessages(MessageFilterInfo) is the central query: it turns a
 * filter into an SQL-style WebDAV SEARCH body, sends it with HttpClient, and maps each response
 * entity to an ExchangeMessage through createMessageObj. Most other operations resolve their
 * targets through this query first. They then act on each item's href, using PROPPATCH via
 * saveMessage, MOVE via moveMessagesHelper, deleteAtHref, or an AttachmentManager built on the
 * shared connection. Writes follow a fixed order: the message properties are saved at an href
 * before any attachments are added under it.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.MoveMethod;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Mail operations on top of WebDAVFolderManager, which supplies the connection, login details,
 * inbox naming, the HTTP client and the generic delete and execute helpers used here.
 */
public class MessageManager extends WebDAVFolderManager {
	/**
	 * Lazily filled cache of the PropPatchMethod class; saveMessage loads it through classForName
	 * on first use and reuses it afterwards.
	 */
	static Class propPatchMethodClass;
	
	/**
	 * All the connection state lives in the superclass; each AttachmentManager created below is
	 * given the same connection.
	 */
	MessageManager(WebDAVConnection con) {
		super(con);
	}
	
	/**
	 * Builds one SEARCH request from every non-null filter field, joins the conditions with AND,
	 * and returns only the messages whose ids match when an id list was given; any status outside
	 * 200 to 300 raises WebDAVExceptions with kind 2.
	 */
	public ArrayList getMessages(MessageFilterInfo filter) throws Throwable {
		// 1. Fill select SQL area.
		String selectSql = "select " + 
	                     "\"urn:schemas:httpmail:datereceived\" as datereceived," +
	                     "\"urn:schemas:httpmail:from\" as from," +
	                     "\"DAV:contentclass\" as contentclass," +
	                     "\"urn:schemas:httpmail:to\" as to," +
	                     "\"urn:schemas:httpmail:importance\" as importance, " +
	                     "\"urn:schemas:mailheader:sensitivity\" as sensitivity," +
	                     "\"urn:schemas:httpmail:hasattachment\" as hasattachment," +
	                     "\"urn:schemas:httpmail:subject\" as subject," +
	                     "\"urn:schemas:mailheader:message-id\" as uid," +
	                     "\"DAV:href\" as href," +
	                     "\"urn:schemas:httpmail:textdescription\" as textdescription," +
	                     "\"urn:schemas:httpmail:htmldescription\" as htmldescription," +
	                     "\"DAV:isfolder\" as isfolder," +
	                     "\"DAV:creationdate\"," +
	                     "\"urn:schemas:httpmail:read\" as read," +
	                     "\"urn:schemas:httpmail:messageflag\" as messageflag," +
	                     "\"urn:schemas:httpmail:sender\" as sender, " +
	                     "\"urn:schemas:httpmail:cc\" as cc," +
	                     "\"urn:schemas:httpmail:bcc\" as bcc," +
	                     "\"urn:schemas:httpmail:flagcompleted\" as flagcompleted," +
	                     "\"urn:schemas:httpmail:date\" as dateSent," +
	                     "\"urn:schemas:calendar:uid\" as meetingUID," +
	                     "\"http://schemas.microsoft.com/exchange/outlookmessageclass\" as messageClass";
		
		// Scratch holders reused by each assign-and-test condition below, so each filter getter is
		// called once per check.
		String tmpStr = null;
		Date tmpDate = null;
	    Boolean tmpBool = null;
		
		// Build FROM.
		String url = getMailboxURL();
		
		// With a folder given, FROM points at that folder under the resource URL, with the name
		// trimmed and href-encoded; otherwise it stays on the quoted inbox URL from getMailboxURL.
		if((tmpStr = filter.getFolder()) != null) 
			url = "\"" + connection.webDavResource.getHttpURL().toString()  + "/" + Utils.getEncodedHref(tmpStr.trim()) + "\"";
		
		String fromSql = " from " + url + " ";
		String whereSql = null;
		
		ArrayList conds = new ArrayList();
	    
		// Base conditions, always applied.
		conds.add("\"http://schemas.microsoft.com/mapi/proptag/0x67aa000b\" = FALSE");
		// These two base conditions are always present, so conds is never empty and the WHERE
		// clause is always emitted.
		conds.add("\"DAV:isfolder\" = FALSE");
		
		// Type codes: 1 plain messages, 2 any calendar message, 3 meeting requests, 4 positive,
		// negative or tentative responses, 5 cancellations; any other value adds no content-class
		// condition.
		int messageType = filter.getMessageType();
		
		// Get meeting messages only.
		if(messageType == 2) {
			conds.add("\"DAV:contentclass\" = 'urn:content-classes:calendarmessage'");
		} // Get regular messages only.
		else if(messageType == 1) {
			conds.add("\"DAV:contentclass\" = 'urn:content-classes:message'");
		} // Get meeting request messages only.
		else if(messageType == 3) {
			conds.add("\"DAV:contentclass\" = 'urn:content-classes:calendarmessage'");
			conds.add("\"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Request'");
		} // Get meeting response messages only.
		else if(messageType == 4) {
			conds.add("\"DAV:contentclass\" = 'urn:content-classes:calendarmessage'");
			// The three response classes are wrapped in parentheses so the ORs stay grouped inside
			// the AND chain built later.
			conds.add("(\"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Resp.Pos' OR " + 
					  "\"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Resp.Neg' OR" +
					  " \"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Resp.Tent')");
		} // Get meeting cancel messages only.
		else if(messageType == 5) {
			conds.add("\"DAV:contentclass\" = 'urn:content-classes:calendarmessage'");
			conds.add("\"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Canceled'");
		} // default is to get all types of messages.
	    
	    // Set pair of time received dates.
	    if((tmpDate = filter.getFromTimeReceived()) != null) 
	    	conds.add("\"urn:schemas:httpmail:datereceived\" &gt;= '" + Utils.localToExchangeDate(tmpDate) + "' ");
	    
	    // The comparison operators are written as XML entities because the SQL text is embedded
	    // unescaped in the XML search body.
	    if((tmpDate = filter.getToTimeReceived()) != null) 
	    	conds.add("\"urn:schemas:httpmail:datereceived\" &lt;= '" + Utils.localToExchangeDate(tmpDate) + "' ");
	    
	    // Set pair of time sent dates.
	    if((tmpDate = filter.getFromTimeSent()) != null) 
	    	conds.add("\"urn:schemas:httpmail:date\" &gt;= '" + Utils.localToExchangeDate(tmpDate) + "' ");
	    
	    if((tmpDate = filter.getToTimeSent()) != null) 
	    	conds.add("\"urn:schemas:httpmail:date\" &lt;= '" + Utils.localToExchangeDate(tmpDate) + "' ");
	    
	    // Free-text filters are substring LIKE matches; single quotes are doubled first, so the
	    // literal stays closed, and only then is the value passed through encodeXMLContent for the
	    // XML body.
	    if((tmpStr = filter.getBcc()) != null)
	    	conds.add("\"urn:schemas:httpmail:bcc\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    if((tmpStr = filter.getCc()) != null) 
	    	conds.add("\"urn:schemas:httpmail:cc\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    if((tmpStr = filter.getFromId()) != null) 
	    	conds.add("\"urn:schemas:httpmail:from\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    // Kept outside the if block so the response loop can re-check each returned id against the
	    // same split list.
	    String[] filterIds = null;
	    
	    // Several ids become one parenthesized OR group, for example ids a and b give (message-id
	    // = 'a' OR message-id = 'b').
	    if((tmpStr = filter.getId()) != null) {
	    	filterIds = Utils.splitString(tmpStr);
	    	String tmpCondition = "(";
	    	// Append OR.
	    	for(int i = 0;i < filterIds.length; i++) {
	    		if(i != 0) {
	    			tmpCondition += " OR ";
	    		} 
	    		
	    		tmpCondition += ("\"urn:schemas:mailheader:message-id\" = '" + encodeXMLContent(escapeSqlLiteral(filterIds[i])) + "'");
	    	}
	    	
	    	// Append closing ). 
	    	tmpCondition += ")";
	    	
	    	// Set the condition.
	    	conds.add(tmpCondition);
	    }
	    
	    // Importance is compared as a number: low maps to 0, high to 2, anything else to 1.
	    if((tmpStr = filter.getImportance()) != null) 
		    conds.add("\"urn:schemas:httpmail:importance\" = " + ImportanceStringToInt(tmpStr));
	    
	    if((tmpStr = filter.getSensitivity()) != null) 
		    conds.add("\"urn:schemas:mailheader:sensitivity\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    if((tmpStr = filter.getMessage()) != null) 
	    	conds.add("\"urn:schemas:httpmail:textdescription\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    if((tmpStr = filter.getSubject()) != null) 
	    	conds.add("\"urn:schemas:httpmail:subject\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(tmpStr)) + "%'");
	    
	    // Every recipient listed must appear in the to field, so these LIKE terms are joined with
	    // AND; each encoded term is trimmed before being embedded.
	    if((tmpStr = filter.getToId()) != null) {
	    	String[] params = Utils.splitString(tmpStr);
	    	String tmpCondition = "";
	    	// Append AND.
	    	for(int i = 0;i < params.length; i++) {
	    		if(i != 0) {
	    			tmpCondition += " AND ";
	    		} 
	    		
	    		tmpCondition += ("\"urn:schemas:httpmail:to\" LIKE '%" + encodeXMLContent(escapeSqlLiteral(params[i])).trim() + "%'");
	    	}
	    	
	    	// Set the condition.
	    	conds.add(tmpCondition);
	    }
	    
	    // Boolean filters are tri-state: null leaves the property unconstrained, while TRUE or
	    // FALSE adds an equality test.
	    if((tmpBool = filter.getHasAttachment()) != null) {
	    	conds.add("\"urn:schemas:httpmail:hasattachment\" = " + (tmpBool.booleanValue()?"TRUE":"FALSE"));
	    }
	    
	    if((tmpBool = filter.isRead()) != null) 
	    	conds.add("\"urn:schemas:httpmail:read\" = " + (tmpBool.booleanValue()? "TRUE":"FALSE"));
	    
	    // Joins the conditions in insertion order with " and "; whereSql starts null so the first
	    // condition gets no leading separator.
	    if(conds.size() > 0) {	    	
	    	Iterator it = conds.iterator();
	    	while(it.hasNext()) {
	    		String cond = (String)it.next();
	    		
	    		if(whereSql != null)
	    			whereSql += " and ";
	    		else
	    			whereSql = "";
	    		
	    		whereSql += cond;
	    	}
	    	
	    	whereSql = " where " + whereSql;
	    	
	    } else 
	    	whereSql = "";
	    
	    String sql = selectSql + fromSql + whereSql;
		// END -- Fill WHERE area.
		
	    String xmlSql = "<?xml version=\"1.0\"?>" + 
        				"<d:searchrequest xmlns:d=\"DAV:\"><d:sql> " + sql + "</d:sql> " + "</d:searchrequest> ";
	    
	    // The request path uses the Exchange URL plus the folder, or the inbox name, while the
	    // FROM clause names its own URL built above.
	    String searchPath = loginInfo.getExchangeUrl() + "/";
	    
	    tmpStr = filter.getFolder();
	    
	    // Get them from the inbox by default.
	    if(tmpStr == null)
	    	tmpStr = getInboxFolderName();
	    
	    searchPath = searchPath + Utils.getEncodedHref(tmpStr);
	    
	    SearchMethod method = new SearchMethod(searchPath, xmlSql);
	    // Depth 1 limits the search to the folder's direct children; Translate f asks for the raw
	    // resource rather than a rendered page.
	    method.setRequestHeader(new Header("Depth", "1"));
	    method.setRequestHeader(new Header("Translate", "f"));
		
		// The Range header uses an inclusive, zero-based row span, so maxRows 10 sends rows=0-9.
		if(filter.getMaxRows() != null)
			method.setRequestHeader(new Header("Range", "rows=0-" + (filter.getMaxRows().intValue() - 1)));
	    
	    HttpClient client = getHttpClient();
	    int code = client.executeMethod(method);
	    
	    if(code >= 200 && code <= 300) {
	    	Enumeration enm = method.getResponses();
	    	Object obj;
	        ResponseEntity entity;
	        ArrayList messages = new ArrayList();
	        ExchangeMessage msg;
	        
	        while(enm.hasMoreElements()) {
	        	obj = enm.nextElement();
	        	entity = (ResponseEntity) obj;
	        	// A null result from createMessageObj is skipped rather than added to the list.
	        	msg = createMessageObj(entity);
	        	if(msg == null) continue;
	        	
	        	// Record the requested folder on the message.
	        	if(filter.getFolder() != null) 
	        		msg.setFolder(filter.getFolder());
	        	
	        	// Now we compare to see if we really want this message.
	        	boolean uidFound = false;
	        	// The server-side id match is repeated here: a message is kept only if its encoded
	        	// id equals one encoded filter id exactly.
	        	if(filterIds != null) {
	        		for(int i = 0; i < filterIds.length; i++) {
	        			String filterId = encodeXMLContent(filterIds[i]);
	        			
	        			String msgId = encodeXMLContent(msg.getId());
	        			
	        			if(filterId.equals(msgId)) {
	        				uidFound = true;
	        				break;
	        			}	
	        		}
	        	} else 
	        		uidFound = true;
	        	
	        	if(uidFound) /* when we get the UIDs we are looking for */
	        		messages.add(msg);	         	
	        }
	        	         
	        return messages;
	    } else {
	        throw new WebDAVExceptions(2, code,
	                        null, "Error getting mail messages");
	    }
	}
	
	/**
	 * Doubles each single quote so user text cannot end the SQL string literal; null passes
	 * through as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Maps an importance label to its numeric form; null or blank gives 1, only the low check
	 * trims its input, so " high " also gives 1.
	 */
	private int ImportanceStringToInt(String imp) {
		int rImp = 1;
		
		if(imp == null || imp.trim().length() == 0)
			return 1;
		
		if(imp.trim().equalsIgnoreCase("low"))
			rImp = 0;
		else if(imp.equalsIgnoreCase("high")) 
			rImp = 2;
    
		return rImp;
	}
	
	/**
	 * Inverse of ImportanceStringToInt: "0" gives Low, "2" gives High, and blank or any other
	 * number gives Normal; non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	private String ImportanceIntToString(String value) {
		String retImp = "Normal";
		if(value == null || value.trim().length() == 0) {
			return retImp;
		} 
		
		int imp = Integer.parseInt(value);
		
		if(imp == 0) 
			retImp = "Low";
		else if(imp == 2) 
			retImp = "High";
		return retImp;
	}
	
	/**
	 * Copies the aliased columns from the SELECT in getMessages onto a new ExchangeMessage, then
	 * derives the message type from the content class and message class after all properties are
	 * read.
	 */
	private ExchangeMessage createMessageObj(ResponseEntity entity) {
		ExchangeMessage msg = new ExchangeMessage();
		         
		Enumeration propertyEnum;
		BaseProperty prop;
		String propName, propValue;
		String contentClass = null;
		String calendarMessageType = null;
		
		//Iterate through all properties and populate message object
		propertyEnum = entity.getProperties();
		while(propertyEnum.hasMoreElements()) {
			prop = (BaseProperty) propertyEnum.nextElement();
			propName = prop.getLocalName();
			propValue = prop.getPropertyAsString();
			
			// Empty properties are skipped, so the matching message fields keep their defaults.
			if(propValue == null || propValue.length() == 0)
				continue;
			
			if(propValue != null && propValue.length() != 0 && propName.equals("uid")) {
				msg.setId(propValue);
			} else if(propName.equals("href")) {
				// Change the # to %23 in the mailbox URL.
				propValue = Utils.encodeForBracket(propValue);
				// The href is stored after Utils.encodeForBracket, and later PROPPATCH, MOVE and
				// delete calls use this stored form.
				msg.setHref(propValue);
			} else if(propName.equals("from")) {
				msg.setFromId(propValue);
			} else if(propName.equals("datereceived")) {
				msg.setTimeReceived(Utils.exchangeToLocalDate(propValue));
			} else if(propName.equals("dateSent")) {
				msg.setTimeSent(Utils.exchangeToLocalDate(propValue));
			} else if(propName.equals("to")) {
				msg.setToId(propValue);
			} else if(propName.equals("cc")) {
				msg.setCc(propValue);
			} else if(propName.equals("bcc")) {
				msg.setBcc(propValue);
			} else if(propName.equals("subject")) {
				msg.setSubject(propValue);
			} else if(propName.equals("textdescription")) {
				msg.setMessage(propValue);
			} else if(propName.equals("htmldescription")) {
				msg.setHtmlMessage(propValue);
			} else if(propName.equals("importance")) {
				// Stores the label form, for example "2" becomes High, so a returned message can
				// be fed straight back into saveMessage.
				msg.setImportance(ImportanceIntToString(propValue));
			} else if(propName.equals("sensitivity")) {
				msg.setSensitivity(propValue);
			} else if(propName.equals("read")) {
				// The read and hasattachment flags arrive as numbers; only 1 counts as true.
				msg.setRead(Integer.parseInt(propValue) == 1 ? true : false);
			} else if(propName.equals("hasattachment")) {
				msg.setHasAttachment((Integer.parseInt(propValue) == 1 ? true : false));
			} else if(propName.equals("contentclass")) {
				// Content class and message class are only collected inside the loop, because
				// properties can arrive in any order.
				contentClass = propValue;
			} else if(propName.equals("messageClass")) {
				calendarMessageType = propValue;
			} else if(propName.equals("meetingUID")) {
				msg.setMeetingUID(propValue);
			}
		}

		// Plain messages get type 1; calendar messages get 3, 4 or 5 from their message class, and
		// 4 and 5 also record a response label; other content classes get 0.
		if(contentClass.equalsIgnoreCase("urn:content-classes:message")) 
			msg.setMessageType(1);
		else if(contentClass.equalsIgnoreCase("urn:content-classes:calendarmessage")) {
			if(calendarMessageType.equalsIgnoreCase("IPM.Schedule.Meeting.Request")) 
				msg.setMessageType(3);
			else if(calendarMessageType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Pos")) {
				msg.setMessageType(4);
				msg.setMeetingResponseType("Accept");
			} else if(calendarMessageType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Neg")) {
				msg.setMessageType(4);
				msg.setMeetingResponseType("Decline");
			} else if(calendarMessageType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Tent")) {
				msg.setMessageType(4);
				msg.setMeetingResponseType("Tentative");
			} else if(calendarMessageType.equalsIgnoreCase("IPM.Schedule.Meeting.Canceled")) {
				msg.setMessageType(5);
				msg.setMeetingResponseType("Cancel");
			}
		} else 
			msg.setMessageType(0);
		
		return msg;
	}
	
	/**
	 * The trailing slash and surrounding quotes make the inbox URL usable directly as a quoted
	 * FROM target.
	 */
	private String getMailboxURL() {
		// Make sure we append that / at the end.
		return "\"" + getInboxFolderUrl() + "/\"" ;
	 }
	
	/**
	 * Writes the message's properties to its href with one PROPPATCH, then reads the uid property
	 * back into msg's id; msg must already have an href.
	 */
	void saveMessage(ExchangeMessage msg, boolean isNew) throws Throwable {
		String strXMLNSInfo = "xmlns:g=\"DAV:\" " + 
			"xmlns:e=\"http://schemas.microsoft.com/exchange/\" " + 
			"xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" " + 
			"xmlns:x=\"xml:\" " + 
			"xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" " + 
			"xmlns:header=\"urn:schemas:mailheader:\" " + 
			"xmlns:mail=\"urn:schemas:httpmail:\"> ";
		
		String strNameInfo = "";
		
		// Properties that are only set on new messages.
		if(isNew) {
			String tmpStr;
			
			if((tmpStr = msg.getFromId()) != null) 
				strNameInfo += ("<mail:from>" + encodeXMLContent(tmpStr) + "</mail:from>");
			if((tmpStr = msg.getCc()) != null) 
				strNameInfo += ("<mail:cc>" + encodeXMLContent(tmpStr) + "</mail:cc>");
			if((tmpStr = msg.getBcc()) != null) 
				strNameInfo += ("<mail:bcc>" + encodeXMLContent(tmpStr) + "</mail:bcc>");
			if((tmpStr = msg.getToId()) != null)
				strNameInfo += ("<mail:to>" + encodeXMLContent(tmpStr) + "</mail:to>");
			// The send time is written only when Utils.localToLongExchangeDate returns a non-null
			// value.
			if((tmpStr = Utils.localToLongExchangeDate(msg.getTimeSent())) != null) 
				strNameInfo += ("<mail:date dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</mail:date>");
			// The plain message text is stored as the HTML description property.
			if((tmpStr = msg.getMessage()) != null)	strNameInfo += ("<mail:htmldescription>" + encodeXMLContent(tmpStr) + "</mail:htmldescription>");
			if((tmpStr = msg.getSubject()) != null) strNameInfo += ("<mail:subject>" + encodeXMLContent(tmpStr) + "</mail:subject>");
			if((tmpStr = msg.getSensitivity()) != null) strNameInfo += ("<header:sensitivity>" + encodeXMLContent(tmpStr) + "</header:sensitivity>");
		}
		
		if(msg.isRead() != null) 
			strNameInfo += ("<mail:read dt:dt=\"boolean\">" + (msg.isRead().booleanValue()? "1" : "0") + "</mail:read>");
		
		String tmpStr;
		// Repeats the ImportanceStringToInt mapping inline, so low becomes 0, high becomes 2 and
		// anything else becomes 1.
		if((tmpStr = msg.getImportance()) != null) {
			int imp = 1;
			if(tmpStr.trim().equalsIgnoreCase("low"))
				imp = 0;
			else if(tmpStr.equalsIgnoreCase("high")) 
				imp = 2;
			strNameInfo += ("<mail:importance dt:dt=\"int\">" + imp + "</mail:importance>");
		}
		
		// Every save also stamps the item as a plain message with message class Ipm.Note, so an
		// updated item is always re-marked as plain mail.
		String strBody = "<?xml version=\"1.0\"?><g:propertyupdate " + strXMLNSInfo + 
		"<g:set> <g:prop>" + 
		"<g:contentclass>urn:content-classes:message</g:contentclass>" + 
		"<e:outlookmessageclass>Ipm.Note</e:outlookmessageclass>" + 
		strNameInfo + 
		"</g:prop></g:set></g:propertyupdate>";
		
		//Perform the update
		int code = executeWebDAVMethod((propPatchMethodClass == null ? propPatchMethodClass=classForName("org.apache.webdav.lib.methods.PropPatchMethod") : propPatchMethodClass), getHttpClient(), msg.getHref(), strBody, true);
		
		// Status 200 through 300 counts as success; anything else raises WebDAVExceptions kind 2
		// before the uid is read back.
		if((code < 200) || (code > 300)) 
			throw new WebDAVExceptions(2, code, null, "Error saving the message");
		else {
			// Read back the UID of the saved message.
			String uid = Utils.findProperty(msg.getHref(), "uid", "DAV:", getHttpClient());
			
			// A save whose uid cannot be read back still fails, with kind 11, even though the
			// PROPPATCH itself succeeded.
			if(uid == null) 
				throw new WebDAVExceptions(11, null, "Error getting UID of the new mail");
			
			msg.setId(uid);
		}
	}
	
	/**
	 * Single-id lookup through the filter query; the folder defaults to the inbox, and an empty
	 * result throws kind 4, so a non-null message is always returned.
	 */
	ExchangeMessage getMessage(String uid, String folder) throws Throwable {
		MessageFilterInfo filterInfo = new MessageFilterInfo();
		filterInfo.setId(uid);
		
		if(folder == null)
			folder = getInboxFolderName();
		
		filterInfo.setFolder(folder);
		
		ArrayList msgs = getMessages(filterInfo);
		
		if(msgs.size() == 0)
			throw new WebDAVExceptions(4, "UID " + uid + " not found");
		
		return (ExchangeMessage)msgs.get(0);
	}
	
	/**
	 * Inbox shortcut for the folder-aware overload below.
	 */
	void deleteMessages(String[] uids) throws Throwable {
		deleteMessages(uids, getInboxFolderName());
	}
	
	/**
	 * Resolves the ids to messages first, so unknown ids are ignored; if none match at all, kind 4
	 * is thrown before anything is deleted.
	 */
	void deleteMessages(String[] uids, String folder) throws Throwable {
		if(folder == null)
			folder = getInboxFolderName();
		
		ArrayList msgs = getMessages(uids, folder);
		
		if(msgs == null || msgs.size() == 0)
			throw new WebDAVExceptions(4, null, "UID(s) not found");
		
		Iterator it = msgs.iterator();
		while(it.hasNext()) {
			ExchangeMessage msg = (ExchangeMessage)it.next();
			
			// Delete attachments.
			try {
				// Attachment removal is best effort: any failure is swallowed so the message
				// itself is still deleted.
				AttachmentManager atchMgr = new AttachmentManager(connection);
	
				atchMgr.deleteAttachmentsFor(msg.getHref());
			} catch (Throwable t) {} /* life goes on */
			
			// A failure here stops the loop, leaving messages handled earlier already deleted.
			deleteAtHref(msg.getHref());
		}
	}
	
	/**
	 * Comma separated ids in filterInfo.Id.
	 *
	 */
	ArrayList getMessages(String[] uids, String folder) throws Throwable {
		// The folder defaults to the inbox; a null uid array returns an empty list without any
		// request.
		if(folder == null)
			folder = getInboxFolderName();
		
		ArrayList verifiedMessages = new ArrayList();
		
		if(uids == null)
			return verifiedMessages;

		MessageFilterInfo filterInfo = new MessageFilterInfo();
		String uidFilter = "";
		
		// Ids are joined with commas into the filter's single id string, for example [a, b] gives
		// "a,b".
		for(int i = 0; i < uids.length; i++) {
			if(i != 0)
				uidFilter += ",";
			
			uidFilter += uids[i];
		}
		
		filterInfo.setId(uidFilter);
		
		if(folder != null)
			filterInfo.setFolder(folder);
		
		ArrayList msgs = getMessages(filterInfo);
		
		// Now loop through each of the message and see if we really want this one.
		Arrays.sort(uids);
		Iterator it = msgs.iterator();
		while(it.hasNext()) {
			ExchangeMessage msg = (ExchangeMessage)it.next();
			if(Arrays.binarySearch(uids, msg.getId()) >= 0)
				verifiedMessages.add(msg);
		}
		
		return verifiedMessages;
	}
	
	void addAttachments(String href, String[] fileNames, Object[] contents) throws Throwable {
		// A null href makes this a no-op instead of an error.
		if(href == null) return;
		AttachmentManager atchMgr = new AttachmentManager(connection);
		atchMgr.createAttachments(href, fileNames, contents);
	}
	
	ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
		return getAttachments(uid, getContent, getInboxFolderName());
	}
	
	/**
	 * Looks the message up first so attachments are read under the href the server reports; a
	 * missing uid raises kind 4 through getMessage.
	 */
	ArrayList getAttachments(String uid, boolean getContent, String messageFolder) throws Throwable {
		if(uid == null) return null;
		
		// Make sure we get the right href here.
		ExchangeMessage msg = getMessage(uid, messageFolder);
		
		AttachmentManager atchMgr = new AttachmentManager(connection);
		
		return atchMgr.getAttachments(msg, getContent, messageFolder);
	}
	
	/**
	 * Inbox shortcut for the folder-aware overload below.
	 */
	void deleteAttachments(String uid, String[] fileNames) throws Throwable {
		deleteAttachments(uid, fileNames, getInboxFolderName());
	}
	
	/**
	 * With fileNames null every attachment is deleted; otherwise only those whose name exactly
	 * matches a listed name are deleted.
	 */
	void deleteAttachments(String uid, String[] fileNames, String folder) throws Throwable {
		ArrayList atchmts = getAttachments(uid, false, folder);
		
		if(atchmts == null) return;
		
		Iterator it = atchmts.iterator();
		
		ExchangeAttachment atch;
		String fileName;
		
		outer: while(it.hasNext()) {
			atch = (ExchangeAttachment)it.next();
			fileName = atch.getFileName();
			
			if(fileNames != null) {
				for(int i = 0; i < fileNames.length; i++) {
					if(fileName.equals(fileNames[i])) {
						deleteAtHref(atch.getHref());
						// Jumping to the next attachment means a name listed twice still deletes a
						// given attachment only once.
						continue outer;
					}
				}
			} else
				deleteAtHref(atch.getHref());
		}
	}
	
	void createMessage(ExchangeMessage msg) throws Throwable {
		createMessage(msg, null, null);
	}
	
	/**
	 * Sets the folder, builds a new href in it, saves the message as new, and only then adds
	 * attachments under that href; attachments are skipped unless both arrays are non-null.
	 */
	void createMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		// Just use the default inbox folder name.
		if(msg.getFolder() == null)
			msg.setFolder(getInboxFolderName());
		
		msg.setHref(createURI(msg.getFolder()));
		
		saveMessage(msg, true);
		
		if(attachedFileNames  != null && attachedFileContents != null) {
			AttachmentManager atchMgr = new AttachmentManager(connection);
			atchMgr.createAttachments(msg.getHref(), attachedFileNames, attachedFileContents);
		}
	}
	
	/**
	 * Builds a new item URL from the mailbox name and the current time in milliseconds, for
	 * example mailbox box at 1000 ms in folder Inbox gives <exchangeUrl>/Inbox/box_msg_1000.eml.
	 */
	private String createURI(String folder) {
		String strMessageItem = loginInfo.getMailBoxName() + "_msg_" + Calendar.getInstance().getTimeInMillis() + ".eml";
		String folderStr = null;
		
		if(folder == null)
			folderStr = "/" + getInboxFolderName() + "/";
		else 
			folderStr = "/" + folder + "/";
		
		return (loginInfo.getExchangeUrl() + folderStr + strMessageItem);
	}
	
	/**
	 * Silently returns for a null message or id; otherwise fetches the stored copy, merges the
	 * given values into it, and saves with isNew false, so only read and importance are written.
	 */
	void modifyMessage(ExchangeMessage msg) throws Throwable {
		if(msg == null || msg.getId() == null) return;
		
		MessageFilterInfo filter = new MessageFilterInfo();
		filter.setId(msg.getId());
		filter.setFolder(msg.getFolder());
		
		ArrayList msgList = getMessages(filter);
		if(msgList == null || msgList.size() == 0)
			throw new WebDAVExceptions(4, null, "UID not found");
		
		ExchangeMessage oldMsg = (ExchangeMessage)msgList.get(0);
		// The stored copy keeps its server href, so the save targets the existing item whatever
		// href msg carries.
		oldMsg.setNonNullValues(msg);
		
		// Take over the existing href if none was given.
		if(msg.getHref() == null)
			msg.setHref(oldMsg.getHref());
		
		saveMessage(oldMsg, false);
	}
	
	/**
	 * Relies on modifyMessage having set msg's href before the attachments are created under it.
	 */
	void modifyMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		modifyMessage(msg);
		
		if(attachedFileNames != null && attachedFileContents != null) {
			AttachmentManager atchMgr = new AttachmentManager(connection);
			atchMgr.createAttachments(msg.getHref(), attachedFileNames, attachedFileContents);
		}
	}
	
	// Get all the meeting exchange objects of all attendees having the
	// same meeting UID.
	public ArrayList getMeetingInfo(String meetingUID, String mailUID) throws Throwable {
		// Reuses the calendar SELECT list and adds the received date and mail id, then searches
		// only the inbox for items sharing the meeting uid, newest first.
		String sql = CalendarManager.createSelectSQL();
		
		sql += " ,\"urn:schemas:httpmail:datereceived\" as dateReceived ";
		sql += ",\"urn:schemas:mailheader:message-id\" as mailUID ";
		
		sql += (" from \"" + connection.webDavResource.getHttpURL().toString() +
				"/" + getInboxFolderName() + "\" ");
		
		// The meeting uid is compared for equality after quote doubling and encodeXMLContent.
		sql += (" where \"urn:schemas:calendar:uid\" =  '" + encodeXMLContent(escapeSqlLiteral(meetingUID)) + "'");
		
		sql += (" and \"http://schemas.microsoft.com/mapi/proptag/0x67aa000b\" = FALSE ");
		
		// Match the encoded mail UID.
		if(mailUID != null)
			sql += (" and \"urn:schemas:mailheader:message-id\" LIKE '%" + escapeSqlLiteral(Utils.getEncodedHref(mailUID)) + "%'");
		
		// Newest items first.
		sql += (" ORDER By \"urn:schemas:httpmail:datereceived\" DESC ");
		
		String xmlSql = "<?xml version=\"1.0\"?>" + "<d:searchrequest xmlns:d=\"DAV:\"><d:sql> " + sql + "</d:sql> " + "</d:searchrequest> ";
		
		String searchPath = loginInfo.getExchangeUrl() + "/" + getInboxFolderName();
		
		SearchMethod method = new SearchMethod(searchPath, xmlSql);
		
		method.setRequestHeader(new Header("Depth", "1"));
	    method.setRequestHeader(new Header("Translate", "f"));
		
	    HttpClient client = getHttpClient();
	    
	    int code = client.executeMethod(method);
	    
	    if(code >= 200 && code <= 300) {
	    	Enumeration enm = method.getResponses();
	        Object obj;
	        ResponseEntity entity;
	        ArrayList meetings = new ArrayList();
	        ExchangeMailMeeting mt;
	        
	        while(enm.hasMoreElements()) {
	        	obj = enm.nextElement();
	        	entity = (ResponseEntity) obj;
	        	// Each entity is built by CalendarManager.createAppointmentObj with true and cast
	        	// to ExchangeMailMeeting.
	        	mt = (ExchangeMailMeeting) CalendarManager.createAppointmentObj(entity, true);
	        	
	        	// If mailUID specified then match too.
	        	if(mailUID != null && !mt.getId().equalsIgnoreCase(mailUID))
	        		continue;
	        		
	        	meetings.add(mt);
	        }
	        
	        return meetings;
	    } else {
	        throw new WebDAVExceptions(2, code,
	                        null, "Error getting meeting info");
	    }
	}
	
	/**
	 * Moves every message matched by the filter into the encoded destination folder, one MOVE per
	 * message; a failed move throws and leaves the earlier ones moved.
	 */
	public void moveMessages(MessageFilterInfo filter, String destinationFolder) throws Throwable {
		ArrayList messages = getMessages(filter);
		
		String targetFolderURI = loginInfo.getExchangeUrl() + 
										"/" + Utils.getEncodedHref(destinationFolder) + "/";
		
		for(int i = 0; i < messages.size(); i++) {
			ExchangeMessage msg = (ExchangeMessage)messages.get(i);
			moveMessagesHelper(msg.getHref(), targetFolderURI);
		}
	}
	
	/**
	 * Keeps the last path segment of the source href, for example .../Inbox/a.eml moved to
	 * .../Archive/ becomes .../Archive/a.eml; null or slash-free hrefs are ignored.
	 */
	private void moveMessagesHelper(String sourceHref, String destFolderURI) throws Throwable {
		if(sourceHref == null)
			return;
		
		int index = sourceHref.lastIndexOf('/');
		
		if(index < 0) 
			return;
		
		String newHref = destFolderURI + sourceHref.substring(index + 1);
		
		// No need to send MOVE to the same location.
		if(newHref.equals(sourceHref))
			return;
		
		MoveMethod moveMethod = new MoveMethod(sourceHref);
		moveMethod.setDestination(newHref);
		moveMethod.setRequestHeader("Content-Type", "message/rfc822");
	    
	    int code = client.executeMethod(moveMethod);
	    
	    // Unlike the other calls here, only 200 through 299 counts as success.
	    if(code >= 200 && code < 300) {
	    	return;
	    } else {
	        throw new WebDAVExceptions(2, code, null, "Error Moving Exchange resource");
	    }
	}
	
	/**
	 * Wraps Class.forName so that a missing class surfaces as an unchecked NoClassDefFoundError
	 * carrying the original message.
	 */
	static Class classForName(String className){
	  try{
	  return Class.forName(className);
	  }catch(ClassNotFoundException e){
	    throw new NoClassDefFoundError(e.getMessage());
	  }
	}
}
