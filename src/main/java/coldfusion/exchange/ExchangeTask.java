/*
 * Holds a task's fields and converts its status between the names in STATUS and their indexes.
 * statusStringToInt turns user text into an index, and statusIntToString turns numeric server text
 * back into a name. Both rely on the array's order, so reordering STATUS changes every code.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A task: its dates, status (Not_Started, In_Progress, Completed, Waiting or Deferred), percent
 * complete, priority (0 low, 1 normal, 2 high), work in minutes and billing details.
 */
public class ExchangeTask extends ExchangeAbstractObject {
    private String status;
    /**
     * Wrapper types here and below let null mark a field as unset rather than zero or false.
     */
    private Float percentComplete;
    private Date startDate;
    private Date dueDate;
    private Date reminderDate;
    private Date dateCompleted;
    private String mileage;
    private String companies;
    private String billingInfo;
    private String teamTask;
    private Integer actualWork;
    private Integer totalWork;
    private Boolean taskComplete;
    private Boolean isRecurring;
    private Boolean isReminderSet;
    /**
     * Any Integer is stored; nothing checks it against the 0 to 2 range.
     */
    private Integer priority;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Float getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Float percentComplete) {
        this.percentComplete = percentComplete;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getCompanies() {
        return companies;
    }

    public void setCompanies(String companies) {
        this.companies = companies;
    }

    public String getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(String billingInfo) {
        this.billingInfo = billingInfo;
    }

    public String getTeamTask() {
        return teamTask;
    }

    public void setTeamTask(String teamTask) {
        this.teamTask = teamTask;
    }

    public Integer getActualWork() {
        return actualWork;
    }

    public void setActualWork(Integer actualWork) {
        this.actualWork = actualWork;
    }

    public Integer getTotalWork() {
        return totalWork;
    }

    public void setTotalWork(Integer totalWork) {
        this.totalWork = totalWork;
    }

    public Boolean getTaskComplete() {
        return taskComplete;
    }

    public void setTaskComplete(Boolean taskComplete) {
        this.taskComplete = taskComplete;
    }

    public Boolean getIsRecurring() {
        return isRecurring;
    }

    public void setIsRecurring(Boolean isRecurring) {
        this.isRecurring = isRecurring;
    }

    public Boolean getIsReminderSet() {
        return isReminderSet;
    }

    public void setIsReminderSet(Boolean isReminderSet) {
        this.isReminderSet = isReminderSet;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * A name's index is its numeric code, so the order of this array must match the server's
     * numbering.
     */
    private static final String[] STATUS = {"Not_Started", "In_Progress", "Completed", "Waiting", "Deferred"};

    /** "Not_Started" 0, "In_Progress" 1, "Completed" 2, "Waiting" 3, "Deferred" 4; -1 for anything else. */
    public static int statusStringToInt(String status) {
        // A null argument returns -1 at once instead of throwing.
        if (status != null) {
            // Trims and turns spaces into underscores, so user text matches the stored names. For
            // example, " in progress " becomes "in_progress", which equalsIgnoreCase matches to
            // In_Progress, giving 1.
            String s = status.trim().replace(' ', '_');
            for (int i = 0; i < STATUS.length; i++) {
                if (STATUS[i].equalsIgnoreCase(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The status name of the server's number, e.g. "2" gives "Completed"; null if unknown. */
    public static String statusIntToString(String status) {
        try {
            // Parses as a float before truncating, so decimal text works: "2.0" becomes 2
            // (Completed), "3.9" becomes 3 (Waiting), and "-0.5" truncates to 0 (Not_Started).
            int i = (int) Float.parseFloat(status.trim());
            // Indexes outside 0 to 4 give null instead of an ArrayIndexOutOfBoundsException.
            return i >= 0 && i < STATUS.length ? STATUS[i] : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

}
