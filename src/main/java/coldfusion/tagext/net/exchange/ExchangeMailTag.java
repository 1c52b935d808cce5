/*
 * Runs the cfexchangemail tag for mail items. Filter children fill a MessageFilterInfo through
 * addFilter while the body runs. doEndTag then sends the two attachment actions to the shared base
 * code and all other actions to run(). run() checks the attributes each action needs, calls the
 * WebDAV connection and closes any connection the tag opened. For get and getMeetingInfo it then
 * turns the returned beans into a query under the name attribute. release, called in a finally
 * block after every run, clears the mail attributes and starts a fresh filter.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * cfexchangemail: get (the mail its cfexchangefilter children match, as a query), delete, set
 * (the read flag, importance or sensitivity of the mail uid), move (the matching mail to
 * destinationFolder), getMeetingInfo (the meeting a meeting mail is about), getAttachments and
 * deleteAttachments. The folder attribute names the folder, the inbox by default.
 */
public class ExchangeMailTag extends ExchangeTag implements ExchangeFilterable {

    /** Keys of the message struct of action="set". */
    static final String[][] MESSAGE = {
        {"IsRead", "read"}, {"Importance", "importance"}, {"Sensitivity", "sensitivity"}, {"Categories", "categories"}};

    /** Filter keys: {key, property of value, of from, of to}. */
    static final String[][] FILTERS = {
        {"Subject", "subject"}, {"Message", "message"}, {"FromID", "fromId"}, {"ToID", "toId"}, {"CC", "cc"},
        {"BCC", "bcc"}, {"Folder", "folder"}, {"Importance", "importance"}, {"Sensitivity", "sensitivity"},
        {"HasAttachment", "hasAttachment"}, {"IsRead", "read"}, {"UID", "id"}, {"MaxRows", "maxRows"},
        {"TimeReceived", null, "fromTimeReceived", "toTimeReceived"},
        {"TimeSent", null, "fromTimeSent", "toTimeSent"}};

    /**
     * Query columns for action="get": each row is {column name, bean property}, read through the
     * matching get or is method of each ExchangeMessage.
     */
    static final String[][] COLUMNS = {
        {"UID", "id"}, {"SUBJECT", "subject"}, {"FROMID", "fromId"}, {"TOID", "toId"}, {"CC", "cc"},
        {"BCC", "bcc"}, {"MESSAGE", "message"}, {"HTMLMESSAGE", "htmlMessage"}, {"TIMESENT", "timeSent"},
        {"TIMERECEIVED", "timeReceived"}, {"ISREAD", "read"}, {"HASATTACHMENT", "hasAttachment"},
        {"IMPORTANCE", "importance"}, {"SENSITIVITY", "sensitivity"}, {"FOLDERID", "folder"},
        {"MEETINGUID", "meetingUID"}, {"CATEGORIES", "categories"}};

    /**
     * Query columns for action="getMeetingInfo", read the same way from the beans the meeting
     * lookup returns.
     */
    static final String[][] MEETING_COLUMNS = {
        {"MEETINGUID", "meetingUID"}, {"UID", "id"}, {"SUBJECT", "subject"}, {"ORGANIZER", "organizer"},
        {"LOCATION", "location"}, {"STARTTIME", "startTime"}, {"ENDTIME", "endTime"},
        {"REQUIREDATTENDEES", "requiredAttendees"}, {"OPTIONALATTENDEES", "optionalAttendees"},
        {"MESSAGE", "message"}};

    private Map message;
    private String destinationFolder;
    private String meetingUID;
    private String mailUID;
    /**
     * Filled by addFilter from the cfexchangefilter children during the body, read by get and
     * move, and replaced in release so filters never carry over to a later use.
     */
    private MessageFilterInfo filter = new MessageFilterInfo();

    public void setMessage(Map message) {
        this.message = message;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }

    public void setMailUID(String mailUID) {
        this.mailUID = mailUID;
    }

    /**
     * Overrides the base list; doStartTag matches the action against these without regard to case.
     */
    protected String[] validActions() {
        return new String[] {"get", "delete", "set", "move", "getMeetingInfo", "getAttachments", "deleteAttachments"};
    }

    /**
     * Rejects an unknown filter name or an empty filter at once, while the child tag runs.
     */
    public void addFilter(String attribName, HashMap values) {
        applyFilter(filter, attribName, values, FILTERS, "cfexchangemail");
    }

    public int doEndTag() throws JspException {
        // onTagStart and onTagEnd bracket all the work, including the attachment actions.
        onTagStart();
        try {
            if (action.equalsIgnoreCase("getAttachments")) {
                getAttachments(MAIL);
            } else if (action.equalsIgnoreCase("deleteAttachments")) {
                deleteAttachments(MAIL);
            } else {
                run();
            }
        } finally {
            // Runs on success and failure alike, so the filter, the attributes and any own
            // connection never outlive this use of the tag.
            release();
            onTagEnd();
        }
        return EVAL_PAGE;
    }

    private void run() {
        boolean query = action.equalsIgnoreCase("get") || action.equalsIgnoreCase("getMeetingInfo");
        // Checks every required attribute before any connection is opened, so a missing name,
        // message, destinationFolder or meetingUID fails without contacting the server.
        if (query && name == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        if (action.equalsIgnoreCase("set") && message == null) {
            throw new RequiredAttributesException(getTagPublicName(), "message");
        }
        if (action.equalsIgnoreCase("move") && destinationFolder == null) {
            throw new RequiredAttributesException(getTagPublicName(), "destinationFolder");
        }
        if (action.equalsIgnoreCase("getMeetingInfo") && meetingUID == null) {
            throw new RequiredAttributesException(getTagPublicName(), "meetingUID");
        }
        // The folder attribute becomes the filter's folder only when no Folder filter was given; a
        // Folder cfexchangefilter wins over the attribute.
        if (folder != null && filter.getFolder() == null) {
            filter.setFolder(folder);
        }
        ArrayList found = null;
        try {
            if (action.equalsIgnoreCase("get")) {
                found = dav().getMessages(filter);
            } else if (action.equalsIgnoreCase("getMeetingInfo")) {
                found = dav().getMessageMeetingInfo(meetingUID, mailUID);
            } else if (action.equalsIgnoreCase("delete")) {
                // delete works on the uid list and the folder attribute, not on the filter; move
                // uses the filter and ignores uid.
                dav().deleteMessages(uids(), folder);
            } else if (action.equalsIgnoreCase("move")) {
                dav().moveMessages(filter, destinationFolder);
            } else {
                // action="set": one modify call per uid. Given uid="A,B" and message {IsRead:
                // true}, two ExchangeMessage beans get read=true, ids A and B and the folder
                // attribute.
                String[] ids = uids();
                for (int i = 0; i < ids.length; i++) {
                    ExchangeMessage msg = new ExchangeMessage();
                    // Applied again for each uid, so an invalid struct key fails on the first one,
                    // before any modify call.
                    applyStruct(msg, message, MESSAGE, "cfexchangemail", "message");
                    msg.setId(ids[i]);
                    msg.setFolder(folder);
                    dav().modifyMessage(msg);
                }
            }
        } catch (RuntimeException e) {
            // Tag errors and other runtime exceptions pass through untouched; only checked
            // failures are wrapped with the action name.
            throw e;
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(action, t);
        } finally {
            // The own connection is closed before the query is built; the found beans are already
            // in memory.
            closeExchangeConnection();
        }
        if (query) {
            // Stored in page scope under the name attribute; found is null only if the call
            // failed, and then this line is never reached.
            pageContext.setAttribute(name, toQuery(found, action.equalsIgnoreCase("get") ? COLUMNS : MEETING_COLUMNS));
        }
    }

    public void release() {
        message = null;
        destinationFolder = null;
        meetingUID = null;
        mailUID = null;
        // A new empty filter rather than null, because addFilter and run use it without a null
        // check.
        filter = new MessageFilterInfo();
        super.release();
    }
}
