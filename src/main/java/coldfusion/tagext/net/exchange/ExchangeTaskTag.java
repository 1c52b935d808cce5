/*
 * Runs one task action against the mail server, with the action checked in doStartTag and carried
 * out in doEndTag. Between the two calls, addFilter builds up filter through the FILTERS table.
 * The attachment actions go to helpers inherited from ExchangeTag, and every other action goes to
 * run. run uses dav() to get, create, modify or delete tasks, closes the connection, and only then
 * stores the result in the page. release clears task and filter so a reused instance starts empty.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * cfexchangetask: get (the tasks its cfexchangefilter children match, as a query), create and
 * modify (from the task struct; create puts the new uid in result), delete, getAttachments and
 * deleteAttachments.
 */
public class ExchangeTaskTag extends ExchangeTag implements ExchangeFilterable {

    /** Task keys and the task properties they set. */
    static final String[][] TASK = {
        {"Subject", "subject"}, {"Message", "message"}, {"HtmlMessage", "htmlMessage"}, {"Status", "status"},
        {"Priority", "priority"}, {"PercentCompleted", "percentComplete"}, {"StartDate", "startDate"},
        {"DueDate", "dueDate"}, {"ReminderDate", "reminderDate"}, {"DateCompleted", "dateCompleted"},
        {"ActualWork", "actualWork"}, {"TotalWork", "totalWork"}, {"BillingInfo", "billingInfo"},
        {"Companies", "companies"}, {"Mileage", "mileage"}, {"Categories", "categories"}, {"Attachments", null}};

    /** Filter keys: {key, property of value, of from, of to}. */
    static final String[][] FILTERS = {
        {"Subject", "subject"}, {"Message", "message"}, {"Status", "status"}, {"Priority", "priority"},
        {"PercentCompleted", "percentComplete"}, {"ActualWork", "actualWork"}, {"TotalWork", "totalWork"},
        {"BillingInfo", "billingInfo"}, {"Companies", "companies"}, {"Mileage", "mileage"},
        {"Categories", "categories"}, {"UID", "id"}, {"MaxRows", "maxRows"},
        {"StartDate", null, "fromStartDate", "toStartDate"}, {"DueDate", null, "fromDueDate", "toDueDate"},
        {"ReminderDate", null, "fromReminderDate", "toReminderDate"},
        {"DateCompleted", null, "fromDateCompleted", "toDateCompleted"}};

    /**
     * Query column names and the task property each one reads; toQuery uses it for get.
     */
    static final String[][] COLUMNS = {
        {"UID", "id"}, {"SUBJECT", "subject"}, {"MESSAGE", "message"}, {"HTMLMESSAGE", "htmlMessage"},
        {"STATUS", "status"}, {"PRIORITY", "priority"}, {"PERCENTCOMPLETED", "percentComplete"},
        {"STARTDATE", "startDate"}, {"DUEDATE", "dueDate"}, {"REMINDERDATE", "reminderDate"},
        {"DATECOMPLETED", "dateCompleted"}, {"ACTUALWORK", "actualWork"}, {"TOTALWORK", "totalWork"},
        {"BILLINGINFO", "billingInfo"}, {"COMPANIES", "companies"}, {"MILEAGE", "mileage"},
        {"HASATTACHMENT", "hasAttachment"}, {"CATEGORIES", "categories"}};

    /** The item kind of the attachment actions (TASK above names the task keys). */
    private static final int TASK_ITEMS = ExchangeTag.TASK;

    /**
     * The task struct; doStartTag requires it for create and modify.
     */
    private Map task;
    /**
     * Holds the criteria of every addFilter call until run passes it to getTasks for get.
     */
    private TaskFilterInfo filter = new TaskFilterInfo();

    public void setTask(Map task) {
        this.task = task;
    }

    protected String[] validActions() {
        return new String[] {"get", "create", "modify", "delete", "getAttachments", "deleteAttachments"};
    }

    /**
     * Sets filter from the FILTERS row for the attribute; rows without a second element set the
     * from and to properties instead.
     */
    public void addFilter(String attribName, HashMap values) {
        applyFilter(filter, attribName, values, FILTERS, "cfexchangetask");
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // Checked at the start so a missing task fails before the body runs.
        if ((action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) && task == null) {
            throw new RequiredAttributesException(getTagPublicName(), "task");
        }
        // The body is included so the filters it holds are applied before doEndTag.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        onTagStart();
        try {
            if (action.equalsIgnoreCase("getAttachments")) {
                getAttachments(TASK_ITEMS);
            } else if (action.equalsIgnoreCase("deleteAttachments")) {
                deleteAttachments(TASK_ITEMS);
            } else {
                run();
            }
        } finally {
            // Runs even when the action throws, so task and filter never carry over to the next
            // use.
            release();
            onTagEnd();
        }
        return EVAL_PAGE;
    }

    private void run() {
        ArrayList found = null;
        ExchangeTask t = null;
        // Checked before the try, so no connection is made for a get with no name to hold its
        // query.
        if (action.equalsIgnoreCase("get") && name == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        try {
            if (action.equalsIgnoreCase("get")) {
                found = dav().getTasks(filter);
            } else if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) {
                t = new ExchangeTask();
                // Copies the struct's keys onto t through the TASK table, whose Attachments row
                // has no property; the attachments are read just below.
                applyStruct(t, task, TASK, "cfexchangetask", "task");
                // files[0] holds the file names and files[1] the second argument that create and
                // modify take.
                Object[][] files = readAttachments(getAttribute(task, "Attachments"));
                if (action.equalsIgnoreCase("create")) {
                    dav().createTask(t, (String[]) files[0], files[1]);
                } else {
                    // Takes the id of the task to change from the first uid given.
                    t.setId(uids()[0]);
                    dav().modifyTask(t, (String[]) files[0], files[1]);
                }
            } else {
                // Only delete can reach this branch, because the attachment actions go elsewhere
                // in doEndTag.
                dav().deleteTasks(uids());
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; any other Throwable becomes an operation
            // error naming the action.
            throw e;
        } catch (Throwable e) {
            ExchangeExceptions.throwExchangeOperationException(action, e);
        } finally {
            // Closes the connection whether the action succeeded or failed.
            closeExchangeConnection();
        }
        // found is only null here if the get threw, and then this line is not reached.
        if (action.equalsIgnoreCase("get")) {
            pageContext.setAttribute(name, toQuery(found, COLUMNS));
        } else if (t != null && result != null && action.equalsIgnoreCase("create")) {
            pageContext.setAttribute(result, t.getId());
        }
    }

    public void release() {
        task = null;
        filter = new TaskFilterInfo();
        super.release();
    }
}
