package coldfusion.debugger.rds.handler;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import java.util.Map;

/**
 * Answers DBG_GET_DEBUG_SERVER_INFO: where the debugger attaches (HOST, PORT), the server's
 * root (CF_ROOT), the web root (CTX_ROOT) and how many sessions it takes (MAX_SESSIONS).
 */
public class DebugServerHandler
{
    public static void handleServerInfoRequest(RdsRequest req, RdsResponse resp, int port, String host, String cfRootDir,
            String ctxRoot, int maxSessions)
    {
        Map reply = DebugReplies.reply("DBG_GET_DEBUG_SERVER_INFO", null);
        reply.put("HOST", host == null ? "" : host);
        reply.put("PORT", Integer.valueOf(port));
        reply.put("CF_ROOT", cfRootDir == null ? "" : cfRootDir);
        reply.put("CTX_ROOT", ctxRoot == null ? "" : ctxRoot);
        reply.put("MAX_SESSIONS", Integer.valueOf(maxSessions));
        DebugReplies.send(resp, reply);
    }
}
