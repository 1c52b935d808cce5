/*
 * Calls component methods through the web app's AMF remoting endpoint with the messaging library's
 * client. It also checks a page that runs through the legacy adapter. call wraps a method name and
 * its arguments in a RemotingMessage aimed at the pages.gateways.Remote component. It returns
 * either the acknowledged body or, when the server answers with a fault, the fault string. That
 * lets a success and a failure be compared as text in a single assertion.
 */
package coldfusion.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.util.UUIDUtils;

import java.util.Map;

import org.junit.Test;

/** Flash remoting: the messaging server's AMF client calls component methods over HTTP. */
public class FlashRemotingTest {

    private static Object call(AMFConnection c, String method, Object... args) throws Exception {
        RemotingMessage m = new RemotingMessage();
        m.setMessageId(UUIDUtils.createUUID());
        m.setDestination("cfml");
        m.setSource("pages.gateways.Remote");
        m.setOperation(method);
        m.setBody(args);
        try {
            // A server fault arrives as ServerStatusException carrying an ErrorMessage, handled
            // below.
            return ((AcknowledgeMessage) c.call("null", m)).getBody();
        } catch (ServerStatusException e) {
            return ((ErrorMessage) e.getData()).faultString;
        }
    }

    @Test
    public void callsComponentMethodsThroughTheAmfEndpoint() throws Exception {
        AMFConnection c = new AMFConnection();
        c.setObjectEncoding(MessageIOConstants.AMF3);
        c.connect("http://127.0.0.1:" + WebApp.port() + "/flex2gateway/");
        try {
            Object greet = call(c, "greet", "Ann", 21);
            assertTrue(String.valueOf(greet), greet instanceof Map);
            Map r = (Map) greet;
            String out = r.get("greeting") + "|" + r.get("twice") + "|" + call(c, "fail");
            // greeting and twice come from the returned map; the third part is the fault string
            // that call returns for the failing method.
            assertEquals("Hi Ann|42.0|Unable to invoke CFC - no luck", out);
        } finally {
            // The connection is closed even when an assertion fails.
            c.close();
        }
    }

    @Test
    public void legacyAdapterRunsAPageAsAServiceFunction() throws Exception {
        String[] r = WebApp.get("/pages/gateways/legacy.cfm");
        assertEquals(r[1], "200", r[0]);
        assertEquals("Hi Ann 42|CFAdapter.noSuchMethod: pages.gateways, nopage", r[1].trim());
    }
}
