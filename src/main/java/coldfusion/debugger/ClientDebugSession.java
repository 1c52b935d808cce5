package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * One client's debugging session: its breakpoints (set, waiting for their template to load, or
 * failed), the request threads it has stopped, and the events waiting for the client to fetch.
 * Templates are kept by their path on the server; the client's own spelling of a path is kept
 * to name the template back to it.
 * Events are structs with EVENT (BREAKPOINT_SET, BREAKPOINT_FAILED, ERROR, BREAKPOINT, STEP,
 * EXCEPTION, REQUEST_END, DISCONNECTED), SESSION, and as they apply THREAD, FILE, LINE, TYPE and
 * MESSAGE.
 */
public class ClientDebugSession
{
    public static final String SUPPORT_CLASS = "coldfusion.debug.LineDebuggerSupport";

    private final String sessionId;
    private final boolean remote;
    private final CFJVMDebugManager debugManager;
    private volatile boolean breakOnException;
    private volatile boolean closed;

    /** server path to TreeSet of Integer lines */
    private final Map breakpoints = new HashMap();
    private final Map pending = new HashMap();
    private final Map failed = new HashMap();
    /** server path to the client's path */
    private final Map clientPaths = new HashMap();
    private final Set skips = new HashSet();
    private final Set threads = new LinkedHashSet();
    private final LinkedList events = new LinkedList();

    public ClientDebugSession(String sessionId, boolean remote, boolean breakOnException, CFJVMDebugManager debugManager)
    {
        this.sessionId = sessionId;
        this.remote = remote;
        this.breakOnException = breakOnException;
        this.debugManager = debugManager;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * A client on another machine: its template paths are made canonical on the server.
     */
    public boolean isRemoteSession()
    {
        return remote;
    }

    public boolean isBreakOnException()
    {
        return breakOnException;
    }

    public void setBreakOnException(boolean breakOnException)
    {
        this.breakOnException = breakOnException;
    }

    public boolean isClosed()
    {
        return closed;
    }

    // ------------------------------------------------------------------ paths

    private String key(String path)
    {
        return debugManager.toServerPath(path);
    }

    /**
     * Keeps the client's spelling of a template path; returns the server's path.
     */
    public String rememberClientPath(String clientPath)
    {
        String k = key(clientPath);
        synchronized (clientPaths) {
            clientPaths.put(k, clientPath);
        }
        return k;
    }

    /**
     * The path of a template as the client named it, or as the server has it.
     */
    public String toClientPath(String serverPath)
    {
        if (serverPath == null) {
            return null;
        }
        String k = key(serverPath);
        synchronized (clientPaths) {
            String c = (String) clientPaths.get(k);
            if (c != null) {
                return c;
            }
        }
        return debugManager.toClientPath(k);
    }

    // ------------------------------------------------------------------ breakpoints

    private static boolean contains(Map m, String k, int line)
    {
        synchronized (m) {
            Set lines = (Set) m.get(k);
            return lines != null && lines.contains(Integer.valueOf(line));
        }
    }

    private static void add(Map m, String k, int line)
    {
        synchronized (m) {
            Set lines = (Set) m.get(k);
            if (lines == null) {
                lines = new TreeSet();
                m.put(k, lines);
            }
            lines.add(Integer.valueOf(line));
        }
    }

    private static void remove(Map m, String k, int line)
    {
        synchronized (m) {
            Set lines = (Set) m.get(k);
            if (lines != null) {
                lines.remove(Integer.valueOf(line));
                if (lines.isEmpty()) {
                    m.remove(k);
                }
            }
        }
    }

    public boolean isBreakpointSet(String cfmlPath, int lineNum)
    {
        return contains(breakpoints, key(cfmlPath), lineNum);
    }

    public boolean isBreakpointPending(String cfmlPath, int lineNum)
    {
        return contains(pending, key(cfmlPath), lineNum);
    }

    public boolean isBreakpointFailed(String cfmlPath, int lineNum)
    {
        return contains(failed, key(cfmlPath), lineNum);
    }

    /**
     * Whether the session has a breakpoint there: set, or also waiting for its template.
     */
    public boolean hasBreakpoint(String cfmlPath, int lineNum, boolean includePending)
    {
        String k = key(cfmlPath);
        return contains(breakpoints, k, lineNum) || (includePending && contains(pending, k, lineNum));
    }

    public void addBreakpoint(String cfmlPath, int lineNum)
    {
        String k = key(cfmlPath);
        add(breakpoints, k, lineNum);
        remove(pending, k, lineNum);
        remove(failed, k, lineNum);
    }

    public void addPendingBreakpoint(String cfmlPath, int lineNum)
    {
        String k = key(cfmlPath);
        if (!contains(breakpoints, k, lineNum)) {
            add(pending, k, lineNum);
        }
        remove(failed, k, lineNum);
    }

    /**
     * A breakpoint that waited for its template is now set.
     */
    public void onBPSuccessfullySet(String cfmlPath, int lineNum)
    {
        String k = key(cfmlPath);
        remove(pending, k, lineNum);
        remove(failed, k, lineNum);
    }

    /**
     * A waiting breakpoint could not be set in its template once it loaded.
     */
    public void markFailedBP(String cfmlPath, int lineNum)
    {
        String k = key(cfmlPath);
        remove(pending, k, lineNum);
        if (!contains(breakpoints, k, lineNum)) {
            add(failed, k, lineNum);
        }
        Map e = event("BREAKPOINT_FAILED");
        e.put("FILE", toClientPath(k));
        e.put("LINE", Integer.valueOf(lineNum));
        e.put("MESSAGE", "Line " + lineNum + " has no code to stop at.");
        post(e);
    }

    public void sendBreakpointSetEvent(String cfmlPath, int lineNum, int column)
    {
        Map e = event("BREAKPOINT_SET");
        e.put("FILE", toClientPath(cfmlPath));
        e.put("LINE", Integer.valueOf(lineNum));
        post(e);
    }

    public void createExceptionEvent(Exception ex)
    {
        Map e = event("ERROR");
        e.put("MESSAGE", ex.getMessage() == null ? ex.toString() : ex.getMessage());
        e.put("TYPE", ex.getClass().getName());
        if (ex instanceof CFDebuggerExceptions.DebuggerException) {
            CFDebuggerExceptions.DebuggerException de = (CFDebuggerExceptions.DebuggerException) ex;
            if (de.getTemplate() != null) {
                e.put("FILE", toClientPath(de.getTemplate()));
            }
            if (de.getLine() > 0) {
                e.put("LINE", Integer.valueOf(de.getLine()));
            }
        }
        post(e);
    }

    /**
     * The breakpoints of the session, as structs with FILE, LINE and STATUS (SET, PENDING or
     * FAILED).
     */
    public Vector getBreakpoints()
    {
        Vector v = new Vector();
        listBreakpoints(v, breakpoints, "SET");
        listBreakpoints(v, pending, "PENDING");
        listBreakpoints(v, failed, "FAILED");
        return v;
    }

    private void listBreakpoints(Vector v, Map m, String status)
    {
        Map copy;
        synchronized (m) {
            copy = new HashMap();
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(e.getKey(), new ArrayList((Set) e.getValue()));
            }
        }
        for (Iterator it = copy.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            for (Iterator li = ((List) e.getValue()).iterator(); li.hasNext();) {
                Map bp = new HashMap();
                bp.put("FILE", toClientPath((String) e.getKey()));
                bp.put("LINE", li.next());
                bp.put("STATUS", status);
                v.add(bp);
            }
        }
    }

    public void removeBreakpoint(String cfmlPath, int lineNum, VirtualMachine vm)
    {
        String k = key(cfmlPath);
        remove(breakpoints, k, lineNum);
        remove(pending, k, lineNum);
        remove(failed, k, lineNum);
        deleteBreakpointRequests(vm, k, lineNum);
    }

    public void removeAllBreakpoints(VirtualMachine vm)
    {
        Map all = new HashMap();
        synchronized (breakpoints) {
            all.putAll(breakpoints);
            breakpoints.clear();
        }
        synchronized (pending) {
            pending.clear();
        }
        synchronized (failed) {
            failed.clear();
        }
        for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            for (Iterator li = ((Set) e.getValue()).iterator(); li.hasNext();) {
                deleteBreakpointRequests(vm, (String) e.getKey(), ((Integer) li.next()).intValue());
            }
        }
    }

    private void deleteBreakpointRequests(VirtualMachine vm, String serverPath, int lineNum)
    {
        if (vm == null) {
            return;
        }
        try {
            EventRequestManager erm = vm.eventRequestManager();
            List doomed = new ArrayList();
            for (Iterator it = erm.breakpointRequests().iterator(); it.hasNext();) {
                BreakpointRequest r = (BreakpointRequest) it.next();
                Location loc = r.location();
                try {
                    if (loc.lineNumber() == lineNum && key(loc.sourcePath()).equals(serverPath)) {
                        doomed.add(r);
                    }
                } catch (AbsentInformationException e) {
                    // not a template location
                }
            }
            erm.deleteEventRequests(doomed);
        } catch (RuntimeException e) {
            CFDebuggerLogger.log(e);
        }
    }

    private static String skipKey(String path, String threadName, int line)
    {
        return path + '\u0000' + threadName + '\u0000' + line;
    }

    /**
     * A step stopped the thread on a line that also has a breakpoint: the breakpoint's own stop
     * there is not reported again.
     */
    public void setSkipBreakpoint(String cfmlPath, String threadName, int lineNum)
    {
        synchronized (skips) {
            skips.add(skipKey(key(cfmlPath), threadName, lineNum));
        }
    }

    public boolean isSkipBreakpoint(String cfmlPath, String threadName, int lineNum, boolean clear)
    {
        String k = skipKey(key(cfmlPath), threadName, lineNum);
        synchronized (skips) {
            return clear ? skips.remove(k) : skips.contains(k);
        }
    }

    // ------------------------------------------------------------------ stops

    private void follow(JVMDebugThread t)
    {
        t.setSession(this);
        synchronized (threads) {
            threads.add(t.getName());
        }
    }

    public void onBreakpointHit(LocatableEvent bpe) throws Throwable
    {
        onStop(bpe, "BREAKPOINT");
    }

    public void onStepEvent(LocatableEvent se) throws Throwable
    {
        onStop(se, "STEP");
    }

    private void onStop(LocatableEvent evt, String kind) throws Throwable
    {
        JVMDebugThread t = JVMDebugThreadManager.setThread(evt.thread());
        Location loc = evt.location();
        t.clearStepRequests();
        follow(t);
        t.setStopped(loc, kind);
        debugManager.refreshExceptionBreakpoint();
        Map e = event(kind);
        e.put("THREAD", t.getName());
        e.put("FILE", toClientPath(loc.sourcePath()));
        e.put("LINE", Integer.valueOf(loc.lineNumber()));
        post(e);
    }

    /**
     * The server reported an error of the thread's request; the thread waits at the report.
     */
    public void onExceptionHit(JVMDebugThread t, Location at, String template, int line, String type, String message)
    {
        t.clearStepRequests();
        follow(t);
        t.setStopped(at, "EXCEPTION");
        Map e = event("EXCEPTION");
        e.put("THREAD", t.getName());
        if (template != null) {
            e.put("FILE", toClientPath(template));
        }
        if (line > 0) {
            e.put("LINE", Integer.valueOf(line));
        }
        e.put("TYPE", type == null ? "" : type);
        e.put("MESSAGE", message == null ? "" : message);
        post(e);
    }

    public void onThreadRequestEnd(JVMDebugThread t)
    {
        boolean had;
        synchronized (threads) {
            had = threads.remove(t.getName());
        }
        if (had) {
            Map e = event("REQUEST_END");
            e.put("THREAD", t.getName());
            post(e);
        }
    }

    void onDisconnected(String message)
    {
        Map e = event("DISCONNECTED");
        e.put("MESSAGE", message);
        post(e);
        closed = true;
        synchronized (threads) {
            threads.clear();
        }
    }

    // ------------------------------------------------------------------ events

    private Map event(String kind)
    {
        Map e = new HashMap();
        e.put("EVENT", kind);
        e.put("SESSION", sessionId);
        e.put("TIME", Long.valueOf(System.currentTimeMillis()));
        return e;
    }

    private void post(Map e)
    {
        CFDebuggerLogger.log("Session " + sessionId + " event " + e);
        synchronized (events) {
            events.add(e);
            events.notifyAll();
        }
    }

    /**
     * The events not fetched yet, waiting up to waitMillis for one when there is none.
     */
    public Vector getEvents(long waitMillis) throws InterruptedException
    {
        synchronized (events) {
            long end = System.currentTimeMillis() + waitMillis;
            while (events.isEmpty() && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                events.wait(left);
            }
            Vector v = new Vector(events);
            events.clear();
            return v;
        }
    }

    // ------------------------------------------------------------------ commands

    /**
     * The names of the threads the session follows.
     */
    public List getThreadNames()
    {
        synchronized (threads) {
            return new ArrayList(threads);
        }
    }

    /**
     * The threads the session follows, as structs with NAME, STOPPED, and where stopped REASON,
     * FILE and LINE.
     */
    public Vector getThreads()
    {
        Vector v = new Vector();
        for (Iterator it = getThreadNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            JVMDebugThread t = JVMDebugThreadManager.getThread(name);
            if (t == null) {
                continue;
            }
            Map m = new HashMap();
            m.put("NAME", name);
            m.put("STOPPED", Boolean.valueOf(t.isStopped()));
            if (t.isStopped()) {
                m.put("REASON", t.getStopReason());
                Location loc = JVMDebugThreadManager.getLastLocation(name);
                if (loc != null) {
                    try {
                        m.put("FILE", toClientPath(loc.sourcePath()));
                        m.put("LINE", Integer.valueOf(loc.lineNumber()));
                    } catch (AbsentInformationException e) {
                        // not a template location
                    }
                }
            }
            v.add(m);
        }
        return v;
    }

    /**
     * A thread of this session that is stopped.
     */
    JVMDebugThread getStoppedThread(String threadName) throws CFDebuggerExceptions.ThreadNotSuspendedException
    {
        JVMDebugThread t = JVMDebugThreadManager.getThread(threadName);
        if (t == null || t.getSession() != this || !t.isStopped()) {
            CFDebuggerExceptions.throwThreadNotSuspended(threadName);
        }
        return t;
    }

    public void stepInto(String threadName) throws Throwable
    {
        getStoppedThread(threadName).step(StepRequest.STEP_INTO);
    }

    public void stepOver(String threadName) throws Throwable
    {
        getStoppedThread(threadName).step(StepRequest.STEP_OVER);
    }

    public void stepOut(String threadName) throws Throwable
    {
        getStoppedThread(threadName).step(StepRequest.STEP_OUT);
    }

    public void resume(String threadName) throws Throwable
    {
        getStoppedThread(threadName).resumeExecution();
    }

    /**
     * The template frames of a stopped thread, innermost first: structs with FILE, LINE and, in
     * a function, FUNCTION.
     */
    public Vector getStackTrace(String threadName) throws Throwable
    {
        JVMDebugThread t = getStoppedThread(threadName);
        Vector v = new Vector();
        List frames = t.getThreadReference().frames();
        for (Iterator it = frames.iterator(); it.hasNext();) {
            Location loc = ((StackFrame) it.next()).location();
            String source;
            try {
                source = loc.sourcePath();
            } catch (AbsentInformationException e) {
                continue;
            }
            if (!CFDebuggerUtils.isCfmlFile(source) || loc.lineNumber() <= 0) {
                continue;
            }
            Map f = new HashMap();
            f.put("FILE", toClientPath(source));
            f.put("LINE", Integer.valueOf(loc.lineNumber()));
            String fn = CFDebuggerUtils.getFunctionName(loc.declaringType().name());
            if (fn != null) {
                f.put("FUNCTION", fn);
            }
            v.add(f);
        }
        return v;
    }

    /**
     * The scopes of a stopped thread's request (a comma list; empty for all), as the WDDX packet
     * of a struct of scopes.
     */
    public String getScopes(String threadName, String scopes) throws Throwable
    {
        JVMDebugThread t = getStoppedThread(threadName);
        VirtualMachine vm = t.getThreadReference().virtualMachine();
        List args = new ArrayList();
        StringReference s = vm.mirrorOf(scopes == null ? "" : scopes);
        args.add(s);
        return invokeSupport(t, "getScopes", args, s);
    }

    /**
     * The value of an expression in a stopped thread's request, as the WDDX packet of a struct
     * holding RESULT or ERROR.
     */
    public String evaluate(String threadName, String expression) throws Throwable
    {
        JVMDebugThread t = getStoppedThread(threadName);
        VirtualMachine vm = t.getThreadReference().virtualMachine();
        ObjectReference page = null;
        for (Iterator it = t.getThreadReference().frames().iterator(); it.hasNext();) {
            StackFrame f = (StackFrame) it.next();
            try {
                if (CFDebuggerUtils.isCfmlFile(f.location().sourceName())) {
                    page = f.thisObject();
                    break;
                }
            } catch (AbsentInformationException e) {
                // a frame without source information
            }
        }
        List args = new ArrayList();
        args.add(page);
        StringReference s = vm.mirrorOf(expression);
        args.add(s);
        return invokeSupport(t, "evaluate", args, s);
    }

    private String invokeSupport(JVMDebugThread t, String methodName, List args, ObjectReference keep) throws Throwable
    {
        ThreadReference tr = t.getThreadReference();
        keep.disableCollection();
        try {
            ClassType support = debugManager.findDebuggeeClass(tr, SUPPORT_CLASS);
            List methods = support.methodsByName(methodName);
            if (methods.isEmpty()) {
                throw new IllegalStateException(SUPPORT_CLASS + " has no method " + methodName);
            }
            Value v;
            try {
                v = support.invokeMethod(tr, (Method) methods.get(0), args, ClassType.INVOKE_SINGLE_THREADED);
            } catch (InvocationException e) {
                throw new IllegalStateException("The server failed to answer: " + e.exception().referenceType().name());
            }
            return v instanceof StringReference ? ((StringReference) v).value() : null;
        } finally {
            try {
                keep.enableCollection();
            } catch (RuntimeException e) {
                // the JVM is gone
            }
        }
    }

    /**
     * Ends the session: its breakpoints are removed and its threads run on.
     */
    public void close(VirtualMachine vm)
    {
        removeAllBreakpoints(vm);
        List names = getThreadNames();
        for (Iterator it = names.iterator(); it.hasNext();) {
            JVMDebugThread t = JVMDebugThreadManager.getThread((String) it.next());
            if (t != null && t.getSession() == this) {
                t.setSession(null);
                t.resumeExecution();
            }
        }
        synchronized (threads) {
            threads.clear();
        }
        synchronized (skips) {
            skips.clear();
        }
        closed = true;
        synchronized (events) {
            events.notifyAll();
        }
    }
}
