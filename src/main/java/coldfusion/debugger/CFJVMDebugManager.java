package coldfusion.debugger;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The line debugger's hold on the server's JVM: it attaches over JDI to the JVM's debug agent
 * (jdwp over a socket, at a host and port from the settings), watches the page classes being
 * loaded so waiting breakpoints can be set in them, and keeps the clients' debug sessions.
 * Paths under the web root as the settings name it (ctxRoot) are the same templates as under
 * its canonical form (canonicalCtxRoot), which is how the compiler names them.
 */
public class CFJVMDebugManager
{
    private static final String PAGE_CLASS_FILTER = "cf*";
    private static final long ATTACH_TIMEOUT = 10000;

    private final String ctxRoot;
    private final String canonicalCtxRoot;
    private final boolean traceDebugger;

    private volatile VirtualMachine vm;
    private VMEventManager eventManager;
    private BreakPointManager bpManager;
    private String host;
    private int port = -1;

    private final Map sessions = new LinkedHashMap();
    private final Map canonicalPaths = new ConcurrentHashMap();

    public CFJVMDebugManager(String ctxRoot, String canonicalCtxRoot, boolean traceDebugger)
    {
        this.ctxRoot = trimSeparator(ctxRoot);
        String canonical = trimSeparator(canonicalCtxRoot);
        if (canonical == null && this.ctxRoot != null) {
            try {
                canonical = new File(this.ctxRoot).getCanonicalPath();
            } catch (IOException e) {
                canonical = null;
            }
        }
        this.canonicalCtxRoot = canonical;
        this.traceDebugger = traceDebugger;
        if (traceDebugger) {
            CFDebuggerLogger.setEnabled(true);
        }
    }

    private static String trimSeparator(String path)
    {
        if (path == null || path.length() == 0) {
            return null;
        }
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public boolean isTraceDebugger()
    {
        return traceDebugger;
    }

    // ------------------------------------------------------------------ the JVM

    /**
     * Attaches to the debug agent of the JVM at host:port and starts following its events.
     */
    public synchronized void attachToCFJVM(String host, int port) throws Exception
    {
        if (vm != null) {
            return;
        }
        VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
        AttachingConnector connector = null;
        for (Iterator it = vmm.attachingConnectors().iterator(); it.hasNext();) {
            AttachingConnector c = (AttachingConnector) it.next();
            if ("com.sun.jdi.SocketAttach".equals(c.name())) {
                connector = c;
                break;
            }
        }
        if (connector == null) {
            throw new IllegalStateException("This JVM has no socket connector for debugging.");
        }
        Map args = connector.defaultArguments();
        ((Connector.Argument) args.get("hostname")).setValue(host);
        ((Connector.Argument) args.get("port")).setValue(String.valueOf(port));
        Connector.Argument timeout = (Connector.Argument) args.get("timeout");
        if (timeout != null) {
            timeout.setValue(String.valueOf(ATTACH_TIMEOUT));
        }
        VirtualMachine machine = connector.attach(args);
        this.host = host;
        this.port = port;
        CFDebuggerLogger.log("Attached to " + machine.name() + " " + machine.version() + " at " + host + ":" + port);

        EventRequestManager erm = machine.eventRequestManager();
        // pages and their functions: the thread waits until their breakpoints are set
        ClassPrepareRequest pages = erm.createClassPrepareRequest();
        pages.addClassFilter(PAGE_CLASS_FILTER);
        pages.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        pages.enable();
        // the request end marker (its thread is not held)
        ClassPrepareRequest marker = erm.createClassPrepareRequest();
        marker.addClassFilter(BreakPointManager.DUMMY_DEBUG_HANDLER);
        marker.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        marker.enable();

        vm = machine;
        bpManager = new BreakPointManager(this);
        try {
            bpManager.setDummpyRequestEndBP();
        } catch (Throwable t) {
            CFDebuggerLogger.log(t);
        }
        eventManager = new VMEventManager(machine.eventQueue(), this);
        eventManager.start();
    }

    /**
     * Attaches again, to the host and port of the last attach, when the JVM went away since.
     */
    public synchronized void ensureAttached() throws Exception
    {
        if (vm == null) {
            if (host == null) {
                throw new CFDebuggerExceptions.NotAttachedException();
            }
            attachToCFJVM(host, port);
        }
    }

    public VirtualMachine getVm()
    {
        return vm;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public BreakPointManager getBreakPointManager()
    {
        return bpManager;
    }

    public synchronized void stopEventManager()
    {
        if (eventManager != null) {
            eventManager.stopEventManager();
        }
    }

    /**
     * The JVM went away (or the debugger lets it go): the sessions end and what was known of its
     * threads and classes is dropped.
     */
    public void onVMDisconnected(Event evt)
    {
        List all;
        synchronized (this) {
            if (eventManager != null) {
                eventManager.stopEventManager();
                eventManager = null;
            }
            vm = null;
            bpManager = null;
        }
        synchronized (sessions) {
            all = new ArrayList(sessions.values());
            sessions.clear();
        }
        for (Iterator it = all.iterator(); it.hasNext();) {
            ((ClientDebugSession) it.next()).onDisconnected("The debugged JVM is no longer connected.");
        }
        JVMDebugThreadManager.clear();
        ClassMethodLineTableCache.clear();
        CFDebuggerLogger.log("Disconnected from the debugged JVM");
    }

    // ------------------------------------------------------------------ sessions

    public ClientDebugSession createDebugSession(boolean remote, boolean breakOnException) throws Exception
    {
        ensureAttached();
        ClientDebugSession s = new ClientDebugSession(UUID.randomUUID().toString(), remote, breakOnException, this);
        synchronized (sessions) {
            sessions.put(s.getSessionId(), s);
        }
        if (breakOnException) {
            updateExceptionBreakpoint();
        }
        return s;
    }

    public ClientDebugSession getDebugSession(String sessionId)
    {
        if (sessionId == null) {
            return null;
        }
        synchronized (sessions) {
            return (ClientDebugSession) sessions.get(sessionId);
        }
    }

    public List getSessions()
    {
        synchronized (sessions) {
            return new ArrayList(sessions.values());
        }
    }

    /**
     * Ends a session: its breakpoints go and the threads it stopped (and the named one) run on.
     */
    public void closeDebugSession(String sessionId, String threadName) throws Exception
    {
        ClientDebugSession s;
        synchronized (sessions) {
            s = (ClientDebugSession) sessions.remove(sessionId);
        }
        if (s == null) {
            CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
        }
        VirtualMachine machine = vm;
        if (machine != null) {
            synchronized (breakpointLock()) {
                s.close(machine);
            }
        } else {
            s.close(null);
        }
        if (threadName != null && threadName.length() > 0) {
            JVMDebugThread t = JVMDebugThreadManager.getThread(threadName);
            if (t != null && t.getSession() == null) {
                t.resumeExecution();
            }
        }
        updateExceptionBreakpoint();
    }

    /**
     * The session with a breakpoint at the line (set, or with includePending also waiting for
     * its template), other than the excluded one.
     */
    public ClientDebugSession getClientSession(String cfmlPath, int lineNum, String excludeSession,
            boolean includePending)
    {
        if (cfmlPath == null) {
            return null;
        }
        List all = getSessions();
        for (Iterator it = all.iterator(); it.hasNext();) {
            ClientDebugSession s = (ClientDebugSession) it.next();
            if (excludeSession != null && excludeSession.equals(s.getSessionId())) {
                continue;
            }
            if (s.hasBreakpoint(cfmlPath, lineNum, includePending)) {
                return s;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ breakpoints

    private Object breakpointLock()
    {
        BreakPointManager m = bpManager;
        return m == null ? this : m;
    }

    /**
     * Sets a breakpoint for a session; see BreakPointManager.setBreakPoint.
     */
    public int setBreakPoint(String sessionId, String cfmlPath, int lineNum) throws Throwable
    {
        BreakPointManager m = bpManager;
        if (m == null) {
            throw new CFDebuggerExceptions.NotAttachedException();
        }
        synchronized (m) {
            return m.setBreakPoint(sessionId, cfmlPath, lineNum);
        }
    }

    public void removeBreakpoint(String sessionId, String cfmlPath, int lineNum) throws Throwable
    {
        BreakPointManager m = bpManager;
        if (m == null) {
            throw new CFDebuggerExceptions.NotAttachedException();
        }
        synchronized (m) {
            m.removeBreakpoint(sessionId, cfmlPath, lineNum);
        }
    }

    public void removeAllBreakpoints(String sessionId) throws Throwable
    {
        BreakPointManager m = bpManager;
        if (m == null) {
            throw new CFDebuggerExceptions.NotAttachedException();
        }
        synchronized (m) {
            m.removeallBreakpoints(sessionId);
        }
    }

    /**
     * A page or function class was loaded: the breakpoints waiting for it are set.
     */
    public void setBreakpointsOnClassPrepare(String className, ClassType classType)
    {
        BreakPointManager m = bpManager;
        if (m == null) {
            return;
        }
        synchronized (m) {
            m.setBreakpointsOnClassPrepare(className, classType);
        }
        // the error wrapper may have been loaded since
        refreshExceptionBreakpoint();
    }

    public void setDummpyRequestEndBP() throws Throwable
    {
        BreakPointManager m = bpManager;
        if (m != null) {
            synchronized (m) {
                m.setDummpyRequestEndBP();
            }
        }
    }

    /**
     * Whether some session breaks on the errors of requests.
     */
    public boolean isBreakOnException()
    {
        return getExceptionSession() != null;
    }

    /**
     * The first session that breaks on the errors of requests, or null.
     */
    public ClientDebugSession getExceptionSession()
    {
        List all = getSessions();
        for (Iterator it = all.iterator(); it.hasNext();) {
            ClientDebugSession s = (ClientDebugSession) it.next();
            if (s.isBreakOnException() && !s.isClosed()) {
                return s;
            }
        }
        return null;
    }

    public void setBreakOnException(ClientDebugSession session, boolean on) throws Throwable
    {
        session.setBreakOnException(on);
        updateExceptionBreakpoint();
    }

    /**
     * Sets the exception breakpoint when a session wants it and the server has loaded the error
     * wrapper since the last try.
     */
    public void refreshExceptionBreakpoint()
    {
        if (isBreakOnException()) {
            updateExceptionBreakpoint();
        }
    }

    private void updateExceptionBreakpoint()
    {
        BreakPointManager m = bpManager;
        if (m == null) {
            return;
        }
        try {
            synchronized (m) {
                if (isBreakOnException()) {
                    m.setBreakpointOnException();
                } else {
                    m.removeBreakpointOnException();
                }
            }
        } catch (Throwable t) {
            CFDebuggerLogger.log(t);
        }
    }

    // ------------------------------------------------------------------ the debugged JVM's classes

    /**
     * A class of the debugged JVM, loaded and initialised there (through the class loader of
     * the thread's pages) when it is not yet. The thread must be stopped by the debugger.
     */
    public ClassType findDebuggeeClass(ThreadReference thread, String name) throws Exception
    {
        VirtualMachine machine = thread.virtualMachine();
        List loaded = machine.classesByName(name);
        for (Iterator it = loaded.iterator(); it.hasNext();) {
            ClassType ct = (ClassType) it.next();
            if (ct.isInitialized()) {
                return ct;
            }
        }
        ClassLoaderReference loader = null;
        for (Iterator it = thread.frames().iterator(); it.hasNext() && loader == null;) {
            ReferenceType type = ((StackFrame) it.next()).location().declaringType();
            if (type.classLoader() != null && type.name().startsWith("cf")) {
                loader = type.classLoader();
            }
        }
        if (loader == null) {
            for (Iterator it = thread.frames().iterator(); it.hasNext() && loader == null;) {
                loader = ((StackFrame) it.next()).location().declaringType().classLoader();
            }
        }
        ClassType classClass = (ClassType) machine.classesByName("java.lang.Class").get(0);
        Method forName = classClass.concreteMethodByName("forName",
                "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
        StringReference n = machine.mirrorOf(name);
        n.disableCollection();
        try {
            ClassObjectReference c = (ClassObjectReference) classClass.invokeMethod(thread, forName,
                    Arrays.asList(new Value[] { n, machine.mirrorOf(true), loader }), ClassType.INVOKE_SINGLE_THREADED);
            return (ClassType) c.reflectedType();
        } finally {
            n.enableCollection();
        }
    }

    // ------------------------------------------------------------------ paths

    /**
     * The path of a template as the server knows it: under the canonical web root, canonical
     * when the file exists.
     */
    public String toServerPath(String path)
    {
        if (path == null) {
            return null;
        }
        String cached = (String) canonicalPaths.get(path);
        if (cached != null) {
            return cached;
        }
        String p = path;
        if (ctxRoot != null && canonicalCtxRoot != null && p.startsWith(ctxRoot)
                && (p.length() == ctxRoot.length() || p.charAt(ctxRoot.length()) == '/'
                        || p.charAt(ctxRoot.length()) == File.separatorChar)) {
            p = canonicalCtxRoot + p.substring(ctxRoot.length());
        }
        File f = new File(p);
        if (f.exists()) {
            try {
                p = f.getCanonicalPath();
            } catch (IOException e) {
                // keep it as it is
            }
            if (canonicalPaths.size() > 10000) {
                canonicalPaths.clear();
            }
            canonicalPaths.put(path, p);
        }
        return p;
    }

    /**
     * A server path under the web root, named under the web root as the settings give it.
     */
    public String toClientPath(String serverPath)
    {
        if (serverPath != null && ctxRoot != null && canonicalCtxRoot != null && !ctxRoot.equals(canonicalCtxRoot)
                && serverPath.startsWith(canonicalCtxRoot)
                && (serverPath.length() == canonicalCtxRoot.length() || serverPath.charAt(canonicalCtxRoot.length()) == '/'
                        || serverPath.charAt(canonicalCtxRoot.length()) == File.separatorChar)) {
            return ctxRoot + serverPath.substring(canonicalCtxRoot.length());
        }
        return serverPath;
    }

    public String getCtxRoot()
    {
        return ctxRoot;
    }

    public String getCanonicalCtxRoot()
    {
        return canonicalCtxRoot;
    }
}
