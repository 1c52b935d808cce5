/*
 * Runs one cfthread body on a worker thread against cloned copies of the spawning request's
 * FusionContext and page context, and records its life in a THREAD scope that the spawning page
 * reads. The constructor runs on the spawning thread: it registers the task with the parent
 * context, publishes the scope under CFTHREAD, clones the contexts and adds the task to the
 * CFthreadDictionary. run installs the thread's context, scope container and request monitor,
 * invokes the compiled function and then restores them. finish, reached at most once through run
 * or cancel, binds the results, wakes waiters on the task's monitor and calls threadEnd on the
 * parent context. Status changes go through statusLock; the other mutable state is guarded by the
 * task's monitor.
 */
package coldfusion.thread;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CFthreadDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFDummyComponent;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;
import coldfusion.util.RuntimeWrapper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The work of one cfthread "run": the function compiled from the tag's body, run with the
 * thread's attributes on a copy of the spawning request's context.
 *
 * The task is built on the spawning thread, where it registers with the request (so the request
 * waits for it before cleaning up) and publishes its THREAD scope under CFTHREAD. The edition's
 * CFThreadHandler then runs it on a worker thread. Joiners wait on the task object; it is
 * notified when the task ends.
 */
public class Task implements Runnable, ThreadConstants, CFthreadDictionary.CFthread
{
    /**
     * Shared by every task in the JVM, so ids such as "cfthread-1" and "cfthread-2" are unique and
     * follow construction order.
     */
    private static final AtomicLong counter = new AtomicLong();

    private final String id;
    private final String name;
    private final String functionName;
    private final Map args;
    private final NeoPageContext parentPageContext;
    private final FusionContext parentContext;
    private final FusionContext threadContext;
    private final NeoPageContext threadPageContext;
    private final RequestMonitorData parentMonitorData;
    private final String parentThreadName;
    private final String spawnedTemplate;
    private final int lineNo;
    private final String applicationName;
    private final ThreadScope threadScope;
    private final long createdAt = System.currentTimeMillis();

    /**
     * Volatile so getStatus and getStatusName can read it without taking either lock.
     */
    private volatile int status = NOT_STARTED;

    /**
     * Guards status changes. Not the task's own monitor, which joiners hold while they change
     * the status of their own task.
     */
    private final Object statusLock = new Object();
    /**
     * 0 by default, which run treats as keeping the worker's own priority because it is below
     * Thread.MIN_PRIORITY.
     */
    private int priority;
    /**
     * Set in run and cleared in finish; cancel reads it to find the worker to abort or interrupt.
     */
    private volatile Thread thread;
    private volatile boolean cancelled;
    private boolean finished;
    /**
     * 0 means the task never started; finish and getThreadInfo then report an elapsed time of 0.
     */
    private long startTime;
    private long endTime;

    /**
     * @param pageContext  the page context of the cfthread tag
     * @param args         the thread's attributes, or null
     * @param functionName the function compiled from the tag's body
     * @param name         the thread's name (upper case)
     */
    public Task(NeoPageContext pageContext, Map args, String functionName, String name)
    {
        this.id = "cfthread-" + counter.incrementAndGet();
        this.name = name;
        this.functionName = functionName;
        this.args = args;
        this.parentPageContext = pageContext;
        FusionContext fc = pageContext.getFusionContext();
        // Falls back to the current thread's FusionContext when the page context has none. The
        // following lines need a non-null result.
        this.parentContext = fc != null ? fc : FusionContext.getCurrent();
        this.parentMonitorData = RequestMonitorData.getCurrent();
        this.parentThreadName = Thread.currentThread().getName();
        this.spawnedTemplate = parentContext.getPagePath();
        this.lineNo = pageContext.getCurrentLineNo();
        this.applicationName = parentContext.getApplicationName();

        this.threadScope = new ThreadScope(name);
        Scope builtins = pageContext.getBuiltInScopes();
        // The scope is published only when CFTHREAD is a Map; otherwise the page cannot reach it
        // by name.
        Object cfthread = builtins != null ? builtins.get("CFTHREAD") : null;
        if (cfthread instanceof Map)
        {
            ((Map) cfthread).put(name, threadScope);
        }

        // Registered before the copy is taken, so that the copy shares the request's thread maps.
        parentContext.putUserThreadTask(name, this);
        try
        {
            this.threadContext = (FusionContext) parentContext.clone();
            this.threadPageContext = (NeoPageContext) pageContext.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Undoes the registration and makes the same threadEnd call that finish makes, so the
            // request is not left waiting for a task that will never run.
            parentContext.removeUserThreadTask(name);
            parentContext.threadEnd();
            throw new RuntimeWrapper(e);
        }
        // Added only after cloning succeeds; finish removes it.
        CFthreadDictionary.getInstance().add(this);
        // Reports the NOT_STARTED state to the parent's monitor data.
        publish();
    }

    /*
     * Running
     */

    public void run()
    {
        Thread current = Thread.currentThread();
        // The check and the start happen under the monitor, so a concurrent cancel either sees
        // NOT_STARTED and finishes the task itself, or sees thread set and can stop it.
        synchronized (this)
        {
            // A second run, or a run after cancel, returns without touching any state; whoever
            // ended the task has already called finish.
            if (status != NOT_STARTED || finished || cancelled)
            {
                return;
            }
            thread = current;
            startTime = System.currentTimeMillis();
            setStatus(RUNNING);
            threadScope.bindInternal(STARTTIME, new Date(startTime));
        }
        publish();

        int oldPriority = current.getPriority();
        // Only values from 1 to 10 are applied. For example, 7 (HIGH) is set on the worker, while
        // 0 leaves the worker's priority unchanged.
        if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY)
        {
            current.setPriority(priority);
        }
        // The previous context and scope container are kept so the finally block can return the
        // worker to the state it came in with.
        FusionContext previousContext = FusionContext.setCurrent(threadContext);
        Scope previousContainer = ThreadScope.setCurrentScopeContainer(threadScope);
        RequestMonitor.startRequest();
        RequestMonitor.setRequestTimeout(0);
        RequestMonitorData rmd = RequestMonitorEventProcessor.onThreadStart(name, spawnedTemplate, lineNo, threadScope);

        Throwable error = null;
        Scope threadLocalScope = null;
        try
        {
            threadContext.pageContext = threadPageContext;
            threadPageContext.setFusionContext(threadContext);
            // Maps the worker thread to the cfthread name; the outer finally block removes the
            // entry.
            threadContext.putUserThreadName(current, name);

            LocalScope attributes = new LocalScope();
            if (args != null)
            {
                for (Iterator it = args.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry) it.next();
                    // Attributes with null keys are dropped.
                    if (e.getKey() != null)
                    {
                        attributes.put(e.getKey(), e.getValue());
                    }
                }
            }

            UDFMethod function = findFunction();
            CFDummyComponent page = new CFDummyComponent(threadPageContext.getPage());
            page.initialize(threadPageContext, null);
            NeoPageContext pc = page.pageContext;
            pc.setFusionContext(threadContext);
            // The thread's page uses the same VARIABLES object as the spawning page, so writes on
            // either side are seen by the other.
            VariableScope variables = parentPageContext.getVariableScope();
            if (variables != null)
            {
                pc.setVariableScope(variables);
            }
            pc.setThreadAttributeScope(attributes);
            try
            {
                function.invokeCFThread(functionName, page, attributes);
            }
            finally
            {
                // The local scope is captured before cleanup, so onThreadEnd can report it even
                // when the function throws.
                threadLocalScope = pc.getThreadLocalScope();
                pc.cleanupForCFThread();
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including Errors and interruption, is kept for finish to report,
            // instead of leaving the worker.
            error = t;
        }
        finally
        {
            // The nested finally makes sure the restore and finish still run if the monitoring
            // calls throw.
            try
            {
                threadContext.removeUserThread(current);
                RequestMonitorEventProcessor.onThreadEnd(rmd, name, spawnedTemplate, lineNo, threadScope, threadLocalScope, error);
            }
            finally
            {
                RequestMonitor.endRequest();
                ThreadScope.restoreScopeContainer(previousContainer);
                FusionContext.setCurrent(previousContext);
                current.setPriority(oldPriority);
                // finish runs last, so joiners are woken only after the worker's thread-local
                // state has been restored.
                finish(error);
            }
        }
    }

    /**
     * The function compiled from the tag's body, registered with the page that holds the tag.
     */
    private UDFMethod findFunction()
    {
        Object function = null;
        VariableScope variables = parentPageContext.getVariableScope();
        if (variables != null)
        {
            function = variables.get(functionName);
        }
        if (!(function instanceof UDFMethod))
        {
            // For example, when VARIABLES holds nothing callable under functionName, the page
            // context's attribute lookup is tried. If both fail, the IllegalStateException reaches
            // run's catch and the task ends ERRORED.
            function = parentPageContext.findAttribute(functionName);
        }
        if (!(function instanceof UDFMethod))
        {
            throw new IllegalStateException("The body of cfthread " + name + " (function " + functionName + ") is not defined.");
        }
        return (UDFMethod) function;
    }

    /**
     * Records the end: status, elapsed time, output and error in the THREAD scope; then wakes
     * the joiners and releases the request.
     */
    private void finish(Throwable error)
    {
        synchronized (this)
        {
            // Both run and cancel can reach finish; the flag makes the second call return.
            if (finished)
            {
                return;
            }
            finished = true;
            endTime = System.currentTimeMillis();
            // A task cancelled before it starts ends TERMINATED. A running task that is cancelled
            // was already set TERMINATED by cancel, so an error thrown by the interruption does
            // not change it to ERRORED.
            if (status == NOT_STARTED || cancelled)
            {
                setStatus(TERMINATED);
            }
            else if (error != null)
            {
                if (status != TERMINATED)
                {
                    // ERRORED appears as "TERMINATED" in the scope, because STATUS_NAMES maps both
                    // codes to that name.
                    setStatus(ERRORED);
                }
            }
            else if (status != TERMINATED)
            {
                setStatus(COMPLETED);
            }
            // For example, a start at 1000 ms and an end at 1250 ms give 250; a task that never
            // started gives 0.
            threadScope.bindInternal(ELAPSEDTIME, new Long(startTime == 0 ? 0 : endTime - startTime));
            // Output is read only from a task that started; true is passed to the page context's
            // getOutput.
            String output = startTime == 0 ? "" : threadPageContext.getOutput(true);
            threadScope.bindInternal(OUTPUT, output == null ? "" : output);
            // An interruption caused by cancel is not reported, but any other error is bound, even
            // one raised after cancel.
            if (error != null && !(cancelled && isInterruption(error)))
            {
                threadScope.bindInternal(ERROR, toErrorStruct(error));
            }
            thread = null;
            // Wakes every joiner waiting on the task's monitor.
            notifyAll();
        }
        publish();
        CFthreadDictionary.getInstance().remove(this);
        // Releases the spawning request, which waits for its registered tasks.
        parentContext.threadEnd();
    }

    private static boolean isInterruption(Throwable t)
    {
        // Checks both the throwable itself and what NeoException.unwrap returns, so a wrapped
        // InterruptedException counts too.
        return t instanceof InterruptedException || NeoException.unwrap(t) instanceof InterruptedException;
    }

    private static Map toErrorStruct(Throwable error)
    {
        // Unwrapped first, so a NeoException inside a wrapper reports its own detail, type and tag
        // context.
        Throwable t = NeoException.unwrap(error);
        Map struct = new Struct();
        if (t instanceof NeoException)
        {
            NeoException ne = (NeoException) t;
            struct.put("MESSAGE", nonNull(ne.getMessage()));
            struct.put("DETAIL", nonNull(ne.getDetail()));
            struct.put("TYPE", nonNull(ne.getType()));
            struct.put("TAGCONTEXT", ne.getTagContext());
        }
        else
        {
            // When the message is null, the throwable's toString is used instead.
            struct.put("MESSAGE", nonNull(t.getMessage() != null ? t.getMessage() : t.toString()));
            struct.put("DETAIL", "");
            struct.put("TYPE", t.getClass().getName());
        }
        struct.put("STACKTRACE", stackTrace(t));
        return struct;
    }

    private static String stackTrace(Throwable t)
    {
        java.io.StringWriter w = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Tells the spawning request's monitor data about this thread.
     */
    private void publish()
    {
        if (parentMonitorData != null)
        {
            parentMonitorData.updateThreadData(name, getThreadInfo());
        }
    }

    /*
     * Control
     */

    /**
     * Stops the thread: a waiting task is never run; a running one is interrupted, and its
     * request checks (see RequestMonitor) report it as timed out.
     */
    public void cancel()
    {
        Thread running;
        boolean neverStarted;
        // The decision is made under the monitor; finish, abortRequest and interrupt are called
        // after it is released.
        synchronized (this)
        {
            if (finished)
            {
                return;
            }
            cancelled = true;
            running = thread;
            neverStarted = status == NOT_STARTED;
            if (!neverStarted)
            {
                // Setting TERMINATED now means finish keeps that status whatever the body throws.
                setStatus(TERMINATED);
            }
        }
        if (neverStarted)
        {
            // A waiting task is finished here with no error; when the worker later calls run, it
            // sees finished and returns.
            finish(null);
        }
        else if (running != null)
        {
            // The task is interrupted only when RequestMonitor.abortRequest returns false.
            if (!RequestMonitor.abortRequest(running))
            {
                running.interrupt();
            }
        }
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        // Valid codes are 0 to 5, the indexes of STATUS_NAMES.
        if (status < 0 || status >= STATUS_NAMES.length)
        {
            throw new IllegalArgumentException("Unknown cfthread status " + status);
        }
        // The field and the scope's STATUS value change together, so readers holding statusLock
        // never see them differ.
        synchronized (statusLock)
        {
            this.status = status;
            threadScope.setStatus(status);
        }
    }

    public String getStatusName()
    {
        return STATUS_NAMES[status];
    }

    /**
     * 3 (LOW), 5 (NORMAL) or 7 (HIGH); 0 keeps the worker's priority.
     */
    public synchronized void setPriority(int priority)
    {
        // 7 shows "HIGH" and 3 shows "LOW"; every other value, including 0, shows "NORMAL".
        this.priority = priority;
        threadScope.bindInternal(PRIORITY, priority == PRIORITY_HIGH ? "HIGH" : (priority == PRIORITY_LOW ? "LOW" : "NORMAL"));
    }

    public synchronized int getPriority()
    {
        return priority;
    }

    /*
     * Details
     */

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public ThreadScope getThreadScope()
    {
        return threadScope;
    }

    public FusionContext getParentContext()
    {
        return parentContext;
    }

    public String getSpawnedTemplate()
    {
        return spawnedTemplate;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getJavaThreadName()
    {
        Thread t = thread;
        // Null before run starts and after finish clears the thread.
        return t != null ? t.getName() : null;
    }

    public synchronized boolean isRunning()
    {
        // WAITING counts as running; a task counts only until finish sets the flag.
        return !finished && (status == RUNNING || status == WAITING);
    }

    public synchronized boolean isFinished()
    {
        return finished;
    }

    public synchronized Map getThreadInfo()
    {
        Map info = new Struct();
        info.put("ID", id);
        info.put("NAME", name);
        info.put("STATUS", STATUS_NAMES[status]);
        info.put("PRIORITY", priority == PRIORITY_HIGH ? "HIGH" : (priority == PRIORITY_LOW ? "LOW" : "NORMAL"));
        info.put("TEMPLATEPATH", nonNull(spawnedTemplate));
        info.put("LINENO", new Integer(lineNo));
        info.put("APPLICATIONNAME", nonNull(applicationName));
        info.put("PARENTTHREADNAME", nonNull(parentThreadName));
        info.put("JAVATHREADNAME", nonNull(getJavaThreadName()));
        info.put("CREATEDAT", new Date(createdAt));
        if (startTime != 0)
        {
            info.put("STARTTIME", new Date(startTime));
        }
        // While the task runs, elapsed time is measured up to now; after it ends, up to endTime.
        long end = finished ? endTime : System.currentTimeMillis();
        info.put("ELAPSEDTIME", new Long(startTime == 0 ? 0 : end - startTime));
        return info;
    }

    public String toString()
    {
        return "cfthread " + name + " (" + getStatusName() + ")";
    }
}
