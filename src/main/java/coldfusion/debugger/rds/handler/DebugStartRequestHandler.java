package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.ClientDebugSession;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import java.util.Map;

/**
 * Starts a debug session (DBG_START). Entry 1 says whether the client is on another machine
 * (true/false), entry 2 whether the session breaks on the errors of requests; both are optional.
 * The answer holds the new SESSION id.
 */
public class DebugStartRequestHandler
{
    /**
     * The new session's id, or null (with the response's error) when none could be started.
     */
    public static String handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
    {
        boolean remote = DebugReplies.isTrue(req.getMetaString(1));
        boolean breakOnException = DebugReplies.isTrue(req.getMetaString(2));
        ClientDebugSession session;
        try {
            session = dbgMgr.createDebugSession(remote, breakOnException);
        } catch (Exception e) {
            CFDebuggerLogger.log(e);
            resp.setError("Error starting a debug session: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return null;
        }
        Map reply = DebugReplies.reply("DBG_START", session.getSessionId());
        DebugReplies.send(resp, reply);
        if (resp.isError()) {
            try {
                dbgMgr.closeDebugSession(session.getSessionId(), null);
            } catch (Exception e) {
                CFDebuggerLogger.log(e);
            }
            return null;
        }
        return session.getSessionId();
    }
}
