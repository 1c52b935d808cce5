/*
 * Data holder for one calendar appointment that adds scheduling, attendee, status and recurrence
 * fields to the common item fields. Every field is a reference type, so each starts null and stays
 * null until set. ExchangeAbstractObject.setNonNullValues skips primitives and null values, so an
 * appointment can serve as a partial set of changes and only the fields a caller gave are copied.
 * Getters return exactly what was last stored, with no conversion or check.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A calendar event or meeting: when and where, who takes part (comma-separated addresses), its
 * reminder (minutes before), recurrence and the state of the meeting request. Duration is in minutes.
 */
public class ExchangeAppointment extends ExchangeAbstractObject {
    private String fromId;
    private String toId;
    /**
     * Each list is one String held as given. Nothing here splits, trims or checks the addresses.
     */
    private String requiredAttendees;
    private String optionalAttendees;
    private String resources;
    private String organizer;
    private String location;
    /**
     * Start, end and duration are independent fields, and nothing here derives one from another.
     * For example, setting startTime to 10:00 and duration to 30 leaves endTime null. Dates are
     * stored by reference, so changing a Date after setting it changes this appointment too.
     */
    private Date startTime;
    private Date endTime;
    private Integer duration;
    /**
     * Importance and sensitivity are free strings that are not checked against any fixed set of
     * values.
     */
    private String importance;
    private String sensitivity;
    /**
     * This is a raw Integer code with no range check or mapping here. Null means it was never set,
     * as for every other field.
     */
    private Integer appStateFlag;
    /**
     * recurring and recurringSeries are separate flags, and setting one leaves the other as it
     * was.
     */
    private Boolean recurring;
    private Boolean recurringSeries;
    private String appointmentType;
    private Boolean allDay;
    private Date lastModified;
    private Boolean isOrganizer;
    private Integer reminderPeriod;
    /**
     * Like appStateFlag, label, attendeeStatus, timeZoneId and responseCode are raw codes stored
     * without checks.
     */
    private Integer label;
    private Integer attendeeStatus;
    private String busyStatus;
    private Date replyTime;
    private Integer timeZoneId;
    private Integer responseCode;
    /**
     * Held by reference: the setter keeps the caller's object and the getter returns that same
     * object, so a change made through either is seen by both. The merge in ExchangeAbstractObject
     * replaces it whole when the other item's value is non-null. Only ContactAddress and
     * ContactOtherDetails values are merged part by part.
     */
    private RecurrenceInfo recurrenceInfo;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getRequiredAttendees() {
        return requiredAttendees;
    }

    public void setRequiredAttendees(String requiredAttendees) {
        this.requiredAttendees = requiredAttendees;
    }

    public String getOptionalAttendees() {
        return optionalAttendees;
    }

    public void setOptionalAttendees(String optionalAttendees) {
        this.optionalAttendees = optionalAttendees;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getAppStateFlag() {
        return appStateFlag;
    }

    public void setAppStateFlag(Integer appStateFlag) {
        this.appStateFlag = appStateFlag;
    }

    public Boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

    public Boolean isRecurringSeries() {
        return recurringSeries;
    }

    public void setRecurringSeries(Boolean recurringSeries) {
        this.recurringSeries = recurringSeries;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(String appointmentType) {
        this.appointmentType = appointmentType;
    }

    public Boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Boolean getIsOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(Boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    public Integer getReminderPeriod() {
        return reminderPeriod;
    }

    public void setReminderPeriod(Integer reminderPeriod) {
        this.reminderPeriod = reminderPeriod;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public Integer getAttendeeStatus() {
        return attendeeStatus;
    }

    public void setAttendeeStatus(Integer attendeeStatus) {
        this.attendeeStatus = attendeeStatus;
    }

    public String getBusyStatus() {
        return busyStatus;
    }

    public void setBusyStatus(String busyStatus) {
        this.busyStatus = busyStatus;
    }

    public Date getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(Date replyTime) {
        this.replyTime = replyTime;
    }

    public Integer getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Integer timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public RecurrenceInfo getRecurrenceInfo() {
        return recurrenceInfo;
    }

    public void setRecurrenceInfo(RecurrenceInfo recurrenceInfo) {
        this.recurrenceInfo = recurrenceInfo;
    }
}
