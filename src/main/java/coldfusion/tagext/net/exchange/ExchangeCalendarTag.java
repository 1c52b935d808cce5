/*
 * Drives cfexchangecalendar. The setters collect attributes, and child filter tags call addFilter
 * during the body to build up one AppointmentFilterInfo. doStartTag checks the event struct.
 * doEndTag sends getAttachments and deleteAttachments to the inherited helpers and every other
 * action to run(). The EVENT, FILTERS and COLUMNS tables map user-facing keys to appointment or
 * filter properties for the inherited applyStruct, applyFilter and toQuery. release, called in
 * doEndTag's finally block, resets every field to its default so the next use of the instance
 * starts clean.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * cfexchangecalendar: get (the appointments its cfexchangefilter children match, as a query),
 * create and modify (from the event struct; create puts the new uid in result), delete,
 * respond (to a meeting request: accept, decline or tentative), getAttachments and
 * deleteAttachments.
 */
public class ExchangeCalendarTag extends ExchangeTag implements ExchangeFilterable {

    /** Event keys and the appointment properties they set. */
    static final String[][] EVENT = {
        {"Subject", "subject"}, {"Message", "message"}, {"HtmlMessage", "htmlMessage"}, {"Location", "location"},
        {"StartTime", "startTime"}, {"EndTime", "endTime"}, {"AllDayEvent", "allDay"}, {"Duration", "duration"},
        {"Organizer", "organizer"}, {"RequiredAttendees", "requiredAttendees"},
        {"OptionalAttendees", "optionalAttendees"}, {"Resources", "resources"}, {"Importance", "importance"},
        {"Sensitivity", "sensitivity"}, {"Reminder", "reminderPeriod"}, {"Categories", "categories"},
        {"Attachments", null}};

    /** Filter keys: {key, property of value, of from, of to}. */
    static final String[][] FILTERS = {
        {"Subject", "subject"}, {"Message", "message"}, {"Location", "location"}, {"Organizer", "organizer"},
        {"RequiredAttendees", "requiredAttendees"}, {"OptionalAttendees", "optionalAttendees"},
        {"Resources", "resources"}, {"Importance", "importance"}, {"Sensitivity", "sensitivity"},
        {"AllDayEvent", "isAllDay"}, {"Duration", "duration"}, {"Categories", "categories"},
        {"HasAttachment", "hasAttachment"}, {"UID", "uids"}, {"MaxRows", "maxRows"},
        {"StartTime", null, "fromStartTime", "toStartTime"}, {"EndTime", null, "fromEndTime", "toEndTime"}};

    /**
     * Query column names for action="get", each with the appointment property that fills it, in
     * column order. ISRECURRING appears only here and cannot be set through the event struct.
     */
    static final String[][] COLUMNS = {
        {"UID", "id"}, {"SUBJECT", "subject"}, {"MESSAGE", "message"}, {"HTMLMESSAGE", "htmlMessage"},
        {"LOCATION", "location"}, {"STARTTIME", "startTime"}, {"ENDTIME", "endTime"}, {"ALLDAYEVENT", "allDay"},
        {"DURATION", "duration"}, {"ORGANIZER", "organizer"}, {"REQUIREDATTENDEES", "requiredAttendees"},
        {"OPTIONALATTENDEES", "optionalAttendees"}, {"RESOURCES", "resources"}, {"IMPORTANCE", "importance"},
        {"SENSITIVITY", "sensitivity"}, {"ISRECURRING", "recurring"}, {"REMINDER", "reminderPeriod"},
        {"HASATTACHMENT", "hasAttachment"}, {"CATEGORIES", "categories"}};

    /**
     * Required for create and modify, as checked in doStartTag.
     */
    private Map event;
    private String message;
    private boolean notify = true;
    private String responseType;
    /**
     * Gathers the conditions of every addFilter call until release replaces it with a fresh
     * instance.
     */
    private AppointmentFilterInfo filter = new AppointmentFilterInfo();

    public void setEvent(Map event) {
        this.event = event;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    protected String[] validActions() {
        return new String[] {"get", "create", "modify", "delete", "respond", "getAttachments", "deleteAttachments"};
    }

    /**
     * Child filter tags call this during the body, which is why doStartTag includes the body. Each
     * call adds one condition to the shared filter.
     */
    public void addFilter(String attribName, HashMap values) {
        applyFilter(filter, attribName, values, FILTERS, "cfexchangecalendar");
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // The event struct is checked before the body runs, so a missing event is reported before
        // any child filter tag is processed.
        if ((action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) && event == null) {
            throw new RequiredAttributesException(getTagPublicName(), "event");
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        onTagStart();
        try {
            if (action.equalsIgnoreCase("getAttachments")) {
                getAttachments(CALENDAR);
            } else if (action.equalsIgnoreCase("deleteAttachments")) {
                deleteAttachments(CALENDAR);
            } else {
                run();
            }
        } finally {
            // Resets the tag's fields even when the action throws.
            release();
            onTagEnd();
        }
        return EVAL_PAGE;
    }

    private void run() {
        ArrayList found = null;
        ExchangeAppointment apt = null;
        // The name attribute is checked before any connection is used.
        if (action.equalsIgnoreCase("get") && name == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        try {
            if (action.equalsIgnoreCase("get")) {
                found = dav().getAppointments(filter);
            } else if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) {
                apt = new ExchangeAppointment();
                // Copies the event's keys onto the appointment through the EVENT table.
                // Attachments has no property there; its files are read on the next line.
                applyStruct(apt, event, EVENT, "cfexchangecalendar", "event");
                // files[0] holds the attachment names and files[1] their contents, matched by
                // index.
                Object[][] files = readAttachments(getAttribute(event, "Attachments"));
                if (action.equalsIgnoreCase("create")) {
                    dav().createAppointment(apt, (String[]) files[0], files[1], notify);
                } else {
                    // The same event values are applied to every uid in the list.
                    dav().modifyAppointments(uids(), apt, (String[]) files[0], files[1], notify);
                }
            } else if (action.equalsIgnoreCase("delete")) {
                dav().deleteAppointments(uids(), notify, message);
            } else {
                // A response goes only to the first uid of the list.
                dav().responseToMeetingRequest(uids()[0], responseCode(), notify, message);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(action, t);
        } finally {
            closeExchangeConnection();
        }
        if (action.equalsIgnoreCase("get")) {
            pageContext.setAttribute(name, toQuery(found, COLUMNS));
        } else if (apt != null && result != null && action.equalsIgnoreCase("create")) {
            pageContext.setAttribute(result, apt.getId());
        }
    }

    /** tentative 2, accept 3, decline 4, as the meeting response codes go. */
    private int responseCode() {
        // The index plus 2 gives the code, so "accept" at index 1 gives 3. A null or unrecognised
        // responseType raises an invalid-attribute error; the null check in the loop guard keeps
        // trim from being called on null.
        String[] types = {"tentative", "accept", "decline"};
        for (int i = 0; responseType != null && i < types.length; i++) {
            if (types[i].equalsIgnoreCase(responseType.trim())) {
                return i + 2;
            }
        }
        ExchangeExceptions.throwInvalidAttributeValueException("responseType");
        return -1;
    }

    public void release() {
        event = null;
        message = null;
        notify = true;
        responseType = null;
        filter = new AppointmentFilterInfo();
        super.release();
    }
}
