package coldfusion.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A thread of the debugged JVM as the debugger follows it: the session that stopped it, where
 * it stopped, and how it is being stepped. The last step request is the kind of step (into,
 * over, out) the thread carries on with until it reaches the start of a template line.
 */
public class JVMDebugThread
{
    /** Library code a step passes through without stopping. */
    private static final String[] STEP_EXCLUDES = { "java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*",
            "org.eclipse.jetty.*" };

    private ThreadReference thread;
    private final String name;
    private int lastStepRequest = StepRequest.STEP_OVER;
    private Location lastJavaLocation;
    private ClientDebugSession session;
    private boolean stopped;
    private Location stopLocation;
    private String stopReason;

    public JVMDebugThread(ThreadReference thread)
    {
        this.thread = thread;
        this.name = thread.name();
    }

    public ThreadReference getThreadReference()
    {
        return thread;
    }

    synchronized void setThreadReference(ThreadReference thread)
    {
        this.thread = thread;
    }

    public String getName()
    {
        return name;
    }

    public synchronized int getLastStepRequest()
    {
        return lastStepRequest;
    }

    public synchronized void setLastStepRequest(int depth)
    {
        lastStepRequest = depth;
    }

    public synchronized Location getLastJavaLocation()
    {
        return lastJavaLocation;
    }

    public synchronized void setLastJavaLocation(Location loc)
    {
        lastJavaLocation = loc;
    }

    public synchronized ClientDebugSession getSession()
    {
        return session;
    }

    public synchronized void setSession(ClientDebugSession session)
    {
        this.session = session;
    }

    /**
     * Marks the thread stopped for its session at a location.
     */
    public synchronized void setStopped(Location loc, String reason)
    {
        stopped = true;
        stopLocation = loc;
        stopReason = reason;
    }

    public synchronized boolean isStopped()
    {
        return stopped;
    }

    public synchronized Location getStopLocation()
    {
        return stopLocation;
    }

    public synchronized String getStopReason()
    {
        return stopReason;
    }

    /**
     * A step asked for by the client: it becomes the thread's last step request.
     */
    public void step(int depth) throws Throwable
    {
        step(depth, true);
    }

    /**
     * Steps the thread by line with the given depth and lets it run. record makes the kind of
     * step the one the thread carries on with; the steps the debugger takes on its own to get
     * back to template code leave it as it is.
     */
    public synchronized void step(int depth, boolean record) throws Throwable
    {
        if (record) {
            lastStepRequest = depth;
        }
        EventRequestManager erm = thread.virtualMachine().eventRequestManager();
        clearStepRequests();
        StepRequest req = erm.createStepRequest(thread, StepRequest.STEP_LINE, depth);
        for (int i = 0; i < STEP_EXCLUDES.length; i++) {
            req.addClassExclusionFilter(STEP_EXCLUDES[i]);
        }
        req.addCountFilter(1);
        req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        req.enable();
        resumeThread();
    }

    /**
     * Lets the thread run on, without stepping.
     */
    public synchronized void resumeExecution()
    {
        try {
            clearStepRequests();
        } catch (VMDisconnectedException e) {
            return;
        }
        resumeThread();
    }

    /**
     * The thread left its request: it is no longer stepped nor followed by a session.
     */
    public void onCFRequestEnd()
    {
        ClientDebugSession s;
        synchronized (this) {
            try {
                clearStepRequests();
            } catch (VMDisconnectedException e) {
                // nothing left to clear
            }
            lastJavaLocation = null;
            lastStepRequest = StepRequest.STEP_OVER;
            stopped = false;
            stopLocation = null;
            s = session;
            session = null;
        }
        JVMDebugThreadManager.setLastLocation(name, null);
        if (s != null) {
            s.onThreadRequestEnd(this);
        }
    }

    /**
     * Deletes the step requests of this thread.
     */
    public synchronized void clearStepRequests()
    {
        EventRequestManager erm = thread.virtualMachine().eventRequestManager();
        List old = new ArrayList();
        for (Iterator it = erm.stepRequests().iterator(); it.hasNext();) {
            StepRequest r = (StepRequest) it.next();
            if (r.thread().equals(thread)) {
                old.add(r);
            }
        }
        if (!old.isEmpty()) {
            erm.deleteEventRequests(old);
        }
    }

    /**
     * Resumes the thread as many times as it is suspended now; true when it was suspended.
     */
    synchronized boolean resumeThread()
    {
        stopped = false;
        stopLocation = null;
        stopReason = null;
        boolean was = false;
        try {
            // the count is read while the thread cannot run; once it runs it may be suspended
            // anew (by the step it was given), which is not ours to undo
            int count = thread.suspendCount();
            for (int i = 0; i < count; i++) {
                thread.resume();
                was = true;
            }
        } catch (VMDisconnectedException e) {
            // the JVM is gone; so is the thread
        } catch (RuntimeException e) {
            CFDebuggerLogger.log(e);
        }
        return was;
    }
}
