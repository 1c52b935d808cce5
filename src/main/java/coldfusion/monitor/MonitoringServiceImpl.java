/*
 * Runs server monitoring from one settings file, which load splits into three live maps (monitor,
 * alert and data store settings) and an alias list. It pushes those settings into the singleton
 * monitors, the alert manager and the request event processor, and answers administrator queries
 * by delegating to those monitors. Each change updates a live map, writes the whole tree back with
 * store, and then re-applies settings. A second path connects to an Elasticsearch data store and
 * starts the task scheduler, a GC listener and a heartbeat. In-memory monitoring and the data
 * store feed exclude each other: starting the feed stops monitoring, and startMonitoring refuses
 * while the feed's client is initialized.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.aliasing.AliasManager;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.NonRequestData;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.MonitoringDatastoreClient;
import coldfusion.monitor.discovery.CFMonitoringMulticastService;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.DeadlockDetector;
import coldfusion.monitor.es.ESRequestEventHandler;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.ElasticSearchUtil;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.monitor.es.ThreadDumpUtil;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.inmemory.InMemoryMonitoringService;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.scheduler.GCListener;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.timing.SlowRequestMonitor;
import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.SoftCache;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The monitoring service: in-memory monitoring (timing, memory, queries, throttle, errors), the
 * classic alerts, aliases, and the performance monitoring feed to an Elasticsearch data store.
 * Its settings live in one WDDX file: the monitor settings, the settings of each alert, the
 * aliases and the data store settings.
 */
public class MonitoringServiceImpl extends ServiceBase implements MonitoringService, InMemoryMonitoringService,
        coldfusion.server.MonitoringService
{
    /**
     * Keys of the settings file.
     */
    public static final String MONITOR_SETTINGS = "monitorsettings";
    /**
     * The child maps under these root keys are the same objects as the monitorSettings,
     * alertSettings and pmtSettings fields once load has run.
     */
    public static final String ALERT_SETTINGS = "alertsettings";
    public static final String PMT_SETTINGS = "pmtsettings";

    /**
     * Keys of the data store settings.
     */
    public static final String ES_HOST = "elasticsearchhost";
    /**
     * Values in pmtSettings are Strings, Booleans or Doubles. Numbers are kept as Double because
     * the defaults use Double and merge converts stored strings to match.
     */
    public static final String ES_PORT = "elasticsearchport";
    public static final String PMT_DASHBOARD_URL = "pmtdashboardurl";
    public static final String PMT_UUID = "uuid";
    public static final String STANDALONE = "standalonecf";
    public static final String PART_OF_CLUSTER = "partofcluster";
    public static final String J2EE_HOST = "j2eehost";
    public static final String J2EE_PORT = "j2eeport";
    public static final String J2EE_CONTEXT = "j2eecontext";
    public static final String J2EE_HTTPS = "j2eehttps";
    public static final String HEARTBEAT_INTERVAL = "heartbeatinterval";
    public static final String MULTICAST_ENABLED = "multicastenabled";
    public static final String MULTICAST_GROUP = "multicastgroupip";
    public static final String MULTICAST_PORT = "multicastport";
    public static final String CACHE_PROPERTIES = "cacheproperties";

    private static final Logger logger = CFLogs.MONITOR_LOG;

    /**
     * May be null. load then starts from defaults and never writes, and store skips writing the
     * file.
     */
    private final File configFile;
    /**
     * The root map that store writes. load puts the three child maps into it, so changing a child
     * map changes what the next store writes.
     */
    private ConfigMap settings;
    private ConfigMap monitorSettings;
    private ConfigMap alertSettings;
    private ConfigMap pmtSettings;

    private final AlertManager alertManager = new AlertManager();
    private final AliasManager aliasManager = new AliasManager();
    private final SlowRequestMonitor slowRequestMonitor = new SlowRequestMonitor();
    private final ESRequestEventHandler esHandler = new ESRequestEventHandler(this);

    /**
     * Set only after load has applied the settings, so isLoaded true means the monitors have
     * received them.
     */
    private volatile boolean loaded = false;
    /**
     * Cached copy of the MONITORINGENABLED setting. It is refreshed wherever that setting is
     * written and is volatile because several getters read it without a lock.
     */
    private volatile boolean monitoringEnabled = false;
    private final Date serverStartedAt = new Date();
    /**
     * Changed only when monitoring or memory monitoring actually switches on or off;
     * getMonitorStatus reports it.
     */
    private volatile Date stateChangedAt = new Date();
    private final String serverIPAddress;
    private final String serverHostName;

    /**
     * Built lazily by scheduler() and discarded by stop. Both the executor and the task map are
     * guarded by the scheduledTasks monitor.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Maps each caller's Runnable to the future of its wrapper, so cancelTask can find a schedule
     * by the same Runnable that was passed to scheduleTask.
     */
    private final Map scheduledTasks = new HashMap();

    private volatile boolean heartBeatStarted = false;
    private HeartBeatTask heartBeatTask;
    private DeadlockCheckTask deadlockCheckTask;
    /**
     * Pairs TaskScheduler start with stop, so a repeated initializeDatastore does not start it
     * twice.
     */
    private boolean pmtStarted = false;
    /**
     * Static because the GC listener is registered once per JVM, and it stays registered after
     * stopDatastoreFeed.
     */
    private static boolean gcListenerRegistered = false;
    private CFMonitoringMulticastService multicastService;

    /**
     * The latest values pushed in by the update methods, returned as they are by the matching
     * getters.
     */
    private volatile Object systemInfo;
    private volatile NonRequestData networkMetrics;
    private volatile NonRequestData otherSystemMetrics;

    /**
     * The local address is looked up once. If the lookup fails, the IP and host name both stay
     * empty strings and the service still starts.
     */
    public MonitoringServiceImpl(File config)
    {
        this.configFile = config;
        String ip = "";
        String host = "";
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            ip = localHost.getHostAddress();
            host = localHost.getHostName();
        }
        catch (UnknownHostException e)
        {
            logger.warn("Monitoring Service: Unable to determine server IP address.", e);
        }
        this.serverIPAddress = ip;
        this.serverHostName = host;
        // Defaults let the getters and isMonitoringEnabled work before load runs; there are no
        // alert settings until load.
        this.settings = new ConfigMap();
        this.monitorSettings = defaultMonitorSettings();
        this.alertSettings = new ConfigMap();
        this.pmtSettings = defaultPmtSettings();
    }

    /*
     * Life cycle and settings file
     */

    public void start() throws ServiceException
    {
        // The slow-request and data store handlers are registered before the event processor loads
        // from this service, so the processor sees both.
        super.start();
        RequestMonitorEventProcessor.addHandler(slowRequestMonitor);
        RequestMonitorEventProcessor.addHandler(esHandler);
        RequestMonitorEventProcessor.load(this);
        // initializeDatastore is synchronized, so setting changes made while it runs on the
        // background thread wait for it to finish.
        if (pmtConfigured())
        {
            // reaching the data store may take a while; the server does not wait for it
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    initializeDatastore();
                }
            }, "Monitoring data store setup");
            t.setDaemon(true);
            t.start();
        }
        // Discovery starts only when the flag is set, and uses the configured multicast group and
        // port.
        if (Settings.toBooleanValue(pmtSettings, MULTICAST_ENABLED, false))
        {
            startMulticastDiscovery();
        }
    }

    public void stop() throws ServiceException
    {
        // Stops discovery and the data store feed before removing the handlers and cancelling the
        // remaining schedules.
        stopMulticastDiscovery();
        stopDatastoreFeed();
        RequestMonitorEventProcessor.removeHandler(slowRequestMonitor);
        RequestMonitorEventProcessor.removeHandler(esHandler);
        synchronized (scheduledTasks)
        {
            // cancel(false) lets a run already in progress finish. Discarding the executor lets a
            // later scheduleTask build a fresh one.
            Iterator it = scheduledTasks.values().iterator();
            while (it.hasNext())
            {
                ((ScheduledFuture) it.next()).cancel(false);
            }
            scheduledTasks.clear();
            if (scheduler != null)
            {
                scheduler.shutdown();
                scheduler = null;
            }
        }
        // The processor reloads after monitoring is cleared, so it sees monitoring off.
        monitoringEnabled = false;
        RequestMonitorEventProcessor.load(this);
        super.stop();
    }

    public void load() throws ServiceException
    {
        // A missing file, an unreadable file or a non-map root all give a fresh root with created
        // set, which makes the end of load write a new file with the defaults.
        Object read = deserialize(configFile);
        boolean created = false;
        ConfigMap root = read instanceof Map ? ConfigMap.toConfigMap(read) : null;
        if (root == null)
        {
            root = new ConfigMap();
            created = true;
        }
        synchronized (this)
        {
            settings = root;
            // merge adds every missing default key to the stored map. Putting the maps back into
            // the root makes the next store write those defaults as well.
            monitorSettings = merge(child(root, MONITOR_SETTINGS), defaultMonitorSettings());
            alertSettings = child(root, ALERT_SETTINGS);
            pmtSettings = merge(child(root, PMT_SETTINGS), defaultPmtSettings());
            root.put(MONITOR_SETTINGS, monitorSettings);
            root.put(ALERT_SETTINGS, alertSettings);
            root.put(PMT_SETTINGS, pmtSettings);
            // Anything other than a List under the alias key is replaced by an empty list, and
            // that list object is what the alias manager loads.
            Object aliases = root.get(Settings.ALIASSETTING);
            if (!(aliases instanceof List))
            {
                aliases = new ArrayList();
                root.put(Settings.ALIASSETTING, aliases);
            }
            aliasManager.load((List) aliases);
            monitoringEnabled = Settings.toBooleanValue(monitorSettings, Settings.MONITORINGENABLED, false);
            // the secret the monitoring server sends with its calls to PMSGenericServlet; it is
            // written to the settings file with their next change
            if (Settings.toStringValue(pmtSettings, PMT_UUID, "").length() == 0)
            {
                pmtSettings.put(PMT_UUID, UUID.randomUUID().toString());
            }
            Configuration.INSTANCE.setUuid(Settings.toStringValue(pmtSettings, PMT_UUID, ""));
        }
        super.load();
        // at start nothing is tracked yet, so only monitoring that is on needs switching on
        applySettings(monitoringEnabled);
        // Set only after applySettings, so readers of isLoaded see monitors that already have
        // their settings.
        loaded = true;
        // Only a newly created settings tree is written here. A loaded file is not rewritten, even
        // if merge added defaults or a UUID was generated.
        if (created && configFile != null)
        {
            store();
        }
    }

    /**
     * Synchronized on the same lock that the setters hold while changing the maps, so the
     * serializer never sees a half-applied change.
     */
    public synchronized void store() throws ServiceException
    {
        if (configFile != null)
        {
            serialize(settings, configFile);
        }
        super.store();
    }

    /**
     * Logs and swallows the failure, so the change stays applied in memory even when the file
     * cannot be written.
     */
    private void storeQuietly()
    {
        try
        {
            store();
        }
        catch (Exception e)
        {
            logger.error("Monitoring Service: Unable to store the monitoring settings.", e);
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Hands the settings to every monitor and (re)installs the event handlers.
     */
    private void applySettings(boolean enabledChanged)
    {
        // The enabledChanged flag goes to the memory monitor, the query monitor and the alert
        // manager. Failures in the memory and query monitors are logged, so the monitors after
        // them still get their settings.
        Map s = getMonitorSettingsInternal();
        SoftCache.setStatsEnabled(monitoringEnabled);
        RequestMonitorData.setProfilingFilters(getIncludeProfilingList(), getExcludeProfilingList());
        RequestMonitorData.setCodeProfilingEnabled(isProfilingEnabled() || Configuration.INSTANCE.isCodeProfilerOn());
        // The averaging period for request load falls back to 60 when it is missing; it is set
        // before the timing monitor loads.
        TimingRequestMonitor.INSTANCE.setInterval(Settings.toLongValue(s, Settings.REQUESTLOADAVGPERIOD, 60));
        TimingRequestMonitor.INSTANCE.load(this, monitoringEnabled);
        slowRequestMonitor.load(s);
        try
        {
            MemoryMonitor.INSTANCE.load(this, enabledChanged);
        }
        catch (RuntimeException e)
        {
            logger.error("Monitoring Service: Unable to apply the memory monitoring settings.", e);
        }
        try
        {
            QueryMonitor.getInstance().load(this, enabledChanged);
        }
        catch (RuntimeException e)
        {
            logger.error("Monitoring Service: Unable to apply the query monitoring settings.", e);
        }
        alertManager.load(this, enabledChanged);
        RequestMonitorEventProcessor.load(this);
    }

    /**
     * Numbers are Double and switches are Boolean; merge relies on these types to convert stored
     * strings. After load, every key here exists in monitorSettings.
     */
    private static ConfigMap defaultMonitorSettings()
    {
        ConfigMap map = new ConfigMap();
        map.put(Settings.MONITORINGENABLED, Boolean.FALSE);
        map.put(Settings.MEMORYMONITORINGENABLED, Boolean.FALSE);
        map.put(Settings.PROFILINGENABLED, Boolean.FALSE);
        map.put(Settings.INCLUDE, "");
        map.put(Settings.EXCLUDE, "");
        map.put(Settings.INCLUDECFADMIN, Boolean.FALSE);
        map.put(Settings.INCLUDEPROFILING, "");
        map.put(Settings.EXCLUDEPROFILING, "");
        map.put(Settings.SLOWREQUESTTHRESHOLD, new Double(SlowRequestMonitor.DEFAULT_SLOWREQUESTTHRESHOLD));
        map.put(Settings.AVGSLOWREQUESTTHRESHOLD, new Double(SlowRequestMonitor.DEFAULT_AVGSLOWREQUESTTHRESHOLD));
        map.put(Settings.SLOWTHREADTHRESHOLD, new Double(SlowRequestMonitor.DEFAULT_SLOWTHREADTHRESHOLD));
        map.put(Settings.REQUESTLOADAVGPERIOD, new Double(60));
        map.put(Settings.TOPMEMORYUSEDREQUESTSTHRESHOLD, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_REQUESTS_THRESHOLD));
        map.put(Settings.TOPMEMORYUSEDREQUESTSCOUNT, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_REQUESTS_COUNT));
        map.put(Settings.TOPMEMORYUSEDSESSIONSTHRESHOLD, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_SESSIONS_THRESHOLD));
        map.put(Settings.TOPMEMORYUSEDSESSIONSCOUNT, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_SESSIONS_COUNT));
        map.put(Settings.TOPMEMORYUSEDTHREADSTHRESHOLD, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_THREADS_THRESHOLD));
        map.put(Settings.TOPMEMORYUSEDTHREADSCOUNT, new Double(MemoryMonitor.DEFAULT_TOP_MEMORY_USED_THREADS_COUNT));
        map.put(Settings.SLOWREQUESTCOUNT, new Double(SlowRequestMonitor.DEFAULT_SLOWREQUESTCOUNT));
        map.put(Settings.AVGSLOWREQUESTCOUNT, new Double(SlowRequestMonitor.DEFAULT_AVGSLOWREQUESTCOUNT));
        map.put(Settings.SLOWTHREADCOUNT, new Double(SlowRequestMonitor.DEFAULT_SLOWTHREADCOUNT));
        map.put(Settings.MAXSERVERTIMEREQUESTCOUNT, new Double(SlowRequestMonitor.DEFAULT_MAXSERVERTIMEREQUESTCOUNT));
        map.put(Settings.MAXSERVERTIMETHREADCOUNT, new Double(SlowRequestMonitor.DEFAULT_MAXSERVERTIMETHREADCOUNT));
        map.put(Settings.HITCOUNTCOUNT, new Double(SlowRequestMonitor.DEFAULT_HITCOUNTCOUNT));
        map.put(Settings.HITTHREADCOUNT, new Double(SlowRequestMonitor.DEFAULT_HITTHREADCOUNT));
        map.put(Settings.TOPMEMORYUSEDQUERIESTHRESHOLD, new Double(QueryMonitor.DEFAULT_TOPMEMORYUSEDQUERIESTHRESHOLD));
        map.put(Settings.TOPMEMORYUSEDQUERIESCOUNT, new Double(QueryMonitor.DEFAULT_TOPMEMORYUSEDQUERIESCOUNT));
        map.put(Settings.TOPSLOWQUERIESTHRESHOLD, new Double(QueryMonitor.DEFAULT_TOPSLOWQUERIESTHRESHOLD));
        map.put(Settings.TOPSLOWQUERIESCOUNT, new Double(QueryMonitor.DEFAULT_TOPSLOWQUERIESCOUNT));
        map.put(Settings.TOPAVERAGESLOWQUERIESTHRESHOLD, new Double(QueryMonitor.DEFAULT_TOPAVERAGESLOWQUERIESTHRESHOLD));
        map.put(Settings.TOPAVERAGESLOWQUERIESCOUNT, new Double(QueryMonitor.DEFAULT_TOPAVERAGESLOWQUERIESCOUNT));
        map.put(Settings.TOPFREQUENTLYRUNQUERIESCOUNT, new Double(QueryMonitor.DEFAULT_TOPFREQUENTLYRUNQUERIESCOUNT));
        map.put(Settings.NOTIFYALERTEMAILID, "");
        map.put(Settings.NOTIFYONALERT, Boolean.FALSE);
        map.put(Settings.MAILSERVERUSERID, "");
        map.put(Settings.MAILSERVERPASSWORD, "");
        return map;
    }

    /**
     * standalonecf defaults to the coldfusion.monitor.standalone system property, which
     * Boolean.getBoolean reads as true only when it is "true", ignoring case.
     */
    private static ConfigMap defaultPmtSettings()
    {
        ConfigMap map = new ConfigMap();
        map.put(ES_HOST, "");
        map.put(ES_PORT, new Double(0));
        map.put(PMT_DASHBOARD_URL, "");
        map.put(PMT_UUID, "");
        map.put(STANDALONE, Boolean.valueOf(Boolean.getBoolean("coldfusion.monitor.standalone")));
        map.put(PART_OF_CLUSTER, Boolean.FALSE);
        map.put(HEARTBEAT_INTERVAL, new Double(30));
        map.put(MULTICAST_ENABLED, Boolean.FALSE);
        map.put(MULTICAST_GROUP, "239.255.38.1");
        map.put(MULTICAST_PORT, new Double(5021));
        // tuning of the data store client (see ElasticSearchClient)
        map.put("bulkwaitstrategy", "LITE");
        map.put("esconnectionrequesttimeout", new Double(120000));
        map.put("essockettimeout", new Double(120000));
        map.put("esconnectiontimeout", new Double(120000));
        map.put("esretrytimeout", new Double(120000));
        map.put("esbulkaction", new Double(2000));
        map.put("esbulksize", new Double(10));
        map.put("essniffinterval", new Double(30000));
        // The default bulk thread count is the number of processors when the defaults are built,
        // so it follows the machine rather than a fixed number.
        map.put("esbulkthreads", new Double(Runtime.getRuntime().availableProcessors()));
        map.put("esflushinterval", new Double(10));
        map.put("esnumberofretry", new Double(3));
        map.put("ringbuffersize", new Double(2048));
        return map;
    }

    /**
     * A missing or non-map value gives a new empty map, which load then puts in place of the bad
     * value.
     */
    private static ConfigMap child(ConfigMap root, String key)
    {
        Object value = root.get(key);
        return value instanceof Map ? ConfigMap.toConfigMap(value) : new ConfigMap();
    }

    /**
     * Adds the defaults the stored map lacks, after converting what was stored as strings.
     */
    private static ConfigMap merge(ConfigMap stored, ConfigMap defaults)
    {
        // Only keys present in the defaults are checked, and extra stored keys are kept as they
        // are. If the default is Boolean and the stored value is, say, the string "true", it is
        // converted in place. If the conversion throws, the default replaces the value. Keys whose
        // default is a String are never converted.
        Iterator it = defaults.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            Object key = e.getKey();
            Object value = stored.get(key);
            if (value == null)
            {
                stored.put(key, e.getValue());
            }
            else if (e.getValue() instanceof Boolean && !(value instanceof Boolean))
            {
                try
                {
                    Settings.translateBoolean(stored, (String) key);
                }
                catch (RuntimeException bad)
                {
                    stored.put(key, e.getValue());
                }
            }
            else if (e.getValue() instanceof Number && !(value instanceof Number))
            {
                try
                {
                    Settings.translateDouble(stored, (String) key);
                }
                catch (RuntimeException bad)
                {
                    stored.put(key, e.getValue());
                }
            }
        }
        return stored;
    }

    /*
     * Status and switches
     */

    public Map getMonitorStatus()
    {
        // A new Struct each call. STATECHANGEDAT is the last time monitoring or memory monitoring
        // switched.
        Struct status = new Struct();
        status.put("SERVERIPADDRESS", serverIPAddress);
        status.put("SERVERSTARTTIME", serverStartedAt);
        status.put("ISENABLED", Boolean.valueOf(monitoringEnabled));
        status.put("ISMEMORYMONITORINGENABLED", Boolean.valueOf(isMemoryMonitoringEnabled()));
        status.put("ISPROFILINGENABLED", Boolean.valueOf(isProfilingEnabled()));
        status.put("STATECHANGEDAT", stateChangedAt);
        status.put("CURRENTSERVERTIME", new Date());
        status.put("SERVERLOCALE", Locale.getDefault().getLanguage());
        return status;
    }

    /**
     * True while in-memory monitoring runs, or while requests feed the performance monitoring
     * data store.
     */
    public boolean isMonitoringEnabled()
    {
        // So this can be true while the in-memory monitoringEnabled flag is false.
        return monitoringEnabled || ESRequestEventHandler.isActive();
    }

    public boolean isMemoryMonitoringEnabled()
    {
        return Settings.toBooleanValue(getMonitorSettingsInternal(), Settings.MEMORYMONITORINGENABLED, false);
    }

    public void enableMemoryMonitoring()
    {
        setFlag(Settings.MEMORYMONITORINGENABLED, true);
    }

    public void disableMemoryMonitoring()
    {
        setFlag(Settings.MEMORYMONITORINGENABLED, false);
    }

    public boolean isProfilingEnabled()
    {
        return Settings.toBooleanValue(getMonitorSettingsInternal(), Settings.PROFILINGENABLED, false);
    }

    public void enableProfiling()
    {
        setFlag(Settings.PROFILINGENABLED, true);
    }

    public void disableProfiling()
    {
        setFlag(Settings.PROFILINGENABLED, false);
    }

    public boolean isMonitoringAdminEnabled()
    {
        return Settings.toBooleanValue(getMonitorSettingsInternal(), Settings.INCLUDECFADMIN, false);
    }

    /**
     * Does nothing when monitoring is already on. While the data store client is initialized it
     * throws instead, since initializeDatastore stops in-memory monitoring whenever the feed
     * starts.
     */
    public void startMonitoring()
    {
        if (monitoringEnabled)
        {
            return;
        }
        if (ElasticSearchClient.INSTANCE.isInitialized())
        {
            String msg = "Performance Monitoring Toolset is configured and running in this instance, so in-memory monitoring cannot be started.";
            logger.error(msg);
            throw new Settings.MonitorConfigurationException(msg);
        }
        setFlag(Settings.MONITORINGENABLED, true);
    }

    public void stopMonitoring()
    {
        if (!monitoringEnabled)
        {
            return;
        }
        // The two dependent flags are cleared silently; setFlag's call to applySettings(true) then
        // passes the new state to the monitors.
        synchronized (this)
        {
            // memory monitoring and profiling depend on monitoring and stop with it
            monitorSettings.put(Settings.MEMORYMONITORINGENABLED, Boolean.FALSE);
            monitorSettings.put(Settings.PROFILINGENABLED, Boolean.FALSE);
        }
        setFlag(Settings.MONITORINGENABLED, false);
    }

    public void disableMonitoring()
    {
        stopMonitoring();
    }

    /**
     * Reads the old value, writes the new one and refreshes the cached monitoringEnabled together
     * under the lock. Storing and re-applying happen outside the lock, and only when the value
     * actually changed: enableProfiling while profiling is already on returns without writing the
     * file.
     */
    private void setFlag(String key, boolean value)
    {
        boolean changed;
        synchronized (this)
        {
            boolean old = Settings.toBooleanValue(monitorSettings, key, false);
            monitorSettings.put(key, Boolean.valueOf(value));
            changed = old != value;
            monitoringEnabled = Settings.toBooleanValue(monitorSettings, Settings.MONITORINGENABLED, false);
        }
        if (!changed)
        {
            return;
        }
        stateChangedAt = new Date();
        storeQuietly();
        applySettings(true);
    }

    /*
     * Requests
     */

    public List getRequestDetails(String templatePath, String functionName)
    {
        return slowRequestMonitor.getRequestDetails(templatePath, functionName);
    }

    public List getTopSlowRequests()
    {
        return slowRequestMonitor.getTopSlowRequests();
    }

    public List getAverageTopSlowRequests()
    {
        return slowRequestMonitor.getAverageTopSlowRequests();
    }

    public List getSlowRequestInvocationData(String invocationPath, String invocationName)
    {
        return slowRequestMonitor.getSlowRequestInvocationData(invocationPath, invocationName);
    }

    public List getAverageSlowRequestInvocationData(String invocationPath, String invocationName)
    {
        return slowRequestMonitor.getAverageSlowRequestInvocationData(invocationPath, invocationName);
    }

    public List getTopCumulativeServerTimeSpent()
    {
        return slowRequestMonitor.getTopCumulativeServerTimeSpent();
    }

    public List getTopMemoryUsedRequests()
    {
        return MemoryMonitor.INSTANCE.getTopMemoryUsedRequests();
    }

    public void resetTopMemoryUsedRequests()
    {
        MemoryMonitor.INSTANCE.resetTopMemoryUsedRequests();
    }

    public List getRequestMemoryUsedDetails(String templatePath, String functionName)
    {
        return MemoryMonitor.INSTANCE.getRequestMemoryUsedDetails(templatePath, functionName);
    }

    public List getRequestWithErrors()
    {
        return RequestErrorMonitor.INSTANCE.getRequestWithErrors();
    }

    public Map getLastError()
    {
        return RequestErrorMonitor.INSTANCE.getLastError();
    }

    public List getTimedOutRequests()
    {
        return RequestErrorMonitor.INSTANCE.getTimedOutRequests();
    }

    public List getTimeOutHistoryData(String startDate, String endDate)
    {
        // Empty or null bounds become null, which is passed on as an open end of the range.
        return RequestErrorMonitor.INSTANCE.getTimeOutHistoryData(toDate(startDate), toDate(endDate));
    }

    public List getErrorHistoryData(String startDate, String endDate)
    {
        return RequestErrorMonitor.INSTANCE.getErrorHistoryData(toDate(startDate), toDate(endDate));
    }

    /**
     * A date in any form the CFML date functions read; empty means an open end.
     */
    private static Date toDate(String date)
    {
        if (date == null || date.trim().length() == 0)
        {
            return null;
        }
        return Cast._Date(date);
    }

    public List getTopHitCounts()
    {
        return slowRequestMonitor.getTopHitCounts();
    }

    public Map getHitCountStats()
    {
        return TimingRequestMonitor.INSTANCE.getHitCountStats();
    }

    public double getRequestLoad()
    {
        return TimingRequestMonitor.INSTANCE.getRequestLoad();
    }

    public Map getRequestQueueStats()
    {
        return ActiveRequestMonitor.INSTANCE.getRequestQueueStats();
    }

    public double getAverageResponseTime()
    {
        return TimingRequestMonitor.INSTANCE.getAverageResponseTime();
    }

    public int getLoggedInUserCount()
    {
        return ActiveRequestMonitor.INSTANCE.getLoggedInUserCount();
    }

    public int getActiveSessionCount(String applicationName)
    {
        return ActiveRequestMonitor.INSTANCE.getActiveSessionCount(applicationName);
    }

    public int getActiveThreadCount()
    {
        return CFthreadDictionary.getInstance().getActiveThreadCount();
    }

    /**
     * Combines the report sizes of three monitors. On a duplicate key, the later putAll wins, so
     * query monitor values override memory monitor values, and those override slow-request values.
     */
    public Map getCurrentReportsSize()
    {
        Map sizes = new Struct();
        sizes.putAll(slowRequestMonitor.getCurrentReportsSize());
        sizes.putAll(MemoryMonitor.INSTANCE.getCurrentReportsSize());
        sizes.putAll(QueryMonitor.getInstance().getCurrentReportsSize());
        return sizes;
    }

    public List getAllActiveRequests()
    {
        return ActiveRequestMonitor.INSTANCE.getAllActiveRequests();
    }

    public boolean abortRequest(String requestId)
    {
        return ActiveRequestMonitor.INSTANCE.abortRequest(requestId);
    }

    /*
     * Queries
     */

    public List getTopSlowQueries()
    {
        return QueryMonitor.getInstance().getTopSlowQueries();
    }

    public void resetTopSlowQueries()
    {
        QueryMonitor.getInstance().resetTopSlowQueries();
    }

    public List getTopAverageSlowQueries()
    {
        return QueryMonitor.getInstance().getTopAverageSlowQueries();
    }

    public void resetTopAverageSlowQueries()
    {
        QueryMonitor.getInstance().resetTopAverageSlowQueries();
    }

    public void resetTopMemoryUsedQueries()
    {
        QueryMonitor.getInstance().resetTopMemoryUsedQueries();
    }

    public List getTopMemoryUsedQueries()
    {
        return QueryMonitor.getInstance().getTopMemoryUsedQueries();
    }

    public List getTopFrequentlyRunQueries()
    {
        return QueryMonitor.getInstance().getTopFrequentlyRunQueries();
    }

    public void resetTopFrequentlyRunQueries()
    {
        QueryMonitor.getInstance().resetTopFrequentlyRunQueries();
    }

    public List getActiveQueries()
    {
        return QueryMonitor.getInstance().getActiveQueries();
    }

    /**
     * The runs of the queries of one template and function; a line of 0 or less means every
     * line.
     */
    public List getQueryDetails(String templatePath, String functionName, int lineNo)
    {
        // The line filter is passed on unchanged; the query monitor applies the 0-or-less rule.
        return QueryMonitor.getInstance().getQueryDetails(templatePath, functionName, lineNo);
    }

    public List getCachedQueries()
    {
        return QueryMonitor.getInstance().getCachedQueries();
    }

    public Map getQueryCacheStats()
    {
        return QueryMonitor.getInstance().getQueryCacheStats();
    }

    public List getDbPoolStats()
    {
        return JDBCPoolMonitor.getInstance().getInMemoryDbPoolStats();
    }

    public void resetDbPoolStats()
    {
        JDBCPoolMonitor.getInstance().reset();
    }

    /*
     * Memory
     */

    public List getTopMemoryUsedSessions()
    {
        return MemoryMonitor.INSTANCE.getTopMemoryUsedSessions();
    }

    public void resetTopMemoryUsedSessions()
    {
        MemoryMonitor.INSTANCE.resetTopMemoryUsedSessions();
    }

    public List getSessionMemoryUsedDetails(String sessionId)
    {
        return MemoryMonitor.INSTANCE.getSessionMemoryUsedDetails(sessionId);
    }

    public Map getJVMMemoryStats()
    {
        return MemoryMonitor.INSTANCE.getJVMMemoryStats();
    }

    public List getAllActiveSessions()
    {
        // A null application name asks for the sessions of every application.
        return ActiveRequestMonitor.INSTANCE.getAllActiveSessions(null);
    }

    public List getActiveSessions(String applicationName)
    {
        return ActiveRequestMonitor.INSTANCE.getAllActiveSessions(applicationName);
    }

    public List getServerScopeMemoryUsed()
    {
        return MemoryMonitor.INSTANCE.getServerScopeMemoryUsed();
    }

    public Map getAllApplicationScopesMemoryUsed()
    {
        return MemoryMonitor.INSTANCE.getAllApplicationScopesMemoryUsed();
    }

    public List getApplicationScopeMemoryUsed(String applicationName)
    {
        return MemoryMonitor.INSTANCE.getApplicationScopeMemoryUsed(applicationName);
    }

    public Map getMemoryUtilizationSummary()
    {
        return MemoryMonitor.INSTANCE.getMemoryUtilizationSummary();
    }

    /*
     * Throttle and caches
     */

    public List getRequestThrottleStats()
    {
        return RequestThrottleMonitor.getInstance().getRequestThrottleStats();
    }

    public Map getCurrentThrottleStats()
    {
        return RequestThrottleMonitor.getInstance().getCurrentThrottleStats();
    }

    public Map getTemplateCacheStats()
    {
        return TemplateCacheMonitor.getTemplateCacheStats();
    }

    /*
     * Alerts and snapshots
     */

    public List getAlertList()
    {
        // Builds one entry per valid alert type. The settings are copied into a new Struct so a
        // caller's edits do not reach the live map, and a type with no stored settings gets an
        // empty SETTINGS.
        List result = new ArrayList();
        Iterator it = alertManager.listValidAlertTypes().iterator();
        while (it.hasNext())
        {
            String type = (String) it.next();
            Struct entry = new Struct();
            entry.put("ALERTTYPE", type);
            Map s = getAlertSettings(type);
            Struct copy = new Struct();
            if (s != null)
            {
                copy.putAll(s);
            }
            entry.put("SETTINGS", copy);
            entry.put("ENABLED", Boolean.valueOf(alertManager.getAlertInstance(type).isEnabled()));
            result.add(entry);
        }
        return result;
    }

    public Snapshot getSnapshotData()
    {
        return new Snapshot(snapshotDir());
    }

    public void createSnapshotDir()
    {
        File dir = snapshotDir();
        // exists is checked first because mkdirs returns false for a directory that already
        // exists, which would otherwise be logged as a failure.
        if (!dir.exists() && !dir.mkdirs())
        {
            logger.error("Monitoring Service: Unable to create the snapshot directory " + dir);
        }
    }

    /**
     * The root comes from the runtime service. If that service throws or gives null, the root is
     * the settings file's directory, and with no settings file it is the temp directory. Each path
     * ends in logs/snapshots: a settings file in dir/cfg gives dir/cfg/logs/snapshots.
     */
    private File snapshotDir()
    {
        String root = null;
        try
        {
            root = ServiceFactory.getRuntimeService().getRootDir();
        }
        catch (RuntimeException e)
        {
            // no runtime service: beside the settings file
        }
        if (root == null)
        {
            File parent = configFile == null ? null : configFile.getAbsoluteFile().getParentFile();
            root = parent == null ? System.getProperty("java.io.tmpdir") : parent.getPath();
        }
        return new File(new File(root, "logs"), "snapshots");
    }

    /**
     * Deletes the history entry of the given alert type raised at the given time.
     */
    public boolean deleteAlert(String alertType, String occurredAt)
    {
        // The type and time are passed on unchanged; the alert manager matches the history entry.
        return alertManager.deleteHistory(alertType, occurredAt);
    }

    public List getAlertHistory()
    {
        return alertManager.getAlertHistory();
    }

    public AlertManager getAlertManager()
    {
        return alertManager;
    }

    public void setAlertSettings(String alertType, Map newSettings)
    {
        // Type names are lowercased here and in getAlertSettings, so "CPU" and "cpu" share one
        // settings map.
        String type = alertType.toLowerCase();
        alertManager.validateSettings(type, newSettings);
        synchronized (this)
        {
            // The cast holds because getAlertSettings converts every non-ConfigMap value it finds.
            ConfigMap current = (ConfigMap) getAlertSettings(type);
            if (current == null)
            {
                current = new ConfigMap();
                alertSettings.put(type, current);
            }
            // Merges key by key with lowercased keys, so keys left out of newSettings keep their
            // stored values.
            Iterator it = newSettings.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                current.put(e.getKey().toString().toLowerCase(), e.getValue());
            }
        }
        storeQuietly();
        // Runs after the file is written and reloads the alert from the merged live map, not just
        // from the keys passed in.
        alertManager.getAlertInstance(type).load(getAlertSettings(type), this);
    }

    /**
     * The live settings of an alert type, or null when none are stored.
     */
    public Map getAlertSettings(String alertType)
    {
        // A stored value that is not a ConfigMap, such as a plain map read from the file, is
        // converted and put back. Later calls and setAlertSettings then change that same object,
        // which store writes.
        Object value = alertSettings.get(alertType.toLowerCase());
        if (value != null && !(value instanceof ConfigMap))
        {
            value = ConfigMap.toConfigMap(value);
            alertSettings.put(alertType.toLowerCase(), value);
        }
        return (Map) value;
    }

    public List listValidAlertTypes()
    {
        return alertManager.listValidAlertTypes();
    }

    public List getAlertStatus(boolean enabled)
    {
        return alertManager.getAlertStatus(enabled);
    }

    public Map getAlertSettingsInternal()
    {
        return alertSettings;
    }

    /*
     * Resets
     */

    public void resetStats()
    {
        // Clears the statistics of each in-memory monitor. The settings and the alert history are
        // left as they are.
        slowRequestMonitor.reset();
        TimingRequestMonitor.INSTANCE.reset();
        RequestErrorMonitor.INSTANCE.reset();
        JDBCPoolMonitor.getInstance().reset();
        MemoryMonitor.INSTANCE.reset();
        QueryMonitor.getInstance().reset();
        RequestThrottleMonitor.getInstance().reset();
    }

    public void resetTimedOutStats()
    {
        RequestErrorMonitor.INSTANCE.resetTimedOutStats();
    }

    public void resetErrorStats()
    {
        RequestErrorMonitor.INSTANCE.resetErrorStats();
    }

    public void resetCumulativeServerTimeSpentRequests()
    {
        // Cumulative server time is tracked in two monitors, so both are reset together.
        slowRequestMonitor.resetCumulativeServerTimeSpentRequests();
        TimingRequestMonitor.INSTANCE.resetCumulativeServerTimeSpentRequests();
    }

    public void resetTopSlowRequests()
    {
        slowRequestMonitor.resetTopSlowRequests();
    }

    public void resetAverageTopSlowRequests()
    {
        slowRequestMonitor.resetAverageTopSlowRequests();
    }

    public void resetThrottleStats()
    {
        RequestThrottleMonitor.getInstance().reset();
    }

    /*
     * Settings
     */

    /**
     * A copy of the monitor settings.
     */
    public Map getMonitorSettings()
    {
        // A copy made under the lock, so callers neither see a half-applied change nor alter the
        // live settings.
        Struct copy = new Struct();
        synchronized (this)
        {
            copy.putAll(monitorSettings);
        }
        return copy;
    }

    /**
     * Changes the given monitor settings; every key must be one of getMonitorSettingsKeys, and
     * its value of the type named there. Nothing changes when one of them is wrong.
     */
    public synchronized void setMonitorSettings(Map newSettings)
    {
        // The whole method holds the lock. Every key is checked and converted into a scratch map
        // first, so an unknown key or a failed conversion throws before any live setting changes.
        Map keys = Settings.getGeneralSettingsKeys();
        ConfigMap checked = new ConfigMap();
        Iterator it = newSettings.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            String key = e.getKey().toString().toLowerCase();
            Object type = keys.get(key);
            if (type == null)
            {
                String msg = "Error setting monitor configuration, invalid key - " + key;
                logger.error(msg);
                throw new Settings.MonitorConfigurationException(msg);
            }
            checked.put(key, e.getValue());
            if (Settings.TYPE_BOOLEAN.equals(type))
            {
                Settings.translateBoolean(checked, key);
            }
            else if (Settings.TYPE_NUMBER.equals(type))
            {
                Settings.translateDouble(checked, key);
            }
            else if (Settings.TYPE_LIST.equals(type))
            {
                // A list setting may arrive as a String array, a List or a single value; each is
                // turned into the stored string form, and null becomes an empty string.
                Object value = checked.get(key);
                if (value instanceof String[])
                {
                    checked.put(key, Settings.toStringList((String[]) value));
                }
                else if (value instanceof List)
                {
                    List list = (List) value;
                    String[] items = new String[list.size()];
                    // Each element is turned into a string, so a List of 1 and "a" becomes the
                    // strings "1" and "a".
                    for (int i = 0; i < items.length; i++)
                    {
                        items[i] = String.valueOf(list.get(i));
                    }
                    checked.put(key, Settings.toStringList(items));
                }
                else
                {
                    checked.put(key, value == null ? "" : value.toString());
                }
            }
            else
            {
                // Any other key type is stored as a string, and null becomes an empty string.
                Object value = checked.get(key);
                checked.put(key, value == null ? "" : value.toString());
            }
        }
        boolean wasEnabled = monitoringEnabled;
        boolean wasMemory = isMemoryMonitoringEnabled();
        monitorSettings.putAll(checked);
        monitoringEnabled = Settings.toBooleanValue(monitorSettings, Settings.MONITORINGENABLED, false);
        // Switching monitoring off also clears memory monitoring and profiling, the same rule
        // stopMonitoring follows.
        if (!monitoringEnabled)
        {
            monitorSettings.put(Settings.MEMORYMONITORINGENABLED, Boolean.FALSE);
            monitorSettings.put(Settings.PROFILINGENABLED, Boolean.FALSE);
        }
        // Memory monitoring flipping on its own also counts as a change; turning only memory
        // monitoring on gives true and refreshes stateChangedAt.
        boolean enabledChanged = wasEnabled != monitoringEnabled || wasMemory != isMemoryMonitoringEnabled();
        if (enabledChanged)
        {
            stateChangedAt = new Date();
        }
        // Unlike setFlag, this writes the file and applies the settings every time, even when
        // nothing changed, and does both while holding the lock.
        storeQuietly();
        applySettings(enabledChanged);
    }

    public Map getMonitorSettingsKeys()
    {
        return Settings.getGeneralSettingsKeys();
    }

    public Map getMonitorSettingsInternal()
    {
        return monitorSettings;
    }

    public String[] getIncludeList()
    {
        // Reads the stored list setting as strings, with an empty string as the fallback; the name
        // toUniqueStrings suggests duplicates are dropped.
        return Settings.toUniqueStrings(getMonitorSettingsInternal(), Settings.INCLUDE, "");
    }

    public String[] getExcludeList()
    {
        return Settings.toUniqueStrings(getMonitorSettingsInternal(), Settings.EXCLUDE, "");
    }

    public String[] getIncludeProfilingList()
    {
        return Settings.toUniqueStrings(getMonitorSettingsInternal(), Settings.INCLUDEPROFILING, "");
    }

    public String[] getExcludeProfilingList()
    {
        return Settings.toUniqueStrings(getMonitorSettingsInternal(), Settings.EXCLUDEPROFILING, "");
    }

    /*
     * Tasks
     */

    /**
     * Runs the task every interval milliseconds, the first time after one interval. Scheduling a
     * task again replaces its earlier schedule.
     */
    public void scheduleTask(final Runnable task, long interval)
    {
        // An interval below 1 is raised to 1 ms. The runs use a fixed delay, so each run starts
        // one interval after the previous one ends. The wrapper catches every Throwable, because a
        // run that throws would stop all later runs of that schedule.
        if (task == null)
        {
            return;
        }
        long period = Math.max(interval, 1);
        synchronized (scheduledTasks)
        {
            // Rescheduling the same Runnable first cancels its earlier future, so a task never has
            // two live schedules.
            cancelTask(task);
            ScheduledFuture future = scheduler().scheduleWithFixedDelay(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        task.run();
                    }
                    catch (Throwable t)
                    {
                        logger.error("Monitoring Service: A scheduled monitoring task failed.", t);
                    }
                }
            }, period, period, TimeUnit.MILLISECONDS);
            scheduledTasks.put(task, future);
        }
    }

    /**
     * A running execution is allowed to finish; only later runs are cancelled.
     */
    public void cancelTask(Runnable task)
    {
        synchronized (scheduledTasks)
        {
            ScheduledFuture future = (ScheduledFuture) scheduledTasks.remove(task);
            if (future != null)
            {
                future.cancel(false);
            }
        }
    }

    private ScheduledThreadPoolExecutor scheduler()
    {
        synchronized (scheduledTasks)
        {
            if (scheduler == null)
            {
                // Two daemon threads, numbered in creation order, so scheduled work never keeps
                // the JVM alive.
                scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory()
                {
                    private int count = 0;

                    // Synchronized because the counter is incremented on each new thread.
                    public synchronized Thread newThread(Runnable r)
                    {
                        Thread t = new Thread(r, "Monitoring scheduler " + (++count));
                        t.setDaemon(true);
                        return t;
                    }
                });
                // Cancelled tasks leave the executor's queue right away instead of waiting for
                // their next run time.
                scheduler.setRemoveOnCancelPolicy(true);
            }
            return scheduler;
        }
    }

    /*
     * The monitors
     */

    public MemoryMonitor getMemoryMonitor()
    {
        // The monitors are JVM-wide singletons, except the slow-request monitor, which belongs to
        // this service.
        return MemoryMonitor.INSTANCE;
    }

    public TimingRequestMonitor getTimingRequestMonitor()
    {
        return TimingRequestMonitor.INSTANCE;
    }

    public RequestErrorMonitor getRequestErrorMonitor()
    {
        return RequestErrorMonitor.INSTANCE;
    }

    public RequestThrottleMonitor getRequestThrottleMonitor()
    {
        return RequestThrottleMonitor.getInstance();
    }

    public QueryMonitor getQueryMonitor()
    {
        return QueryMonitor.getInstance();
    }

    public SlowRequestMonitor getSlowRequestMonitor()
    {
        return slowRequestMonitor;
    }

    public String getServerIPAddress()
    {
        return serverIPAddress;
    }

    public String getServerHostName()
    {
        return serverHostName;
    }

    /*
     * cfthreads
     */

    public List getTopSlowThreads()
    {
        return slowRequestMonitor.getTopSlowThreads();
    }

    /**
     * The slow runs of the cfthread tag at the given line of a template.
     */
    public List getSlowThreadInvocationData(String spawnedTemplate, int lineNo)
    {
        // The template and line name the cfthread tag; they are passed on unchanged.
        return slowRequestMonitor.getSlowThreadInvocationData(spawnedTemplate, lineNo);
    }

    public List getThreadDetails(String spawnedTemplate, int lineNo)
    {
        return slowRequestMonitor.getThreadDetails(spawnedTemplate, lineNo);
    }

    public List getAllActiveCFThreads()
    {
        return ActiveRequestMonitor.INSTANCE.getAllActiveCFThreads();
    }

    public List getActiveCFThreads(String applicationName)
    {
        return ActiveRequestMonitor.INSTANCE.getActiveCFThreads(applicationName);
    }

    public Map getCFThreadDetails(String threadName)
    {
        return ActiveRequestMonitor.INSTANCE.getCFThreadDetails(threadName);
    }

    public boolean abortCFThread(String threadName)
    {
        return ActiveRequestMonitor.INSTANCE.abortCFThread(threadName);
    }

    public List getTopMemoryUsedThreads()
    {
        return MemoryMonitor.INSTANCE.getTopMemoryUsedThreads();
    }

    public void resetTopMemoryUsedThreads()
    {
        MemoryMonitor.INSTANCE.resetTopMemoryUsedThreads();
    }

    public void callGC()
    {
        System.gc();
    }

    public List getThreadMemoryUsedDetails(String spawnedTemplate, int lineNo)
    {
        return MemoryMonitor.INSTANCE.getThreadMemoryUsedDetails(spawnedTemplate, lineNo);
    }

    public void resetTopSlowCFThreads()
    {
        slowRequestMonitor.resetTopSlowCFThreads();
    }

    public Map getCFThreadQueueStats()
    {
        return ActiveRequestMonitor.INSTANCE.getCFThreadQueueStats();
    }

    public boolean isRejectNewRequestsEnabled()
    {
        return ActiveRequestMonitor.INSTANCE.isRejectNewRequests();
    }

    public void rejectNewRequests()
    {
        ActiveRequestMonitor.INSTANCE.rejectNewRequests();
    }

    public void acceptNewRequests()
    {
        ActiveRequestMonitor.INSTANCE.acceptNewRequests();
    }

    /**
     * A quick picture of the server: load, response time, errors, queue and memory.
     */
    public Map getHeartBeat()
    {
        // Keys are copied in the casing each source uses. SERVERUPTIME is the milliseconds since
        // this service was constructed, not since the JVM started.
        Map beat = new Struct();
        Map queue = ActiveRequestMonitor.INSTANCE.getRequestQueueStats();
        beat.put("req_queued", queue.get("req_queued"));
        beat.put("req_running", queue.get("req_running"));
        beat.put("req_timeout", new Long(RequestErrorMonitor.INSTANCE.getTimedOutRequestsCount()));
        beat.put("REQPERSEC", new Double(TimingRequestMonitor.INSTANCE.getRequestLoad()));
        beat.put("AVGTIME", new Double(TimingRequestMonitor.INSTANCE.getAverageResponseTime()));
        beat.put("ALLREQERRORCOUNT", new Double(RequestErrorMonitor.INSTANCE.getRequestErrorsCount()));
        beat.put("SERVERUPTIME", new Long(System.currentTimeMillis() - serverStartedAt.getTime()));
        Map memory = MemoryMonitor.INSTANCE.getJVMMemoryStats();
        beat.put("FREEMEMORY", memory.get("FREEMEMORY"));
        beat.put("USEDMEMORY", memory.get("USEDMEMORY"));
        return beat;
    }

    /*
     * Aliases
     */

    public void addAlias(Map alias)
    {
        // Each alias change writes the whole settings file right away.
        aliasManager.addAlias(alias);
        storeQuietly();
    }

    public List getAliasSettings()
    {
        return aliasManager.getAliasSettings();
    }

    public void deleteAlias(String name)
    {
        aliasManager.deleteAlias(name);
        storeQuietly();
    }

    public void updateAlias(List aliases)
    {
        aliasManager.updateAlias(aliases);
        storeQuietly();
    }

    public AliasManager getAliasManager()
    {
        return aliasManager;
    }

    /*
     * Performance monitoring data store
     */

    private boolean pmtConfigured()
    {
        // Both parts must be set: a host with port 0 counts as not configured.
        return Settings.toStringValue(pmtSettings, ES_HOST, "").length() > 0
                && Settings.toIntValue(pmtSettings, ES_PORT, 0) > 0;
    }

    /**
     * Connects to the data store named in the settings and starts the feed: node identity,
     * settings from the store, the scheduled metrics, the GC listener and the heartbeat.
     * Returns whether the data store is in use.
     */
    public synchronized boolean initializeDatastore()
    {
        // Synchronized, so two setup requests never run at once. Returns false when the data store
        // is not configured, when the client does not initialize, or when a step throws. A
        // RuntimeException is logged, not rethrown.
        if (!pmtConfigured())
        {
            return false;
        }
        try
        {
            ElasticSearchClient.INSTANCE.initialize(pmtSettings);
            if (!ElasticSearchClient.INSTANCE.isInitialized())
            {
                return false;
            }
            // in-memory monitoring does not run beside the data store feed
            if (monitoringEnabled)
            {
                // stopMonitoring also clears memory monitoring and profiling, and writes the file.
                stopMonitoring();
            }
            Configuration config = Configuration.INSTANCE;
            config.setUuid(getPMTUuid());
            config.setEsHealthy(true);
            config.setPMTDashboardUrl(Settings.toStringValue(pmtSettings, PMT_DASHBOARD_URL, ""));
            identifyNode();
            config.updateClusterData(isStandaloneCF());
            config.initializeSettings();
            // Only the first successful setup starts the task scheduler. Later calls, such as from
            // reload, refresh the identity and restart the heartbeat.
            if (!pmtStarted)
            {
                TaskScheduler.INSTANCE.start();
                // the GC listener stays registered when the feed stops, so it is added only once
                if (!gcListenerRegistered)
                {
                    GCListener.registerGCListener();
                    gcListenerRegistered = true;
                }
                pmtStarted = true;
            }
            // startHeartBeat also sends one heartbeat right away on this thread.
            startHeartBeat();
            storeQuietly();
            // Reloaded last, so the processor sees the feed fully set up.
            RequestMonitorEventProcessor.load(this);
            return true;
        }
        catch (RuntimeException e)
        {
            logger.error("Monitoring Service: Unable to set up the monitoring data store.", e);
            return false;
        }
    }

    /**
     * Host, instance name and port of this node, from what the settings or the last request of
     * the data store server gave.
     */
    private void identifyNode()
    {
        // The instance name is the context if set, else the name found by Configuration, else
        // "cfusion". The port is j2eeport if positive, else the Jetty system properties, else
        // 8080: with j2eeport 0 and neither property set, the port is "8080". The instance id is
        // built from the values just set.
        Configuration config = Configuration.INSTANCE;
        config.setHostName(Settings.toStringValue(pmtSettings, J2EE_HOST, ""));
        String context = Settings.toStringValue(pmtSettings, J2EE_CONTEXT, "");
        String instanceName = context.length() > 0 ? context : instanceName();
        config.setInstanceName(instanceName);
        int port = Settings.toIntValue(pmtSettings, J2EE_PORT, 0);
        config.setInstancePort(String.valueOf(port > 0 ? port : defaultPort()));
        config.setHttpsEnabled(Settings.toBooleanValue(pmtSettings, J2EE_HTTPS, false));
        config.setInstanceId(ElasticSearchUtil.getInstanceId(config.getServerHostName(), config.getInstanceName(),
                config.getInstancePort()));
    }

    private static String instanceName()
    {
        try
        {
            return Configuration.INSTANCE.findInstanceName();
        }
        catch (RuntimeException e)
        {
            return "cfusion";
        }
    }

    private static int defaultPort()
    {
        // Integer.getInteger returns the fallback when a property is missing or not an integer, so
        // jetty.port wins over jetty.http.port.
        return Integer.getInteger("jetty.port", Integer.getInteger("jetty.http.port", 8080)).intValue();
    }

    /**
     * Stops the heartbeat, then the task scheduler if it was started, then the client connection
     * if one exists. The GC listener stays registered.
     */
    private void stopDatastoreFeed()
    {
        stopHeartBeat();
        if (pmtStarted)
        {
            TaskScheduler.INSTANCE.stop();
            pmtStarted = false;
        }
        if (ElasticSearchClient.INSTANCE.getRestClient() != null)
        {
            ElasticSearchClient.INSTANCE.closeConnection();
        }
    }

    /**
     * For a data store found by discovery. A null host is stored as empty, so pmtConfigured turns
     * false and the setup that follows returns false. The dashboard URL changes only when one is
     * given.
     */
    public boolean intializeNodeWithEs(coldfusion.monitor.discovery.ESDetails esDetails)
    {
        synchronized (this)
        {
            pmtSettings.put(ES_HOST, esDetails.getElasticSearchHost() == null ? "" : esDetails.getElasticSearchHost());
            pmtSettings.put(ES_PORT, new Double(esDetails.getElsaticSearchPort()));
            if (esDetails.getPMTDashboardUrl() != null)
            {
                pmtSettings.put(PMT_DASHBOARD_URL, esDetails.getPMTDashboardUrl());
            }
        }
        storeQuietly();
        return initializeDatastore();
    }

    /**
     * Same as the discovery overload, but also records the monitored server's HTTP port when it is
     * positive.
     */
    public boolean intializeNodeWithEs(ESDetails esDetails, int monitoredServerHttpPort)
    {
        synchronized (this)
        {
            pmtSettings.put(ES_HOST, esDetails.getHost() == null ? "" : esDetails.getHost());
            pmtSettings.put(ES_PORT, new Double(esDetails.getPort()));
            if (esDetails.getDashboardUrl() != null)
            {
                pmtSettings.put(PMT_DASHBOARD_URL, esDetails.getDashboardUrl());
            }
            if (monitoredServerHttpPort > 0)
            {
                pmtSettings.put(J2EE_PORT, new Double(monitoredServerHttpPort));
            }
        }
        storeQuietly();
        return initializeDatastore();
    }

    /**
     * Sets one data store setting; an empty name forgets the data store and stops the feed.
     */
    public boolean setBlankEsSetting(String esSettingName, int defaultSettingValue)
    {
        // With an empty name, the host is blanked and the port set to the given value. The feed is
        // stopped, the shared configuration is reset, the client is marked uninitialized, and the
        // event processor is reloaded. Any other name is lowercased and stored as a Double without
        // reconnecting.
        if (esSettingName == null || esSettingName.length() == 0)
        {
            synchronized (this)
            {
                pmtSettings.put(ES_HOST, "");
                pmtSettings.put(ES_PORT, new Double(defaultSettingValue));
            }
            stopDatastoreFeed();
            Configuration.INSTANCE.reset();
            ElasticSearchClient.INSTANCE.setIntialized(false);
            storeQuietly();
            RequestMonitorEventProcessor.load(this);
            return true;
        }
        synchronized (this)
        {
            pmtSettings.put(esSettingName.toLowerCase(), new Double(defaultSettingValue));
        }
        storeQuietly();
        return true;
    }

    /**
     * Replaces the data store host, port, monitored host (only if non-null) and HTTPS flag, writes
     * the file, then connects again.
     */
    public boolean reload(String serviceHost, int servicePort, String translationHost, String monitoredHost,
            boolean isSSLEnabled)
    {
        synchronized (this)
        {
            pmtSettings.put(ES_HOST, serviceHost == null ? "" : serviceHost);
            pmtSettings.put(ES_PORT, new Double(servicePort));
            if (monitoredHost != null)
            {
                pmtSettings.put(J2EE_HOST, monitoredHost);
            }
            pmtSettings.put(J2EE_HTTPS, Boolean.valueOf(isSSLEnabled));
        }
        storeQuietly();
        return initializeDatastore();
    }

    /**
     * The secret the monitoring server must send (as the uuid header) to PMSGenericServlet.
     */
    public String getPMTUuid()
    {
        // Generates and writes a UUID when none is stored, so the result is never empty.
        String uuid = Settings.toStringValue(pmtSettings, PMT_UUID, "");
        if (uuid.length() == 0)
        {
            uuid = UUID.randomUUID().toString();
            pmtSettings.put(PMT_UUID, uuid);
            storeQuietly();
        }
        return uuid;
    }

    public void setStandaloneCF(boolean standaloneCF)
    {
        pmtSettings.put(STANDALONE, Boolean.valueOf(standaloneCF));
        storeQuietly();
    }

    /**
     * Whether this server runs on its own (with its cluster manager) rather than as a web
     * application of another server.
     */
    public boolean isStandaloneCF()
    {
        // Missing or unreadable values read as false.
        return Settings.toBooleanValue(pmtSettings, STANDALONE, false);
    }

    public boolean isPartOfCluster()
    {
        return Settings.toBooleanValue(pmtSettings, PART_OF_CLUSTER, false);
    }

    public void setPartOfCluster(boolean partOfCluster)
    {
        pmtSettings.put(PART_OF_CLUSTER, Boolean.valueOf(partOfCluster));
        storeQuietly();
    }

    /**
     * The host, port, context and protocol this node is reached at, as the data store server
     * saw them.
     */
    public void updateJ2eeHostPort(String host, int port, String contextPath, boolean isSSLEnabled)
    {
        // Writes the file before identifyNode, so the stored and the live node identity agree.
        synchronized (this)
        {
            pmtSettings.put(J2EE_HOST, host == null ? "" : host);
            pmtSettings.put(J2EE_PORT, new Double(port));
            pmtSettings.put(J2EE_CONTEXT, contextPath == null ? "" : contextPath);
            pmtSettings.put(J2EE_HTTPS, Boolean.valueOf(isSSLEnabled));
        }
        storeQuietly();
        identifyNode();
    }

    public int getMonitoredPort()
    {
        // Same port fallback as identifyNode.
        int port = Settings.toIntValue(pmtSettings, J2EE_PORT, 0);
        return port > 0 ? port : defaultPort();
    }

    /**
     * false asks for the heartbeat to start again, with the current settings.
     */
    public void updateHeartBeatStartedFlag(boolean started)
    {
        // true only records the flag. false, while the client is initialized, reschedules the
        // heartbeat, and the restart sets the flag back to true.
        heartBeatStarted = started;
        if (!started && ElasticSearchClient.INSTANCE.isInitialized())
        {
            startHeartBeat();
        }
    }

    public void getCFInfo()
    {
        // Does nothing unless the data store client is initialized.
        if (ElasticSearchClient.INSTANCE.isInitialized())
        {
            TaskScheduler.INSTANCE.updateStaticMetrics();
        }
    }

    /**
     * Size and file count of the in-memory (ram://) file system.
     */
    public Map getGlobalVFSMemoryStats()
    {
        // totals[0] collects bytes and totals[1] counts files. Any failure, such as no ram
        // provider, is logged at debug level, and whatever was counted so far is returned, which
        // is zeros when nothing was.
        Map stats = new Struct();
        long[] totals = new long[2];
        try
        {
            org.apache.commons.vfs2.FileObject root = org.apache.commons.vfs2.VFS.getManager().resolveFile("ram:///");
            if (root.exists())
            {
                addSizes(root, totals);
            }
        }
        catch (Exception e)
        {
            logger.debug("In-memory file system not available: " + e);
        }
        stats.put("used", new Long(totals[0]));
        stats.put("filecount", new Long(totals[1]));
        return stats;
    }

    /**
     * Walks the tree depth first: entries with children are recursed into, and each entry with
     * content adds its size and counts as one file.
     */
    private static void addSizes(org.apache.commons.vfs2.FileObject f, long[] totals) throws Exception
    {
        if (f.getType().hasChildren())
        {
            org.apache.commons.vfs2.FileObject[] children = f.getChildren();
            for (int i = 0; i < children.length; i++)
            {
                addSizes(children[i], totals);
            }
        }
        else if (f.getType().hasContent())
        {
            totals[0] += f.getContent().getSize();
            totals[1]++;
        }
    }

    public void setCacheProperties(Map props)
    {
        // A shallow copy of the given map; null stores an empty map.
        ConfigMap copy = new ConfigMap();
        if (props != null)
        {
            copy.putAll(props);
        }
        pmtSettings.put(CACHE_PROPERTIES, copy);
        storeQuietly();
    }

    public String getMailPassword()
    {
        return Settings.toStringValue(getMonitorSettingsInternal(), Settings.MAILSERVERPASSWORD, "");
    }

    /**
     * Keeps the given password (already decoded by the caller) as the mail server password.
     */
    public void reEncryptPasswordForMigration(String key, String decodedString, int algoVersion, int encodingVersion)
    {
        // The key is lowercased, and a null or empty key means the mail server password. The value
        // is stored as given and written to the file right away.
        String name = key == null || key.length() == 0 ? Settings.MAILSERVERPASSWORD : key.toLowerCase();
        synchronized (this)
        {
            monitorSettings.put(name, decodedString == null ? "" : decodedString);
        }
        storeQuietly();
    }

    public boolean isInstanceOfMonitoringService(Object source)
    {
        return source instanceof MonitoringService || source instanceof coldfusion.server.MonitoringService;
    }

    public Object getSystemInfo()
    {
        return systemInfo;
    }

    public void updateSystemInfo(Struct infoMap, Object eventSender)
    {
        // Always kept for getSystemInfo. It is sent to the data store as node_system only while
        // the data store handler is active.
        systemInfo = infoMap;
        if (infoMap != null && ESRequestEventHandler.isActive())
        {
            ElasticSearchUtil.submit(JSONConverter.toJson(infoMap), "node_system");
        }
    }

    public void updateNetworkMetrics(NonRequestData metrics, Object eventSender)
    {
        networkMetrics = metrics;
        submitNonRequest(metrics);
    }

    public void updateOtherSystemMetrics(NonRequestData metrics, Object eventSender)
    {
        otherSystemMetrics = metrics;
        submitNonRequest(metrics);
    }

    public NonRequestData getNetworkMetrics()
    {
        return networkMetrics;
    }

    public NonRequestData getOtherSystemMetrics()
    {
        return otherSystemMetrics;
    }

    private static void submitNonRequest(NonRequestData data)
    {
        // Null metrics are skipped; other metrics are sent as non-request documents only while the
        // data store handler is active.
        if (data != null && ESRequestEventHandler.isActive())
        {
            ElasticSearchUtil.submit(JSONConverter.toJson(data), "non-request");
        }
    }

    public MonitoringDatastoreClient getDatastoreClient()
    {
        return Client.get();
    }

    /*
     * Heartbeat
     */

    private void startHeartBeat()
    {
        // Under the task lock, any earlier heartbeat is cancelled and replaced, while the deadlock
        // task is reused so it keeps the set it already reported. Both run every
        // HEARTBEAT_INTERVAL seconds times 1000, so 30 gives 30000 ms.
        synchronized (scheduledTasks)
        {
            if (heartBeatTask != null)
            {
                cancelTask(heartBeatTask);
            }
            heartBeatTask = new HeartBeatTask();
            long interval = Settings.toLongValue(pmtSettings, HEARTBEAT_INTERVAL, 30) * 1000L;
            scheduleTask(heartBeatTask, interval);
            if (deadlockCheckTask == null)
            {
                deadlockCheckTask = new DeadlockCheckTask();
            }
            scheduleTask(deadlockCheckTask, interval);
        }
        // Runs one beat right away, on the caller's thread and outside the lock, so the data store
        // hears from the node before the first scheduled run.
        heartBeatTask.run();
        heartBeatStarted = true;
    }

    private void stopHeartBeat()
    {
        // The heartbeat task is dropped. The deadlock task object is kept, so its reported set
        // survives a restart.
        synchronized (scheduledTasks)
        {
            if (heartBeatTask != null)
            {
                cancelTask(heartBeatTask);
                heartBeatTask = null;
            }
            if (deadlockCheckTask != null)
            {
                cancelTask(deadlockCheckTask);
            }
        }
        heartBeatStarted = false;
    }

    public boolean isHeartBeatStarted()
    {
        return heartBeatStarted;
    }

    /**
     * Tells the data store that this node is up, with its identity and a quick picture of its
     * load.
     */
    private class HeartBeatTask implements Runnable
    {
        /**
         * Checks the processor's view first, even when the client is not initialized, so the event
         * handlers follow the data store becoming available or going away.
         */
        public void run()
        {
            // the data store may have become (un)reachable, or its settings changed
            if (RequestMonitorEventProcessor.isMonitoringEnabled() != isMonitoringEnabled())
            {
                RequestMonitorEventProcessor.load(MonitoringServiceImpl.this);
            }
            if (!ElasticSearchClient.INSTANCE.isInitialized())
            {
                return;
            }
            Configuration config = Configuration.INSTANCE;
            Struct doc = new Struct();
            doc.putAll(getHeartBeat());
            doc.put("instance_id", config.getInstanceId());
            doc.put("instance_name", config.getInstanceName());
            doc.put("instance_host", config.getServerHostName());
            doc.put("instance_port", config.getInstancePort());
            doc.put("cluster_id", config.getClusterId());
            doc.put("group_id", config.getGroupId());
            doc.put("https", Boolean.valueOf(config.isHttpsEnabled()));
            doc.put("uuid", config.getUuid());
            doc.put("time_stamp", new Long(System.currentTimeMillis()));
            // Indexed at a path ending in the instance id, so each node writes its heartbeat to
            // its own document.
            ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(doc),
                    "/misc_data/instance-heartbeat/" + config.getInstanceId());
        }
    }

    /**
     * Looks for deadlocked threads; each new set of them is recorded in the data store once.
     */
    private static class DeadlockCheckTask implements Runnable
    {
        /**
         * reported holds the deadlocked thread ids from the previous run. A detector starts only
         * when some id now deadlocked was not in that set: {3,4} then {3,4} starts nothing, while
         * {3,4} then {3,4,7} starts one. Once the deadlock clears the set empties, so a recurrence
         * is reported again.
         */
        private final java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        private java.util.Set reported = new java.util.HashSet();

        public void run()
        {
            long[] ids = threads.findDeadlockedThreads();
            java.util.Set current = new java.util.HashSet();
            if (ids != null)
            {
                for (int i = 0; i < ids.length; i++)
                {
                    current.add(Long.valueOf(ids[i]));
                }
            }
            if (!current.isEmpty() && !reported.containsAll(current))
            {
                // The dump name includes the current time in milliseconds, so each detection gets
                // its own name.
                new DeadlockDetector(ThreadDumpUtil.getInstance(), "deadlock-" + System.currentTimeMillis()).start();
            }
            reported = current;
        }
    }

    /*
     * Multicast discovery
     */

    public synchronized boolean startMulticastDiscovery()
    {
        // Returns true at once when discovery is already running. On failure the field stays null,
        // so a later call tries again.
        if (multicastService != null)
        {
            return true;
        }
        // The fallbacks match the defaults in defaultPmtSettings.
        String group = Settings.toStringValue(pmtSettings, MULTICAST_GROUP, "239.255.38.1");
        int port = Settings.toIntValue(pmtSettings, MULTICAST_PORT, 5021);
        CFMonitoringMulticastService service = new CFMonitoringMulticastService(group, port, this);
        if (service.startMulticastService())
        {
            multicastService = service;
            return true;
        }
        return false;
    }

    public synchronized void stopMulticastDiscovery()
    {
        if (multicastService != null)
        {
            multicastService.stopMulticastService();
            multicastService = null;
        }
    }

    public synchronized CFMonitoringMulticastService getMulticastService()
    {
        return multicastService;
    }
}
