/*
 * Runs the debugger commands of one RDS request against an existing session. handleRequest finds
 * the session through the manager and turns entry 2 into a list of command maps, either by parsing
 * a WDDX packet or by building one map from the positional entries that ARGUMENTS names. It then
 * upper-cases each map's keys and passes it to execute. execute dispatches on COMMAND: breakpoint
 * changes go to the manager, and stepping and inspection go to the session. One reply per command
 * is collected, and DebugReplies sends them all as a single WDDX array.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.ClientDebugSession;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the commands of a session (DBG_REQUEST). Entry 1 is the session id. Entry 2 is either
 * the WDDX packet of a command struct (or of an array of them), or a command name whose
 * arguments follow as entries 3, 4, ...:
 * <ul>
 * <li>SET_BREAKPOINT FILE LINE: answers BREAKPOINT_STATUS SET, PENDING (the template is not
 * loaded yet; it is set when it is) or FAILED;</li>
 * <li>REMOVE_BREAKPOINT FILE LINE; REMOVE_ALL_BREAKPOINTS; GET_BREAKPOINTS (BREAKPOINTS);</li>
 * <li>STEP_INTO, STEP_OVER, STEP_OUT, CONTINUE THREAD: for a thread the session stopped;</li>
 * <li>GET_THREADS (THREADS); GET_STACKTRACE THREAD (FRAMES);</li>
 * <li>GET_SCOPES THREAD [SCOPES]: the request's scopes (SCOPES, a struct of structs);</li>
 * <li>EVALUATE THREAD EXPRESSION: RESULT, or ERROR when the expression fails;</li>
 * <li>SET_BREAK_ON_EXCEPTION VALUE.</li>
 * </ul>
 * The answer has one reply struct per command.
 */
public class DebugCommandHandler
{
    /**
     * For each command name, the names its positional arguments take: entry 3+i is stored under
     * names[i]. A name missing here gets only COMMAND set.
     */
    private static final Map ARGUMENTS = new HashMap();

    static {
        String[] file = { "FILE", "LINE" };
        String[] thread = { "THREAD" };
        ARGUMENTS.put("SET_BREAKPOINT", file);
        ARGUMENTS.put("REMOVE_BREAKPOINT", file);
        ARGUMENTS.put("REMOVE_ALL_BREAKPOINTS", new String[0]);
        ARGUMENTS.put("GET_BREAKPOINTS", new String[0]);
        ARGUMENTS.put("STEP_INTO", thread);
        ARGUMENTS.put("STEP_OVER", thread);
        ARGUMENTS.put("STEP_OUT", thread);
        ARGUMENTS.put("CONTINUE", thread);
        ARGUMENTS.put("GET_THREADS", new String[0]);
        ARGUMENTS.put("GET_STACKTRACE", thread);
        // SCOPES may be left out, since execute reads it without required.
        ARGUMENTS.put("GET_SCOPES", new String[] { "THREAD", "SCOPES" });
        ARGUMENTS.put("EVALUATE", new String[] { "THREAD", "EXPRESSION" });
        ARGUMENTS.put("SET_BREAK_ON_EXCEPTION", new String[] { "VALUE" });
    }

    public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
    {
        // An unknown id stops the request before any command runs, and the return value 0 means
        // the response carries an error.
        String sessionId = req.getMetaString(1);
        ClientDebugSession session = dbgMgr.getDebugSession(sessionId);
        if (session == null) {
            resp.setError("Debug session '" + sessionId + "' does not exist.");
            return 0;
        }
        String first = req.getMetaString(2);
        if (first == null || first.trim().length() == 0) {
            resp.setError("The debug request names no command.");
            return 0;
        }
        Vector commands = new Vector();
        // A leading '<' marks a WDDX packet. An array packet yields one command per item, and any
        // other value yields one command, whose type is checked in the loop below.
        if (first.trim().startsWith("<")) {
            Object parsed;
            try {
                parsed = DebugReplies.parse(first);
            } catch (Exception e) {
                resp.setError("The debug request is not a WDDX packet: " + e.getMessage());
                return 0;
            }
            if (parsed instanceof List) {
                commands.addAll((List) parsed);
            } else {
                commands.add(parsed);
            }
        } else {
            // For example, entries "set_breakpoint", "/a.cfm", "12" give {COMMAND=SET_BREAKPOINT,
            // FILE=/a.cfm, LINE=12}. A null entry leaves its key out, so execute reports that
            // argument as missing.
            Map cmd = new HashMap();
            String name = first.trim().toUpperCase();
            cmd.put("COMMAND", name);
            String[] names = (String[]) ARGUMENTS.get(name);
            for (int i = 0; names != null && i < names.length; i++) {
                String v = req.getMetaString(3 + i);
                if (v != null) {
                    cmd.put(names[i], v);
                }
            }
            commands.add(cmd);
        }
        Vector replies = new Vector();
        for (Iterator it = commands.iterator(); it.hasNext();) {
            Object c = it.next();
            // An item that is not a struct still gets a failed reply, with an empty COMMAND, so
            // the reply array keeps one entry per item in the same order.
            if (!(c instanceof Map)) {
                Map r = DebugReplies.reply("", sessionId);
                DebugReplies.fail(r, new IllegalArgumentException("A debug command must be a struct."));
                replies.add(r);
                continue;
            }
            // Keys are upper-cased so that structs with lower-case keys match the names execute
            // looks up.
            replies.add(execute(session, dbgMgr, upperKeys((Map) c)));
        }
        DebugReplies.send(resp, replies);
        return 1;
    }

    /**
     * Values are kept as they are. Keys that differ only by case collapse into one, and whichever
     * comes last in iteration order wins.
     */
    private static Map upperKeys(Map m)
    {
        Map out = new HashMap();
        for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            out.put(String.valueOf(e.getKey()).toUpperCase(), e.getValue());
        }
        return out;
    }

    /**
     * The value is parsed as a double, so "12", "12.0" and a WDDX number all work. The cast
     * truncates any fraction, so "12.9" gives 12.
     */
    private static int line(Map cmd)
    {
        Object v = cmd.get("LINE");
        if (v == null) {
            throw new IllegalArgumentException("The command has no LINE.");
        }
        try {
            return (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("LINE '" + v + "' is not a number.");
        }
    }

    /**
     * Any value is turned into text with toString. An empty string counts as missing, and the
     * exception becomes the reply's MESSAGE through execute's catch.
     */
    private static String required(Map cmd, String name)
    {
        String v = DebugReplies.str(cmd.get(name));
        if (v == null || v.length() == 0) {
            throw new IllegalArgumentException("The command has no " + name + ".");
        }
        return v;
    }

    /**
     * Never throws: every failure is caught below and marks the reply RDS_ERROR. The reply starts
     * with the trimmed, upper-cased command name.
     */
    static Map execute(ClientDebugSession session, CFJVMDebugManager dbgMgr, Map cmd)
    {
        String name = DebugReplies.str(cmd.get("COMMAND"));
        name = name == null ? "" : name.trim().toUpperCase();
        Map reply = DebugReplies.reply(name, session.getSessionId());
        String sid = session.getSessionId();
        try {
            if (name.equals("SET_BREAKPOINT")) {
                String file = required(cmd, "FILE");
                int line = line(cmd);
                // The manager gets the path that the session returns for the client's file, while
                // the reply echoes the client's own path.
                String serverPath = session.rememberClientPath(file);
                int ret = dbgMgr.setBreakPoint(sid, serverPath, line);
                reply.put("FILE", file);
                reply.put("LINE", Integer.valueOf(line));
                // The manager's result maps as 1 to SET, -1 to PENDING, and any other value, such
                // as 0, to FAILED.
                reply.put("BREAKPOINT_STATUS", ret == 1 ? "SET" : ret == -1 ? "PENDING" : "FAILED");
            } else if (name.equals("REMOVE_BREAKPOINT")) {
                String file = required(cmd, "FILE");
                int line = line(cmd);
                dbgMgr.removeBreakpoint(sid, session.rememberClientPath(file), line);
                reply.put("FILE", file);
                reply.put("LINE", Integer.valueOf(line));
            } else if (name.equals("REMOVE_ALL_BREAKPOINTS")) {
                dbgMgr.removeAllBreakpoints(sid);
            } else if (name.equals("GET_BREAKPOINTS")) {
                reply.put("BREAKPOINTS", session.getBreakpoints());
            } else if (name.equals("STEP_INTO")) {
                session.stepInto(required(cmd, "THREAD"));
            } else if (name.equals("STEP_OVER")) {
                session.stepOver(required(cmd, "THREAD"));
            } else if (name.equals("STEP_OUT")) {
                session.stepOut(required(cmd, "THREAD"));
            } else if (name.equals("CONTINUE") || name.equals("RESUME")) {
                session.resume(required(cmd, "THREAD"));
            } else if (name.equals("GET_THREADS")) {
                reply.put("THREADS", session.getThreads());
            } else if (name.equals("GET_STACKTRACE")) {
                reply.put("FRAMES", session.getStackTrace(required(cmd, "THREAD")));
            } else if (name.equals("GET_SCOPES")) {
                String packet = session.getScopes(required(cmd, "THREAD"), DebugReplies.str(cmd.get("SCOPES")));
                // The session's answer is a WDDX packet. A null packet gives an empty struct, so
                // SCOPES is always present.
                reply.put("SCOPES", packet == null ? new HashMap() : DebugReplies.parse(packet));
            } else if (name.equals("EVALUATE")) {
                String packet = session.evaluate(required(cmd, "THREAD"), required(cmd, "EXPRESSION"));
                // A struct answer with an ERROR key gives ERROR, and any other struct gives
                // RESULT, which is null when the key is absent. A null or non-struct answer gives
                // an ERROR text. In none of these cases is anything thrown, so STATUS stays
                // RDS_OK.
                Object answer = packet == null ? null : DebugReplies.parse(packet);
                if (answer instanceof Map) {
                    Map a = (Map) answer;
                    if (a.containsKey("ERROR")) {
                        reply.put("ERROR", a.get("ERROR"));
                    } else {
                        reply.put("RESULT", a.get("RESULT"));
                    }
                } else {
                    reply.put("ERROR", "The server gave no answer.");
                }
            } else if (name.equals("SET_BREAK_ON_EXCEPTION")) {
                // Boolean true, "true", "yes" and "1" turn the setting on. Any other value, or no
                // VALUE at all, turns it off.
                boolean on = DebugReplies.isTrue(cmd.get("VALUE"));
                dbgMgr.setBreakOnException(session, on);
                reply.put("VALUE", Boolean.valueOf(on));
            } else {
                throw new IllegalArgumentException("Unknown debug command '" + name + "'.");
            }
        } catch (Throwable t) {
            CFDebuggerLogger.log(t);
            DebugReplies.fail(reply, t);
        }
        return reply;
    }
}
