package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.ClientDebugSession;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import java.util.Vector;

/**
 * Hands a session its events (DBG_EVENTS): entry 1 is the session id, entry 2 how many
 * milliseconds to wait for one when there is none (0 when left out, at most a minute). The
 * answer is the array of event structs, oldest first (see ClientDebugSession).
 */
public class DebugEventsHandler
{
    private static final long MAX_WAIT = 60000;

    public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
    {
        String sessionId = req.getMetaString(1);
        ClientDebugSession session = dbgMgr.getDebugSession(sessionId);
        if (session == null) {
            resp.setError("Debug session '" + sessionId + "' does not exist.");
            return 0;
        }
        long wait = 0;
        String w = req.getMetaString(2);
        if (w != null && w.trim().length() > 0) {
            try {
                wait = Math.max(0, Math.min(MAX_WAIT, (long) Double.parseDouble(w.trim())));
            } catch (NumberFormatException e) {
                resp.setError("The wait time '" + w + "' is not a number.");
                return 0;
            }
        }
        Vector events;
        try {
            events = session.getEvents(wait);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            events = new Vector();
        }
        DebugReplies.send(resp, events);
        return 1;
    }
}
