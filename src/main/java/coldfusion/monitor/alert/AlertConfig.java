/*
 * Holds the settings for one alert as a bean: what is watched, when the alert counts as triggered,
 * and what Actions to run. The values pass in and out unchecked through getters and setters, with
 * a few exceptions. Type is read back in lower case, and display name falls back to name. A null
 * Actions is replaced by a fresh default one when read. Nothing here evaluates the alert; other
 * code reads these values.
 */
package coldfusion.monitor.alert;

/**
 * One alert of the performance monitoring data store: what is watched (type, metric, criterion,
 * threshold over a duration) and the actions taken when it fires. Read from JSON by field.
 */
public class AlertConfig
{
    /**
     * jvm, cpu, system, request or hung.
     */
    private String type;
    /**
     * Used as the display name whenever displayName is unset.
     */
    private String name;
    private String displayName;
    /**
     * Kept and returned exactly as set; no value is checked here.
     */
    private String criterion;

    /**
     * average or all, or null for alerts without a metric.
     */
    private String metric;
    /**
     * Compared against the watched value elsewhere; any double is accepted, with 0 as the default.
     */
    private double threshold;

    /**
     * Seconds the condition is looked at.
     */
    private long duration;
    /**
     * Defaults to 0 like the other numeric settings, because no initializer is given.
     */
    private int hungThreadCount;

    /**
     * Milliseconds a request must run to count as hung.
     */
    private long busyThreadTime;
    private boolean active;
    private String message;
    /**
     * Starts as a default Actions with every flag false and a kill threshold of 60 seconds.
     */
    private Actions actions = new Actions();

    public String getType()
    {
        // Lowercased on read, so a stored "CPU" is returned as "cpu"; the field keeps the case it
        // was set with.
        return type == null ? null : type.toLowerCase();
    }

    public void setType(String type)
    {
        this.type = type;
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
        // For example, with name "heap" and no display name, "heap" is shown.
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getCriterion()
    {
        return criterion;
    }

    public void setCriterion(String criterion)
    {
        this.criterion = criterion;
    }

    public String getMetric()
    {
        return metric;
    }

    public void setMetric(String metric)
    {
        this.metric = metric;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public void setThreshold(double threshold)
    {
        this.threshold = threshold;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public int getHungThreadCount()
    {
        return hungThreadCount;
    }

    public void setHungThreadCount(int hungThreadCount)
    {
        this.hungThreadCount = hungThreadCount;
    }

    public long getBusyThreadTime()
    {
        return busyThreadTime;
    }

    public void setBusyThreadTime(long busyThreadTime)
    {
        this.busyThreadTime = busyThreadTime;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Actions getActions()
    {
        // setActions can store null, so the getter rebuilds a default Actions on first read and
        // keeps it; callers never get null.
        if (actions == null)
        {
            actions = new Actions();
        }
        return actions;
    }

    public void setActions(Actions actions)
    {
        this.actions = actions;
    }

    /**
     * What is done when the alert fires.
     */
    public static class Actions
    {
        /**
         * Each action flag is false unless it is set, so a new alert takes no action.
         */
        private boolean sendMail;
        private boolean slack;
        private boolean triggerThreadDump;
        private boolean triggerHeapDump;
        private boolean killThreads;

        /**
         * Seconds a request must have run to be killed.
         */
        private long threadKillThreshhold = 60;
        private boolean invokeCFC;
        /**
         * Name of the component to call; it only takes effect together with invokeCFC.
         */
        private String cfcFqn;
        private boolean rejectNewRequests;
        private boolean invokeGarbageCollection;

        public boolean isSendMail()
        {
            return sendMail;
        }

        public void setSendMail(boolean sendMail)
        {
            this.sendMail = sendMail;
        }

        public boolean isSlack()
        {
            return slack;
        }

        public void setSlack(boolean slack)
        {
            this.slack = slack;
        }

        public boolean isTriggerThreadDump()
        {
            return triggerThreadDump;
        }

        public void setTriggerThreadDump(boolean triggerThreadDump)
        {
            this.triggerThreadDump = triggerThreadDump;
        }

        public boolean isTriggerHeapDump()
        {
            return triggerHeapDump;
        }

        public void setTriggerHeapDump(boolean triggerHeapDump)
        {
            this.triggerHeapDump = triggerHeapDump;
        }

        public boolean isKillThreads()
        {
            return killThreads;
        }

        public void setKillThreads(boolean killThreads)
        {
            this.killThreads = killThreads;
        }

        public long getThreadKillThreshhold()
        {
            return threadKillThreshhold;
        }

        public void setThreadKillThreshhold(long threadKillThreshhold)
        {
            this.threadKillThreshhold = threadKillThreshhold;
        }

        public boolean isInvokeCFC()
        {
            // The flag alone is not enough: a null or blank cfcFqn makes this false. For example,
            // invokeCFC true with cfcFqn "  " returns false.
            return invokeCFC && cfcFqn != null && cfcFqn.trim().length() > 0;
        }

        public void setInvokeCFC(boolean invokeCFC)
        {
            this.invokeCFC = invokeCFC;
        }

        public String getCfcFqn()
        {
            return cfcFqn;
        }

        public void setCfcFqn(String cfcFqn)
        {
            this.cfcFqn = cfcFqn;
        }

        public boolean isRejectNewRequests()
        {
            return rejectNewRequests;
        }

        public void setRejectNewRequests(boolean rejectNewRequests)
        {
            this.rejectNewRequests = rejectNewRequests;
        }

        public boolean isInvokeGarbageCollection()
        {
            return invokeGarbageCollection;
        }

        public void setInvokeGarbageCollection(boolean invokeGarbageCollection)
        {
            this.invokeGarbageCollection = invokeGarbageCollection;
        }
    }
}
