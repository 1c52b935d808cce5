/*
 * Carries the criteria for a task search as independent fields. These include from/to date pairs
 * for the start, due, reminder and completion dates, plus status, progress, work amounts, billing
 * and mileage text, flags, subject, message, priority, categories and a row limit. Every field
 * starts null apart from maxRows, a primitive starting at 100. The class holds state only: setters
 * store values without checks, and readers get exactly what was set.
 */
package coldfusion.exchange;

import java.util.Date;

public class TaskFilterInfo 
{

    /**
     * Each date pair is set independently; nothing compares a from date with its to date.
     */
    private Date        fromStartDate           = null;
    private Date        toStartDate             = null;
    private Date        fromDueDate             = null;
    private Date        toDueDate               = null;
    private String      status                  = null;
    /**
     * Wrapped types let these fields stay null until set, apart from a set value such as 0.
     */
    private Integer     percentComplete         = null;
    private Date        fromReminderDate        = null;
    private Date        toReminderDate          = null;    
    private String      companies               = null;
    private Date        fromDateCompleted       = null;
    private Date        toDateCompleted         = null;
    private Integer     totalWork               = null;
    private Integer     actualWork              = null;    
    private String      mileage                 = null;
    private String      billingInfo             = null;
    
    private String      id                      = null;
    private String      teamTask                = null;
    /**
     * The Boolean wrappers start null, a third state besides true and false.
     */
    private Boolean     taskComplete        = null;
	private Boolean     isRecurring         = null;
    private Boolean     isReminderSet          = null;
    private String href = null;
    /**
     * Unlike MessageFilterInfo's Integer limit, this one is primitive and cannot be null.
     */
    private int maxRows = 100; 
    
    private String  subject = null;
    private String  message = null;
    private Integer priority = null;
    private String  categories = null;
    
    public Integer getPriority() 
    {
        return this.priority;
    }
    
    /**
     * This overload stores the Integer as given, so passing null puts priority back to null.
     */
    public void setPriority(Integer priority) 
    {
        this.priority  = priority;
    }
    
    /**
     * Boxes the int, so this overload can never leave priority null.
     */
    public void setPriority(int priority) 
    {
        this.priority = new Integer( priority);
    }
    
    public String getMessage() 
    {
        return this.message;
    }
    
    public String getSubject() 
    {
        return this.subject;
    }
    
    public void setMessage(String message) 
    {
        this.message = message;
    }
    
    public void setSubject(String subject) 
    {
        this.subject = subject;
    }
    
    
    
    public String getHref() 
    {
        return this.href;
    }
    
    public void setHref(String href) 
    {
        this.href = href;
    }
    
    public Boolean getIsReminderSet() 
    {
        return this.isReminderSet;
    }
    public void setIsReminderSet(Boolean isReminderSet) 
    {
        this.isReminderSet = isReminderSet;
    }
    public Boolean getIsRecurring() 
    {
        return this.isRecurring ;
    }
    public void setIsRecurring(Boolean isRecurring) 
    {
        this.isRecurring = isRecurring;
    }
    public Boolean getTaskComplete() 
    {
        return this.taskComplete;
    }
    public void setTaskComplete(Boolean taskComplete) 
    {
        this.taskComplete = taskComplete;
    }
    public String getTeamTask() 
    {
        return this.teamTask;
    }
    public void setTeamTask(String teamTask) 
    {
        this.teamTask = teamTask;
    }
    
    
    public String getId() 
    {
        return this.id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public Integer getActualWork() 
    {
        return this.actualWork;
    }    
    
    public String getBillingInfo() 
    {
        return this.billingInfo;
    }
    
    public String getCompanies() 
    {
        return this.companies;
    }
    
    public Date getFromDateCompleted() 
    {
        return this.fromDateCompleted;
    }
    
    public Date getFromDueDate() 
    {
        return this.fromDueDate;
    }
    
    public Date getFromReminderDate()
    {
        return this.fromReminderDate;
    }
    
    public Date getFromStartDate() 
    {
        return this.fromStartDate;
    }
    
    public String  getMileage() 
    {
        return mileage;
    }
    
    public Integer getPercentComplete() 
    {
        return this.percentComplete;
    }
    
    public String getStatus() 
    {
        return status;
    }
    
    public Date getToDateCompleted() 
    {
        return this.toDateCompleted;
    }
    
    public Date getToDueDate() 
    {
        return this.toDueDate;
    }
    
    public Date getToReminderDate()
    {
        return this.toReminderDate;
    }
    
    public Date getToStartDate() 
    {
        return this.toStartDate;
    }
    
    public Integer getTotalWork()  
    {
        return this.totalWork;
    }
    
    
    /**
     * Takes a primitive int, so once actualWork is set, these setters cannot put it back to null;
     * the same holds for percentComplete and totalWork.
     */
    public void setActualWork(int actualWork)
    {
        this.actualWork = new Integer( actualWork);
    }
    
    public void setBillingInfo(String billingInfo) 
    {
        this.billingInfo = billingInfo;
    }
    
    public void setCompanies(String companies)
    {
        this.companies = companies;
    }
    
    public void setFromDateCompleted(Date fromDateCompleted)
    {
        this.fromDateCompleted = fromDateCompleted;
    }
    
    public void setFromDueDate(Date fromDueDate) 
    {
        this.fromDueDate = fromDueDate;
    }
    
    public void setFromReminderDate(Date fromReminderDate)
    {
        this.fromReminderDate = fromReminderDate;
    }
    
    public void setFromStartDate(Date fromStartDate) 
    {
        this.fromStartDate = fromStartDate;
    }
    
    public void setMileage(String mileage)
    {
        this.mileage = mileage;
    }
    
    /**
     * Stores any int with no range check, so values below 0 or above 100 are kept as they are.
     */
    public void setPercentComplete(int percentComplete)
    {
        this.percentComplete = new Integer( percentComplete);
    }
    
    public void setStatus(String status) 
    {
        this.status = status;
    }
    
    public void setToDateCompleted(Date toDateCompleted) 
    {
        this.toDateCompleted = toDateCompleted;
    }
    
    public void setToDueDate(Date toDueDate) 
    {
        this.toDueDate = toDueDate;
    }
    
    public void setToReminderDate(Date toReminderDate)
    {
        this.toReminderDate = toReminderDate;
    }
    
    public void setToStartDate(Date toStartDate) 
    {
        this.toStartDate = toStartDate;
    }
    
    public void setTotalWork(int totalWork)  
    {
        this.totalWork = new Integer( totalWork );
    }
	public int getMaxRows() {
		return maxRows;
	}
	/**
	 * No lower bound is checked; zero or a negative value is stored as given.
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * @return the categories
	 */
	public String getCategories() {
		return categories;
	}

	/**
	 * @param categories the categories to set
	 */
	public void setCategories(String categories) {
		this.categories = categories;
	}
    
    
}
