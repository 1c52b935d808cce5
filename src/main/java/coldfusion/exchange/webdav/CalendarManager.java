/*
 * Manages appointments in an Exchange calendar over WebDAV. It finds items with SEARCH requests
 * that carry SQL inside an XML body, turns each response entity into an appointment object, and
 * writes appointments back with PROPPATCH bodies built in saveAppointment. Creating, modifying,
 * deleting and answering meetings all locate stored items by uid through getAppointments and then
 * save through saveAppointment. Notifications temporarily rewrite fields of the same appointment
 * object, save it under a fresh .eml URI, restore the fields and move the copy to the submission
 * URI. Two static helpers compute the first date of yearly and monthly nth-weekday recurrences.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeMailMeeting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.MoveMethod;
import org.apache.webdav.lib.methods.SearchMethod;
import org.w3c.dom.NodeList;

public class CalendarManager extends WebDAVFolderManager
{
    /**
     * Cached PropPatchMethod class shared by all instances; saveAppointment loads it through
     * classForName on first use and reuses it afterwards.
     */
    static Class propPatchMethodClass;

    /**
     * loginInfo, connection, client, the folder URLs, encodeXMLContent, deleteAtHref and
     * executeWebDAVMethod used below are not declared here and so come from the inherited members.
     */
    public CalendarManager(WebDAVConnection con)
    {
        super(con);
    }

    /**
     * Column list shared by the calendar search and the inbox meeting-request search; the aliases
     * receiptTime, categories and label make those properties come back under the local names
     * createAppointmentObj tests for.
     */
    static String createSelectSQL()
    {
        String sql = "select \"urn:schemas:calendar:organizer\"," +
        "\"urn:schemas:calendar:method\",\"urn:schemas:calendar:sequence\",\"urn:schemas:calendar:busystatus\",\"urn:schemas:calendar:lastmodified\"," +
        "\"http://schemas.microsoft.com/exchange/outlookmessageclass\",\"http://schemas.microsoft.com/mapi/apptstateflags\"," +
        "\"http://schemas.microsoft.com/mapi/recurring\"," +
        "\"http://schemas.microsoft.com/mapi/is_recurring\",\"http://schemas.microsoft.com/mapi/finvited\"" +
           ",\"http://schemas.microsoft.com/mapi/responsestatus\",\"http://schemas.microsoft.com/mapi/responsestate\"" +
           ",\"http://schemas.microsoft.com/mapi/response_requested\",\"http://schemas.microsoft.com/mapi/busystatus\"" +
           ",\"http://schemas.microsoft.com/mapi/intendedbusystatus\",\"urn:schemas:calendar:attendeestatus\",\"urn:schemas:calendar:reminderoffset\"," +
           "\"urn:schemas:calendar:isorganizer\",\"urn:schemas:httpmail:htmldescription\",\"urn:schemas:httpmail:datereceived\" as receiptTime," +
           "\"http://schemas.microsoft.com/exchange/keywords-utf8\" as categories," +
    	   "\"http://schemas.microsoft.com/mapi/id/{00062002-0000-0000-C000-000000000046}/0x8214\" as label," +
           "\"urn:schemas:calendar:rrule\",\"DAV:contentclass\",\"urn:schemas:httpmail:textdescription\",\"urn:schemas:mailheader:from\",\"urn:schemas:mailheader:to\",\"urn:schemas:mailheader:sender\",\"urn:schemas:mailheader:subject\"" +
           ",\"urn:schemas:calendar:dtstart\",\"urn:schemas:calendar:dtend\",\"urn:schemas:calendar:duration\",\"urn:schemas:calendar:location\"" +
           ",\"urn:schemas:calendar:organizer\",\"urn:schemas:mailheader:bcc\",\"urn:schemas:calendar:uid\",\"DAV:href\",\"urn:schemas:httpmail:hasattachment\"" +
           ",\"urn:schemas:calendar:alldayevent\",\"urn:schemas:mailheader:importance\",\"urn:schemas:mailheader:sensitivity\",\"urn:schemas:mailheader:cc\"";

        return sql;
    }
 	/**
 	 * Builds the calendar search body: the shared column list, a FROM on the quoted calendar
 	 * folder URL, one WHERE condition per non-null filter field joined by AND, and an ORDER BY on
 	 * start time. Every user-supplied text except the label passes through encodeSQLLiteral before
 	 * being placed in a quoted literal.
 	 */
 	private String createSearchSQL(AppointmentFilterInfo filter)
    {
        String sql = createSelectSQL();
        sql += " from " + getCalendarURL();


        String whereSql = "";
        String tmpStr = null;

        //conditions to be added to "WHERE" clause
        ArrayList conditions = new ArrayList();

        //add default filters
        conditions.add("\"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Appointment'");

        // With a null filter no WHERE clause is written at all, so even the IPM.Appointment class
        // condition added above is left out.
        if (filter != null)
        {
            if (filter.getFromStartTime() != null)
            {
                String gmtFromStartDate = Utils.localToExchangeDate(filter.getFromStartTime());
                // The operators are written as &gt; and &lt; because the SQL text travels inside
                // the XML body of the SEARCH request, where a bare < would break the markup.
                conditions.add("\"urn:schemas:calendar:dtstart\" &gt;= '" + gmtFromStartDate + "' ");
            }
            if (filter.getToStartTime() != null)
            {
                String gmtToStartDate = Utils.localToExchangeDate(filter.getToStartTime());
                conditions.add("\"urn:schemas:calendar:dtstart\" &lt;= '" + gmtToStartDate + "' ");
            }

            if (filter.getFromEndTime() != null)
            {
                String gmtFromEndDate = Utils.localToExchangeDate(filter.getFromEndTime());
                conditions.add("\"urn:schemas:calendar:dtend\" &gt;= '" + gmtFromEndDate + "' ");
            }
            if (filter.getToEndTime() != null)
            {
                String gmtToEndDate = Utils.localToExchangeDate(filter.getToEndTime());
                conditions.add("\"urn:schemas:calendar:dtend\" &lt;= '" + gmtToEndDate + "' ");
            }

            if (filter.getHasAttachment() != null)
            {
                // Boolean properties are compared with the bare SQL words TRUE or FALSE, not
                // quoted strings.
                conditions.add("\"urn:schemas:httpmail:hasattachment\" = " + (filter.getHasAttachment().booleanValue() ? "TRUE" : "FALSE"));
            }

            if (filter.getIsAllDay() != null)
                conditions.add("\"urn:schemas:calendar:alldayevent\" = " + (filter.getIsAllDay().booleanValue() ? "TRUE" : "FALSE"));
            // The %...% pattern makes location, message and subject substring matches rather than
            // exact ones.
            if (filter.getLocation() != null)
                conditions.add("\"urn:schemas:calendar:location\" LIKE '%" + encodeSQLLiteral(filter.getLocation()) + "%'");
            if (filter.getMessage() != null)
                conditions.add("\"urn:schemas:httpmail:textdescription\" LIKE '%" + encodeSQLLiteral(filter.getMessage()) + "%'");
            if (filter.getSubject() != null)
                conditions.add("\"urn:schemas:mailheader:subject\" LIKE '%" + encodeSQLLiteral(filter.getSubject()) + "%'");

            // A "normal" importance is left out of the SQL; getAppointments applies it afterwards
            // so items with an empty importance also count as normal.
            if (filter.getImportance() != null)
            {
                //"normal" is filtered after the search, see getAppointments
                if (!filter.getImportance().equalsIgnoreCase("normal"))
                    conditions.add("\"urn:schemas:mailheader:importance\" LIKE '%" + encodeSQLLiteral(filter.getImportance()) + "%'");
            }

            if (filter.getOptionalAttendees() != null)
            {
                // Each part returned by Utils.splitString becomes its own LIKE on the cc header,
                // and the parts are joined with AND, so an item must contain every listed optional
                // attendee.
                String[] params = Utils.splitString(filter.getOptionalAttendees());
                String tmpCondition = "";
                for (int i = 0; i < params.length; i++)
                {
                    if (i != 0)
                        tmpCondition += " AND ";
                    tmpCondition += "\"urn:schemas:mailheader:cc\" LIKE '%" + encodeSQLLiteral(params[i]) + "%'";
                }
                conditions.add(tmpCondition);
            }
            if (filter.getRequiredAttendees() != null)
            {
               // Same scheme as the optional attendees but against the to header: every listed
               // required attendee must appear.
               String[] params = Utils.splitString(filter.getRequiredAttendees());
                String tmpCondition = "";
                for (int i = 0; i < params.length; i++)
                {
                    if (i != 0)
                        tmpCondition += " AND ";
                    tmpCondition += "\"urn:schemas:mailheader:to\" LIKE '%" + encodeSQLLiteral(params[i]) + "%'";
                }
                conditions.add(tmpCondition);
            }
            if (filter.getResources() != null)
                conditions.add("\"urn:schemas:mailheader:bcc\" LIKE '%" + encodeSQLLiteral(filter.getResources()) + "%'");

            if (filter.getOrganizer() != null)
                conditions.add("\"urn:schemas:calendar:organizer\" LIKE '%" + encodeSQLLiteral(filter.getOrganizer()) + "%'");
            // Any sensitivity other than "normal" is a substring match; "normal" is expressed as
            // the absence of the three other sensitivity values.
            if ((tmpStr = filter.getSensitivity()) != null)
            {
                if (!(tmpStr.equalsIgnoreCase("normal")))
                    conditions.add("\"urn:schemas:mailheader:sensitivity\" LIKE '%" + encodeSQLLiteral(filter.getSensitivity()) + "%'");
                else
                {
                    tmpStr = "(\"urn:schemas:mailheader:sensitivity\" != 'private' and \"urn:schemas:mailheader:sensitivity\" != 'personal' and " +
                                      "\"urn:schemas:mailheader:sensitivity\" != 'company-confidential') ";
                    conditions.add(tmpStr);
                }
            }
            if (filter.getFromId() != null)
                conditions.add("\"urn:schemas:mailheader:from\" LIKE '%" + encodeSQLLiteral(filter.getFromId()) + "%'");

            // The filter holds minutes while the stored duration is in seconds, so 30 becomes the
            // condition duration = 1800.
            if (filter.getDuration() != null)
                conditions.add("\"urn:schemas:calendar:duration\" = " + (filter.getDuration().intValue() * 60));
            if (filter.getUids() != null)
            {
                // Unlike the attendee lists, the uids are joined with OR inside parentheses, so an
                // item matching any one listed uid is returned.
                String[] params = Utils.splitString(filter.getUids());
                String tmpCondition = "(";
                for (int i = 0; i < params.length; i++)
                {
                    if (i != 0)
                        tmpCondition += " OR ";
                    tmpCondition += "\"urn:schemas:calendar:uid\" = '" + encodeSQLLiteral(params[i]) + "'";
                }
                tmpCondition += ")";
                conditions.add(tmpCondition);

            }
            if (filter.getHref() != null)
            {
                conditions.add("\"DAV:href\" = '" + encodeSQLLiteral(filter.getHref()) + "'");
            }

            // Only the value 1 asks for recurring series; any other number selects items whose
            // recurring flag is false.
            if (filter.getRecurringSeries() != null)
            {
                conditions.add("\"http://schemas.microsoft.com/mapi/recurring\" = " +
                    ((filter.getRecurringSeries().intValue() == 1) ? "true" : "false"));
            }
           	if (filter.getCategories() != null) {
				String[] filterCats = null;
 				// Categories are ANDed: with "Work" and "Travel" an item's keyword list must
 				// contain both substrings.
 				filterCats = Utils.splitString(filter.getCategories());
 				String tmpCondition = "(";
 				for(int i = 0; i < filterCats.length; i++) {
 					if(i != 0)
 						tmpCondition += " AND ";
 					tmpCondition += "\"http://schemas.microsoft.com/exchange/keywords-utf8\" LIKE '%" + encodeSQLLiteral(filterCats[i]) 
 					 				+ "%'";
 				}	
 				tmpCondition = tmpCondition + ")";
 				conditions.add(tmpCondition);
 			}
            // The label is compared as an integer by casting the filter value, matching the int
            // type saveAppointment writes for the same property.
            if (filter.getLabel() != null)
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062002-0000-0000-C000-000000000046}/0x8214\" = CAST(\"" + 
                filter.getLabel() + "\" as 'int')");
			
            //create where clause
            if (conditions.size() > 0)
            {
                // The default message-class condition means the list is never empty once a filter
                // exists, so for a non-null filter a WHERE clause is always produced.
                for (int i = 0; i < conditions.size(); i++)
                {
                    if (i != 0)
                        whereSql += " AND ";

                    whereSql += conditions.get(i).toString() + " ";
                }

                sql += " where " + whereSql;
            }

        }

        //order by start time
        sql += " ORDER BY \"urn:schemas:calendar:dtstart\" DESC";

        // Results come newest start first; getLatestMeetingRequest wraps its own SQL in the same
        // searchrequest envelope.
        String xmlSql = "<?xml version=\"1.0\"?><d:searchrequest xmlns:d=\"DAV:\"><d:sql> " + sql + "</d:sql> </d:searchrequest> ";

        return xmlSql;
    }

    /**
     * The folder URL is wrapped in double quotes because it appears as the scope after FROM in the
     * search SQL.
     */
    private String getCalendarURL()
    {
        return "\"" + getCalendarFolderUrl() + "\"";
    }

    //quote-escape a value for a SQL string literal and encode it for the XML request body
    private String encodeSQLLiteral(String value)
    {
        // Single quotes are doubled first so the value stays inside its SQL literal, then the
        // whole text is encoded for the XML body; for example O'Neil becomes O''Neil before XML
        // encoding.
        if (value == null)
            return encodeXMLContent(value);
        return encodeXMLContent(value.replace("'", "''"));
    }
		
	//create an appointment object from response entity
	static ExchangeAppointment createAppointmentObj(ResponseEntity entity, boolean isMailMeeting)
    {
        // Maps each returned property, by local name, onto the appointment; mail meetings get an
        // ExchangeMailMeeting so the uid and receipt time can go to its own setters. Returns null
        // when the start time cannot be converted, and callers skip such entries.
        ExchangeAppointment apt = null;
        //create object depending on the type
        if (isMailMeeting)
            apt = new ExchangeMailMeeting();
        else
            apt = new ExchangeAppointment();

        //set attributes
        Enumeration enm = entity.getProperties();
   		while (enm.hasMoreElements())
        {
            BaseProperty prop = (BaseProperty) enm.nextElement();
            String propName = prop.getLocalName();
            String propValue = prop.getPropertyAsString();

            // Empty properties are skipped, so setters never receive an empty string and fields
            // left unset stay null.
            if (propValue == null || propValue.length() == 0)
                continue;

            if (propName.equals("from"))
                apt.setFromId(propValue);
            else if (propName.equals("textdescription"))
                apt.setMessage(propValue);
            else if (propName.equals("htmldescription"))
                apt.setHtmlMessage(propValue);
            else if (propName.equals("to"))
            {
                // The to header fills both the recipient id and the required attendees, since
                // saveAppointment writes the required attendees back into the same header.
                apt.setToId(propValue);
                //set this to required attendees
                apt.setRequiredAttendees(propValue);
            }
			else if ( propName.equals("cc")) {
				apt.setOptionalAttendees(propValue);
			}
			else if (propName.equals("subject"))
			    apt.setSubject(propValue);
			else if (propName.equals("location"))
			    apt.setLocation(propValue);
			else if (propName.equals("organizer"))
			    apt.setOrganizer(propValue);
			else if (propName.equals ("message-id"))
			    apt.setId(propValue);
			else if (propName.equals("href"))
			    apt.setHref(propValue);
			else if (propName.equals("bcc"))
			    apt.setResources(propValue);
			else if (propName.equals("dtstart"))
            {
                // A missing or unparsable start drops the whole entity, even if other properties
                // were already copied onto the object.
                Date startDate = Utils.exchangeToLocalDate(propValue);
                if (startDate == null)  // no usable start time, skip this entry
                    return null;
                apt.setStartTime(startDate);
            }
        	else if (propName.equals("dtend"))
			    apt.setEndTime(Utils.exchangeToLocalDate(propValue));
			else if (propName.equals("receiptTime"))
			    apt.setTimeReceived(Utils.exchangeToLocalDate(propValue));
			else if (propName.equals("duration"))
			{
				// Exchange stores seconds while the appointment holds minutes; integer division
				// truncates, so 5400 gives 90 and 90 gives 1.
				if (propValue != null && (propValue.trim().length() > 0))
                	apt.setDuration(Integer.parseInt(propValue)/60);
			}
			else if (propName.equals("importance"))
			    apt.setImportance(propValue);
			else if (propName.equals("sensitivity"))
			    apt.setSensitivity(propValue);
			else if (propName.equals("hasattachment"))
			    apt.setHasAttachment(stringToBoolean(propValue));

			//set uid
			else if (!isMailMeeting && prop.getNamespaceURI() != null &&
			    prop.getNamespaceURI().equalsIgnoreCase("urn:schemas:calendar:")
			    && propName.equals("uid"))
			{
			    // For plain appointments only the uid from the calendar namespace becomes the id,
			    // which is the value the uid filters in getAppointments compare against.
			    apt.setId(propValue);
			}

			else if (propName.equals("uid") && isMailMeeting)
			    ((ExchangeMailMeeting)apt).setMeetingUID(propValue);
			    
		    else if (propName.equalsIgnoreCase("apptstateflags")) {
				// Integer.parseInt throws NumberFormatException for a non-numeric value, which
				// propagates out of this method and the search that called it.
				apt.setAppStateFlag(Integer.parseInt(propValue));
			}
			else if (propName.equalsIgnoreCase("is_recurring")) {
				apt.setRecurring(stringToBoolean(propValue));
			}
			else if (propName.equalsIgnoreCase("recurring")) {
				apt.setRecurringSeries(stringToBoolean(propValue));
			}			
		    else if (propName.equalsIgnoreCase("outlookmessageclass")) {
			    apt.setAppointmentType(propValue);
		    }
		    else if (propName.equalsIgnoreCase("alldayevent")) {
		    	apt.setAllDay(stringToBoolean(propValue));
		    }
		    else if (propName.equalsIgnoreCase("lastmodified")) {
				apt.setLastModified(Utils.exchangeToLocalDate(propValue));
		    }
			else if (propName.equalsIgnoreCase("isorganizer")) {
				apt.setIsOrganizer(stringToBoolean(propValue));
		    }
			else if (propName.equalsIgnoreCase("reminderoffset")) {
				//convert to minutes from seconds
			    apt.setReminderPeriod(Integer.parseInt(propValue)/60);
			}
			else if (propName.equalsIgnoreCase("mailUID") && isMailMeeting) {
			    ((ExchangeMailMeeting)apt).setId(propValue);
			}
			else if (propName.equals("categories")){
				// Categories arrive as a multi-valued property: the text of each child element is
				// joined with commas, and children without text are skipped.
				NodeList nodeList = prop.getElement().getChildNodes();
 				if  (nodeList.getLength() != 0) {
 					String categories = "";
 					for (int i = 0; i < nodeList.getLength(); i++) {
 						if (nodeList.item(i).getFirstChild() != null) {
 							if(i != 0)
 								categories += ",";
 							categories += nodeList.item(i).getFirstChild().getNodeValue();
						}
 					}
 					apt.setCategories(categories);
 				}
			}
			else if (propName.equals("label"))
			    apt.setLabel(new Integer(propValue));
			else if (propName.equals("dateReceived") && isMailMeeting) {
				Date dateReceived = Utils.exchangeToLocalDate(propValue);
				((ExchangeMailMeeting)apt).setTimeReceived(dateReceived);	
			}
        }

        return apt;
    }
	
    /**
     * Creates the appointment with no attachments.
     */
    public void createAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable
    {
        createAppointment(apt, null, null, sendNotification);
    }

    public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents,
        boolean sendNotification) throws Throwable
    {

        //default values
        apt.setAttendeeStatus(1);
        // New appointments always start with attendee status 1 and busy status BUSY, overwriting
        // whatever the caller set.
        apt.setBusyStatus("BUSY");

        // setAppointment assigns the new item's href, so attachments can be added only after it
        // returns.
        setAppointment(apt, false, sendNotification, attachedFileNames, attachedFileContents);

        //add attachments separately

        if (attachedFileNames != null && attachedFileContents != null)
            addAttachments(apt.getHref(), attachedFileNames, attachedFileContents);
    }	

    private void addAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable
    {
        // Without an href there is no item to attach to, so the call is a no-op.
        if (href == null)
            return;

        AttachmentManager atchMgr = new AttachmentManager(connection);
        atchMgr.createAttachments(href, fileNames, inStreams);
    }

	//get appointment object from uid
	private ExchangeAppointment getAppointment(String uid) throws Throwable
    {

        // Uses the search path with a single uid filter and returns the first match; an empty
        // result raises WebDAVExceptions code 4.
        AppointmentFilterInfo filterInfo = new AppointmentFilterInfo();
        filterInfo.setUids(uid);

        ArrayList apts = getAppointments(filterInfo);
        if (apts.size() == 0)
            throw new WebDAVExceptions(4, "UID " + uid + " not found");
        else
            return (ExchangeAppointment) apts.get(0);
    }

    public void modifyAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents,
        boolean sendNotification) throws Throwable
    {
        // Delegates to the multi-uid version with the appointment's own id as the only uid.
        modifyAppointments(new String[] {apt.getId()}, apt, attachedFileNames, attachedFileContents, sendNotification);
    } 

    public void modifyAppointments(String[] uids, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents,
        boolean sendNotification) throws Throwable
    {
        // Null arguments make the call a no-op rather than an error.
        if (uids == null || apt == null)
            return;

        AppointmentFilterInfo filterInfo = new AppointmentFilterInfo();

        // The uids are joined with commas into one filter string, so {"a","b"} becomes "a,b",
        // which getAppointments splits again for its own exact match.
        String uidFilter = "";
        for (int i = 0; i < uids.length; i++)
        {
            if (i != 0)
                uidFilter += ",";
            uidFilter += uids[i];
        }
        filterInfo.setUids(uidFilter);
        //try to modify all as a recurring series
        filterInfo.setRecurringSeries(1);
        // Recurring series are tried first so an edit applies to the whole series; only if none
        // match is the search repeated for non-recurring items.
        ArrayList apts = getAppointments(filterInfo);

        //there is no recurring series for this uid, so instead modify non recurring one
        if (apts.size() == 0)
        {
            filterInfo.setRecurringSeries(0);
            apts = getAppointments(filterInfo);
        }

        // Neither search matched, so the uids are reported as not found with code 4.
        if (apts == null || apts.size() == 0)
            throw new WebDAVExceptions(4, null, "UID not found");

        Iterator it = apts.iterator();
        while (it.hasNext())
        {
            //modify each appointment
            ExchangeAppointment oldApt = (ExchangeAppointment) it.next();
            // setNonNullValues is called with the caller's appointment on the stored copy, and
            // that stored copy is what setAppointment saves.
            oldApt.setNonNullValues(apt);
            // When the caller gave no href, the first matched item's href is copied onto the
            // caller's appointment.
            if (apt.getHref() == null)
                apt.setHref(oldApt.getHref());
            // Each match is saved as an update, so its existing href and id are kept instead of
            // new ones being generated.
            setAppointment(oldApt, true, sendNotification, attachedFileNames, attachedFileContents);

            //add attachments
            if (attachedFileNames != null && attachedFileContents != null)
                addAttachments(oldApt.getHref(), attachedFileNames, attachedFileContents);
        }
    }

    /**
     * Ignores a null appointment or id; unlike modifyAppointments it does not prefer recurring
     * series and only the first item returned for the uid is updated.
     */
    public void modifyAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable
    {
        if (apt == null || apt.getId() == null)
            return;

        AppointmentFilterInfo filter = new AppointmentFilterInfo();
        filter.setUids(apt.getId());
        ArrayList aptList = getAppointments(filter);

        if (aptList == null || aptList.size() == 0)
            throw new WebDAVExceptions(4, null, "UID not found");
        else
        {
            ExchangeAppointment oldApt = (ExchangeAppointment) aptList.get(0);
            oldApt.setNonNullValues(apt);
            setAppointment(oldApt, true, sendNotification, null, null);
        }
    }

    /**
     * Saves the appointment, fills in its uid when creating, and optionally sends a meeting
     * request. For a new item the href is generated here and stored on the appointment; for an
     * update the existing href is reused.
     */
    private void setAppointment(ExchangeAppointment apt, boolean update, boolean sendNotification,
        String[] attachedFileNames, Object[] attachedFileContents) throws Throwable
    {
        String meetingUri = null;
        String meetingRequestUri = null;

        //get new uri
        if (update)
            meetingUri = apt.getHref();
        else
        {
            //generate new URI
            String strMtgItem = loginInfo.getMailBoxName() + "_meeting_" + Calendar.getInstance().getTimeInMillis() + ".eml";
            // New calendar items are named mailbox name + "_meeting_" + current milliseconds +
            // ".eml", for example user_meeting_1000.eml under the calendar folder.
            meetingUri = getCalendarFolderUrl() + "/" + strMtgItem;
            apt.setHref(meetingUri);
        }

        //generate url for meetingrequest

        String strMtgRequestItem = loginInfo.getMailBoxName() + "_meetingrequest_" + Calendar.getInstance().getTimeInMillis() + ".eml";
        // The request copy gets its own URI so saving it does not overwrite the calendar item.
        meetingRequestUri = getCalendarFolderUrl() + "/" + strMtgRequestItem;

        // The class is set to IPM.Appointment before the first save, so the calendar item is
        // always stored as a plain appointment whatever type it held before.
        apt.setAppointmentType("IPM.Appointment");

        //save appointment
        saveAppointment(apt, false);
        String uid = null;

        //get uid
        if (!update)
        {
            // The uid is read back from the stored item, so it is available for the notification
            // and for later lookups by uid.
            uid = findMeetingUID(meetingUri);
            apt.setId(uid);
        }
        else
            uid = apt.getId();

        // Without a uid the appointment cannot be found again, so this is raised as code 11 even
        // though the item was already saved.
        if (uid == null)
            throw new WebDAVExceptions(11, null, "Error getting UID of the meeting");

        //send notification if requested
        if (sendNotification)
        {
            // These five fields are rewritten to build the request copy and are restored once it
            // has been saved.
            String oldAptType = apt.getAppointmentType();
            String oldHref = apt.getHref();
            String oldReqAttd = apt.getRequiredAttendees();
            String oldOrg = apt.getOrganizer();
            String oldFrom = apt.getFromId();

            //set appropriate type
            apt.setAppointmentType("IPM.Schedule.Meeting.Request");
            //set required attendees
            String strTo = "";
            //a request goes to the required attendees, else to the optional attendees, else to the resources
            if (oldAptType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Tent") || oldAptType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Neg") ||
                oldAptType.equalsIgnoreCase("IPM.Schedule.Meeting.Resp.Pos"))
            {
                //meeting response is sent to organizer
                if (apt.getOrganizer() != null)
                    strTo = apt.getOrganizer();
                else
                    strTo = apt.getFromId();
            }
            else
            {
                // Recipients fall back from required attendees to optional attendees to resources;
                // the first non-null list becomes the to header of the request.
                strTo = apt.getRequiredAttendees();
                if (strTo == null)
                {
                    strTo = apt.getOptionalAttendees();
                    if (strTo == null)
                        strTo = apt.getResources();
                }
            }
            // With no recipients at all nothing is saved or sent for the notification.
            if (strTo != null)
            {
                // The recipient list goes into the required attendees because saveAppointment
                // writes that field into the to header.
                apt.setRequiredAttendees(strTo);

                //no need to set organizer
                apt.setOrganizer(null);

                //set href for meetingrequest item
                apt.setHref(meetingRequestUri);

                //should not send this from that user
                apt.setFromId(null);

                //save appointment
                saveAppointment(apt, true);

                //add attachments

                if (attachedFileNames != null && attachedFileContents != null)
                    addAttachments(meetingRequestUri, attachedFileNames, attachedFileContents);

                //reset
                apt.setHref(oldHref);
                // Fields are restored before sending because sendMessage only needs the request
                // URI, leaving the caller's object as it was after the calendar save.
                apt.setAppointmentType(oldAptType);
                apt.setRequiredAttendees(oldReqAttd);
                apt.setOrganizer(oldOrg);
                apt.setFromId(oldFrom);

                //send message
                sendMessage(meetingRequestUri);
            }
        }
    }

    /**
     * Reads the calendar-namespace uid property of the item at the given URI.
     */
    public String findMeetingUID(String meetingUri) throws Throwable
    {
        return Utils.findProperty(meetingUri, "uid", "urn:schemas:calendar:", getHttpClient());
    }
		

    /**
     * Runs the calendar search and builds an appointment per response, then filters in memory for
     * "normal" importance and for exact uid equality. The filter must not be null, since its row
     * limit is read directly; a status outside 200 to 300 raises code 2.
     */
    public ArrayList getAppointments(AppointmentFilterInfo filter) throws Throwable
    {
        ArrayList apts = new ArrayList();

        //get select statement
        String sql = createSearchSQL(filter);
		
        //get url for search
        String searchPath = getCalendarFolderUrl();
        SearchMethod method = new SearchMethod(searchPath, sql);
        // Depth 1 and Translate f are sent with every search in this class.
        method.setRequestHeader(new Header("Depth", "1"));
        method.setRequestHeader(new Header("Translate", "f"));

        // A row limit becomes a Range header with an inclusive upper index, so a limit of 10 sends
        // rows=0-9; -1 means no limit.
        if (filter.getMaxRows() != -1)
            method.setRequestHeader(new Header("Range", "rows=0-" + (filter.getMaxRows() - 1)));

        //execute the method
        HttpClient client = getHttpClient();

        int code = client.executeMethod(method);

        //successful status code
        if (code >= 200 && code <= 300)
        {
            Enumeration enm =  method.getResponses();
            String[] uids = null;

            // The uid list is split once here and checked for every returned item below.
            if (filter.getUids() != null)
            {
                //filter for uids
                uids = Utils.splitString(filter.getUids());
            }

            //filter for "normal" importance; blank importance counts as normal
            String importanceFilter = null;
            String aptImportance = null;
            while (enm.hasMoreElements())
            {
                //create appointment object per response
                Object obj = enm.nextElement();
                ResponseEntity entity = (ResponseEntity) obj;
                ExchangeAppointment apt = createAppointmentObj(entity, false);

                //entries without a usable start time are skipped
                if (apt == null)
                    continue;

                aptImportance = apt.getImportance();
                // An item is dropped only when the filter asks for "normal" and the item has a
                // non-empty importance other than normal, so items with null or blank importance
                // are kept.
                if ((importanceFilter = filter.getImportance()) != null && importanceFilter.equalsIgnoreCase("normal") &&
                    (aptImportance != null && !aptImportance.equalsIgnoreCase(importanceFilter) && aptImportance.length() != 0))
                    continue;

                boolean uidFound = false;
                // The SQL uid condition is repeated here as an exact string match against the
                // parsed id; with no uid filter every item is kept.
                if (uids != null)
                {
                    for (int i = 0; i < uids.length; i++)
                    {
                        if (uids[i].equals(apt.getId()))
                        {
                            uidFound = true;
                            break;
                        }
                    }
                }
                else
                    uidFound = true;

                if (uidFound)
                    apts.add(apt);
            }
            return apts;
        }
        else
        {
        	// Any status outside 200 to 300 is reported as code 2 together with the HTTP code.
        	throw new WebDAVExceptions(2, code, null, "Error getting appointments");
        }
	}
	
    /**
     * Looks up all items for the uids, deletes each with its attachments and, if asked, sends a
     * cancellation built from the in-memory copy. A null array is a no-op; no match raises code 4.
     */
    public void deleteAppointments(String[] uids, boolean notify, String message) throws Throwable
    {
        if (uids == null)
            return;

        AppointmentFilterInfo filterInfo = new AppointmentFilterInfo();

        String uidFilter = "";
        // Same comma join as in modifyAppointments, so getAppointments can split the string again
        // for its exact match.
        for (int i = 0; i < uids.length; i++)
        {
            if (i != 0)
                 uidFilter += ",";
             uidFilter += uids[i];
        }
        filterInfo.setUids(uidFilter);

        ArrayList apts = getAppointments(filterInfo);
        if (apts == null || apts.size() == 0)
            throw new WebDAVExceptions(4, null, "UID not found");


        Iterator it = apts.iterator();

        // The item is deleted before notifyDelete runs; the cancellation only uses the appointment
        // fetched before deletion.
        while (it.hasNext())
        {
            ExchangeAppointment apt = (ExchangeAppointment) it.next();

            //remove item and its attachments from exchange
            deleteAppointment(apt.getHref());

            //send notification for this deletion
            if (notify)
                notifyDelete(apt, message);
        }
    }

    /**
     * Sends a cancellation for an appointment by saving a temporary copy with class
     * IPM.Schedule.Meeting.Canceled and the given message under a fresh URI in the calendar
     * folder, then moving it to the submission URI.
     */
    void notifyDelete(ExchangeAppointment apt, String message) throws Throwable
    {
        //generate url for meetingrequest
        String strMtgRequestItem = loginInfo.getMailBoxName() + "_meetingrequest_" + Calendar.getInstance().getTimeInMillis() + ".eml";
        String meetingRequestUri = getCalendarFolderUrl() + "/" + strMtgRequestItem;

        // Fields about to change are kept so the caller's object can be restored once the copy is
        // saved.
        String oldAptType = apt.getAppointmentType();
        String oldMessage = apt.getMessage();
        String oldHref = apt.getHref();
        String oldReqAttd = apt.getRequiredAttendees();
        String oldOrg = apt.getOrganizer();
        String oldFrom = apt.getFromId();

        //set appropriate type
        apt.setAppointmentType("IPM.Schedule.Meeting.Canceled");
        apt.setMessage(message);

        //set required attendees
        String strTo = "";
        // Unlike meeting requests, cancellations fall back only from required to optional
        // attendees; when both are null nothing is saved or sent.
        strTo = apt.getRequiredAttendees();
        if (strTo == null) {
            strTo = apt.getOptionalAttendees();
        }

        if (strTo != null)
        {
            //no need to set organizer
            apt.setOrganizer(null);

            //set href for meetingrequest item
            apt.setHref(meetingRequestUri);

            //save appointment
            saveAppointment(apt, true);

            //reset
            apt.setHref(oldHref);
            // The fields are restored before sending; sendMessage needs only the URI of the saved
            // copy.
            apt.setAppointmentType(oldAptType);
            apt.setRequiredAttendees(oldReqAttd);
            apt.setOrganizer(oldOrg);
            apt.setFromId(oldFrom);
            apt.setMessage(oldMessage);

            //send message
            sendMessage(meetingRequestUri);
        }
    }
    /**
     * Attachment deletion errors are caught and ignored so the item itself is still deleted by
     * deleteAtHref.
     */
    public void deleteAppointment(String href) throws Throwable
    {
        //delete attachments of this apt
        try
        {
            AttachmentManager atchMgr = new AttachmentManager(connection);
            atchMgr.deleteAttachmentsFor(href);
        }
        catch (Throwable t)
        {}

        deleteAtHref(href);

    }

    /**
     * Records the user's answer to a meeting: 2 tentative, 3 accepted, 4 declined. It prefers the
     * newest matching request in the inbox, otherwise the calendar items for the uid, series
     * first. Declines delete the items; other answers save the updated state. A response can be
     * sent to the organizer, and inbox requests are removed unless the answer was a decline.
     */
    public void responseToMeetingRequest(String uid, int responseCode, boolean sendResponse, String responseMessage) throws Throwable
    {
        ArrayList aptList =null;

        ExchangeAppointment apt = null;
        //get the latest meeting request for this meeting, use Id of latest meeting request
        Object[] results = getLatestMeetingRequest(uid);

        // Slot 0 holds the newest inbox request or null, slot 1 the full list of inbox requests
        // found.
        apt = (ExchangeAppointment)results[0];
        ArrayList inboxRequests = null;

        //we have the latest meeting request
        if (apt != null)
        {
            aptList = new ArrayList();
            aptList.add(apt);
            // The inbox list is kept only when a latest request exists; it marks the path that
            // turns the request into a calendar appointment and deletes the requests at the end.
            if (results[1] != null)
                inboxRequests = (ArrayList) results[1];
        }
        else
        {
            //no meeting request in the Inbox, so look for the calendar appointment with this uid,
            //first as a recurring series

            AppointmentFilterInfo filterInfo = new AppointmentFilterInfo();
            filterInfo.setUids(uid);
            // Same series-first lookup as modifyAppointments, and a miss on both raises code 4.
            filterInfo.setRecurringSeries(1);

            aptList = getAppointments(filterInfo);

            if (aptList.size() == 0)
            {
                //try to get non recurring appointment
                filterInfo.setRecurringSeries(0);
                aptList = getAppointments(filterInfo);
            }

            if (aptList == null || aptList.size() == 0)
                throw new WebDAVExceptions(4, "uid", "UID " + uid + " not found");

        }

        for (int i = 0; i < aptList.size(); i++)
        {
            apt = (ExchangeAppointment) aptList.get(i);
            // Every branch below may change the href, so the original is put back at the end of
            // each pass.
            String oldHref = apt.getHref();

            //4: decline
            if (responseCode == 4)
            {
                //delete apt
                deleteAppointment(apt.getHref());

                // After a decline the calendar item for the uid is also removed; errors are
                // ignored because no such item may exist.
                try
                {
                	//also remove the calendar appointment with this uid
                	deleteAppointments(new String[] {uid}, false, null);
                }
                catch (Throwable t)
                {}

            }
            else
            {
                //2: tentative
                if (responseCode == 2)
                {
                    //set busy status also
                    apt.setBusyStatus("TENTATIVE");
                }
                //3: accepted
                else if (responseCode == 3)
                {
                    //set busy status also
                    apt.setBusyStatus("BUSY");
                }
                // The reply time is now and the attendee status is the response code itself; codes
                // other than 2 and 3 leave the busy status unchanged.
                apt.setReplyTime(Calendar.getInstance().getTime());
                apt.setAttendeeStatus(responseCode);

                // An inbox request is turned into a calendar appointment saved at a new calendar
                // URI, after the existing calendar item with the same id is removed so only one
                // copy remains.
                if (inboxRequests != null){
                    //class for meeting
                    apt.setAppointmentType("IPM.Appointment");

                    //generate new uri for meeting
                    String strMtgItem = loginInfo.getMailBoxName() + "_meeting_" + Calendar.getInstance().getTimeInMillis() + ".eml";
                    String meetingUri = getCalendarFolderUrl() + "/" + strMtgItem;

                    //keep only the text after the separator
                        String txtDescription = apt.getMessage();

                    // Only text after the separator line is kept: a message
                    // "Header\n*~*~*~*~*~*~*~*~*~*\nAgenda" becomes "Agenda"; without the
                    // separator the message is unchanged.
                    if (txtDescription != null) {
                        String seperator = "*~*~*~*~*~*~*~*~*~*\n";
                        int sepIndex = txtDescription.indexOf(seperator);

                        if (sepIndex >= 0) {
                            apt.setMessage(txtDescription.substring(sepIndex + seperator.length()));
                        }
                    }

                    //set href for meetingrequest item
                    apt.setHref(meetingUri);

                    //first delete the old appointment in the calendar, so that no duplicate item remains
                    try{
                        // The delete may find nothing, for example when no calendar item for this
                        // id exists yet, so its exceptions are ignored.
                        deleteAppointments(new String[] {apt.getId()}, false, null);
                    }
                    catch (Throwable t) {}
                }

                //modify this apt to accepted settings
                saveAppointment(apt, true);
            }

            // The response is a temporary copy addressed to the organizer, or to the sender when
            // no organizer is set, saved in the drafts folder and then moved to the submission
            // URI.
            if (sendResponse)
            {
                String oldAptType = apt.getAppointmentType();
                String oldMsg = apt.getMessage();

                String responseType = null;
                // Codes 2 and 4 map to tentative and negative responses; every other code,
                // including 3, is sent as a positive response.
                if (responseCode == 2)
                    responseType = "IPM.Schedule.Meeting.Resp.Tent";
                else if (responseCode == 4)
                    responseType = "IPM.Schedule.Meeting.Resp.Neg";
                else
                    responseType = "IPM.Schedule.Meeting.Resp.Pos";

                //set appropriate type
                apt.setAppointmentType(responseType);

                //set message
                apt.setMessage(responseMessage);

                //set required attendees
                String strTo = "";

                //meeting response is sent to the creator of the meeting

                if (apt.getOrganizer() != null)
                    strTo = apt.getOrganizer();
                else
                    strTo = apt.getFromId();

                // The reply goes into the required attendees because saveAppointment writes that
                // field as the to header.
                apt.setRequiredAttendees(strTo);

                //no need to set organizer
                apt.setFromId(null);
                apt.setOrganizer(null);

                //href of the response item in the drafts folder
                String strMtgItem = loginInfo.getMailBoxName() + "_meeting_" + Calendar.getInstance().getTimeInMillis() + ".eml";
                // The drafts folder URL is joined directly to the generated name, with no
                // separator added here.
                String meetingUri = getDraftFolderUrl() + strMtgItem;

                apt.setHref(meetingUri);

                //save appointment
                saveAppointment(apt, true);

                //send message

                sendMessage(meetingUri);

                // Type and message are put back here, and the href after the branch, so the next
                // pass starts from the saved state.
                apt.setAppointmentType(oldAptType);
                apt.setMessage(oldMsg);
            }

            apt.setHref(oldHref);
        }
        //delete meeting request items unless declined
        if (responseCode != 4 && inboxRequests != null)
            deleteMeetingRequests(inboxRequests);

    }

    /**
     * Builds one PROPPATCH body from the appointment's non-null fields and sends it to the
     * appointment's href, creating or replacing the item there. All-day and recurrence rules may
     * move the start and end before the dates are written; a start later than the end raises code
     * 8 and any status outside 200 to 299 raises code 2.
     */
    private void saveAppointment(ExchangeAppointment apt, boolean isMeeting) throws Throwable
    {
    	String meetingUri = apt.getHref();

        // These prefixes are the ones used by every property element in the body assembled below.
        String strXMLNSInfo = "xmlns:g=\"DAV:\" " +
							"xmlns:e=\"http://schemas.microsoft.com/exchange/\" " +
							"xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" " +
						    "xmlns:mapit=\"http://schemas.microsoft.com/mapi/proptag/\" " +
						    "xmlns:x=\"xml:\" " +
						    "xmlns:cal=\"urn:schemas:calendar:\" " +
						    "xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" " +
						    "xmlns:header=\"urn:schemas:mailheader:\" " +
						    "xmlns:mail=\"urn:schemas:httpmail:\" " +
						    "xmlns:mapi_id=\"http://schemas.microsoft.com/mapi/id/{00062002-0000-0000-C000-000000000046}/\" ";

		//all day events run from midnight of the start day to midnight after the end day
        String strCalInfo = "";
        Date startDate = apt.getStartTime();
        Date endDate = apt.getEndTime();
        // A null all-day flag counts as false.
        boolean isAllDay = apt.isAllDay() != null ? apt.isAllDay().booleanValue() : false;
        if(isAllDay && startDate != null) {
		    Calendar startCal = Calendar.getInstance();
		    startCal.setTime(startDate);
		    startCal.set(Calendar.HOUR_OF_DAY, 0);
	        startCal.set(Calendar.MINUTE, 0);
	        startCal.set(Calendar.SECOND, 0);
	        startCal.set(Calendar.MILLISECOND, 0);
		    startDate = startCal.getTime();
		    
		    if(endDate != null) {
		    	Calendar endCal = Calendar.getInstance();
			    endCal.setTime(endDate);
			    // A lenient Calendar treats hour 24 as midnight of the next day, so an end at
			    // 10:00 becomes 00:00 after the end day.
			    endCal.set(Calendar.HOUR_OF_DAY, 24);
		        endCal.set(Calendar.MINUTE, 0);
		        endCal.set(Calendar.SECOND, 0);
		        endCal.set(Calendar.MILLISECOND, 0);
			    endDate = endCal.getTime();
		    } else {
		    	// With no end time, startCal still holds midnight of the start day, so the event ends
		    	// at the following midnight and lasts one day.
		    	startCal.set(Calendar.HOUR_OF_DAY, 24);
            	endDate = startCal.getTime();
		    }		    
            // The all-day flag is written again further down from the same value, so both elements
            // carry 1 for an all-day event.
            strCalInfo += "<cal:alldayevent dt:dt=\"boolean\">1</cal:alldayevent> ";
        }

        String recurringInfo = "";

        if (apt.getRecurrenceInfo() != null)
        {
            // The recurrence info returns the rule XML in slot 0 and, optionally, a corrected
            // first occurrence in slot 1.
            Object[] results = apt.getRecurrenceInfo().recurrenceInfoToRuleString(apt.getStartTime(), apt.getEndTime());
            recurringInfo = results[0].toString();

            if (results[1] != null)
            {
                // When the first occurrence moves, the end is shifted by the same amount to keep
                // the duration: start 09:00 and end 10:00 moved to 11:00 give an end of 12:00. The
                // end Date object is changed in place.
                Date tmpDate = (Date) results[1];
                if (!tmpDate.equals(startDate))
                {
                    //reset end date also
                    long timeDiff= endDate.getTime() - startDate.getTime();

                    startDate = tmpDate;
                    endDate.setTime(startDate.getTime() + timeDiff);
                }
            }
            // A recurring series is written with is_recurring 0 and recurring 1, the same property
            // that the recurring-series search filter tests.
            recurringInfo += "<mapi:is_recurring dt:dt=\"boolean\">0</mapi:is_recurring>";
            recurringInfo += "<mapi:recurring dt:dt=\"boolean\">1</mapi:recurring>";
        }
        if (startDate != null && endDate != null)
        {
            // Equal start and end pass; only a start strictly after the end is rejected.
            if (startDate.compareTo(endDate) > 0)
                throw new WebDAVExceptions(8, "Start date must not be later than the end date");
        }

        //convert to exchange date
        String strStartDate = Utils.localToLongExchangeDate(startDate);
        // Each date element below is written only when its converted string is not null.
        String strEndDate = Utils.localToLongExchangeDate(endDate);

        String tmpStr;
        if ((tmpStr = apt.getLocation()) != null)
            strCalInfo += "<cal:location>" + encodeXMLContent(tmpStr) + "</cal:location>";

        tmpStr = strStartDate;
        if (strStartDate != null)
            strCalInfo += "<cal:dtstart dt:dt=\"dateTime.tz\">" + tmpStr + "</cal:dtstart>";

        tmpStr = strEndDate;
        if (strEndDate != null)
            strCalInfo += "<cal:dtend dt:dt=\"dateTime.tz\">" + tmpStr + "</cal:dtend>";

        if ((tmpStr = apt.getBusyStatus()) != null)
            strCalInfo += "<cal:busystatus>" + encodeXMLContent(tmpStr) + "</cal:busystatus>";

        if ((tmpStr = apt.getOrganizer()) != null)
            strCalInfo += "<cal:organizer>" + encodeXMLContent(tmpStr) + "</cal:organizer>";

        //get the variables from apt object

        if (apt.getAttendeeStatus() != null)
            strCalInfo += "<cal:attendeestatus dt:dt=\"int\">" + apt.getAttendeeStatus() + "</cal:attendeestatus>";

        if (apt.getReplyTime() != null)
            {
            strCalInfo += "<cal:replytime dt:dt=\"dateTime.tz\">" + Utils.localToLongExchangeDate(apt.getReplyTime()) + "</cal:replytime>";
        }

        // The uid is written without XML encoding.
        if (apt.getId() != null)
            strCalInfo += "<cal:uid>" + apt.getId() + "</cal:uid> ";

        // Meeting status, all-day flag and responserequested are written on every save.
        strCalInfo += "<cal:meetingstatus>CONFIRMED</cal:meetingstatus><cal:alldayevent dt:dt=\"boolean\">" +
						((apt.isAllDay() != null) ? (apt.isAllDay().booleanValue() ? "1" : "0") : "0") + "</cal:alldayevent>" +
            "<cal:responserequested dt:dt=\"boolean\">1</cal:responserequested>";

        // Without an explicit time zone id, one is guessed from the JVM's default time zone; only
        // positive ids are written.
        int timeZoneId = -1;
        if (apt.getTimeZoneId() != null)
            timeZoneId = apt.getTimeZoneId();
        else
            timeZoneId = Utils.guessCDOTimeZoneId(Calendar.getInstance().getTimeZone());

        if (timeZoneId > 0)
            strCalInfo += "<cal:timezoneid>" + timeZoneId + "</cal:timezoneid>";

        //header info
        String strHeaderInfo = "";
        if ((tmpStr = apt.getRequiredAttendees()) != null)
            strHeaderInfo += "<header:to>" + encodeXMLContent(tmpStr) + "</header:to>";

        if ((tmpStr = apt.getResources()) != null)
            strHeaderInfo += "<header:bcc>" + encodeXMLContent(tmpStr) + "</header:bcc>";

		if ((tmpStr = apt.getOptionalAttendees()) != null)
			strHeaderInfo += "<header:cc>" + encodeXMLContent(tmpStr) + "</header:cc>";

        if ((tmpStr = apt.getFromId()) != null)
            strHeaderInfo += "<header:from>" + encodeXMLContent(tmpStr) + "</header:from>";
        if ((tmpStr = apt.getSensitivity()) != null)
            strHeaderInfo += "<header:sensitivity>" + encodeXMLContent(tmpStr) + "</header:sensitivity>";
        if ((tmpStr = apt.getImportance()) != null)
            strHeaderInfo += "<header:importance>" + encodeXMLContent(tmpStr) + "</header:importance>";
        Integer tmpInt;
        // Minutes become seconds for the stored offset, so 15 is written as 900.
        if ((tmpInt = apt.getReminderPeriod()) != null)
            strHeaderInfo += "<cal:reminderoffset>" + (tmpInt.intValue() * 60) + "</cal:reminderoffset>";

        //mail info
        String strMailInfo = "";
        if ((tmpStr = apt.getSubject()) != null)
            strMailInfo += "<mail:subject>" + encodeXMLContent(tmpStr) + "</mail:subject>";
        // The plain message is stored as the HTML description.
        if ((tmpStr = apt.getMessage()) != null)
           strMailInfo += "<mail:htmldescription>" + encodeXMLContent(tmpStr) + "</mail:htmldescription>";

        //Mapi info
        String strMapiInfo = "<mapi:finvited dt:dt=\"boolean\">1</mapi:finvited>";

        String appointmentType = "IPM.Appointment";
        if ((tmpStr = apt.getAppointmentType()) != null)
            appointmentType = tmpStr;

        // Plain appointments get instance type 1 when recurring and 0 otherwise; any other class
        // gets 2 when recurring and 0 otherwise.
        String instanceType = "";
        boolean isRecurring = apt.isRecurringSeries() != null ? apt.isRecurringSeries().booleanValue() : false;
        if (appointmentType.equalsIgnoreCase("IPM.Appointment"))
            instanceType = isRecurring ? "1" : "0";
        else
            instanceType = isRecurring ? "2" : "0";

        String contentClass = null;

        //response properties are only set if this is not an Appointment type
        if (!appointmentType.equalsIgnoreCase("IPM.Appointment"))
        {
            // Non-appointment classes such as requests, responses and cancellations also get fixed
            // response and busy properties and the calendarmessage content class.
            strMapiInfo += "<mapi:responsestatus dt:dt=\"int\">1</mapi:responsestatus><mapi:responsestate dt:dt=\"int\">0</mapi:responsestate>" +
                "<mapi:response_requested dt:dt=\"boolean\">1</mapi:response_requested><mapi:busystatus dt:dt=\"int\">1</mapi:busystatus>" +
                "<mapi:intendedbusystatus dt:dt=\"int\">2</mapi:intendedbusystatus>";

            contentClass = "urn:content-classes:calendarmessage";
        }
        else
            contentClass = "urn:content-classes:appointment";

        if (apt.getResponseCode() != null)
            strMapiInfo += "<mapi_id:0x8218 dt:dt=\"int\">" + apt.getResponseCode() + "</mapi_id:0x8218>";

        //set these
        String appStateFlags = null;

        // Meeting copies get flag 1 when recurring and 3 otherwise; calendar items get 1 when any
        // required or optional attendee text is non-blank and 0 otherwise.
        if (isMeeting)
        {
            //meeting
            appStateFlags = isRecurring ? "1" : "3";
        }
        else
        {
            String requiredAttendees = apt.getRequiredAttendees();
            String optionalAttendees = apt.getOptionalAttendees();

            if ((requiredAttendees != null && requiredAttendees.trim().length() != 0) ||
                (optionalAttendees != null && optionalAttendees.trim().length() != 0))
            {
                appStateFlags = "1";
            }
            else
                appStateFlags = "0";
        }

        strMapiInfo += "<mapi:apptstateflags dt:dt=\"int\">" + appStateFlags + "</mapi:apptstateflags>";

        //end of Mapi info
		
		//for categories
		if (apt.getCategories() != null){	
			// Categories are XML-encoded before being split on commas into one value element each.
			strMapiInfo += createCategoriesXML(encodeXMLContent(apt.getCategories()));
		}	
        //for label
        if (apt.getLabel() != null) {
 			strMapiInfo += "<mapi_id:0x8214 dt:dt=\"int\">" + apt.getLabel() + "</mapi_id:0x8214>";	
 		}   

        //request
        String strMtgRequest =  "<?xml version=\"1.0\"?><g:propertyupdate " + strXMLNSInfo + ">" +
                "<g:set><g:prop>" +
                "<g:contentclass>" + contentClass + "</g:contentclass>" +
                "<e:outlookmessageclass>" + appointmentType + "</e:outlookmessageclass>" +
                    strMailInfo + strCalInfo + "<cal:instancetype dt:dt=\"int\">" + instanceType + "</cal:instancetype>" + recurringInfo +  strHeaderInfo + strMapiInfo +
                "</g:prop></g:set>" +
            "</g:propertyupdate>";

        // The class is looked up once and cached in the static field; every save is a PROPPATCH
        // against the appointment's href.
        int code = executeWebDAVMethod(propPatchMethodClass == null ? (propPatchMethodClass = classForName("org.apache.webdav.lib.methods.PropPatchMethod"))
                    : propPatchMethodClass, getHttpClient(), meetingUri, strMtgRequest, true);

        // Only 2xx counts as success here, while the searches also accept 300.
        if (code >= 200 && code < 300)
        {}
        else
            throw new WebDAVExceptions(2, code, null, "Error creating/updating calendar event");

    }
	
    /**
     * Sends an already saved item by moving it to the submission URI under the Exchange URL; a
     * non-2xx status raises code 2.
     */
    private void sendMessage(String meetingUri) throws Throwable
    {
        //uri for submitting the message
        String strSubmissionUri = loginInfo.getExchangeUrl() + "/##DavMailSubmissionURI##/";

        //send
        MoveMethod moveMethod = new MoveMethod(meetingUri);
        moveMethod.setDestination(strSubmissionUri);
        moveMethod.setRequestHeader("Content-Type", "message/rfc822");

        //execute
        int code = client.executeMethod(moveMethod);

        if (code >=200 && code < 300)
        {}
        else
            throw new WebDAVExceptions(2, code, null, "Error creating calendar event");
    }

    /**
     * Deletes each inbox meeting request, with its attachments, through deleteAppointment.
     */
    private void deleteMeetingRequests(ArrayList meetingRequests) throws Throwable
    {
        if (meetingRequests == null || meetingRequests.size() == 0)
            return;

        for (int i = 0; i < meetingRequests.size(); i++)
        {
            //remove item from exchange
            String href = ((ExchangeAppointment) meetingRequests.get(i)).getHref();
            deleteAppointment(href);
        }
    }


    /**
     * Searches the inbox for meeting requests with this uid and returns {latest, all}. Slot 0 is
     * null when none exist, or holds the single match or the one with the newest last-modified
     * time.
     */
    private Object[] getLatestMeetingRequest(String uid) throws Throwable
    {
        //args sanity check
        if (uid == null)
            throw new WebDAVExceptions(4, "Invalid UId");

        //get select statement
        String sql = createSelectSQL() +
            " from " + getInboxURL() + " where \"http://schemas.microsoft.com/exchange/outlookmessageclass\" = 'IPM.Schedule.Meeting.Request' and " +
            "\"urn:schemas:calendar:uid\"" + " = '" + encodeSQLLiteral(uid) + "' ";

        // The uid is quote-escaped and XML-encoded like the calendar search values.
        String xmlSql = "<?xml version=\"1.0\"?><d:searchrequest xmlns:d=\"DAV:\"><d:sql> " + sql + "</d:sql> </d:searchrequest> ";

        //get appointments
        ArrayList apts = new ArrayList();

        //get url for search method
        String searchPath = getInboxURL();
        SearchMethod method = new SearchMethod(searchPath, xmlSql);
        method.setRequestHeader(new Header("Depth", "1"));
        method.setRequestHeader(new Header("Translate", "f"));

        //execute the method
        HttpClient client = getHttpClient();

        int code = client.executeMethod(method);

        //successful status code
        if (code >= 200 && code <= 300)
        {
            Enumeration enm =  method.getResponses();

            while (enm.hasMoreElements())
            {
                //create appointment object per response
                Object obj = enm.nextElement();
                ResponseEntity entity = (ResponseEntity) obj;
                ExchangeAppointment apt = createAppointmentObj(entity, false);

                if (apt != null)
                    apts.add(apt);
            }

            // The full list is returned even when it is empty, so callers can tell there are no
            // inbox requests.
            Object[] results = new Object[] {null, apts};

            if (apts == null || apts.size() == 0)
                 return results;
             else if (apts.size() == 1)
             {
                 results[0] = apts.get(0);
                 return results;
             }

             //return object with latest modification time
             ExchangeAppointment latestApt = null;
             Date lastDate = null;

             // A later item replaces the current one only when both modification times are known
             // and it is strictly newer, so ties keep the earlier item.
             for (int i = 0; i < apts.size(); i++)
             {
                 if (lastDate == null)
                 {
                     latestApt = (ExchangeAppointment) apts.get(i);
                     lastDate = latestApt.getLastModified();
                 }
                 else
                 {
                     Date modifiedDate = ((ExchangeAppointment) apts.get(i)).getLastModified();
                     if (modifiedDate != null && lastDate != null && lastDate.compareTo(modifiedDate) < 0)
                     {
                         latestApt = (ExchangeAppointment) apts.get(i);
                         lastDate = latestApt.getLastModified();
                     }
                 }
             }
            results[0] = latestApt;
             return results;


        }
        else
        {
        	throw new WebDAVExceptions(2, code, null, "Error getting mail messages");
        }
    }
	
	/**
	 * Quoted for use as the FROM scope of the inbox search, with a trailing slash added.
	 */
	private String getInboxURL()
    {
        return "\"" + getInboxFolderUrl() + "/\"";
    }

    /**
     * Returns null for a null uid; an unknown uid raises code 4 from getAppointment.
     */
    public ArrayList getAttachments(String uid, boolean getContent) throws Throwable
    {
        if (uid == null)
            return null;
        ExchangeAppointment apt = getAppointment(uid);
        AttachmentManager atchMgr = new AttachmentManager(connection);
        return atchMgr.getAttachments(apt, getContent, null);
    }


    /**
     * With fileNames null every attachment is deleted; otherwise only attachments whose file name
     * exactly equals one of the names.
     */
    public void deleteAttachments(String uid, String[] fileNames) throws Throwable
    {
        ArrayList atchmts = getAttachments(uid, false);
        if (atchmts == null)
            return;

        Iterator it = atchmts.iterator();


        while (it.hasNext())
        {
            ExchangeAttachment atch = (ExchangeAttachment) it.next();
            String fileName = atch.getFileName();

            if (fileNames != null)
            {
                for (int i = 0; i < fileNames.length; i++)
                {
                    if (fileName.equals(fileNames[i]))
                    {
                        deleteAtHref(atch.getHref());
                        break;
                    }
                }
            }
            else
                deleteAtHref(atch.getHref());
        }
    }

    /**
     * Returns the first date on or after startDate that is the given nth weekday of the given
     * 1-based month, for example month 3, week "second", weekDay "TU" gives the second Tuesday of
     * March. Unknown week or weekday values throw IllegalArgumentException.
     */
    public static Date validateRecurrenceStartDate(Date startDate, String week, String weekDay, int month)
    {
        Calendar aDateCal = new GregorianCalendar();
        aDateCal.setTime(startDate);
        int aDateMonth = aDateCal.get(Calendar.MONTH);

        Calendar cal = new GregorianCalendar();

        cal.set(Calendar.DATE, 1);

        int requiredMonth = month - 1;
        cal.set(Calendar.MONTH, requiredMonth);
        cal.set(Calendar.YEAR, aDateCal.get(Calendar.YEAR));

        // A target month earlier than the start's month lies in the next year: a start in October
        // with month 3 searches March of the following year.
        if (requiredMonth < aDateMonth)
            //next year
            cal.roll(Calendar.YEAR, true);

        //set  weekday
        if (weekDay.equalsIgnoreCase("MO"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        else if (weekDay.equalsIgnoreCase("TU"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        else if (weekDay.equalsIgnoreCase("WE"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        else if (weekDay.equalsIgnoreCase("TH"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        else if (weekDay.equalsIgnoreCase("FR"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        else if (weekDay.equalsIgnoreCase("SA"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        else if (weekDay.equalsIgnoreCase("SU"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        else
            throw new IllegalArgumentException();



        //set week
        int requiredWeek = Calendar.SUNDAY;

        // The Calendar day constants are used only as numbers here: SUNDAY to WEDNESDAY are 1 to
        // 4, giving the occurrence count for DAY_OF_WEEK_IN_MONTH.
        if (week.equalsIgnoreCase("first"))
        {
            requiredWeek = Calendar.SUNDAY;
        }
        else if (week.equalsIgnoreCase("second"))
            requiredWeek = Calendar.MONDAY;
        else if (week.equalsIgnoreCase("third"))
            requiredWeek = Calendar.TUESDAY;
        else if (week.equalsIgnoreCase("fourth") || week.equalsIgnoreCase("last"))
            requiredWeek = Calendar.WEDNESDAY;
        else
            throw new IllegalArgumentException();

        // For the value 4 the date moves a week later when that stays inside the month, so "last"
        // reaches the final such weekday: a 24th in a 31-day month becomes the 31st.
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, requiredWeek);

        //for last week
        if (requiredWeek == Calendar.WEDNESDAY)
        {
            //roll to last week if there is such a week
            if (cal.get(Calendar.DATE) + 7 <= cal.getActualMaximum(Calendar.DATE))
                cal.roll(Calendar.DATE, 7);
        }

        //if new date is before the start date
        if (startDate.after(cal.getTime())){
            //go to next year
            cal.set(Calendar.DATE, 1);
            // A result before the start date is retried from day 1 of the same month a year later;
            // the recursion ends once a date on or after the start is found.
            cal.roll(Calendar.YEAR, true);
            return validateRecurrenceStartDate(cal.getTime(), week, weekDay, month);
         }

        return cal.getTime();
    }


    /**
     * Monthly version: returns the first date on or after startDate that is the given nth weekday
     * of startDate's month or a later month. Unknown week or weekday values throw
     * IllegalArgumentException.
     */
    public static Date validateRecurrenceStartDate(Date startDate, String week, String weekDay)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime(startDate);

        //set  weekday
        if (weekDay.equalsIgnoreCase("MO"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        else if (weekDay.equalsIgnoreCase("TU"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        else if (weekDay.equalsIgnoreCase("WE"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        else if (weekDay.equalsIgnoreCase("TH"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        else if (weekDay.equalsIgnoreCase("FR"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        else if (weekDay.equalsIgnoreCase("SA"))
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        else if (weekDay.equalsIgnoreCase("SU"))
        {
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
        else
            throw new IllegalArgumentException();
        
        //set week
        int requiredWeek = Calendar.SUNDAY;

        if (week.equalsIgnoreCase("first"))
        {
            requiredWeek = Calendar.SUNDAY;
        }
        else if (week.equalsIgnoreCase("second"))
            requiredWeek = Calendar.MONDAY;
        else if (week.equalsIgnoreCase("third"))
            requiredWeek = Calendar.TUESDAY;
        else if (week.equalsIgnoreCase("fourth") || week.equalsIgnoreCase("last"))
            requiredWeek = Calendar.WEDNESDAY;
        else
            throw new IllegalArgumentException();

        // Same occurrence numbers and last-week adjustment as in the yearly version.
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, requiredWeek);

        //for last week
        if (requiredWeek == Calendar.WEDNESDAY)
        {
            //roll to last week iff there is such a week
            if (cal.get(Calendar.DATE) + 7 <= cal.getActualMaximum(Calendar.DATE))
                cal.roll(Calendar.DATE, 7);
        }

        //if new date is before the start date
        if (startDate.after(cal.getTime())){
            cal.set(Calendar.DATE, 1);

            // roll on MONTH wraps from December to January without changing the year, so the year
            // is rolled explicitly first.
            if (cal.get(Calendar.MONTH) == Calendar.DECEMBER ){
                //go to next year
                cal.roll(Calendar.YEAR, true);
            }

            //go to next month
            cal.roll(Calendar.MONTH, true);
            // The recursion starts from day 1 of the next month and repeats until a date on or
            // after the original start is found.
            return validateRecurrenceStartDate(cal.getTime(), week, weekDay);
         }

        return cal.getTime();
    }	
		
	//	create xml  categories string
	private String createCategoriesXML(String categories) {
	
        // Turns a comma list into value elements: "Work,Travel" gives
        // <e:keywords-utf8><x:v>Work</x:v><x:v>Travel</x:v></e:keywords-utf8>.
        if (categories == null)
            return null;
	
  	    StringTokenizer tokenizer = new StringTokenizer(categories, ",");
  		String categoriesXml = "<e:keywords-utf8>";
  		// An input with no tokens, such as an empty string or only commas, still yields one empty
  		// value element.
  		if (tokenizer.countTokens() > 0) {
  		    while (tokenizer.hasMoreTokens()) {
  				categoriesXml += "<x:v>" + tokenizer.nextToken() + "</x:v>";
  			}
  		}
  		else
  		    categoriesXml +=  "<x:v></x:v>";
  		categoriesXml += "</e:keywords-utf8>";
  		
  		return categoriesXml;

	}	
	
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling for the lookup.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
