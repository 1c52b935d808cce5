package coldfusion.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The threads of the debugged JVM the debugger has met, by thread name, and the template
 * location each last stopped at.
 */
public final class JVMDebugThreadManager
{
    private static final Map threads = new HashMap();
    private static final Map lastLocations = new HashMap();

    private JVMDebugThreadManager()
    {
    }

    /**
     * The debugger's thread for this JVM thread, made on first use.
     */
    public static synchronized JVMDebugThread setThread(ThreadReference thread)
    {
        String name = thread.name();
        JVMDebugThread t = (JVMDebugThread) threads.get(name);
        if (t == null) {
            t = new JVMDebugThread(thread);
            threads.put(name, t);
        } else if (!t.getThreadReference().equals(thread)) {
            // a new thread took the name of one that ended
            t.setThreadReference(thread);
        }
        return t;
    }

    public static synchronized JVMDebugThread getThread(String name)
    {
        return name == null ? null : (JVMDebugThread) threads.get(name);
    }

    public static synchronized List getThreads()
    {
        return new ArrayList(threads.values());
    }

    public static synchronized void removeThread(String name)
    {
        threads.remove(name);
        lastLocations.remove(name);
    }

    public static synchronized void setLastLocation(String threadName, Location loc)
    {
        if (loc == null) {
            lastLocations.remove(threadName);
        } else {
            lastLocations.put(threadName, loc);
        }
    }

    public static synchronized Location getLastLocation(String threadName)
    {
        return (Location) lastLocations.get(threadName);
    }

    /**
     * Lets every thread the debugger holds run on, without steps; true when at least one was
     * suspended.
     */
    public static boolean resumeWaitingThreads(VirtualMachine vm)
    {
        List all = getThreads();
        boolean resumed = false;
        for (Iterator it = all.iterator(); it.hasNext();) {
            JVMDebugThread t = (JVMDebugThread) it.next();
            if (vm != null && !t.getThreadReference().virtualMachine().equals(vm)) {
                continue;
            }
            try {
                t.clearStepRequests();
            } catch (RuntimeException e) {
                CFDebuggerLogger.log(e);
            }
            if (t.resumeThread()) {
                resumed = true;
            }
            t.setSession(null);
        }
        return resumed;
    }

    public static synchronized void clear()
    {
        threads.clear();
        lastLocations.clear();
    }
}
