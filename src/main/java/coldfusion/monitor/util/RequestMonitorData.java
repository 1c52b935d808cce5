package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.stack.CFStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the monitor knows about one running request or cfthread: timing, the HTTP exchange,
 * errors, queries, the profiled tags and functions, the CF stack and, with memory monitoring, the
 * request's memory tracker and variable sizes. Each thread has at most one current instance,
 * installed by the RequestMonitorEventProcessor for the length of a request.
 */
public class RequestMonitorData
{
    public static final String TEMPLATE_REQUEST = "TEMPLATE REQUEST";
    public static final String EVENT_GATEWAY_REQUEST = "EVENT GATEWAY REQUEST";
    public static final String FLASH_REMOTING_REQUEST = "FLASH REMOTING REQUEST";
    public static final String CFC_REQUEST = "CFC REQUEST";
    public static final String WEB_SERVICE_REQUEST = "WEB SERVICE REQUEST";

    /**
     * At most this many tags and functions are kept per request.
     */
    public static final int MAX_PAGE_ELEMENTS = 1000;

    /**
     * Tags and functions that call out of the server.
     */
    private static final Set EXTERNAL_SERVICES = new HashSet(Arrays.asList(new String[] {
            "cffile", "cfhttp", "cfftp", "cffeed", "cfldap", "cfmail", "cfpop", "cfinvoke", "cfsharepoint",
            "FileAppend", "FileCopy", "FileMove", "FileUpload", "FileUploadAll", "FileDelete", "FileWrite",
            "FileWriteLine", "FileReadBinary", "FileRead" }));

    private static final ThreadLocal current = new ThreadLocal();

    private static volatile boolean codeProfilingEnabled = false;
    private static volatile String[] profilingIncludes;
    private static volatile String[] profilingExcludes;

    /*
     * Request
     */
    private final Thread thread;
    private final String threadId;
    private volatile long requestStartTime;
    private volatile long requestEndTime;
    private volatile String reqType = TEMPLATE_REQUEST;
    private volatile boolean reqTypeSet;
    private volatile String templatePath;
    private volatile String requestFunctionName;
    private volatile String applicationName;
    private volatile Map hiddenScope;
    private volatile Object sessionScope;
    private volatile boolean contextCaptured;
    private volatile HttpServletRequest request;
    private volatile HttpServletResponse response;
    private String uri;
    private String url;
    private String queryParameters;
    private String httpMethod;
    private String clientIp;
    private String clientHost;
    private boolean rest;
    private String restUri;
    private String responseContentType;
    private int responseCode = 200;
    private Map<String, String> reqMap;
    private Map<String, String> respMap;

    /*
     * Outcome
     */
    private volatile boolean error;
    private volatile boolean timeOut;
    private volatile boolean aborted;
    private volatile Throwable throwable;

    /*
     * Profiling
     */
    private final boolean profile;
    private final boolean profileMemory;
    private final String profilingId;
    private final CFStack cfStack = new CFStack();
    private final List pageElements = new ArrayList();
    private boolean tagFunctionLimitExceeded;
    private boolean externalServices;

    /*
     * Queries
     */
    private volatile QueryStat activeQueryStat;
    private final List queryStats = new ArrayList();

    /*
     * cfthreads started by this request, name to details
     */
    private final Map threadData = new LinkedHashMap();

    /*
     * Memory
     */
    private final MemoryTrackerProxy requestMTProxy;
    private final Map variableStats = new LinkedHashMap();

    public RequestMonitorData()
    {
        this(Thread.currentThread());
    }

    public RequestMonitorData(Thread thread)
    {
        this.thread = thread;
        this.threadId = thread.getName();
        this.requestStartTime = System.currentTimeMillis();
        this.profile = isProfilingEnabled();
        this.profileMemory = isMemoryMonitoringEnabled() && MemoryTrackerProxy.isProfilingEnabled();
        this.profilingId = profile ? UUID.randomUUID().toString() : null;
        this.requestMTProxy = isMemoryMonitoringEnabled() ? new RequestMemory().proxy : null;
    }

    /*
     * The current request of this thread
     */

    public static RequestMonitorData getCurrent()
    {
        return (RequestMonitorData) current.get();
    }

    /**
     * Installs data as the current thread's request data and returns the one it replaces.
     */
    public static RequestMonitorData setCurrent(RequestMonitorData data)
    {
        RequestMonitorData old = (RequestMonitorData) current.get();
        if (data == null)
        {
            current.remove();
        }
        else
        {
            current.set(data);
        }
        return old;
    }

    /**
     * Ends the current thread's request without reporting it: its data is dropped and the
     * request is closed for the event processor.
     */
    public static void teardown()
    {
        RequestMonitorEventProcessor.abandonRequest();
    }

    public static boolean isMemoryMonitoringEnabled()
    {
        return MemoryTrackerProxy.isEnabled();
    }

    /**
     * True while tags and functions are profiled: with memory profiling, or with code profiling
     * switched on by itself.
     */
    public static boolean isProfilingEnabled()
    {
        return codeProfilingEnabled || MemoryTrackerProxy.isProfilingEnabled();
    }

    public static void setCodeProfilingEnabled(boolean enabled)
    {
        codeProfilingEnabled = enabled;
    }

    /**
     * Template patterns that limit code profiling: a template is profiled when it matches an
     * include (or there are none) and matches no exclude. A pattern matches a path that starts
     * with it, ignoring case; "*" matches everything.
     */
    public static void setProfilingFilters(String[] includes, String[] excludes)
    {
        profilingIncludes = includes;
        profilingExcludes = excludes;
    }

    /*
     * Request details
     */

    public Thread getThread()
    {
        return thread;
    }

    public String getThreadId()
    {
        return threadId;
    }

    public long getRequestStartTime()
    {
        return requestStartTime;
    }

    public void setRequestStartTime(long requestStartTime)
    {
        this.requestStartTime = requestStartTime;
    }

    public long getRequestEndTime()
    {
        return requestEndTime;
    }

    public void setRequestEndTime(long requestEndTime)
    {
        this.requestEndTime = requestEndTime;
    }

    /**
     * Elapsed time of the request; for a running request, the time so far.
     */
    public long getResponseTime()
    {
        long end = requestEndTime;
        return (end == 0 ? System.currentTimeMillis() : end) - requestStartTime;
    }

    public String getReqType()
    {
        return reqType;
    }

    /**
     * Sets the kind of request, as the layer that serves it knows it.
     */
    public void setReqType(String reqType)
    {
        if (reqType != null)
        {
            this.reqType = reqType;
            this.reqTypeSet = true;
        }
    }

    /**
     * Sets the kind of request guessed from its context, unless setReqType has named it.
     */
    public void inferReqType(String reqType)
    {
        if (reqType != null && !reqTypeSet)
        {
            this.reqType = reqType;
        }
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public void setTemplatePath(String templatePath)
    {
        this.templatePath = templatePath;
    }

    public String getRequestFunctionName()
    {
        return requestFunctionName;
    }

    public void setRequestFunctionName(String requestFunctionName)
    {
        this.requestFunctionName = requestFunctionName;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * The request's builtin scopes by name.
     */
    public Map getHiddenScope()
    {
        return hiddenScope;
    }

    public void setHiddenScope(Map hiddenScope)
    {
        this.hiddenScope = hiddenScope;
    }

    /**
     * The session scope the request used, if any.
     */
    public Object getSessionScope()
    {
        return sessionScope;
    }

    public void setSessionScope(Object sessionScope)
    {
        this.sessionScope = sessionScope;
    }

    public boolean hasHttpRequest()
    {
        return request != null;
    }

    /**
     * Whether the request's page context (HTTP exchange, scopes) has been taken in.
     */
    public boolean isContextCaptured()
    {
        return contextCaptured;
    }

    public void setContextCaptured(boolean contextCaptured)
    {
        this.contextCaptured = contextCaptured;
    }

    /**
     * Takes the request line, client and headers from the servlet request. The response is read
     * when the request ends.
     */
    public synchronized void setHttpExchange(HttpServletRequest req, HttpServletResponse resp)
    {
        this.request = req;
        this.response = resp;
        if (req == null)
        {
            return;
        }
        try
        {
            uri = req.getRequestURI();
            StringBuffer requestUrl = req.getRequestURL();
            url = requestUrl != null ? requestUrl.toString() : null;
            queryParameters = req.getQueryString();
            httpMethod = req.getMethod();
            clientIp = req.getRemoteAddr();
            clientHost = req.getRemoteHost();
            String servletPath = req.getServletPath();
            rest = servletPath != null && servletPath.toLowerCase().startsWith("/rest");
            restUri = rest ? req.getPathInfo() : null;
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (Enumeration names = req.getHeaderNames(); names != null && names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                headers.put(name, req.getHeader(name));
            }
            reqMap = headers;
        }
        catch (RuntimeException recycled)
        {
            // The container may already have recycled the request.
        }
    }

    /**
     * Reads status, content type and headers of the response, once the request is done.
     */
    public synchronized void readResponse()
    {
        HttpServletResponse resp = response;
        if (resp == null)
        {
            return;
        }
        try
        {
            responseCode = resp.getStatus();
            responseContentType = resp.getContentType();
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (Iterator names = resp.getHeaderNames().iterator(); names.hasNext();)
            {
                String name = (String) names.next();
                headers.put(name, resp.getHeader(name));
            }
            respMap = headers;
        }
        catch (RuntimeException recycled)
        {
            // The container may already have recycled the response.
        }
    }

    public synchronized String getUri()
    {
        return uri;
    }

    public synchronized String getUrl()
    {
        return url;
    }

    public synchronized String getQueryParameters()
    {
        return queryParameters;
    }

    public synchronized String getHttpMethod()
    {
        return httpMethod;
    }

    public synchronized String getClientIp()
    {
        return clientIp;
    }

    public synchronized String getClientHost()
    {
        return clientHost;
    }

    public synchronized boolean getRest()
    {
        return rest;
    }

    public synchronized String getRestUri()
    {
        return restUri;
    }

    public synchronized String getResponseContentType()
    {
        return responseContentType;
    }

    public synchronized int getResponseCode()
    {
        return responseCode;
    }

    public synchronized void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public synchronized Map<String, String> getReqMap()
    {
        return reqMap;
    }

    public synchronized Map<String, String> getRespMap()
    {
        return respMap;
    }

    /*
     * Outcome
     */

    public boolean isError()
    {
        return error;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    /**
     * Records the failure of the request.
     */
    public void setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
        this.error = throwable != null;
    }

    public boolean isTimeOut()
    {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut)
    {
        this.timeOut = timeOut;
    }

    /**
     * Set when the request was asked to stop from the monitor.
     */
    public boolean isAborted()
    {
        return aborted;
    }

    public void setAborted(boolean aborted)
    {
        this.aborted = aborted;
    }

    /*
     * Profiling
     */

    /**
     * Whether code profiling was on when the request started.
     */
    public boolean shouldProfile()
    {
        return profile;
    }

    /**
     * Whether memory profiling was on when the request started.
     */
    public boolean isProfileMemory()
    {
        return profileMemory;
    }

    public String getProfilingId()
    {
        return profilingId;
    }

    /**
     * Whether elements of templatePath are profiled in this request.
     */
    public boolean doProfile(String templatePath)
    {
        if (!profile)
        {
            return false;
        }
        String path = templatePath == null ? "" : templatePath.toLowerCase();
        String[] includes = profilingIncludes;
        if (includes != null && includes.length > 0 && !matches(path, includes))
        {
            return false;
        }
        String[] excludes = profilingExcludes;
        return excludes == null || !matches(path, excludes);
    }

    private static boolean matches(String path, String[] patterns)
    {
        for (int i = 0; i < patterns.length; i++)
        {
            String pattern = patterns[i] == null ? "" : patterns[i].trim().toLowerCase();
            if (pattern.length() == 0)
            {
                continue;
            }
            if (pattern.equals("*") || path.startsWith(pattern)
                    || (pattern.endsWith("*") && path.startsWith(pattern.substring(0, pattern.length() - 1))))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The CF stack of running tags and functions. Changes and reads of it synchronize on it.
     */
    public CFStack getCFStack()
    {
        return cfStack;
    }

    /**
     * Records a finished tag (for a TagEvent) or function run. Past MAX_PAGE_ELEMENTS the run is
     * dropped and isTagFunctionLimitExceeded turns true.
     */
    public void addPageElement(RequestEvent e, long startTime, long endTime, int lineNo, CFStack stackTrace)
    {
        PageElementStat stat;
        String templatePath = null;
        CFStack stack = stackTrace;
        if (stack != null && stack.peekStackFrame() != null)
        {
            templatePath = stack.peekStackFrame().getTemplatePath();
        }
        if (e instanceof TagEvent)
        {
            TagEvent tagEvent = (TagEvent) e;
            if (templatePath == null)
            {
                templatePath = tagEvent.getTemplatePath();
            }
            stat = new TagStat(tagEvent.getTagName(), templatePath, lineNo, startTime, endTime, stack);
        }
        else
        {
            String name = null;
            if (e instanceof coldfusion.monitor.event.FunctionEvent)
            {
                coldfusion.monitor.event.FunctionEvent functionEvent = (coldfusion.monitor.event.FunctionEvent) e;
                name = functionEvent.getFunctionName();
                if (templatePath == null)
                {
                    templatePath = functionEvent.getTemplatePath();
                }
            }
            else if (stack != null && stack.peekStackFrame() != null)
            {
                name = stack.peekStackFrame().getElementName();
            }
            stat = new FunctionStat(name, templatePath, lineNo, startTime, endTime, stack);
        }
        addPageElement(stat);
    }

    public void addPageElement(PageElementStat stat)
    {
        synchronized (pageElements)
        {
            if (EXTERNAL_SERVICES.contains(stat.getName()))
            {
                externalServices = true;
            }
            if (pageElements.size() >= MAX_PAGE_ELEMENTS)
            {
                tagFunctionLimitExceeded = true;
                return;
            }
            pageElements.add(stat);
        }
    }

    /**
     * Adds an attribute to the latest recorded run of the named tag or function.
     */
    public void addTagAttribute(String elementName, String name, String value)
    {
        synchronized (pageElements)
        {
            for (int i = pageElements.size() - 1; i >= 0; i--)
            {
                PageElementStat stat = (PageElementStat) pageElements.get(i);
                if (stat.getName() != null && stat.getName().equalsIgnoreCase(elementName))
                {
                    stat.addTagAttribute(new TagAttribute(name, value));
                    return;
                }
            }
        }
    }

    public List<PageElementStat> getPageElementList()
    {
        synchronized (pageElements)
        {
            return new ArrayList<PageElementStat>(pageElements);
        }
    }

    public boolean isTagFunctionLimitExceeded()
    {
        synchronized (pageElements)
        {
            return tagFunctionLimitExceeded;
        }
    }

    public boolean hasExternalServices()
    {
        synchronized (pageElements)
        {
            return externalServices;
        }
    }

    /*
     * Queries
     */

    public QueryStat getActiveQueryStat()
    {
        return activeQueryStat;
    }

    /**
     * Sets the running query; each query set here is also kept in the request's query list.
     */
    public void setActiveQueryStat(QueryStat stat)
    {
        activeQueryStat = stat;
        if (stat != null)
        {
            synchronized (queryStats)
            {
                queryStats.add(stat);
            }
        }
    }

    public List<QueryStat> getQueryStatList()
    {
        synchronized (queryStats)
        {
            return queryStats.isEmpty() ? null : new ArrayList<QueryStat>(queryStats);
        }
    }

    /*
     * cfthreads
     */

    /**
     * Records (or updates) the details of a cfthread started by this request.
     */
    public void updateThreadData(String threadName, Map details)
    {
        synchronized (threadData)
        {
            threadData.put(threadName, details);
        }
    }

    public List<Map> getThreadDataList()
    {
        synchronized (threadData)
        {
            return threadData.isEmpty() ? null : new ArrayList<Map>(threadData.values());
        }
    }

    /*
     * Memory
     */

    /**
     * The tracker proxy of everything the request holds; null without memory monitoring.
     */
    public MemoryTrackerProxy getRequestMTProxy()
    {
        return requestMTProxy;
    }

    /**
     * The largest estimate the request's tracker reached; 0 without memory monitoring.
     */
    public long getEstimatedMaxMemory()
    {
        return requestMTProxy == null ? 0 : requestMTProxy.getBuiltInMemoryTracker().getEstimatedMaxMemory();
    }

    /**
     * Records the size of a variable stored in a scope of type scopeType during this request.
     */
    public void updateVariableStat(String name, Object value, int scopeType, long size, MemoryTracker valueTracker)
    {
        String key = VariableStat.key(name, scopeType);
        String function = null;
        String template = templatePath;
        CFStack stack = cfStack;
        synchronized (stack)
        {
            if (stack.peekFunctionStackFrame() != null)
            {
                function = stack.peekFunctionStackFrame().getElementName();
            }
            if (stack.peekStackFrame() != null)
            {
                template = stack.peekStackFrame().getTemplatePath();
            }
        }
        synchronized (variableStats)
        {
            VariableStat stat = (VariableStat) variableStats.get(key);
            if (stat == null)
            {
                stat = new VariableStat(name, scopeType, template, function);
                variableStats.put(key, stat);
            }
            stat.update(AttributeTypes.getAttributeType(value), size, valueTracker);
        }
    }

    public void removeVariableStat(String name, int scopeType)
    {
        synchronized (variableStats)
        {
            variableStats.remove(VariableStat.key(name, scopeType));
        }
    }

    /**
     * The request's variable stats, or null when there are none.
     */
    public Iterator getVariableStatsIterator()
    {
        synchronized (variableStats)
        {
            if (variableStats.isEmpty())
            {
                return null;
            }
            return Collections.unmodifiableList(new ArrayList(variableStats.values())).iterator();
        }
    }

    /**
     * The request as a whole, the container of its tracked scopes.
     */
    private final class RequestMemory implements MemoryTrackable
    {
        private MemoryTrackerProxy proxy;

        RequestMemory()
        {
            proxy = new MemoryTrackerProxy(this);
        }

        public int getScopeType()
        {
            return 5;
        }

        public MemoryTrackerProxy getMemoryTrackerProxy()
        {
            return proxy;
        }

        public void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
        {
            proxy = mtp;
        }

        /**
         * The scopes are reported as they come and go; nothing is kept to recount.
         */
        public Iterator valuesIterator()
        {
            return Collections.EMPTY_LIST.iterator();
        }
    }
}
