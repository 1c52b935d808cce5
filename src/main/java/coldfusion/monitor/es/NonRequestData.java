/*
 * Carries one snapshot of server metrics plus the instance, cluster and group ids; the setters
 * fill it and it is then written as a single document. Because of NON_NULL, any metric group whose
 * setter was never called is left out of the JSON. The primitive timestamp is always written.
 */
package coldfusion.monitor.es;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;
import java.util.Map;

/**
 * One "non-request" document of the data store: the server metrics collected at one moment (JVM
 * memory, threads, system, sessions, server pools, GC). Groups not collected stay out of the
 * JSON.
 */
@JsonInclude(Include.NON_NULL)
public class NonRequestData
{
    /**
     * Set when the object is built, not when it is sent; setTimeStamp overrides it.
     */
    private long timeStamp = System.currentTimeMillis();
    private String instanceId;
    private String clusterId;
    private String groupId;

    /**
     * Each Struct group stays null, and absent from the document, until its setter is called.
     */
    private Struct memoryMetrics;
    private Struct jitDetails;
    private Struct threadData;
    private Struct systemData;
    private Struct networkMetrics;
    /**
     * Null until set; an empty list, unlike null, is still written.
     */
    private List<Struct> threadPoolList;
    private Struct sessionData;
    private Struct classLoadData;
    private Struct gcData;

    /**
     * Raw Map and List types, so their contents are written as whatever objects the callers put
     * in.
     */
    private Map throttleData;
    private Map templateCache;
    private Map cfThreadQueue;
    private List dbPoolStats;
    private Map requestQueueStats;

    /**
     * Boxed so that a count never collected (null, omitted) differs from a count of 0, which is
     * written.
     */
    private Integer sessionCount;
    private Integer expiredSessionCount;
    private List<Struct> appSessions;
    private List allAppScopeData;
    private Map serverScopeData;

    public NonRequestData()
    {
        // The three ids are copied from Configuration once, here, so later changes there do not
        // reach an existing object; a null id is omitted from the JSON.
        Configuration config = Configuration.INSTANCE;
        instanceId = config.getInstanceId();
        clusterId = config.getClusterId();
        groupId = config.getGroupId();
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    /**
     * Returns the stored Struct itself, so changes made through it show up when the document is
     * written.
     */
    public Struct getMemoryMetrics()
    {
        return memoryMetrics;
    }

    public void setMemoryMetrics(Struct memoryMetrics)
    {
        this.memoryMetrics = memoryMetrics;
    }

    /**
     * The accessor name differs from the field jitDetails; a field-based mapper such as
     * JSONConverter's names the property after the field, "jit_details".
     */
    public Struct getJITDetails()
    {
        return jitDetails;
    }

    public void setJITDetails(Struct jitDetails)
    {
        this.jitDetails = jitDetails;
    }

    public Struct getThreadData()
    {
        return threadData;
    }

    public void setThreadData(Struct threadData)
    {
        this.threadData = threadData;
    }

    public Struct getSystemData()
    {
        return systemData;
    }

    public void setSystemData(Struct systemData)
    {
        this.systemData = systemData;
    }

    public Struct getNetworkMetrics()
    {
        return networkMetrics;
    }

    public void setNetworkMetrics(Struct networkMetrics)
    {
        this.networkMetrics = networkMetrics;
    }

    public List<Struct> getThreadPoolList()
    {
        return threadPoolList;
    }

    public void setThreadPoolList(List<Struct> threadPoolList)
    {
        this.threadPoolList = threadPoolList;
    }

    public Struct getSessionData()
    {
        return sessionData;
    }

    public void setSessionData(Struct sessionData)
    {
        this.sessionData = sessionData;
    }

    public Struct getClassLoadData()
    {
        return classLoadData;
    }

    public void setClassLoadData(Struct classLoadData)
    {
        this.classLoadData = classLoadData;
    }

    public Struct getGcData()
    {
        return gcData;
    }

    public void setGcData(Struct gcData)
    {
        this.gcData = gcData;
    }

    public Map getThrottleData()
    {
        return throttleData;
    }

    public void setThrottleData(Map throttleData)
    {
        this.throttleData = throttleData;
    }

    public Map getTemplateCache()
    {
        return templateCache;
    }

    public void setTemplateCache(Map templateCache)
    {
        this.templateCache = templateCache;
    }

    public Map getCfThreadQueue()
    {
        return cfThreadQueue;
    }

    public void setCfThreadQueue(Map cfThreadQueue)
    {
        this.cfThreadQueue = cfThreadQueue;
    }

    public List getDbPoolStats()
    {
        return dbPoolStats;
    }

    public void setDbPoolStats(List dbPoolStats)
    {
        this.dbPoolStats = dbPoolStats;
    }

    public Map getRequestQueueStats()
    {
        return requestQueueStats;
    }

    public void setRequestQueueStats(Map requestQueueStats)
    {
        this.requestQueueStats = requestQueueStats;
    }

    public Integer getSessionCount()
    {
        return sessionCount;
    }

    /**
     * Takes an int, so once set the count cannot go back to null through this setter.
     */
    public void setSessionCount(int sessionCount)
    {
        this.sessionCount = Integer.valueOf(sessionCount);
    }

    public Integer getExpiredSessionCount()
    {
        return expiredSessionCount;
    }

    /**
     * As with setSessionCount, an explicit 0 is kept and written.
     */
    public void setExpiredSessionCount(int expiredSessionCount)
    {
        this.expiredSessionCount = Integer.valueOf(expiredSessionCount);
    }

    public List<Struct> getAppSessions()
    {
        return appSessions;
    }

    public void setAppSessions(List<Struct> appSessions)
    {
        this.appSessions = appSessions;
    }

    public List getAllAppScopeData()
    {
        return allAppScopeData;
    }

    public void setAllAppScopeData(List allAppScopeData)
    {
        this.allAppScopeData = allAppScopeData;
    }

    public Map getServerScopeData()
    {
        return serverScopeData;
    }

    public void setServerScopeData(Map serverScopeData)
    {
        this.serverScopeData = serverScopeData;
    }
}
