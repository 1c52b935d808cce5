/*
 * Reads, creates, updates and deletes Exchange task items over WebDAV for one connection. getTasks
 * turns a TaskFilterInfo into an Exchange SQL query, sends it as a SEARCH request and builds an
 * ExchangeTask from each response through createTaskObj, whose branches match the column aliases
 * of the select list. Writes go first through setTaskCompleteStatus, which reconciles status,
 * percent and completion date and returns the properties to strip, then through saveTask, which
 * sends one PROPPATCH and reads back the uid. modifyTask, deleteTasks, getTask and the attachment
 * methods find items by uid through getTasks and then act on each task's href.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.SearchMethod;
import org.w3c.dom.NodeList;

/**
 * This class handles all the task processing tasks like create, modify and delete.
 */
public class TaskManager extends WebDAVFolderManager {

    /**
     * PROPPATCH method class shared by all instances. saveTask loads it through loadClass on its
     * first call and reuses the cached value after that.
     */
    static Class propPatchMethodClass;

    /**
     * Folder URLs, the HTTP client, the login info and the connection's decimal separator all come
     * from the WebDAVFolderManager base built from this connection.
     */
    TaskManager(WebDAVConnection con) {
        super(con);
    }

    /**
     * Returns the tasks in the task folder that match every condition set on filterInfo. A null
     * filterInfo sends the query with no where clause and no row limit, so the whole folder is
     * returned. A reply status outside 200..300 throws WebDAVExceptions with code 2.
     */
    public ArrayList getTasks(TaskFilterInfo filterInfo) throws Throwable {
        // Select list of server property names, each renamed with "as". createTaskObj dispatches
        // on these aliases through the property's local name, so a renamed alias needs a matching
        // branch there or that value is silently dropped.
        String fields = "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8101\" " +
                      "as Status,\"http://schemas.microsoft.com/exchange/mileage\" as Milage," +
                      "\"http://schemas.microsoft.com/mapi/companies\" as Companies, " +
                      "\"http://schemas.microsoft.com/mapi/billing\" as Billing, " +
                      "\"DAV:href\" as href," +
                      "\"DAV:uid\" as uid," +
                      "\"urn:schemas:httpmail:datereceived\" as receiptTime," +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8102\" " +
                      "as PercentComplete, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8103\" " +
                      "as TeamTask, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8105\" " +
                      "as DueDate, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8110\" " +
                      "as ActualWork, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8111\" " +
                      "as TotalWork, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x811c\" " +
                      "as TaskComplete, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x811f\" " +
                      "as TaskOwner, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8126\" " +
                      "as IsRecurring, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x8502\" " +
                      "as ReminderTime, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x8503\" " +
                      "as ReminderSet, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x851C\" " +
                      "as ReminderOverride, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x851E\" " +
                      "as ReminderPlaySound, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x851F\" " +
                      "as ReminderSoundFile, " +
                      "\"urn:schemas:mailheader:to\" as to, " +
                      "\"http://schemas.microsoft.com/exchange/x-priority-long\" as priority, " +
                      "\"urn:schemas:httpmail:subject\" as subject, " +
                      "\"urn:schemas:httpmail:textdescription\" as message, " +
                      "\"urn:schemas:httpmail:htmldescription\" as htmldescription, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8104\" " +
                      "as StartDate, " +
                      "\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x810f\" " +
                      "as DateCompleted, " +
                      "\"http://schemas.microsoft.com/exchange/keywords-utf8\" as categories," +
                      "\"urn:schemas:httpmail:hasattachment\" as hasattachment ";

        // The FROM target is the task folder URL in double quotes, built by getTaskURL. The
        // request itself is also sent to that same folder further down.
        String sql = "select " + fields + " from " + getTaskURL() +" ";

        // Each filter field that is set adds one condition string here. All of them are joined
        // with AND at the end, so a task must satisfy every condition to match.
        ArrayList conditions = new ArrayList();
        String tmpStr = null;
        String[] filterUids = null;

        if(filterInfo != null) {
            if(filterInfo.getFromDateCompleted() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getFromDateCompleted());
                // The operators are written as the entities &gt; and &lt; because the whole SQL
                // string is placed inside the XML body of the search request, where a bare '<'
                // would break the XML. The same applies to every range condition below.
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x810f\" &gt;= '" + tmpStr + "' ");
            }

            // The upper bound is inclusive, so a From and To pair on the same field gives a closed
            // range.
            if(filterInfo.getToDateCompleted() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getToDateCompleted());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x810f\" &lt;= '" + tmpStr + "' ");
            }

            if(filterInfo.getFromDueDate() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getFromDueDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8105\" &gt;= '" + tmpStr + "' ");
            }

            if(filterInfo.getToDueDate() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getToDueDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8105\" &lt;= '" + tmpStr + "' ");
            }

            // Goes true when either reminder bound is set, so a reminder range only matches items
            // whose reminder flag is also true.
            boolean isReminderSet = false;
            if(filterInfo.getFromReminderDate() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getFromReminderDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x8502\" &gt;= '" + tmpStr + "' ");
                isReminderSet = true;
            }

            if(filterInfo.getToReminderDate() != null) { // convert to exchange
                tmpStr = Utils.localToExchangeDate(filterInfo.getToReminderDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x8502\" &lt;= '" + tmpStr + "' ");
                isReminderSet = true;
            }

            // if reminderDates set, then reminderset must be true
            if(isReminderSet) {
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/0x8503\" = CAST(\"true\" as 'boolean')");
            }

            if(filterInfo.getFromStartDate() != null) { // convert to exchange
                // Start dates use the long date format and an explicit dateTime CAST. The other
                // date filters compare the shorter localToExchangeDate string directly.
                tmpStr = Utils.localToLongExchangeDate(filterInfo.getFromStartDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8104\" &gt;= CAST(\"" + tmpStr + "\" as 'dateTime')");
            }

            if(filterInfo.getToStartDate() != null) { // convert to exchange
                tmpStr = Utils.localToLongExchangeDate(filterInfo.getToStartDate());
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8104\" &lt;= CAST(\"" + tmpStr + "\" as 'dateTime')");
            }

            // Numeric filters are exact matches, not ranges. The value is cast to int on the
            // server side.
            if(filterInfo.getActualWork() != null) {
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8110\" = CAST(\"" + filterInfo.getActualWork() + "\" as 'int')");
            }

            if(filterInfo.getBillingInfo() != null ) {
                // Text filters are substring matches: the value goes between % wildcards after
                // encodeSqlString doubles its quotes and XML-encodes it.
                conditions.add("\"http://schemas.microsoft.com/mapi/billing\" LIKE '%" + encodeSqlString(filterInfo.getBillingInfo()) + "%'");   // to:contains (string)
            }

            if(filterInfo.getCompanies() != null) {
                conditions.add("\"http://schemas.microsoft.com/mapi/companies\" LIKE '%" + encodeSqlString(filterInfo.getCompanies()) + "%'");   // to:contains (string)
            }

            if(filterInfo.getMileage() != null) {
                conditions.add("\"http://schemas.microsoft.com/exchange/mileage\" LIKE '%" + encodeSqlString(filterInfo.getMileage()) + "%'");   // to:contains (string)
            }

            if(filterInfo.getPercentComplete() != null) {
                // The filter takes a 0–100 percent, and the server field holds a fraction. For
                // example, 50 becomes "0.5" compared as a float.
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8102\" = CAST(\"" + filterInfo.getPercentComplete().floatValue() / 100 + "\" as 'float')");   // percentage  (float:percent)
            }

            if(filterInfo.getStatus() != null) {
                // The status filter is a string converted to the server's integer code by
                // ExchangeTask.statusStringToInt before the comparison.
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8101\" = CAST(\"" + ExchangeTask.statusStringToInt(filterInfo.getStatus()) + "\" as 'int')");   // status select
            }

            if(filterInfo.getTotalWork() != null) {
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8111\" = CAST(\"" + filterInfo.getTotalWork() + "\" as 'int')");   // total work   (int)
            }

            if(filterInfo.getTeamTask() != null ) {
                conditions.add("\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8103\" LIKE '%" + encodeSqlString(filterInfo.getTeamTask()) + "%'");   // to:contains (string)
            }

            // The Id filter can hold several uids. They are ORed inside one parenthesised group,
            // so ids "a" and "b" give ("DAV:uid" = 'a' OR "DAV:uid" = 'b'). filterUids is kept for
            // the exact re-check on the results.
            if((tmpStr = filterInfo.getId()) != null) {
                filterUids = Utils.splitString(tmpStr);
                String tmpCondition = "(";

                for(int i=0;i<filterUids.length;i++) {
                    if(i != 0) {
                        tmpCondition += " OR ";
                    }

                    tmpCondition += "\"DAV:uid\" = '" + encodeSqlString(filterUids[i]) + "'";
                }
                tmpCondition = tmpCondition + ")";

                conditions.add(tmpCondition);
            }

            if(filterInfo.getSubject() != null) {
                conditions.add("\"urn:schemas:httpmail:subject\" LIKE '%" + encodeSqlString(filterInfo.getSubject()) + "%'");   // to:contains (string)
            }

            if(filterInfo.getMessage() != null) {
                conditions.add("\"urn:schemas:httpmail:textdescription\" LIKE '%" + encodeSqlString(filterInfo.getMessage()) + "%'");   // to:contains (string)
            }

            // Priority is appended as it is, with no quotes or CAST.
            if(filterInfo.getPriority() != null) {
                conditions.add("\"http://schemas.microsoft.com/exchange/x-priority-long\" = " + filterInfo.getPriority());
            }

            // Categories
            if((tmpStr = filterInfo.getCategories())  != null) {
                String[] filterCats = null;
                filterCats = Utils.splitString(tmpStr);
                String tmpCondition = "(";

                for (int i = 0; i < filterCats.length; i++) {
                    if (i != 0) {
                        tmpCondition += " AND ";
                    }

                    tmpCondition += "\"http://schemas.microsoft.com/exchange/keywords-utf8\" LIKE '%" + encodeSqlString(filterCats[i]) + "%'";
                }
                tmpCondition = tmpCondition + ")";

                conditions.add(tmpCondition);
            }


            // Joins the collected conditions with AND after a single where. With no conditions,
            // the SQL has no where clause and a non-null filter behaves like a null one.
            if(conditions.size() > 0) {
                String whereSql = "";
                for(int i=0;i<conditions.size();i++) {
                    if(i != 0) {
                        whereSql += " AND ";
                    }

                    whereSql += conditions.get(i).toString() + " ";
                }

                sql += " where " + whereSql;
            }
        }

        // The SQL is sent as the text of a DAV searchrequest XML body. This is why operators and
        // string values were XML-encoded above.
        String xmlSql = "<?xml version=\"1.0\"?><d:searchrequest xmlns:d=\"DAV:\"><d:sql> " + sql + "</d:sql> " +
                            "</d:searchrequest> ";


        String searchPath = getTaskFolderUrl();
        SearchMethod method = new SearchMethod(searchPath, xmlSql);
        // Depth 1 limits the search to the items directly inside the task folder.
        method.setRequestHeader(new Header("Depth", "1"));
        method.setRequestHeader(new Header("Translate","f"));

        // maxRows of -1 means no limit. Otherwise the Range header asks for rows 0 through
        // maxRows-1; for example, maxRows 10 sends "rows=0-9".
        if(filterInfo != null && filterInfo.getMaxRows() != -1) {
            method.setRequestHeader(new Header("Range", "rows=0-" + (filterInfo.getMaxRows() - 1)));
        }

        HttpClient client = getHttpClient();

        int code = client.executeMethod(method);

        // Any status from 200 to 300 inclusive counts as success. Anything else throws code 2
        // before the responses are read.
        if ((code < 200) || (code > 300)) {
            throw new WebDAVExceptions(2, code, null, "Error getting tasks");
        } else {
            Enumeration enm = method.getResponses();
            ArrayList tasks = new ArrayList();

            while(enm.hasMoreElements()) {
                Object obj = enm.nextElement();

                ResponseEntity entity = (ResponseEntity)obj;
                // Each response entity becomes one task. Its properties are matched by the select
                // aliases inside createTaskObj.
                ExchangeTask task = createTaskObj(entity);

                if(task == null) {
                    continue;
                }

                // do the uid comparison
                boolean uidFound = false;
                // When uids were given, a task is kept only if its id equals one of them exactly.
                // The server-side LIKE-free equality ran on encoded strings, and this check runs
                // on the raw ones. A task with no id is dropped whenever a uid filter is present.
                if(filterUids != null) {
                    for(int i=0;i<filterUids.length;i++) {
                        if(filterUids[i].equals(task.getId())) {
                            uidFound = true;
                            break;
                        }
                    }
                } else {
                    uidFound = true;
                }

                if(uidFound == true) {
                    tasks.add(task);
                }
            }

            return tasks;
        }
    }

    /**
     * Builds one ExchangeTask from a search response by switching on each property's local name,
     * the aliases chosen in getTasks. Null or empty values are skipped, so their setters are never
     * called and those fields keep whatever a new ExchangeTask holds. Some names are compared
     * exactly and some ignoring case.
     */
    private ExchangeTask createTaskObj(ResponseEntity entity) {
        ExchangeTask task = new ExchangeTask();

        Enumeration propertyEnum = entity.getProperties();
        while(propertyEnum.hasMoreElements()) {
            BaseProperty prop = (BaseProperty)propertyEnum.nextElement();
            String propName = prop.getLocalName();
            String propValue = prop.getPropertyAsString();

            if(propValue == null || propValue.length() == 0) {
                continue;
            }

            if(propName.equals("Status")) {    // Status
                // The server stores status as an integer string, which statusIntToString maps back
                // to the string form used by the filter and by modifyTask.
                task.setStatus(ExchangeTask.statusIntToString(propValue));
            } else if (propName.equals("StartDate")) {   // StartDate // tk:0x8104
                task.setStartDate(Utils.exchangeToLocalDate(propValue));
            } else if (propName.equals("DueDate")) {  // DueDate // tk:0x8105
                task.setDueDate(Utils.exchangeToLocalDate(propValue));
            } else if (propName.equals("ReminderTime")) {  // ReminderTime
                task.setReminderDate(Utils.exchangeToLocalDate(propValue));
            } else if(propName.equals("DateCompleted")) {  // DateCompleted
                task.setDateCompleted(Utils.exchangeToLocalDate(propValue));
            } else if(propName.equals("Milage")) {  // Milage
                task.setMileage(propValue);
            } else if(propName.equals("receiptTime")) {  // TimeReceived
                task.setTimeReceived(Utils.exchangeToLocalDate(propValue));
            } else if(propName.equals("Companies")) {  // Companies
                // Companies is multi-valued, so the values are read from the child elements of the
                // property element rather than from propValue. Their text is joined with commas,
                // matching the comma-separated form that createCompaniesXML splits when saving.
                NodeList nodeList = prop.getElement().getChildNodes();
                if(nodeList.getLength() != 0) {
                    String companies = "";
                    for(int i=0;i<nodeList.getLength();i++) {
                        if(nodeList.item(i).getFirstChild() != null) {
                            if(i != 0) {
                                companies += ",";
                            }
                            companies += nodeList.item(i).getFirstChild().getNodeValue();
                        }
                    }
                    task.setCompanies(companies);
                }
            } else if(propName.equals("Billing")) {  // Billing
                task.setBillingInfo(propValue);
            } else if(propName.equals("PercentComplete")) {  // PercentComplete
                // The server holds a fraction. The separator is first normalised to '.', so a
                // server using ',' turns "0,25" into "0.25", and the result is scaled to a
                // percent: 0.25 becomes 25. A value that still isn't numeric makes parseFloat
                // throw out of getTasks.
                float percentComplete = 0;

                    // set proper decimal point symbol
                    char deciSeparator = connection.getExchangeServerDecimalSeperator();
                    if(deciSeparator != '.')
                        propValue = propValue.replace(deciSeparator, '.');

                    percentComplete = Float.parseFloat(propValue);
                    percentComplete = percentComplete * 100;

                task.setPercentComplete(percentComplete);
            } else if(propName.equals("categories")) {  // Categories
                // Multi-valued like Companies: child element text is joined with commas into the
                // one categories string.
                NodeList nodeList = prop.getElement().getChildNodes();
                if(nodeList.getLength() != 0) {
                    String categories = "";
                    for(int i=0;i<nodeList.getLength();i++) {
                        if(nodeList.item(i).getFirstChild() != null) {
                            if(i != 0) {
                                categories += ",";
                            }
                            categories += nodeList.item(i).getFirstChild().getNodeValue();
                        }
                    }
                    task.setCategories(categories);
                }

            } else if(propName.equals("TeamTask")) {  // TeamTask
                task.setTeamTask(propValue);
            } else if(propName.equalsIgnoreCase("ActualWork")) {  // ActualWork as integer
                // ActualWork, TotalWork and priority are parsed with Integer.parseInt, so a
                // non-integer value throws NumberFormatException out of getTasks.
                task.setActualWork(Integer.parseInt(propValue));
            } else if(propName.equalsIgnoreCase("TotalWork")) {  // TotalWork as integer
                task.setTotalWork(Integer.parseInt(propValue));
            } else if(propName.equalsIgnoreCase("TaskComplete")) {  // TaskComplete as boolean
                task.setTaskComplete(Boolean.valueOf(propValue));
            } else if(propName.equalsIgnoreCase("IsRecurring")) {  // IsRecurring as boolean
                task.setIsRecurring(Boolean.valueOf(propValue));
            } else if(propName.equalsIgnoreCase("ReminderSet")) { // reminder as boolean
                task.setIsReminderSet(Boolean.valueOf(propValue));
            } else if(propName.equalsIgnoreCase("uid")) { // uid as string
                task.setId(propValue);
            } else if(propName.equalsIgnoreCase("href")) { // href as string
                task.setHref(propValue);
            } else if(propName.equalsIgnoreCase("subject")) { // subject as string
                task.setSubject(propValue);
            } else if(propName.equalsIgnoreCase("message")) { // message as string
                task.setMessage(propValue);
            } else if(propName.equalsIgnoreCase("htmldescription")) { // htmlmessage as string
                task.setHtmlMessage(propValue);
            } else if(propName.equalsIgnoreCase("priority")) { // priority as integer
                task.setPriority(Integer.parseInt(propValue));
            } else if(propName.equals("hasattachment")) {
                // hasattachment is parsed as an integer. Only 1 gives true, and any other integer
                // gives false.
                task.setHasAttachment((Integer.parseInt(propValue) == 1 ? true : false));
            } else if(propName.equals("categories")) {

                    NodeList nodeList = prop.getElement().getChildNodes();
                    if(nodeList.getLength() != 0) {
                        String categories = "";
                        for(int i=0;i<nodeList.getLength();i++) {
                            if(nodeList.item(i).getFirstChild() != null) {
                                if(i != 0) {
                                    categories += ",";
                                }
                                categories += nodeList.item(i).getFirstChild().getNodeValue();
                            }
                        }
                        task.setCategories(categories);
                    }
            }
        }
        return task;
    }

    /**
     * Quotes the task folder URL so it can stand as the FROM target of the search SQL.
     */
    private String getTaskURL() {
        return "\"" + getTaskFolderUrl() + "\"";
    }

    // quotes a string literal for the search SQL and encodes it for the XML request body
    private String encodeSqlString(String value) {
        // Doubling single quotes keeps a value inside its SQL string literal; for example, O'Brien
        // becomes O''Brien. The XML encoding comes second, so the result can sit in the
        // searchrequest body.
        return encodeXMLContent(value.replace("'", "''"));
    }


    /**
     * Makes status, percent complete and completion date agree before a save, writing the results
     * back into task. It returns prefixed property names (tk1:/tk2:) for saveTask to put in its
     * remove section; those prefixes must stay declared in saveTask's namespace list. A status
     * string is turned into its integer code, and -1 means no status was given.
     */
    private ArrayList setTaskCompleteStatus(ExchangeTask task) {
        int status = -1;
        float percentComplete = -1f;
        Date dateCompleted = task.getDateCompleted();

        ArrayList propertiesToRemove = new ArrayList();
        String tmpStr = null;

        if((tmpStr = task.getStatus()) != null) {
            status = ExchangeTask.statusStringToInt(tmpStr);
        }

        // Status code 2 forces percent to 100 and stamps the current time as the completion date
        // if none was given.
        if(status == 2) {
            percentComplete = 100;
            task.setPercentComplete(100f);
            if(dateCompleted == null) {
                dateCompleted = Calendar.getInstance().getTime();
            }
        } else if((status == -1) || (status == 0)) {
            // With no status given, or Not Started, the percent decides. A value of 100 or more marks the task
            // complete and is clamped to 100, e.g. 120 becomes 100. Below 100, the completion date
            // is cleared and also removed on the server.
            if(task.getPercentComplete() != null) {
                percentComplete = task.getPercentComplete().floatValue();
                if(percentComplete >= 100) {
                    status = 2;
                    if(dateCompleted == null) {
                        dateCompleted = Calendar.getInstance().getTime();
                    }
                    percentComplete = 100;
                } else {
                    propertiesToRemove.add("tk2:datecompleted");
                    dateCompleted = null;

                    // Here a 0 status with some progress moves to code 1. For example, status 0
                    // with percent 40 becomes status 1, and the completion date is removed.
                    if(((status == 0) && (percentComplete > 0)) || (status == 2)) {
                        status = 1;
                    }
                }
            } else if(dateCompleted != null) {
                status = 2;
                percentComplete = 100;
            }
        } else {
            // Any other status means the task is not finished. The completion date is removed on
            // the server and cleared locally, and a percent of exactly 100 is reset to 0, while
            // other percents are left as given.
            propertiesToRemove.add("tk2:datecompleted");
            if((task.getPercentComplete() != null) && (task.getPercentComplete().floatValue() == 100)) {    // 0%
                percentComplete = 0;
            }

            dateCompleted = null;
        }

        // The -1 sentinels mark values this method did not decide, so those fields of task are
        // left untouched.
        if(percentComplete != -1) {
            task.setPercentComplete(percentComplete);
        }

        if(status != -1) {
            task.setStatus(ExchangeTask.statusIntToString(String.valueOf(status)));
        }

        task.setDateCompleted(dateCompleted);

        // Once a task has a completion date, its reminder is cleared locally. Removals are also
        // queued for the two reminder properties that getTasks selects as ReminderTime and
        // ReminderSet.
        if(dateCompleted != null) {
            task.setReminderDate(null);

            propertiesToRemove.add("tk1:0x8502");
            propertiesToRemove.add("tk1:0x8503");
        }

        return propertiesToRemove;
    }

    /**
     * Writes every property of task to task.getHref() in one PROPPATCH. Its set section always
     * carries the task content class and message class, and its remove section lists
     * propertiesToBeRemoved. On success it reads the item's DAV uid back into task, so the task
     * needs a valid href before this is called.
     */
    void saveTask(ExchangeTask task, ArrayList propertiesToBeRemoved) throws Throwable {
        // Namespace declarations for the prefixes used in the body. The tk and tk1 prefixes name
        // the same property sets that getTasks queries, and tk2 is only used for the datecompleted
        // property.
        String strXMLNSInfo = "xmlns:g=\"DAV:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\" xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" " +
                        "xmlns:x=\"xml:\" xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" " +
                        "xmlns:mail=\"urn:schemas:httpmail:\" xmlns:tk2=\"http://schemas.microsoft.com/exchange/tasks/\" " +
                        "xmlns:tk1=\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/\" " +
                        "xmlns:tk=\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/\"> ";

        String strNameInfo = "";
        Integer tmpInt = null;
        String tmpStr;

        int status = -1;
        float percentComplete = -1;
        Date dateCompleted = task.getDateCompleted();
        // Unlike setTaskCompleteStatus, a missing status is written as 0 and a missing percent as
        // 0, so status and percent are always sent.
        if((tmpStr = task.getStatus()) != null) {
            status = ExchangeTask.statusStringToInt(tmpStr);
        } else {
            status = 0;
        }

        if(task.getPercentComplete() != null) {
            percentComplete = task.getPercentComplete().floatValue();
        } else {
            percentComplete = 0;
        }

        // The completion date is written to two properties with the same long-format value: the
        // one getTasks reads as DateCompleted and tk2:datecompleted.
        if(dateCompleted != null) {
            strNameInfo += "<tk:0x810f dt:dt=\"dateTime.tz\">" + Utils.localToLongExchangeDate(dateCompleted) + "</tk:0x810f>";
            strNameInfo += "<tk2:datecompleted dt:dt=\"dateTime.tz\">" + Utils.localToLongExchangeDate(dateCompleted) + "</tk2:datecompleted>";
        }

        if(status != -1) {
            strNameInfo += "<tk:0x8101 dt:dt=\"int\">" + status + "</tk:0x8101>";
        }

        // Converts the percent back to the server's fraction with its decimal separator. For
        // example, 25 becomes "0.25", or "0,25" on a server that uses a comma.
        if(percentComplete != -1f) {
            String percentStr = String.valueOf(percentComplete / 100);

            // set proper decimal point symbol
            char deciSeparator = connection.getExchangeServerDecimalSeperator();
            if(deciSeparator != '.')
                percentStr = percentStr.replace('.', deciSeparator);

            strNameInfo += "<tk:0x8102 dt:dt=\"float\">" + percentStr + "</tk:0x8102>";
        }
        // Actual work is always written. A null value is sent as 0, which overwrites any stored
        // value.
        strNameInfo += "<tk:0x8110 dt:dt=\"int\">" + ((tmpInt = task.getActualWork()) == null ? 0 : tmpInt.intValue()) + "</tk:0x8110>";
        if((tmpStr = task.getSubject()) != null) {
            strNameInfo += "<mail:subject>" + encodeXMLContent(tmpStr) + "</mail:subject>";
        }

        // The message is stored as the HTML description. createTaskObj reads the plain text
        // description into message and the HTML one into htmlMessage.
        if((tmpStr = task.getMessage()) != null) {
            strNameInfo += "<mail:htmldescription>" + encodeXMLContent(tmpStr) + "</mail:htmldescription>";
        }

        if((tmpStr = task.getBillingInfo()) != null) {
            strNameInfo += "<mapi:billing>" + encodeXMLContent(tmpStr) + "</mapi:billing>";
        }

        if((tmpStr = task.getCompanies()) != null) {
            // The value is XML-encoded first, then split on commas into one x:v element per
            // company.
            strNameInfo += createCompaniesXML(encodeXMLContent(tmpStr));
        }

        if((tmpStr = task.getMileage()) != null) {
            strNameInfo += "<e:mileage>" + encodeXMLContent(tmpStr) + "</e:mileage>";
        }

        if((tmpStr = task.getTeamTask()) != null) {
            strNameInfo += "<tk:0x8103>" + encodeXMLContent(tmpStr) + "</tk:0x8103>";
        }

        if((tmpStr = task.getCategories()) != null) {
            strNameInfo += createCategoriesXML(encodeXMLContent(tmpStr));
        }

        // Total work is always written, defaulting to 0 like actual work.
        strNameInfo += "<tk:0x8111 dt:dt=\"int\">" + ((tmpInt = task.getTotalWork()) == null ? 0 : tmpInt.intValue()) + "</tk:0x8111>";

        // The due date also goes into mapi:commonend and the start date into mapi:commonstart. A
        // date whose conversion returns null writes neither property.
        if((tmpStr = Utils.localToLongExchangeDate(task.getDueDate())) != null) {
            strNameInfo += "<tk:0x8105 dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</tk:0x8105>";
            strNameInfo += "<mapi:commonend dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</mapi:commonend>";
        }

        // Setting a reminder date also writes the reminder flag as 1. Nothing here writes it as 0;
        // clearing only happens through the remove list.
        if((tmpStr = Utils.localToLongExchangeDate(task.getReminderDate())) != null) {
            strNameInfo += "<tk1:0x8502 dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</tk1:0x8502>";
            strNameInfo += "<tk1:0x8503 dt:dt=\"boolean\">1</tk1:0x8503>";
        }

        if((tmpStr = Utils.localToLongExchangeDate(task.getStartDate())) != null) {
            strNameInfo += "<tk:0x8104 dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</tk:0x8104>";
            strNameInfo += "<mapi:commonstart dt:dt=\"dateTime.tz\">" + encodeXMLContent(tmpStr) + "</mapi:commonstart>";
        }

        if(task.getIsRecurring() != null) {
            strNameInfo += "<tk:0x8126 dt:dt=\"boolean\">" + (task.getIsRecurring().booleanValue() ? "1" : "0") + "</tk:0x8126>";
        }

        if(task.getTaskComplete() != null) {
            strNameInfo += "<tk:0x811c dt:dt=\"boolean\">" + (task.getTaskComplete().booleanValue() ? "1" : "0") + "</tk:0x811c>";
        }

        // Priority is always written and defaults to 1 when unset.
        strNameInfo += "<e:x-priority-long dt:dt=\"int\">" + ((tmpInt = task.getPriority()) == null ? 1 : tmpInt.intValue()) + "</e:x-priority-long>";

        String strSetProperties = "<g:set> <g:prop><g:contentclass>urn:content-classes:task</g:contentclass><e:outlookmessageclass>IPM.Task</e:outlookmessageclass>" + strNameInfo + "</g:prop></g:set>";
        String strRemoveProperties = "<g:remove>";
        // Each queued name becomes an empty element in the remove section.
        for(Iterator it = propertiesToBeRemoved.iterator();it.hasNext();) {
            strRemoveProperties += "<g:prop><" + it.next().toString() + "/></g:prop>";
        }

        strRemoveProperties += "</g:remove>";
        String strBody = "<?xml version=\"1.0\"?><g:propertyupdate " + strXMLNSInfo + strSetProperties + strRemoveProperties + "</g:propertyupdate>";

        // On the first save, the PROPPATCH class is loaded by name and cached in
        // propPatchMethodClass. The same body is used whether the href is new or existing.
        int code = executeWebDAVMethod((propPatchMethodClass == null) ? (propPatchMethodClass = loadClass("org.apache.webdav.lib.methods.PropPatchMethod")) : propPatchMethodClass, getHttpClient(), task.getHref(), strBody, true);

        // Success is any status from 200 to 300 inclusive. Any other status throws code 2.
        if((code < 200) || (code > 300)) {
            throw new WebDAVExceptions(2, code, null,
                                "Error getting Tasks");
        } else {
            // read back the uid of the saved task
            String uid = Utils.findProperty(task.getHref(), "uid", "DAV:", getHttpClient());
            // A save whose uid cannot be read back is reported as failed with code 11, even though
            // the PROPPATCH itself succeeded.
            if(uid != null) {
                task.setId(uid);
            } else {
                throw new WebDAVExceptions(11, null, "Error getting UID of the new task");
            }
        }
    }

    /**
     * Updates an existing task, found by uid, with the values set on task and then optionally adds
     * attachments. A null task or a null id returns without doing anything, and an id with no
     * match throws code 4. The object saved is the stored copy oldTask with the changes merged in,
     * so fields left null on task keep their stored values, assuming setNonNullValues skips nulls
     * as its name says.
     */
    void modifyTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        if((task == null) || (task.getId() == null)) {
            return;
        }

        TaskFilterInfo filter = new TaskFilterInfo();
        filter.setId(task.getId());

        ArrayList taskList = getTasks(filter);
        if((taskList == null) || taskList.size() == 0) {
            throw new WebDAVExceptions(4, null, "UID not found");
        }

        ExchangeTask oldTask = (ExchangeTask)taskList.get(0);

        // This must run before the merge because it adjusts status, percent and completion date on
        // task itself, and those adjusted values are what get merged.
        ArrayList propertiesToRemove = setTaskCompleteStatus(task); // check the proper status of the task and return the properties to be removed. (completed...)
        oldTask.setNonNullValues(task);                             // set the non-null values of the ExchangTask object
        String status = task.getStatus();
        String oldStatus = oldTask.getStatus();
        Float percent = task.getPercentComplete();
        Float oldPercent = oldTask.getPercentComplete();

        // Compares the new status against the stored percent. A status other than Completed on a
        // task stored at 100 percent resets the percent to 0.
        if((status != null) && !status.equalsIgnoreCase("Completed")
                && (oldPercent  != null) && (oldPercent.floatValue() == 100)) {
            oldTask.setPercentComplete(0f);
        }
        else if((percent != null) && (percent.floatValue() < 100) && (oldStatus != null)) {
            if(oldStatus.equalsIgnoreCase("Completed") || (oldStatus.equalsIgnoreCase("Not_Started") && (percent.floatValue() > 0))) {
                oldTask.setStatus("In_Progress");
            }
        }
        // The save uses oldTask's href. Copying it onto task lets the attachment step below use
        // the same href when the caller left it unset.
        if(task.getHref() == null) {
            task.setHref(oldTask.getHref());
        }

        saveTask(oldTask, propertiesToRemove);

        // Attachments are added only when both arrays are given and only after a successful save,
        // because a failed save throws first.
        if((attachedFileNames != null) && (attachedFileContents != null)) {
            AttachmentManager atchMgr = new AttachmentManager(connection);
            atchMgr.createAttachments(task.getHref(), attachedFileNames, attachedFileContents);
        }
    }

     void modifyTask(ExchangeTask task) throws Throwable {
         modifyTask(task, null, null);
     }

    void createTask(ExchangeTask task) throws Throwable {
        createTask(task, null, null);
    }

    // creates a new task at a generated href and saves all its properties
    void createTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        // generate the new uri
        String uri = createURI();
        task.setHref(uri);

        ArrayList propertiesToRemove = setTaskCompleteStatus(task); // check the proper status of the task and return the properties to be removed. (completed...)
        saveTask(task, propertiesToRemove);

        if((attachedFileNames != null) && (attachedFileContents != null)) {
            AttachmentManager atchMgr = new AttachmentManager(connection);
            atchMgr.createAttachments(task.getHref(), attachedFileNames, attachedFileContents);
        }
    }

    /**
     * Builds the href for a new item inside the task folder from the mailbox name and the current
     * time in milliseconds. For example, mailbox "box" at 1000 ms gives
     * <taskFolder>/box_task_1000.eml.
     */
    private String createURI() {
        // to create new task, we require a URI. We build one from the mailbox name and the current time
        String strTaskItem = loginInfo.getMailBoxName() + "_task_" + Calendar.getInstance().getTimeInMillis() + ".eml";
        return (getTaskFolderUrl() + "/" + strTaskItem);
    }

////////////////// handling delete ///////////////////

    void deleteTasks(String[] uids) throws Throwable {
        if(uids == null) {
            return;
        }

        // The uids are joined with commas into the single Id string that getTasks splits with
        // Utils.splitString.
        TaskFilterInfo filterInfo = new TaskFilterInfo();
        String uidFilter = "";
        for(int i=0;i<uids.length;i++) {
            if(i != 0) {
                uidFilter += ",";
            }
            uidFilter += uids[i];
        }
        filterInfo.setId(uidFilter);

        ArrayList tks = getTasks(filterInfo);

        if((tks == null) || (tks.size() == 0)) {
            throw new WebDAVExceptions(4, null, "UID not found");
        }

        // delete them one by one.
        for(Iterator it = tks.iterator();it.hasNext();) {   // deleting attachments too
            ExchangeTask task = (ExchangeTask)it.next();

            // Attachment deletion errors are swallowed so the task itself is still deleted. An
            // error from deleteAtHref is not caught and stops the loop, leaving later tasks in
            // place.
            try {
                AttachmentManager atchMgr = new AttachmentManager(connection);
                atchMgr.deleteAttachmentsFor(task.getHref());
            } catch (Throwable t) {     // just ignore if any errors in deleting attachments
            }
            deleteAtHref(task.getHref());
        }
    }

    /**
     * Returns the first task whose id matches uid exactly, or throws code 4 when there is none.
     */
    ExchangeTask getTask(String uid) throws Throwable {
        TaskFilterInfo filterInfo = new TaskFilterInfo();
        filterInfo.setId(uid);

        ArrayList tasks = getTasks(filterInfo);
        if(tasks.size() == 0) {
            throw new WebDAVExceptions(4, "UID " + uid + " not found");
        }

        return (ExchangeTask)tasks.get(0);
    }

    /**
     * Adds attachments to the item at href. A null href returns without doing anything.
     */
    void addAttachments(String href, String[] fileNames, Object[] contents) throws Throwable {
        if(href == null) {
            return;
        }

        AttachmentManager atchMgr = new AttachmentManager(connection);
        atchMgr.createAttachments(href, fileNames, contents);
    }

    /**
     * Looks the task up by uid, so an unknown uid throws code 4 from getTask, and returns its
     * attachments with or without content. Only a null uid returns null.
     */
    ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
        if(uid == null) {
            return null;
        }

        ExchangeTask task = getTask(uid);

        AttachmentManager atchMgr = new AttachmentManager(connection);
        return atchMgr.getAttachments(task, getContent, null);
    }

    /**
     * Deletes the task's attachments whose file name equals one of fileNames exactly; a null
     * fileNames deletes all of them. Because getAttachments is called with false, only the
     * attachment list is read, not the contents.
     */
    void deleteAttachments(String uid, String[] fileNames) throws Throwable {
        ArrayList atchmts = getAttachments(uid, false);
        if(atchmts == null) {
            return;
        }

        for(Iterator it = atchmts.iterator();it.hasNext();) {
            ExchangeAttachment atch = (ExchangeAttachment)it.next();
            String fileName = atch.getFileName();

            if(fileNames != null) {
                for(int i=0;i<fileNames.length;i++) {
                    if(fileName.equals(fileNames[i])) {
                        deleteAtHref(atch.getHref());
                        break;
                    }
                }
            } else {
                deleteAtHref(atch.getHref());
            }
        }
    }

    /**
     * Turns a comma-separated string into a multi-valued companies element with one x:v per value.
     * StringTokenizer skips empty tokens, so "A,,B" gives two values. A string with no tokens,
     * such as "" or ",", still writes one empty x:v.
     */
    private String createCompaniesXML(String companies) {
        if(companies == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(companies, ",");
        String compXml = "<mapi:companies dt:dt=\"mv.string\">";

        if(tokenizer.countTokens() > 0) {
            while(tokenizer.hasMoreTokens()) {
                compXml += "<x:v>" + tokenizer.nextToken() + "</x:v>";
            }
        } else {
            compXml += "<x:v></x:v>";
        }
        compXml += "</mapi:companies>";

        return compXml;
    }

    /**
     * Same splitting rules as createCompaniesXML, producing the keywords element that getTasks
     * reads back as categories.
     */
    private String createCategoriesXML(String categories) {
        if(categories == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(categories, ",");
        String categoriesXml = "<e:keywords-utf8>";

        if(tokenizer.countTokens() > 0) {
            while(tokenizer.hasMoreTokens()) {
                categoriesXml += "<x:v>" + tokenizer.nextToken() + "</x:v>";
            }
        } else {
            categoriesXml += "<x:v></x:v>";
        }
        categoriesXml += "</e:keywords-utf8>";

        return categoriesXml;
    }

    /**
     * Turns a missing class into NoClassDefFoundError. That is an Error rather than a checked
     * exception, so callers such as the field initialisation in saveTask need no try block.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
