/*
 * Gathers memory statistics for requests, threads, sessions and the server and application scopes,
 * plus the JVM heap. A single shared instance owns three sub-monitors (request, thread, session).
 * load copies thresholds and list sizes from the monitoring settings into them, sets the
 * class-wide enabled and profiling flags (forwarding both to MemoryTrackerProxy), and attaches
 * trackers to live scopes or detaches them. Finished request and thread events arrive through
 * record. The query methods turn sub-monitor lists and scope trackers into Struct maps, with
 * upper-case keys for the reports and lower-case keys for the performance-feed variants.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.util.AttributeTypes;
import coldfusion.monitor.util.MonitorList;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TimedScope;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Memory monitor which collects memory statistics from the scopes and the JVM.
 */
public class MemoryMonitor
{
    /**
     * Created eagerly, so the three sub-monitor fields are built before any caller can reach the
     * instance. The enabled and profiling flags are static and are shared regardless of instance.
     */
    public static final MemoryMonitor INSTANCE = new MemoryMonitor();

    public static MemoryMonitor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Top requests by memory use; load sets its threshold and list size, and reset or
     * resetTopMemoryUsedRequests clears it.
     */
    private RequestMemoryMonitor requestMemoryMonitor = new RequestMemoryMonitor();

    /**
     * Top thread events by memory use; MemoryMonitor.reset leaves it alone, and
     * resetTopMemoryUsedThreads is the only method here that clears it.
     */
    private ThreadMemoryMonitor threadMemoryMonitor = new ThreadMemoryMonitor();

    /**
     * Top sessions by memory use; fed by request events, by load when tracking is switched on, and
     * cleared whenever tracking is switched off.
     */
    private SessionMemoryMonitor sessionMemoryMonitor = new SessionMemoryMonitor();

    /**
     * Byte thresholds and list lengths that load passes to Settings as fallbacks when the settings
     * map gives no value for the matching key.
     */
    static public final long DEFAULT_TOP_MEMORY_USED_REQUESTS_THRESHOLD = 40960l;   //40K
    static public final int DEFAULT_TOP_MEMORY_USED_REQUESTS_COUNT = 20;

    /**
     * The session threshold is a tenth of the request and thread thresholds: 4096 against 40960
     * bytes.
     */
    static public final long DEFAULT_TOP_MEMORY_USED_SESSIONS_THRESHOLD = 4096; //4K
    static public final int DEFAULT_TOP_MEMORY_USED_SESSIONS_COUNT = 20;

    static public final long DEFAULT_TOP_MEMORY_USED_THREADS_THRESHOLD = 40960l;    //40K
    static public final int DEFAULT_TOP_MEMORY_USED_THREADS_COUNT = 20;

    /**
     * Class-wide flags that only setEnabled and setProfilingEnabled write, and both methods
     * forward the new value to MemoryTrackerProxy, so the proxy sees each change made through
     * them.
     */
    private static boolean memoryMonitorEnabled = false;
    private static boolean profilingEnabled = false;

    // indexed by the scope type of a variable
    private static final String[] scopeNames = new String[]{"VAR", "ARGUMENTS", "THREAD", "VARIABLES", "THIS", "REQUEST", "SESSION",
                                                            "APPLICATION", "SERVER"};

    /**
     * Is the monitor enabled.
     *
     * @return true if monitoring
     */
    public static boolean isEnabled()
    {
        return (memoryMonitorEnabled);
    }

    /**
     * Set enable state.
     * @param enabled true to enable
     */
    public static void setEnabled(boolean enabled)
    {
        memoryMonitorEnabled = enabled;
        // Enabling leaves profiling as it was; load sets profiling from the service right after
        // enabling succeeds.
        if (!enabled)
        {
            setProfilingEnabled(false);   //Profiling can be enabled with memoryMonitorEnabled only
        }
        MemoryTrackerProxy.setEnabled(enabled); //feed it to MemoryTracker also
    }

    /**
     * Set profiling enable state.
     * @param enabled true to enable
     */
    public static void setProfilingEnabled(boolean enabled)
    {
        // Takes the value whether or not memory monitoring is on; load calls it only in the
        // enabled branch, and setEnabled(false) calls it to clear the flag.
        profilingEnabled = enabled;
        MemoryTrackerProxy.setProfilingEnabled(enabled);
    }

    /**
     * Is the current profiling state.
     *
     * @return true if profiling enabled
     */
    public static boolean isProfilingEnabled()
    {
        return (profilingEnabled);
    }

    /**
     * Load data.
     *
     * @param monitoringService   loaded from here
     * @param enabledChanged  true if enabled has switched
     */
    public void load(MonitoringService monitoringService, boolean enabledChanged)
    {
        //RequestMemoryMonitor setup
        long topMemoryUsedRequestsThreshold = Settings.toLongValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedrequeststhreshold", DEFAULT_TOP_MEMORY_USED_REQUESTS_THRESHOLD);
        // Each threshold and count pair is read from the same settings map, with the class default
        // as fallback. For example, with no "topmemoryusedrequestscount" entry the request list is
        // sized to 20.
        int topMemoryUsedRequestsCount = Settings.toIntValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedrequestscount", DEFAULT_TOP_MEMORY_USED_REQUESTS_COUNT);

        // Applied on every load, whether or not monitoring is enabled, so edited limits are
        // already in place when tracking is later switched on.
        requestMemoryMonitor.setTrackedMemoryThreshold(topMemoryUsedRequestsThreshold);
        requestMemoryMonitor.setMonitoredListSize(topMemoryUsedRequestsCount);

        //SessionMemoryMonitor Setup
        long topMemoryUsedSessionsThreshold = Settings.toLongValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedsessionsthreshold", DEFAULT_TOP_MEMORY_USED_SESSIONS_THRESHOLD);
        int topMemoryUsedSessionsCount = Settings.toIntValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedsessionscount", DEFAULT_TOP_MEMORY_USED_SESSIONS_COUNT);

        // Session limits are applied the same way as the request limits, independent of the
        // enabled state.
        sessionMemoryMonitor.setTrackedMemoryThreshold(topMemoryUsedSessionsThreshold);
        sessionMemoryMonitor.setMonitoredListSize(topMemoryUsedSessionsCount);

        //ThreadMemoryMonitor Setup
        long topMemoryUsedThreadsThreshold = Settings.toLongValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedthreadsthreshold", DEFAULT_TOP_MEMORY_USED_THREADS_THRESHOLD);
        int topMemoryUsedThreadsCount = Settings.toIntValue(monitoringService.getMonitorSettingsInternal(),
                "topmemoryusedthreadscount", DEFAULT_TOP_MEMORY_USED_THREADS_COUNT);

        // Thread limits are applied likewise; thread events are recorded only through
        // record(ThreadEvent).
        threadMemoryMonitor.setTrackedMemoryThreshold(topMemoryUsedThreadsThreshold);
        threadMemoryMonitor.setMonitoredListSize(topMemoryUsedThreadsCount);

        //MemoryTrackers setup
        if (enabledChanged || (memoryMonitorEnabled != monitoringService.isMemoryMonitoringEnabled() ))
        {
            // The block runs when the caller reports a change, or when the stored flag differs
            // from the service's memory flag alone. The new state needs both the memory and
            // general monitoring flags; memory on with monitoring off yields false, which detaches
            // the trackers.
            setEnabled((monitoringService.isMemoryMonitoringEnabled() && monitoringService.isMonitoringEnabled()));
            if (isEnabled())
            {
                // Profiling is set only on the enabled path; on the disabled path
                // setEnabled(false) has already cleared it.
                setProfilingEnabled(monitoringService.isProfilingEnabled());
                // Trackers are attached only after both flags have been updated.
                onMonitoringEnabled(monitoringService);
            }
            else
            {
                // Detaching also clears the session top list, so no stale session keys survive a
                // switch-off.
                onMonitoringDisabled(monitoringService);
            }
        }

        //Reload request and session monitors also.
        if (isEnabled() && monitoringService.isLoaded() )
        {
            // Runs on every load while monitoring is enabled and the service is loaded, not only
            // when the state changes, so the request and session monitors are reloaded after each
            // settings update.
            requestMemoryMonitor.reload();
            sessionMemoryMonitor.reload();
        }
    }

    /**
     * Sets up memory tracking for the server, application and session scopes.
     */
    private void onMonitoringEnabled(MonitoringService monitoringService)
    {
        //setup for Server Scope
        Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
        // setupMemoryTracking must come before getMemoryTrackerProxy. The disable path null-checks
        // the proxy, which shows that a scope that was never set up can have none.
        serverScope.setupMemoryTracking();
        MemoryTrackerProxy serverScopeMTP = serverScope.getMemoryTrackerProxy();
        serverScopeMTP.reload();

        //setup for Application Scope
        Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
        // Every application key registered with ApplicationScopeTracker is set up and has its
        // proxy reloaded.
        while (appNames.hasMoreElements())
        {
            String appName = (String) appNames.nextElement();
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            appScope.setupMemoryTracking();
            MemoryTrackerProxy appScopeMTP = appScope.getMemoryTrackerProxy();
            appScopeMTP.reload();
        }

        // setup for Session Scopes
        if (monitoringService.isLoaded())
        {
            // Sessions are walked only once the monitoring service reports it is loaded. Missing
            // or expired sessions are skipped, and each remaining session is also recorded so it
            // can enter the session top list at once.
            Enumeration sessionKeys = SessionTracker.getSessionKeys();
            while (sessionKeys.hasMoreElements())
            {
                String sessionKey = (String) sessionKeys.nextElement();
                SessionScope sessionScope = SessionTracker.getSession(sessionKey);
                if (sessionScope != null)
                {
                    if (!sessionScope.expired())
                    {
                        sessionScope.setupMemoryTracking();
                        MemoryTrackerProxy sessionScopeMTP = sessionScope.getMemoryTrackerProxy();
                        sessionScopeMTP.reload();
                        sessionMemoryMonitor.record(sessionScope);
                    }
                }
            }
        }
    }

    /**
     * Disables memory tracking for the server, application and session scopes.
     */
    private void onMonitoringDisabled(MonitoringService monitoringService)
    {
        //disable ServerScope
        Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
        // This path never calls setupMemoryTracking, so a scope without a proxy is simply passed
        // over by the null check.
        MemoryTrackerProxy serverScopeMTP = serverScope.getMemoryTrackerProxy();
        if (serverScopeMTP != null)
        {
            serverScopeMTP.disable();
        }

        //disable Application Scopes
        Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
        while (appNames.hasMoreElements())
        {
            String appName = (String) appNames.nextElement();
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            // Application scopes are disabled the same way; an application without a proxy is left
            // as it is.
            MemoryTrackerProxy appScopeMTP = appScope.getMemoryTrackerProxy();
            if (appScopeMTP != null)
            {
                appScopeMTP.disable();
            }
        }

        // disable Session Scopes
        if (monitoringService.isLoaded())
        {
            // Uses the same loaded, non-null and non-expired filter as the enable path, so the
            // sessions disabled here are the ones that path could have set up.
            Enumeration sessionKeys = SessionTracker.getSessionKeys();
            while (sessionKeys.hasMoreElements())
            {
                String sessionKey = (String) sessionKeys.nextElement();
                SessionScope sessionScope = SessionTracker.getSession(sessionKey);
                if (sessionScope != null)
                {
                    if (!sessionScope.expired())
                    {
                        MemoryTrackerProxy sessionScopeMTP = sessionScope.getMemoryTrackerProxy();
                        if (sessionScopeMTP != null)
                        {
                            sessionScopeMTP.disable();
                        }
                    }
                }
            }
        }
        // The session top list is cleared once, whether or not live sessions exist.
        sessionMemoryMonitor.reset();
    }

    /**
     * Record an non-live event statistics memory monitor.  They have already ended their event.
     *
     * @param event timer event created this
     */
    public void record(RequestEvent event)
    {
        // A finished request feeds both the request and the session monitors; thread events go
        // only to the thread monitor.
        requestMemoryMonitor.record(event);
        sessionMemoryMonitor.record(event);  //some requests may have some sessions to track
    }

    /**
     * Record an non-live event statistics with the memory monitor.  They have already ended their event.
     *
     * @param event timer event created this
     */
    public void record(ThreadEvent event)
    {
        threadMemoryMonitor.record(event);
    }

    /**
     * Reset list of snapshots.
     */
    public void reset()
    {
        // Clears the request and session lists but not the thread list.
        requestMemoryMonitor.reset();
        sessionMemoryMonitor.reset();
    }

    /**
     * Reset list of Top Memory Used Requests.
     */
    public void resetTopMemoryUsedRequests()
    {
        requestMemoryMonitor.reset();
    }

    /**
     * Reset list of Top Memory Used Threads.
     */
    public void resetTopMemoryUsedThreads()
    {
        threadMemoryMonitor.reset();
    }

    /**
     * Reset list of Top Memory Used Sessions.
     */
    public void resetTopMemoryUsedSessions()
    {
        sessionMemoryMonitor.reset();
    }

    /**
     * Get an instance of RequestMemoryMonitor which can be view as an monitor.
     * @return {@link RequestMemoryMonitor }
     */
    public RequestMemoryMonitor getRequestMemoryMonitor()
    {
        return requestMemoryMonitor;
    }

    /**
     * Get an instance of ThreadMemoryMonitor which can be view as an monitor.
     * @return {@link ThreadMemoryMonitor }
     */
    public ThreadMemoryMonitor getThreadMemoryMonitor()
    {
         return threadMemoryMonitor;
    }


    /**
     * Get an instance of SessionMemoryMonitor which can be view as an monitor.
     * @return {@link SessionMemoryMonitor }
     */
    public SessionMemoryMonitor getSessionMemoryMonitor()
    {
        return sessionMemoryMonitor;
    }

    /**
     * Get list of Top Memory Used Requests.
     */
    public List getTopMemoryUsedRequests()
    {
        // Converts each PageStat into its response map, keeping the monitor's order; an empty list
        // gives an empty response.
        List response = new ArrayList();

        List statList = requestMemoryMonitor.getTopMemoryUsedRequests();
        for (int i =0; i<statList.size(); i++)
        {
            response.add( ((PageStat) statList.get(i)).toResponseMap());
        }

        return response;
    }


    /**
     * Reports entry counts, not bytes, for the request and session lists only; each int size is
     * boxed as a Long.
     */
    public Map getCurrentReportsSize()
    {
        Map map = new Struct();
        map.put("TOPMEMORYUSEDREQUESTCNT", new Long(requestMemoryMonitor.getTopMemoryUsedRequests().size()));
        map.put("TOPMEMORYUSEDSESSIONCNT", new Long(sessionMemoryMonitor.getTopMemoryUsedSessions().size()));
        return (map);
    }

    /**
     * Get list of Requests Memory Used details.
     */
    public List getRequestMemoryUsedDetails(String templatePath, String functionName)
    {
        // Looked up by template path plus function name; an unknown pair gives an empty list
        // rather than null.
        PageStat pageStat = PageStatDictionary.getInstance().findPageStat(templatePath, functionName);
        if (pageStat == null)
        {
            return new ArrayList();
        }

        List topLargeAttributes = pageStat.getTopLargeRequestAttributes();

        List response = new ArrayList(topLargeAttributes.size());
        for (int i=0; i<topLargeAttributes.size(); i++)
        {
            Map struct = new Struct();
            VariableStat variableStat = ((VariableStat) topLargeAttributes.get(i));
            struct.put("VARIABLENAME", variableStat.getName());
            struct.put("VARIABLETYPE", variableStat.getType());
            // The scope type selects the label by position in scopeNames; for example, type 0
            // gives "VAR" and type 6 gives "SESSION".
            struct.put("VARIABLESCOPE", scopeNames[variableStat.getScopeType()]);
            struct.put("TEMPLATEPATH", variableStat.getTemplateName());
            struct.put("FUNCTIONNAME", variableStat.getFunctionName());
            // The long cast drops the fraction, so an average of 1023.7 bytes is reported as 1023.
            struct.put("AVGSIZE", new Long((long)variableStat.getAvgStatCalculator().getAvg()));
            struct.put("LASTSIZE", new Long((long)variableStat.getAvgStatCalculator().getLastData()));
            response.add(struct);
        }

        return response;
    }

    /**
     * Get list of Top Memory Used Threads.
     */
    public List getTopMemoryUsedThreads()
    {
        List response = new ArrayList();

        List statList = threadMemoryMonitor.getTopMemoryUsedThreads();
        for (int i =0; i<statList.size(); i++)
        {
            response.add( ((PageStat) statList.get(i)).toResponseMap());
        }

        return response;
    }

    /**
     * Get list of Threads Memory Used details.
     */
    public List getThreadMemoryUsedDetails(String sourcePath, int lineNo)
    {
        // Thread details are keyed by source path and line number instead of template and
        // function; the map built for each variable has the same keys as the request details.
        PageStat pageStat = PageStatDictionary.getInstance().findThreadStat(sourcePath, lineNo);
        if (pageStat == null)
        {
            return new ArrayList();
        }

        List topLargeAttributes = pageStat.getTopLargeRequestAttributes();

        List response = new ArrayList(topLargeAttributes.size());
        for (int i=0; i<topLargeAttributes.size(); i++)
        {
            Map struct = new Struct();
            VariableStat variableStat = ((VariableStat) topLargeAttributes.get(i));
            struct.put("VARIABLENAME", variableStat.getName());
            struct.put("VARIABLETYPE", variableStat.getType());
            struct.put("VARIABLESCOPE", scopeNames[variableStat.getScopeType()]);
            struct.put("TEMPLATEPATH", variableStat.getTemplateName());
            struct.put("FUNCTIONNAME", variableStat.getFunctionName());
            struct.put("AVGSIZE", new Long((long)variableStat.getAvgStatCalculator().getAvg()));
            struct.put("LASTSIZE", new Long((long)variableStat.getAvgStatCalculator().getLastData()));
            response.add(struct);
        }

        return response;
    }

    /**
     * Return list of top memory used sessions
     * @return list of top memory used sessions
     */
    public List getTopMemoryUsedSessions()
    {
        List response = new ArrayList();
        // The monitor list holds session keys, which are looked up again here. A session that is
        // gone is skipped, so this list can be shorter than the count in getCurrentReportsSize.
        List largeSessions = sessionMemoryMonitor.getTopMemoryUsedSessions();
        for( int i=0; i< largeSessions.size(); i++)
        {
            SessionScope session = SessionTracker.getSession((String)largeSessions.get(i));
            if (session == null)
            {
                continue;
            }
            // A session without a tracker is reported with SESSIONSIZE 0 instead of being left
            // out.
            long sessionSize = 0;
            MemoryTracker tracker = session.getMemoryTracker();
            if (tracker != null)
            {
                sessionSize = tracker.getEstimatedMemory();
            }
            Map sessionInfo = new Struct();
            sessionInfo.put("SESSIONID", session.getSessionId());
            sessionInfo.put("CFSESSIONID", session.getTrackerSessionId());
            sessionInfo.put("SESSIONSIZE", new Long(sessionSize));
            sessionInfo.put("APPNAME", session.getAppName());
            // A null client IP becomes an empty string, so the map never holds null for this key.
            sessionInfo.put("CLIENTIPADDRESS", (session.getClientIp() == null)? "" : session.getClientIp());
            response.add(sessionInfo);
        }
        return response;
    }

   /**
     * Get list of attributes of particular Session.
     */
    public List getSessionMemoryUsedDetails(String sessionId)
    {
        // An unknown session id gives an empty list; otherwise the session's attributes are
        // measured afresh through getTopLargeScopeAttributes.
        SessionScope session = SessionTracker.getSession(sessionId);
        if (session == null)
        {
            return new ArrayList();
        }

        return getTopLargeScopeAttributes(session);
    }


    /**
     * Returns size of Application scopes for each
     * @return map of application name to estimated scope size
     */
    public Map getAllApplicationScopesMemoryUsed()
    {
        // Keyed by application name. It does not check isEnabled; an application without a tracker
        // is reported as 0.
        Map appScopeMemory = new Struct();
        Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
        while (appNames.hasMoreElements())
        {
        	String appName = (String) appNames.nextElement();
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            long size = 0;
            MemoryTracker tracker = appScope.getMemoryTracker();
            if (tracker != null)
            {
                size = tracker.getEstimatedMemory();
            }
            appScopeMemory.put(appName, new Long(size));
        }
        return appScopeMemory;
    }


    public List getApplicationScopeMemoryUsed(String applicationName)
    {
      // An unknown name gives a null scope, and getTopLargeScopeAttributes returns an empty list
      // for null.
      ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(applicationName);
      return getTopLargeScopeAttributes(appScope);        
    }


    public List getServerScopeMemoryUsed()
    {
      Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
      return getTopLargeScopeAttributes(serverScope);
    }


    /**
     * Server scope size for the performance monitoring feed: "size" holds the estimated size of
     * the whole scope and, with withVariables, "variables" its largest attributes.
     */
    public Map getServerScopeMemoryUsed(boolean withVariables)
    {
      // The size comes from scopeSize, which uses the tracked value when available and otherwise
      // computes it.
      Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
      Map result = new Struct();
      result.put("size", new Long(scopeSize(serverScope)));
      if (withVariables)
      {
        result.put("variables", getTopLargeScopeAttributes(serverScope));
      }
      return result;
    }

    /**
     * One entry ("name", "size") per application scope, for the performance monitoring feed.
     */
    public List getAllApplicationScopeMemoryUsed()
    {
      // Each entry is a separate Struct with lower-case keys for the feed. A name whose lookup
      // gives null is skipped, not reported as 0.
      List result = new ArrayList();
      Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
      while (appNames.hasMoreElements())
      {
        String appName = (String) appNames.nextElement();
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
        if (appScope == null)
        {
          continue;
        }
        Map entry = new Struct();
        entry.put("name", appName);
        entry.put("size", new Long(scopeSize(appScope)));
        result.add(entry);
      }
      return result;
    }

    /**
     * The tracked size when the scope is tracked, otherwise a fresh calculation.
     */
    private static long scopeSize(Scope scope)
    {
      // A null scope counts as 0 bytes.
      if (scope == null)
      {
        return 0;
      }
      MemoryTrackerProxy proxy = scope.getMemoryTrackerProxy();
      // The tracked estimate is used only while monitoring is enabled and the scope has a built-in
      // tracker; otherwise MemoryCalculator measures the scope again on each call.
      if (isEnabled() && proxy != null && proxy.getBuiltInMemoryTracker() != null)
      {
        return proxy.getBuiltInMemoryTracker().getEstimatedMemory();
      }
      return MemoryCalculator.calculateMemory(scope);
    }

    /**
     * Will return top large scope attributes
     * @param scopeObj - scope object
     * @return List of maps containing top large scope attributes
     */
    private List getTopLargeScopeAttributes(Scope scopeObj)
    {
      // instanceof is false for null, so a null scope reaches the null check below and produces an
      // empty list.
      boolean isTimedScope = scopeObj instanceof TimedScope;
      List response = new ArrayList();
      MonitorList topLargeScopeAttrs = new TopLargeScopeAttributes();
      if ( scopeObj != null)
      {
        Iterator attributes = scopeObj.entrySet().iterator();
        while (attributes.hasNext())
        {
          Object entry = attributes.next();
          VariableInfo vInfo = null;
          if (isTimedScope)
          {
              Object key = ((Map.Entry) entry).getKey();
              // For a timed scope the value is read through getValueWIthoutChange, with the key
              // cast to String, instead of from the entry itself.
              vInfo = new VariableInfo (key, ((TimedScope)scopeObj).getValueWIthoutChange((String)key));
          }
          else
          {
              vInfo = new VariableInfo(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
          }
          // Each VariableInfo measures its value once when it is built. Ordering and the zero-size
          // filter come from the TopLargeScopeAttributes overrides.
          topLargeScopeAttrs.add(vInfo);
        }
        List topLargeScopeAttrList = topLargeScopeAttrs.getList();

        for(int i=0; i<topLargeScopeAttrList.size(); i++)
        {
          VariableInfo vInfo = ((VariableInfo)topLargeScopeAttrList.get(i));
          response.add(vInfo.toVariableMap());
        }
      }
      return response;
    }

    public Map getMemoryUtilizationSummary()
    {
        Map memUtilSummary = new Struct();
        long serverScopeSize = 0;
        long appScopeSize = 0;
        long sessionsScopeSize = 0;

        // While monitoring is disabled, all three totals stay at 0 instead of being calculated.
        if (isEnabled())
        {
	        //ServerScope
	        MemoryTrackerProxy serverScopeMTP = ServiceFactory.getRuntimeService().getServerScope().getMemoryTrackerProxy();
	        // The server scope is read through its proxy's built-in tracker, which the enable path
	        // set up.
	        serverScopeSize = serverScopeMTP.getBuiltInMemoryTracker().getEstimatedMemory();
	
	        // Application Scopes
	        Enumeration appNames = ApplicationScopeTracker.getApplicationKeys();
	        while (appNames.hasMoreElements())
	        {
	        	String appName = (String) appNames.nextElement();
	            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                // Application scopes without a tracker add nothing to the total.
                MemoryTracker appTracker = appScope.getMemoryTracker();
                if (appTracker != null)
                {
                    appScopeSize += appTracker.getEstimatedMemory();
                }
	        }
	
	        // Session Scopes
	        Enumeration sessions = SessionTracker.getSessionKeys();
	        while (sessions.hasMoreElements())
	        {
	            SessionScope session = SessionTracker.getSession((String) sessions.nextElement());
                // A key whose session lookup gives null, or a session without a tracker, adds
                // nothing to the session total.
                MemoryTracker sessionTracker = (session == null) ? null : session.getMemoryTracker();
                if (sessionTracker != null)
                {
                    sessionsScopeSize += sessionTracker.getEstimatedMemory();
                }
	        }        
        }

        memUtilSummary.put("SERVERSCOPESIZE", new Long(serverScopeSize));
        memUtilSummary.put("APPLICATIONSCOPESSIZE", new Long(appScopeSize));
        memUtilSummary.put("SESSIONSCOPESSIZE", new Long(sessionsScopeSize));
        return memUtilSummary;
    }

    /*
  * It will return just used memory and free memory of the JVM
  */
    public Map getJVMMemoryStats()
    {
        Map jvmMemoryStats = new Struct();
        Runtime runtime = Runtime.getRuntime ();
        long curFreeMemory = runtime.freeMemory ();
        // Used memory is the heap currently allocated minus its free part; for example, 512 MB
        // total and 200 MB free give 312 MB used. The maximum heap size is not reported.
        long curUsedMemory = runtime.totalMemory () -  curFreeMemory;
        jvmMemoryStats.put("USEDMEMORY", new Long(curUsedMemory));
        jvmMemoryStats.put("FREEMEMORY", new Long(curFreeMemory));
        return jvmMemoryStats;
    }

    /**
     * A MonitorList of VariableInfo entries ordered by measured size, used only by
     * getTopLargeScopeAttributes.
     */
    private class TopLargeScopeAttributes extends MonitorList
    {
        protected boolean compare(Object toInsert, Object fromList)
        {
            long toInsertSize = ((VariableInfo) toInsert).getSize();
            long fromListSize = ((VariableInfo) fromList).getSize();
            // True when the new entry is strictly smaller than the listed one; for example, 100
            // against 500 gives true, and 500 against 500 gives false.
            return (toInsertSize < fromListSize);
        }

        protected Iterator getSourceData()
        {
            // getTopLargeScopeAttributes fills this list only through add.
            return null;
        }

        /**
         * Will ignore all variables which are of zero size.
         */
        protected boolean compareThreshold(Object toInsert)
        {
            // Only an exact size of 0 matches; any positive size passes.
            return (((VariableInfo) toInsert).getSize() == 0);
        }
    }

    /**
     * A snapshot of one scope attribute; its size is fixed when it is built, so later changes to
     * the value do not alter SIZE.
     */
    private class VariableInfo
    {
      private Object name;
      private Object value;
      private long size;
      
      public VariableInfo(Object name, Object value)
      {
        this.name = name;
        this.value = value;
        // Measured eagerly, so the cost of building each VariableInfo includes walking its whole
        // value.
        size = MemoryCalculator.calculateMemory(this.value);
      }
      public long getSize()
      {
        return size;
      }
      public Map toVariableMap()
      {
        Map attrDetails = new Struct();
        attrDetails.put("VARIABLENAME", name);
        // For SIMPLE values, VARIABLETYPE carries the value's text instead of the type name. Null
        // becomes "", and text longer than 100 characters is cut to its first 99; for example, a
        // 150-character string yields 99 characters.
        String varType = AttributeTypes.getAttributeType(value);
        if("SIMPLE".equals(varType))
        {
          String varValue = "";
          if(value!=null)
          {
            varValue = value.toString();
          }
          if(varValue.length() > 100)
          {
            varValue = varValue.substring(0, 99);
          }
          attrDetails.put("VARIABLETYPE", varValue);
        }
        else
        {
          attrDetails.put("VARIABLETYPE", varType);
        }
        // SIZE is the size measured at construction, not a fresh measurement.
        attrDetails.put("SIZE", new Long(size));
        return attrDetails;
      }
    }

}
