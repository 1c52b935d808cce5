/*
 * Search criteria kept as plain fields. The inherited appointment fields give values to match, and
 * the fields added here bound times, name uids, choose series or single items and cap the row
 * count. Each getter returns what its setter last stored.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Appointment search criteria: the appointment fields to match, start and end time ranges,
 * comma-separated uids, 1 or 0 to ask for recurring series or single items, and the most rows
 * to return (-1 for no limit).
 */
public class AppointmentFilterInfo extends ExchangeAppointment {
    private Date fromStartTime;
    private Date toStartTime;
    private Date fromEndTime;
    private Date toEndTime;
    /**
     * This is a separate field from the inherited allDay. setIsAllDay and getIsAllDay use this
     * one, while setAllDay and isAllDay from ExchangeAppointment use the other.
     */
    private Boolean isAllDay;
    private String uids;
    /**
     * This Integer is separate from the inherited Boolean recurringSeries. getRecurringSeries and
     * setRecurringSeries(Integer) use it, while isRecurringSeries and setRecurringSeries(Boolean)
     * use the inherited field.
     */
    private Integer recurringSeries;
    /**
     * It starts at 100 when setMaxRows is never called. As a primitive it is skipped by
     * ExchangeAbstractObject.setNonNullValues.
     */
    private int maxRows = 100;

    public Date getFromStartTime() {
        return fromStartTime;
    }

    public void setFromStartTime(Date fromStartTime) {
        this.fromStartTime = fromStartTime;
    }

    public Date getToStartTime() {
        return toStartTime;
    }

    public void setToStartTime(Date toStartTime) {
        this.toStartTime = toStartTime;
    }

    public Date getFromEndTime() {
        return fromEndTime;
    }

    public void setFromEndTime(Date fromEndTime) {
        this.fromEndTime = fromEndTime;
    }

    public Date getToEndTime() {
        return toEndTime;
    }

    public void setToEndTime(Date toEndTime) {
        this.toEndTime = toEndTime;
    }

    public Boolean getIsAllDay() {
        return isAllDay;
    }

    public void setIsAllDay(Boolean isAllDay) {
        this.isAllDay = isAllDay;
    }

    public String getUids() {
        return uids;
    }

    public void setUids(String uids) {
        this.uids = uids;
    }

    public Integer getRecurringSeries() {
        return recurringSeries;
    }

    public void setRecurringSeries(Integer recurringSeries) {
        this.recurringSeries = recurringSeries;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
