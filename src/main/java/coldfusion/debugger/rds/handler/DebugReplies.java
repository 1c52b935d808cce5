package coldfusion.debugger.rds.handler;

import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;
import coldfusion.wddx.WddxDeserializer;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * The answers of the debugger's RDS operations: the one entry of the RDS response is the WDDX
 * packet of an array of structs, each with COMMAND, SESSION and STATUS (RDS_OK or RDS_ERROR,
 * with MESSAGE) and the values the command returns.
 */
final class DebugReplies
{
    static final String OK = "RDS_OK";
    static final String ERROR = "RDS_ERROR";

    private DebugReplies()
    {
    }

    static Map reply(String command, String sessionId)
    {
        Map m = new HashMap();
        m.put("COMMAND", command);
        m.put("SESSION", sessionId == null ? "" : sessionId);
        m.put("STATUS", OK);
        return m;
    }

    static void fail(Map reply, Throwable t)
    {
        reply.put("STATUS", ERROR);
        String msg = t.getMessage();
        reply.put("MESSAGE", msg == null ? t.toString() : msg);
    }

    static void send(RdsResponse resp, Vector replies)
    {
        try {
            resp.addMetaData(WddxUtils.writeObject(replies));
        } catch (Exception e) {
            resp.setError(e);
        }
    }

    static void send(RdsResponse resp, Map reply)
    {
        Vector v = new Vector();
        v.add(reply);
        send(resp, v);
    }

    static Object parse(String packet) throws Exception
    {
        return new WddxDeserializer().deserialize(new InputSource(new StringReader(packet)));
    }

    static boolean isTrue(Object v)
    {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    static String str(Object v)
    {
        return v == null ? null : v.toString();
    }
}
