/*
 * Holds what the performance monitor collects and how often, as a plain bean read from and written
 * to JSON field by field. It has a master switch, a memory switch, the collection interval and two
 * nested groups of per-metric flags. A new object collects every metric except memory and tag
 * metrics. The getters correct values a JSON reader may leave unusable: an interval of zero or
 * less reads as 60, and a null nested group is rebuilt when it is first read.
 */
package coldfusion.monitor;

/**
 * The monitor settings of the performance monitoring data store (one document per cluster,
 * group or instance): what is collected and how often. Read from and written to JSON by field.
 */
public class MonitorSettings
{
    /**
     * Collection is on by default, while CF memory monitoring must be switched on explicitly.
     */
    private boolean monitoringEnabled = true;
    private boolean cfMemoryMonitoringEnabled = false;

    /**
     * Seconds between two collections of the non-request metrics.
     */
    private long nonRequestTaskInterval = 60;

    private BasicMonitoring basicMonitoring = new BasicMonitoring();
    private AdvancedMonitoring advancedMonitoring = new AdvancedMonitoring();

    public boolean isMonitoringEnabled()
    {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled)
    {
        this.monitoringEnabled = monitoringEnabled;
    }

    public boolean isCfMemoryMonitoringEnabled()
    {
        return cfMemoryMonitoringEnabled;
    }

    public void setCfMemoryMonitoringEnabled(boolean cfMemoryMonitoringEnabled)
    {
        this.cfMemoryMonitoringEnabled = cfMemoryMonitoringEnabled;
    }

    public long getNonRequestTaskInterval()
    {
        // A stored value of zero or less reads as 60 seconds: 0 or -5 reads as 60, while 15 reads
        // as 15. The field keeps the raw value, so the correction happens only on read.
        return nonRequestTaskInterval > 0 ? nonRequestTaskInterval : 60;
    }

    public void setNonRequestTaskInterval(long nonRequestTaskInterval)
    {
        // No check here; getNonRequestTaskInterval corrects a bad value when it is read.
        this.nonRequestTaskInterval = nonRequestTaskInterval;
    }

    public BasicMonitoring getBasicMonitoring()
    {
        // Rebuilt when a reader or setter left it null, so the result is never null and its flags
        // are the basic defaults.
        if (basicMonitoring == null)
        {
            basicMonitoring = new BasicMonitoring();
        }
        return basicMonitoring;
    }

    public void setBasicMonitoring(BasicMonitoring basicMonitoring)
    {
        this.basicMonitoring = basicMonitoring;
    }

    public AdvancedMonitoring getAdvancedMonitoring()
    {
        // Same lazy rebuild as the basic group, giving the advanced defaults.
        if (advancedMonitoring == null)
        {
            advancedMonitoring = new AdvancedMonitoring();
        }
        return advancedMonitoring;
    }

    public void setAdvancedMonitoring(AdvancedMonitoring advancedMonitoring)
    {
        this.advancedMonitoring = advancedMonitoring;
    }

    /**
     * The metrics collected by default.
     */
    public static class BasicMonitoring
    {
        /**
         * Each basic flag defaults to true, so a document without this group still collects all
         * the basic metrics.
         */
        private boolean cfmetrics = true;
        private boolean memoryPoolMetrics = true;
        private boolean gcmetrics = true;

        public boolean isCfmetrics()
        {
            return cfmetrics;
        }

        public void setCfmetrics(boolean cfmetrics)
        {
            this.cfmetrics = cfmetrics;
        }

        public boolean isMemoryPoolMetrics()
        {
            return memoryPoolMetrics;
        }

        public void setMemoryPoolMetrics(boolean memoryPoolMetrics)
        {
            this.memoryPoolMetrics = memoryPoolMetrics;
        }

        public boolean isGcmetrics()
        {
            return gcmetrics;
        }

        public void setGcmetrics(boolean gcmetrics)
        {
            this.gcmetrics = gcmetrics;
        }
    }

    /**
     * The metrics that cost more to collect.
     */
    public static class AdvancedMonitoring
    {
        /**
         * Tag metrics are the only advanced metric off by default; the other four start on.
         */
        private boolean tagMetrics = false;
        private boolean sessionMetrics = true;
        private boolean classLoadingMetrics = true;
        private boolean threadPoolsMetrics = true;
        private boolean jitMetrics = true;

        public boolean isTagMetrics()
        {
            return tagMetrics;
        }

        public void setTagMetrics(boolean tagMetrics)
        {
            this.tagMetrics = tagMetrics;
        }

        public boolean isSessionMetrics()
        {
            return sessionMetrics;
        }

        public void setSessionMetrics(boolean sessionMetrics)
        {
            this.sessionMetrics = sessionMetrics;
        }

        public boolean isClassLoadingMetrics()
        {
            return classLoadingMetrics;
        }

        public void setClassLoadingMetrics(boolean classLoadingMetrics)
        {
            this.classLoadingMetrics = classLoadingMetrics;
        }

        public boolean isThreadPoolsMetrics()
        {
            return threadPoolsMetrics;
        }

        public void setThreadPoolsMetrics(boolean threadPoolsMetrics)
        {
            this.threadPoolsMetrics = threadPoolsMetrics;
        }

        public boolean isJitMetrics()
        {
            return jitMetrics;
        }

        public void setJitMetrics(boolean jitMetrics)
        {
            this.jitMetrics = jitMetrics;
        }
    }
}
