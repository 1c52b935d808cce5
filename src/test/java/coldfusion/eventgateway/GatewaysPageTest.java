/*
 * Runs each gateway against an in-process counterpart and checks the page output that reports it.
 * The SMS case uses an OpenSMPP SMSC simulator on a free loopback port and records every
 * submit_sm. The FMS case uses a shared object stub server. The Flex case uses an AMF connection
 * to the web app's polling channel. Each case first has a page start or use the gateways, then
 * feeds in an event from the outside and waits for the listener's effect. Finally a page request
 * reads the counters. The simulator, the stub and the AMF connection are closed in finally.
 */
package coldfusion.eventgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

/** Event gateways run from pages: they send through SendGatewayMessage and hand incoming events to listener components. */
public class GatewaysPageTest {

    private static String body(String[] r) {
        // Requires status 200 and returns the body without surrounding white space.
        assertEquals(r[1], "200", r[0]);
        return r[1].trim();
    }

    private static int freePort() throws Exception {
        // Binds to port 0 to get a port the system picks, and closes the socket before returning
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void smsGatewaySendsAndHandsDeliveredMessagesToItsListener() throws Exception {
        // the OpenSMPP SMSC simulator on loopback, with one user; it records each submit_sm
        final List<String> submitted = new CopyOnWriteArrayList<String>();
        // Records each submitted message as "destination:text" before storing it as the simulator
        // normally does. Later lookups depend on that form, as in "5551234:hello".
        ShortMessageStore store = new ShortMessageStore() {
            public synchronized void submit(SubmitSM sm, String id, String systemId) throws java.io.UnsupportedEncodingException {
                submitted.add(sm.getDestAddr().getAddress() + ":" + sm.getShortMessage());
                super.submit(sm, id, systemId);
            }
        };
        // The one account the simulator accepts for binding.
        Table users = new Table();
        Record user = new Record();
        user.set("name", "cfsms");
        user.set("password", "secret");
        users.add(user);
        PDUProcessorGroup group = new PDUProcessorGroup();
        int port = freePort();
        SMSCListenerImpl smsc = new SMSCListenerImpl(port, true);
        smsc.setAcceptTimeout(200);
        // no delivery receipts are asked for, so the factory needs no receipt sender
        smsc.setPDUProcessorFactory(new SimulatorPDUProcessorFactory(group, store, null, users));
        smsc.start();
        try {
            // status RUNNING | submit, submitMulti and data get message ids | unknown gateway
            assertEquals("2|YES|YES|YES|Invalid gateway specified: gateway=noSuchGateway", body(WebApp.get("/pages/gateways/sms.cfm?port=" + port)));
            assertTrue(submitted.toString(), submitted.contains("5551234:hello"));

            DeliverSM in = new DeliverSM();
            in.setSourceAddr("5559876");
            in.setDestAddr("5550000");
            in.setShortMessage("ping");
            // Sends the deliver_sm through the group's first processor, the session the gateway
            // bound, as if from 5559876.
            group.get(0).serverRequest(in);
            // The listener answers asynchronously. This polls up to 100 times 100 ms for its "pong
            // ping" reply to the sender.
            for (int i = 0; i < 100 && !submitted.contains("5559876:pong ping"); i++) {
                Thread.sleep(100);
            }
            assertTrue(submitted.toString(), submitted.contains("5559876:pong ping"));
            // the listener saw the event | one event in | the three sends and the reply out | removed
            assertEquals("ping@5559876/SMS|1|4|YES", body(WebApp.get("/pages/gateways/sms.cfm")));
        } finally {
            smsc.stop();
        }
    }

    @Test
    public void fmsGatewayMirrorsASharedObject() throws Exception {
        // Port 0 lets the stub take a free port, which getPort then reports to the page.
        fmsstub.SharedObjectServer fms = new fmsstub.SharedObjectServer("127.0.0.1", 0);
        fms.start();
        try {
            // the other gateway's listener got the change | read back | sent | one event | a stopped gateway refuses
            assertEquals("player=Ann:42/FMS|Ann|ok|1|FMS Gateway not running: gatewayid=fmsA",
                    body(WebApp.get("/pages/gateways/fms.cfm?port=" + fms.getPort())));
        } finally {
            fms.close();
        }
    }

    private static Object send(AMFConnection c, Message m, String dsId) throws Exception {
        // Each message needs its own id and the FlexClient id header the server gave.
        m.setMessageId(UUIDUtils.createUUID());
        m.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
        return c.call("null", m);
    }

    @Test
    public void flexMessagingAndDataManagementGatewaysWorkInProcessAndOverRmi() throws Exception {
        assertEquals("2222", body(WebApp.get("/pages/gateways/flex.cfm?step=start")));
        AMFConnection c = new AMFConnection();
        c.setObjectEncoding(MessageIOConstants.AMF3);
        // Connects to the AMF polling channel on the port the web app runs on.
        c.connect("http://127.0.0.1:" + WebApp.port() + "/flex2gateway/cfamfpolling");
        try {
            // The first ping goes out with "nil" as the client id. The answer's header carries the
            // client id that all later messages use.
            Message ping = (Message) send(c, new CommandMessage(CommandMessage.CLIENT_PING_OPERATION), "nil");
            String dsId = (String) ping.getHeader(Message.FLEX_CLIENT_ID_HEADER);
            String[][] routes = {{"cfmlGateway", "flexLocal"}, {"cfmlGatewayRMI", "flexRmi"}};
            // Subscribes to all three destinations, so later polls receive what the listeners and
            // the page send to them.
            for (String destination : new String[] {"cfmlGateway", "cfmlGatewayRMI", "cfmlData"}) {
                CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
                subscribe.setClientId(UUIDUtils.createUUID());
                subscribe.setDestination(destination);
                send(c, subscribe, dsId);
            }
            // Each route sends to a destination with a gatewayid header naming the gateway. The
            // body is that name too, which the listener reports as "flexLocal@flexLocal".
            for (String[] route : routes) {
                AsyncMessage m = new AsyncMessage();
                m.setClientId(UUIDUtils.createUUID());
                m.setDestination(route[0]);
                m.setHeader("gatewayid", route[1]);
                m.setBody(route[1]);
                send(c, m, dsId);
            }
            // Waits up to 50 times 100 ms until both listeners have recorded a message, shown by a
            // comma in the page's report.
            for (int i = 0; i < 50 && body(WebApp.get("/pages/gateways/flex.cfm?step=peek")).indexOf(',') < 0; i++) {
                Thread.sleep(100);
            }
            // both listeners got their message | the page's send | a message without a body | two data management posts | one with no destination | removed
            assertEquals("flexLocal@flexLocal,flexRmi@flexRmi|TRUE|Missing body|TRUE|TRUE|Unknown destination|YES|YES",
                    body(WebApp.get("/pages/gateways/flex.cfm?step=end")));
            // the subscriber got the listeners' replies, the page's message and the posted changes
            Set<String> got = new TreeSet<String>();
            // Polls until six distinct entries have come in. Data management messages carry Map
            // bodies, so they are recorded by their operation header; other messages are recorded
            // by body. The TreeSet drops repeats and sorts the entries, so arrival order does not
            // matter.
            for (int i = 0; i < 50 && got.size() < 6; i++) {
                Object r = send(c, new CommandMessage(CommandMessage.POLL_OPERATION), dsId);
                Object b = ((Message) r).getBody();
                if (b instanceof List) {
                    for (Object o : (List<?>) b) {
                        Message m = (Message) o;
                        got.add(m.getDestination() + ":" + (m.getBody() instanceof Map ? m.getHeader("operation") : m.getBody()));
                    }
                }
                Thread.sleep(100);
            }
            assertEquals("[cfmlData:create, cfmlData:delete, cfmlData:refreshfill, cfmlGateway:echo flexLocal, cfmlGateway:page, cfmlGatewayRMI:echo flexRmi]", got.toString());
        } finally {
            c.close();
        }
    }
}
