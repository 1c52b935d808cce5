/*
 * Records one alert event as a plain bean with a getter and setter for each field. The setters
 * store values as given, with no checks and no copying. Booleans start false, timeStamp starts at
 * zero, and every reference field starts as null until set. Other code fills it in and reads it
 * back, including the mail subject and body and the per-action result structs.
 */
package coldfusion.monitor.alert;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.UUID;

/**
 * One raise or recovery of an alert, as stored in the data store: what fired, where, and the
 * outcome of each action taken.
 */
public class Notification
{
    /**
     * Null until set.
     */
    private UUID alertId;
    /**
     * Null until set, like alertId.
     */
    private UUID recoveredAlertId;
    /**
     * Starts at zero; no unit or clock is fixed here.
     */
    private long timeStamp;
    private String name;
    private String displayName;
    private String type;
    private String criterion;
    private String value;
    private String message;
    /**
     * Starts false.
     */
    private boolean read;
    private String clusterId;
    private String instanceId;
    private String groupId;
    private String groupName;
    /**
     * Stored and returned by reference, so whoever holds the list can change the actions this
     * notification reports.
     */
    private List<Struct> actions;
    private String threadDumpId;
    private String heapDumpFile;
    /**
     * Starts false; it is independent of mailSubject and mailBody, which may be null.
     */
    private boolean sendMail;
    private String mailSubject;
    private String mailBody;

    public UUID getAlertId()
    {
        return alertId;
    }

    public void setAlertId(UUID alertId)
    {
        this.alertId = alertId;
    }

    public UUID getRecoveredAlertId()
    {
        return recoveredAlertId;
    }

    public void setRecoveredAlertId(UUID recoveredAlertId)
    {
        this.recoveredAlertId = recoveredAlertId;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * The alert type, or "recovery" for a recovery.
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCriterion()
    {
        return criterion;
    }

    public void setCriterion(String criterion)
    {
        this.criterion = criterion;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public List<Struct> getActions()
    {
        return actions;
    }

    public void setActions(List<Struct> actions)
    {
        // Keeps the caller's list itself, not a copy, and null is accepted.
        this.actions = actions;
    }

    public String getThreadDumpId()
    {
        return threadDumpId;
    }

    public void setThreadDumpId(String threadDumpId)
    {
        this.threadDumpId = threadDumpId;
    }

    public String getHeapDumpFile()
    {
        return heapDumpFile;
    }

    public void setHeapDumpFile(String heapDumpFile)
    {
        this.heapDumpFile = heapDumpFile;
    }

    public boolean isSendMail()
    {
        return sendMail;
    }

    public void setSendMail(boolean sendMail)
    {
        this.sendMail = sendMail;
    }

    public String getMailSubject()
    {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject)
    {
        this.mailSubject = mailSubject;
    }

    public String getMailBody()
    {
        return mailBody;
    }

    public void setMailBody(String mailBody)
    {
        this.mailBody = mailBody;
    }
}
