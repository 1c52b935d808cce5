package coldfusion.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.LocatableEvent;

import java.util.Map;

/**
 * The base of the handlers of the debugged JVM's events.
 */
public abstract class DebugEventHandler
{
    protected CFJVMDebugManager debugManager;

    public DebugEventHandler(CFJVMDebugManager debugManager)
    {
        this.debugManager = debugManager;
    }

    public abstract void handleEvent(Event evt, Map eventContext) throws Throwable;

    /**
     * The event, when its location is where a line starts: a thread stops only there. Null for
     * a location inside a line (where a step that left a call comes back); a breakpoint is
     * always at a line start.
     */
    protected LocatableEvent getLocatableEventForLocation(Location loc, LocatableEvent evt)
    {
        if (loc == null) {
            return null;
        }
        if (evt instanceof BreakpointEvent) {
            return evt;
        }
        return ClassMethodLineTableCache.isLineStart(loc) ? evt : null;
    }

    /**
     * The client session an event of this thread goes to: for a breakpoint, the session that
     * set it; otherwise the session following the thread. Null when there is none.
     */
    protected ClientDebugSession findClientSession(ThreadReference thread, LocatableEvent evt, boolean isBreakpoint)
            throws Throwable
    {
        if (isBreakpoint && evt != null) {
            Location loc = evt.location();
            ClientDebugSession s = debugManager.getClientSession(loc.sourcePath(), loc.lineNumber(), null, false);
            if (s != null) {
                return s;
            }
        }
        JVMDebugThread t = JVMDebugThreadManager.getThread(thread.name());
        if (t != null) {
            ClientDebugSession s = t.getSession();
            if (s != null && !s.isClosed()) {
                return s;
            }
        }
        return null;
    }

    protected boolean isCfmlFile(String sourceName)
    {
        return CFDebuggerUtils.isCfmlFile(sourceName);
    }

    /**
     * The byte code instruction at the location.
     */
    protected int getOpCode(Location loc) throws Throwable
    {
        byte[] code = loc.method().bytecodes();
        int index = (int) loc.codeIndex();
        if (code == null || index < 0 || index >= code.length) {
            throw new IllegalStateException("No byte code at " + loc);
        }
        return code[index] & 0xff;
    }
}
