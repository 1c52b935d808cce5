/*
 * Feeds the monitor from static hooks that request, cfthread, function and tag code call, keeping
 * a RequestMonitorData per thread and passing each event to a handler list built from the
 * monitoring service's handlers plus added ones. onRequestStart must precede onRequestEnd on the
 * same thread; a per-thread depth counter makes only the outermost pair do any work. Function and
 * tag starts push frames onto the data's CF stack, and the matching ends unwind to that frame,
 * report it and pop it. Each dispatch reads the volatile handler array once into a local, so a
 * concurrent load, addHandler or removeHandler swaps in a new array without disturbing a loop
 * already running. A handler's RuntimeException is logged and the remaining handlers still run.
 */
package coldfusion.monitor.event;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.stack.CFStackFrame;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Scope;
import coldfusion.server.Service;
import coldfusion.tagext.GenericTag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

/**
 * Entry point of the monitoring events. The request, function and tag code calls the static
 * methods here; while monitoring is on they keep the current request's RequestMonitorData (the
 * CF stack included) and pass the events on to the handlers loaded from the monitoring service.
 * While monitoring is off each call returns at once, apart from the request clock kept by
 * RequestMonitor for request timeouts.
 */
public final class RequestMonitorEventProcessor
{
    /**
     * Handlers loaded when the monitoring service has monitoring on. They are looked up by name,
     * so a handler missing from the build is skipped.
     */
    private static final String[] HANDLER_CLASSES = {
        "coldfusion.monitor.timing.TimingRequestEventHandler",
        "coldfusion.monitor.memory.MemoryRequestEventHandler",
        "coldfusion.monitor.error.RequestErrorMonitorEventHandler"
    };

    /**
     * Shared empty starting value, so dispatch loops just see length 0 and need no null checks.
     */
    private static final RequestMonitorEventHandler[] NO_HANDLERS = new RequestMonitorEventHandler[0];

    /**
     * Written by load before any handler is created, because each handler's static initializer
     * reads it through getMonitoringService and fails when it is not a MonitoringService.
     */
    private static volatile Service monitoringService;
    private static volatile boolean monitoringEnabled = false;
    /**
     * loadedHandlers and addedHandlers are replaced, never changed in place, by the synchronized
     * setup methods; handlers is their concatenation, rebuilt each time either changes.
     */
    private static volatile RequestMonitorEventHandler[] loadedHandlers = NO_HANDLERS;
    private static volatile RequestMonitorEventHandler[] addedHandlers = NO_HANDLERS;
    private static volatile RequestMonitorEventHandler[] handlers = NO_HANDLERS;

    /**
     * Nesting depth of onRequestStart on each thread; only the outermost request is tracked.
     */
    private static final ThreadLocal depth = new ThreadLocal();

    private RequestMonitorEventProcessor()
    {
    }

    /*
     * Setup
     */

    /**
     * (Re)loads the handlers from the monitoring service: they are installed while the service
     * has monitoring on, and dropped otherwise. Code profiling follows the service's include and
     * exclude lists.
     */
    public static synchronized void load(Service service)
    {
        // Set first, even when monitoring turns out off, so the handler classes created below find
        // the service while they initialize.
        monitoringService = service;
        // A null service, a missing method or a failing call all count as monitoring off.
        boolean enabled = service != null && askBoolean(service, "isMonitoringEnabled");
        List loaded = new ArrayList();
        if (enabled)
        {
            // Filters are updated only while monitoring is on; askStrings hands over null for a
            // list the service lacks or returns in another type.
            RequestMonitorData.setProfilingFilters(askStrings(service, "getIncludeProfilingList"),
                    askStrings(service, "getExcludeProfilingList"));
            for (int i = 0; i < HANDLER_CLASSES.length; i++)
            {
                try
                {
                    // A missing class, a failed static initializer, a missing no-argument
                    // constructor or a class that is not a handler all land in the catch, so that
                    // handler is logged and skipped while the others still load.
                    Class c = Class.forName(HANDLER_CLASSES[i]);
                    loaded.add((RequestMonitorEventHandler) c.getDeclaredConstructor().newInstance());
                }
                catch (Throwable t)
                {
                    CFLogs.MONITOR_LOG.warn("Monitoring event handler " + HANDLER_CLASSES[i] + " is not available: " + t);
                }
            }
        }
        // When monitoring is off the list is empty, so the service's handlers are dropped while
        // added handlers stay in addedHandlers.
        loadedHandlers = (RequestMonitorEventHandler[]) loaded.toArray(new RequestMonitorEventHandler[loaded.size()]);
        monitoringEnabled = enabled;
        rebuildHandlers();
    }

    /**
     * The service given to load, for the handlers.
     */
    public static Service getMonitoringService()
    {
        return monitoringService;
    }

    public static boolean isMonitoringEnabled()
    {
        return monitoringEnabled;
    }

    /**
     * Adds a handler beside those of the monitoring service, such as a data store feed. Added
     * handlers receive events while monitoring is on.
     */
    public static synchronized void addHandler(RequestMonitorEventHandler handler)
    {
        // Copy-on-write: a new array is built and swapped in, leaving any array a running dispatch
        // holds untouched. contains uses equals, so adding an equal handler twice keeps a single
        // entry.
        List list = new ArrayList(java.util.Arrays.asList(addedHandlers));
        if (!list.contains(handler))
        {
            list.add(handler);
        }
        addedHandlers = (RequestMonitorEventHandler[]) list.toArray(new RequestMonitorEventHandler[list.size()]);
        rebuildHandlers();
    }

    public static synchronized void removeHandler(RequestMonitorEventHandler handler)
    {
        List list = new ArrayList(java.util.Arrays.asList(addedHandlers));
        // Removes only the first equal entry; an absent handler leaves the list as it was, though
        // the arrays are still rebuilt.
        list.remove(handler);
        addedHandlers = (RequestMonitorEventHandler[]) list.toArray(new RequestMonitorEventHandler[list.size()]);
        rebuildHandlers();
    }

    private static void rebuildHandlers()
    {
        // Service handlers come first in HANDLER_CLASSES order, then added ones in order of
        // adding; with two loaded and one added the array has length 3 and the added handler at
        // index 2, which is also the order events reach them.
        RequestMonitorEventHandler[] all = new RequestMonitorEventHandler[loadedHandlers.length + addedHandlers.length];
        System.arraycopy(loadedHandlers, 0, all, 0, loadedHandlers.length);
        System.arraycopy(addedHandlers, 0, all, loadedHandlers.length, addedHandlers.length);
        handlers = all;
    }

    private static boolean askBoolean(Object service, String method)
    {
        Object value = ask(service, method);
        // Only a Boolean true counts; the null that ask returns on failure gives false.
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    private static String[] askStrings(Object service, String method)
    {
        Object value = ask(service, method);
        // Any value other than a String array, null included, becomes null.
        return value instanceof String[] ? (String[]) value : null;
    }

    /**
     * Calls a public no-argument method of the service; null when it has none or it fails.
     */
    private static Object ask(Object service, String method)
    {
        try
        {
            // getMethod finds public methods only, inherited ones included; every failure,
            // including an exception thrown by the method itself, is swallowed into null.
            Method m = service.getClass().getMethod(method, new Class[0]);
            return m.invoke(service, new Object[0]);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Whether request data is kept: with monitoring or with memory tracking on.
     */
    private static boolean tracking()
    {
        // Memory tracking alone is enough to create request data, even with monitoring off and no
        // service handlers loaded.
        return monitoringEnabled || MemoryTrackerProxy.isEnabled();
    }

    /*
     * Requests
     */

    public static void onRequestStart()
    {
        // The counter is an int[1] kept in the ThreadLocal, so nested calls change it in place
        // without setting the ThreadLocal again.
        int[] d = (int[]) depth.get();
        if (d == null)
        {
            d = new int[1];
            depth.set(d);
        }
        // Post-increment: the first call sees 0, goes on and leaves 1; a nested call sees 1,
        // leaves 2 and returns.
        if (d[0]++ > 0)
        {
            return;
        }
        // The request clock starts for every outermost request, before the tracking check, so
        // timeouts work with monitoring off.
        RequestMonitor.startRequest();
        if (!tracking())
        {
            return;
        }
        // The new data becomes this thread's current data and is also registered in
        // ThreadDictionary under this thread.
        RequestMonitorData rmd = new RequestMonitorData();
        RequestMonitorData.setCurrent(rmd);
        ThreadDictionary.getInstance().put(Thread.currentThread(), rmd);
        RequestMonitorEventHandler[] hs = handlers;
        if (hs.length > 0)
        {
            RequestEvent e = new RequestEvent(rmd);
            for (int i = 0; i < hs.length; i++)
            {
                try
                {
                    hs[i].onRequestStart(e);
                }
                catch (RuntimeException ex)
                {
                    // Only RuntimeExceptions are caught; an Error from a handler leaves the loop
                    // and propagates.
                    handlerFailed(hs[i], ex);
                }
            }
        }
    }

    public static void onRequestEnd()
    {
        int[] d = (int[]) depth.get();
        // An end without a matching start, or one after abandonRequest removed the counter, is
        // ignored.
        if (d == null || d[0] == 0)
        {
            return;
        }
        // A nested end only lowers the count: depth 2 becomes 1 and the call returns without
        // reporting.
        if (--d[0] > 0)
        {
            return;
        }
        // The ThreadLocal is removed rather than left at zero, so the next request on this thread
        // starts with a fresh counter.
        depth.remove();
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        try
        {
            if (rmd != null)
            {
                FusionContext fc = FusionContext.getCurrent();
                java.util.Date contextStart = fc != null ? fc.getStartTime() : null;
                // A context whose start time is before the request's start is left over from
                // earlier work on the thread and is not captured.
                if (contextStart != null && contextStart.getTime() >= rmd.getRequestStartTime())
                {
                    // Only a context installed during this request describes it.
                    capture(rmd, fc);
                }
                // Response details and the end time are stored before dispatch so every handler
                // sees them in onRequestEnd.
                rmd.readResponse();
                rmd.setRequestEndTime(System.currentTimeMillis());
                RequestMonitorEventHandler[] hs = handlers;
                if (hs.length > 0)
                {
                    // One event object serves both phases and every handler.
                    RequestEvent e = new RequestEvent(rmd);
                    for (int i = 0; i < hs.length; i++)
                    {
                        try
                        {
                            hs[i].onRequestEnd(e);
                        }
                        catch (RuntimeException ex)
                        {
                            handlerFailed(hs[i], ex);
                        }
                    }
                    // This second pass begins only after every handler has had onRequestEnd, which
                    // gives onRequestComplete its documented ordering.
                    for (int i = 0; i < hs.length; i++)
                    {
                        try
                        {
                            hs[i].onRequestComplete(e);
                        }
                        catch (RuntimeException ex)
                        {
                            handlerFailed(hs[i], ex);
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even when capture or a handler throws, so the thread's current data, its
            // ThreadDictionary entry and the request clock are cleared whenever the outermost end
            // is reached.
            RequestMonitorData.setCurrent(null);
            ThreadDictionary.getInstance().remove(Thread.currentThread());
            RequestMonitor.endRequest();
        }
    }

    /**
     * Ends the current thread's request, however deeply nested, without reporting it to the
     * handlers (a request for a template that does not exist, say).
     */
    public static void abandonRequest()
    {
        // Removing the whole counter collapses any nesting depth at once; a later onRequestEnd on
        // this thread then finds no counter and returns.
        depth.remove();
        RequestMonitorData.setCurrent(null);
        ThreadDictionary.getInstance().remove(Thread.currentThread());
        RequestMonitor.endRequest();
    }

    /**
     * Records the failure of the current request.
     */
    public static void onError(Throwable t)
    {
        // Does nothing outside a tracked request or without a throwable.
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null || t == null)
        {
            return;
        }
        rmd.setThrowable(t);
        // A timeout is recognised whether it is the throwable itself or the cause that unwrap
        // extracts.
        Throwable cause = NeoException.unwrap(t);
        if (cause instanceof RequestTimedOutException || t instanceof RequestTimedOutException)
        {
            rmd.setTimeOut(true);
        }
    }

    /**
     * Names the component method a remote call runs.
     */
    public static void setRequestFunctionName(String functionName)
    {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null)
        {
            rmd.setRequestFunctionName(functionName);
        }
    }

    public static void onTemplateChanged(String templatePath)
    {
        // Not gated by monitoringEnabled or by a current request: whatever handlers are installed
        // see each template change.
        RequestMonitorEventHandler[] hs = handlers;
        for (int i = 0; i < hs.length; i++)
        {
            try
            {
                hs[i].onTemplateChanged(templatePath);
            }
            catch (RuntimeException ex)
            {
                handlerFailed(hs[i], ex);
            }
        }
    }

    /*
     * cfthreads
     */

    /**
     * Starts the monitor data of a cfthread on the current thread. Returns it, or null while
     * nothing is tracked; pass it to onThreadEnd.
     */
    public static RequestMonitorData onThreadStart(String threadName, String spawnedTemplate, int lineNo, Scope threadScope)
    {
        // Returns null when nothing is tracked, and onThreadEnd treats null as nothing to do.
        if (!tracking())
        {
            return null;
        }
        // The cfthread's data replaces the thread's current data; unlike a request it is not
        // registered in ThreadDictionary and the depth counter is left alone.
        RequestMonitorData rmd = new RequestMonitorData();
        rmd.setTemplatePath(spawnedTemplate);
        RequestMonitorData.setCurrent(rmd);
        // The memory tracker sees the thread scope only while memory tracking is on.
        if (threadScope != null && MemoryTrackerProxy.isEnabled())
        {
            MemoryTrackerProxy.checkEnabled(threadScope);
        }
        RequestMonitorEventHandler[] hs = handlers;
        if (hs.length > 0)
        {
            // The thread-local scope is not passed at start; onThreadEnd supplies it.
            ThreadEvent e = new ThreadEvent(rmd, threadName, spawnedTemplate, lineNo, threadScope, null);
            for (int i = 0; i < hs.length; i++)
            {
                try
                {
                    hs[i].onThreadStart(e);
                }
                catch (RuntimeException ex)
                {
                    handlerFailed(hs[i], ex);
                }
            }
        }
        return rmd;
    }

    /**
     * Ends the monitor data started by onThreadStart and removes it from the current thread.
     */
    public static void onThreadEnd(RequestMonitorData rmd, String threadName, String spawnedTemplate, int lineNo, Scope threadScope,
            Scope threadLocalScope, Throwable error)
    {
        if (rmd == null)
        {
            return;
        }
        try
        {
            if (error != null)
            {
                rmd.setThrowable(error);
            }
            // The end time is set before dispatch so handlers see the finished timing.
            rmd.setRequestEndTime(System.currentTimeMillis());
            RequestMonitorEventHandler[] hs = handlers;
            if (hs.length > 0)
            {
                ThreadEvent e = new ThreadEvent(rmd, threadName, spawnedTemplate, lineNo, threadScope, threadLocalScope);
                for (int i = 0; i < hs.length; i++)
                {
                    try
                    {
                        hs[i].onThreadEnd(e);
                    }
                    catch (RuntimeException ex)
                    {
                        handlerFailed(hs[i], ex);
                    }
                }
            }
        }
        finally
        {
            // Cleared only when this data is still current, so data that replaced it on the thread
            // in the meantime stays in place.
            if (RequestMonitorData.getCurrent() == rmd)
            {
                RequestMonitorData.setCurrent(null);
            }
        }
    }

    /*
     * Functions
     */

    /**
     * A built-in function starts.
     */
    public static void onFunctionStart(String functionName)
    {
        // Function hooks check monitoringEnabled, not tracking(), so memory tracking alone
        // produces no function frames.
        if (monitoringEnabled)
        {
            functionStart(functionName, null, null);
        }
    }

    public static void onFunctionEnd(String functionName)
    {
        if (monitoringEnabled)
        {
            functionEnd(functionName, null, null);
        }
    }

    /**
     * A UDF starts; parent is the page or component it runs in, args its arguments (an array, a
     * Map or an argument collection).
     */
    public static void onFunctionStart(String functionName, Object parent, Object args)
    {
        if (monitoringEnabled)
        {
            functionStart(functionName, parent, args);
        }
    }

    public static void onFunctionEnd(String functionName, Object parent, Object args)
    {
        if (monitoringEnabled)
        {
            functionEnd(functionName, parent, args);
        }
    }

    /**
     * Capture runs before the profiling check, so context details reach the data even when
     * profiling skips this request.
     */
    private static void functionStart(String functionName, Object parent, Object args)
    {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null)
        {
            return;
        }
        FusionContext fc = FusionContext.getCurrent();
        capture(rmd, fc);
        if (!rmd.shouldProfile())
        {
            return;
        }
        String template = fc != null ? fc.getPagePath() : rmd.getTemplatePath();
        CFStack stack = rmd.getCFStack();
        // Each change to the CF stack in this class holds the stack's own lock.
        synchronized (stack)
        {
            stack.pushStackFrame(template, functionName, currentLine(fc), false);
        }
        RequestMonitorEventHandler[] hs = handlers;
        if (hs.length > 0)
        {
            FunctionEvent e = new FunctionEvent(rmd, functionName, template, parent, args);
            for (int i = 0; i < hs.length; i++)
            {
                try
                {
                    hs[i].onFunctionStart(e);
                }
                catch (RuntimeException ex)
                {
                    handlerFailed(hs[i], ex);
                }
            }
        }
    }

    private static void functionEnd(String functionName, Object parent, Object args)
    {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null || !rmd.shouldProfile())
        {
            return;
        }
        CFStack stack = rmd.getCFStack();
        // When no matching start frame is on the stack, as when the start was not profiled, the
        // end is dropped without an event or a pop.
        if (!unwindTo(stack, functionName, false))
        {
            return;
        }
        try
        {
            RequestMonitorEventHandler[] hs = handlers;
            if (hs.length > 0)
            {
                // After unwinding, the top frame is this function's own, so the event reports the
                // template where the call began.
                CFStackFrame frame = stack.peekStackFrame();
                FunctionEvent e = new FunctionEvent(rmd, functionName, frame.getTemplatePath(), parent, args);
                for (int i = 0; i < hs.length; i++)
                {
                    try
                    {
                        hs[i].onFunctionEnd(e);
                    }
                    catch (RuntimeException ex)
                    {
                        handlerFailed(hs[i], ex);
                    }
                }
            }
        }
        finally
        {
            // The frame is popped in finally, so a throwing handler cannot leave it on the stack.
            synchronized (stack)
            {
                stack.popStackFrame();
            }
        }
    }

    /*
     * Tags
     */

    public static void onTagStart(Tag tag)
    {
        if (!monitoringEnabled)
        {
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null)
        {
            return;
        }
        FusionContext fc = FusionContext.getCurrent();
        capture(rmd, fc);
        if (!rmd.shouldProfile())
        {
            return;
        }
        String tagName = tagName(tag);
        String template = fc != null ? fc.getPagePath() : rmd.getTemplatePath();
        int line = currentLine(fc);
        CFStack stack = rmd.getCFStack();
        synchronized (stack)
        {
            // true marks a tag frame; unwindTo matches tags and functions separately, so a
            // function and a tag with the same name cannot be confused.
            stack.pushStackFrame(template, tagName, line, true);
        }
        RequestMonitorEventHandler[] hs = handlers;
        if (hs.length > 0)
        {
            TagEvent e = new TagEvent(rmd, tag, tagName, template, line);
            for (int i = 0; i < hs.length; i++)
            {
                try
                {
                    hs[i].onTagStart(e);
                }
                catch (RuntimeException ex)
                {
                    handlerFailed(hs[i], ex);
                }
            }
        }
    }

    public static void onTagEnd(Tag tag)
    {
        if (!monitoringEnabled)
        {
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null || !rmd.shouldProfile())
        {
            return;
        }
        String tagName = tagName(tag);
        CFStack stack = rmd.getCFStack();
        if (!unwindTo(stack, tagName, true))
        {
            return;
        }
        try
        {
            RequestMonitorEventHandler[] hs = handlers;
            if (hs.length > 0)
            {
                CFStackFrame frame = stack.peekStackFrame();
                // The event's line comes from the frame below the tag's frame, or 0 when there is
                // none.
                CFStackFrame parentFrame = frame.getNextFrame();
                TagEvent e = new TagEvent(rmd, tag, tagName, frame.getTemplatePath(),
                        parentFrame != null ? parentFrame.getLineNo() : 0);
                for (int i = 0; i < hs.length; i++)
                {
                    try
                    {
                        hs[i].onTagEnd(e);
                    }
                    catch (RuntimeException ex)
                    {
                        handlerFailed(hs[i], ex);
                    }
                }
            }
        }
        finally
        {
            synchronized (stack)
            {
                stack.popStackFrame();
            }
        }
    }

    /*
     * Helpers
     */

    /**
     * Pops the frames left on top of the stack by tags and functions that ended with an
     * exception, until the top frame is the named element. The page's base frame is never popped.
     * Returns false, popping nothing, when no such frame is on the stack.
     */
    private static boolean unwindTo(CFStack stack, String name, boolean isTag)
    {
        synchronized (stack)
        {
            CFStackFrame frame = stack.peekStackFrame();
            int drop = 0;
            // The page's base frame, pushed by capture, has a null element name, which ends the
            // search before it.
            while (frame != null && frame.getElementName() != null)
            {
                // Example: top frames cfquery, then cfloop, then the base frame;
                // unwindTo("cfloop", true) skips cfquery (drop 1), matches cfloop, pops cfquery
                // and returns true with cfloop on top.
                if (frame.isTag() == isTag && frame.getElementName().equals(name))
                {
                    for (int i = 0; i < drop; i++)
                    {
                        stack.popStackFrame();
                    }
                    return true;
                }
                drop++;
                frame = frame.getNextFrame();
            }
            // Pops happen only after a match, so a failed search leaves the stack as it was.
            return false;
        }
    }

    private static int currentLine(FusionContext fc)
    {
        NeoPageContext pc = fc != null ? fc.pageContext : null;
        return pc != null ? pc.getCurrentLineNo() : 0;
    }

    private static String tagName(Tag tag)
    {
        if (tag instanceof GenericTag)
        {
            // Tags of the runtime's own type give their public name directly.
            return ((GenericTag) tag).getTagPublicName();
        }
        // Other tags are named from the class: "coldfusion.tagext.io.FileTag" becomes "FileTag",
        // then "File", then "cffile". A class without a package keeps its whole name, since
        // lastIndexOf gives -1 and the substring starts at 0.
        String name = tag.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (name.endsWith("Tag"))
        {
            name = name.substring(0, name.length() - 3);
        }
        return "cf" + name.toLowerCase();
    }

    /**
     * Takes in what the current page context knows about the request: the HTTP exchange, the
     * kind of request, the scopes (once) and the application and session (until known). On first
     * sight the page gets a base frame on the CF stack.
     */
    private static void capture(RequestMonitorData rmd, FusionContext fc)
    {
        if (fc == null)
        {
            return;
        }
        // This block runs once per data object; the flag is set first so later calls skip it.
        if (!rmd.isContextCaptured())
        {
            rmd.setContextCaptured(true);
            HttpServletRequest request = fc.getRequest();
            // An HTTP exchange already stored on the data is kept.
            if (!rmd.hasHttpRequest())
            {
                rmd.setHttpExchange(request, fc.getResponse());
            }
            rmd.inferReqType(requestType(fc, request));
            rmd.setHiddenScope(fc.hiddenScope);
            String pagePath = fc.getPagePath();
            // A template path set earlier, such as a cfthread's spawned template, is kept over the
            // page path.
            if (rmd.getTemplatePath() == null)
            {
                rmd.setTemplatePath(pagePath);
            }
            if (rmd.shouldProfile())
            {
                CFStack stack = rmd.getCFStack();
                synchronized (stack)
                {
                    // The base frame goes in only on an empty stack; its null element name is what
                    // unwindTo stops at.
                    if (stack.isEmpty())
                    {
                        stack.pushStackFrame(pagePath, null, 0, false);
                    }
                }
            }
        }
        // Application and session are tried on every capture until found, unlike the once-only
        // block above.
        if (rmd.getApplicationName() == null)
        {
            rmd.setApplicationName(fc.getApplicationName());
        }
        // The session scope is looked up only with memory tracking on; a failed lookup means the
        // request has no session.
        if (rmd.getSessionScope() == null && fc.hiddenScope != null && MemoryTrackerProxy.isEnabled())
        {
            try
            {
                Object session = fc.hiddenScope.get("SESSION");
                if (session instanceof Scope)
                {
                    rmd.setSessionScope(session);
                }
            }
            catch (RuntimeException noSession)
            {
                // No session scope in this request.
            }
        }
    }

    private static String requestType(FusionContext fc, HttpServletRequest request)
    {
        // Checks run in order: remoting, then an event context or no HTTP request, then a .cfc
        // URI. For a .cfc, "?wsdl" or a content type containing "soap" or starting with "text/xml"
        // means a web service, while "?method=list" with a form body means a CFC call. The URI and
        // query are lowercased first, the content type is not.
        if (fc.isRemoting())
        {
            return RequestMonitorData.FLASH_REMOTING_REQUEST;
        }
        if (fc.getEventContext() != null || request == null)
        {
            return RequestMonitorData.EVENT_GATEWAY_REQUEST;
        }
        String uri = request.getRequestURI();
        if (uri != null && uri.toLowerCase().endsWith(".cfc"))
        {
            String query = request.getQueryString();
            String contentType = request.getContentType();
            if ((query != null && query.toLowerCase().startsWith("wsdl"))
                    || (contentType != null && (contentType.indexOf("soap") >= 0 || contentType.startsWith("text/xml"))))
            {
                return RequestMonitorData.WEB_SERVICE_REQUEST;
            }
            return RequestMonitorData.CFC_REQUEST;
        }
        return RequestMonitorData.TEMPLATE_REQUEST;
    }

    private static void handlerFailed(RequestMonitorEventHandler handler, RuntimeException ex)
    {
        // The error is logged with the handler's class and stack trace but not rethrown, so the
        // caller's loop moves on to the next handler.
        CFLogs.MONITOR_LOG.error("Monitoring event handler " + handler.getClass().getName() + " failed", ex);
    }
}
