package coldfusion.debugger;

import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.ExceptionEvent;

import java.util.Iterator;
import java.util.Map;

/**
 * Stops a thread where the server reported an error of its request (it throws a
 * coldfusion.debug.DebuggerExceptionWrapper for the debugger to see). The stop goes to the
 * session following the thread, or else to the first session that breaks on exceptions; the
 * thread runs on when there is none. The stop names the error and its template line: the
 * innermost template frame still on the stack, or else the one the error was raised in.
 */
public class ExceptionBreakpointHandler extends DebugEventHandler
{
    public ExceptionBreakpointHandler(CFJVMDebugManager debugManager)
    {
        super(debugManager);
    }

    public void handleEvent(Event evt, Map eventContext) throws Throwable
    {
        ExceptionEvent ee = (ExceptionEvent) evt;
        ThreadReference thread = ee.thread();
        JVMDebugThread thr = JVMDebugThreadManager.setThread(thread);

        ClientDebugSession session = thr.getSession();
        if (session == null || session.isClosed() || !session.isBreakOnException()) {
            session = debugManager.getExceptionSession();
        }
        if (session == null) {
            thr.resumeExecution();
            return;
        }

        ObjectReference exception = ee.exception();
        String type = stringField(exception, "type");
        String message = stringField(exception, "text");
        String template = stringField(exception, "template");
        int line = intField(exception, "line");

        Location cfmlLocation = null;
        for (Iterator it = thread.frames().iterator(); it.hasNext();) {
            Location loc = ((StackFrame) it.next()).location();
            try {
                if (isCfmlFile(loc.sourceName()) && loc.lineNumber() > 0) {
                    cfmlLocation = loc;
                    break;
                }
            } catch (Exception e) {
                // a frame without source information
            }
        }
        if (cfmlLocation != null) {
            template = cfmlLocation.sourcePath();
            line = cfmlLocation.lineNumber();
            JVMDebugThreadManager.setLastLocation(thread.name(), cfmlLocation);
        }
        session.onExceptionHit(thr, ee.location(), template, line, type, message);
    }

    private static String stringField(ObjectReference obj, String name)
    {
        Value v = fieldValue(obj, name);
        return v instanceof StringReference ? ((StringReference) v).value() : null;
    }

    private static int intField(ObjectReference obj, String name)
    {
        Value v = fieldValue(obj, name);
        return v instanceof IntegerValue ? ((IntegerValue) v).value() : -1;
    }

    private static Value fieldValue(ObjectReference obj, String name)
    {
        if (obj == null) {
            return null;
        }
        ReferenceType type = obj.referenceType();
        Field f = type.fieldByName(name);
        return f == null ? null : obj.getValue(f);
    }
}
