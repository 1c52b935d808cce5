/*
 * Exercises server monitoring against the shared embedded web app in two tests. The first drives
 * the in-memory monitor and the classic alerts through pages, then looks for the alert mail in a
 * mailbox file. The second starts an Elasticsearch node, a webhook receiver and two deadlocked
 * threads in this JVM, then configures the monitoring service over /pms. It then polls the node's
 * indices for request data, metrics, thread dumps and alert notifications. The settings file the
 * pages change is copied before the class and written back after it, and each test turns
 * monitoring off in its finally block.
 */
package coldfusion.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server monitoring of the requests the web app serves. */
public class MonitoringPageTest {

    /** Mail the alerts send lands here (postfix on loopback, see .ci/run). */
    static final java.nio.file.Path MAILBOX = java.nio.file.Paths.get("/var/mail/cftest");

    /**
     * Polls up to 50 times, 200 ms apart (about ten seconds), for the text in the bytes appended
     * after offset, so mail that was already there is ignored. It returns the text itself when
     * found, so callers can use assertEquals and get the failure message otherwise.
     */
    static String mailSince(long offset, String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (java.nio.file.Files.isReadable(MAILBOX) && java.nio.file.Files.size(MAILBOX) > offset) {
                byte[] all = java.nio.file.Files.readAllBytes(MAILBOX);
                String added = new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
                if (added.contains(text)) {
                    return text;
                }
            }
            Thread.sleep(200);
        }
        return "no mail with " + text;
    }

    /** The settings file the pages change, put back after the tests. */
    static final java.nio.file.Path SETTINGS = java.nio.file.Paths.get("src/main/webapp/WEB-INF/cfusion/lib/neo-monitoring.xml");
    /**
     * Original bytes of SETTINGS, held from keepSettings until restoreSettings writes them back.
     */
    static byte[] settings;

    @BeforeClass
    public static void keepSettings() throws Exception {
        settings = java.nio.file.Files.readAllBytes(SETTINGS);
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        java.nio.file.Files.write(SETTINGS, settings);
    }

    @Test
    public void inMemoryMonitoringAndClassicAlerts() throws Exception {
        try {
            assertEquals("YES|YES", WebApp.get("/pages/monitor/on.cfm")[1].trim());
            String stack = WebApp.get("/pages/monitor/work.cfm")[1];
            assertTrue(stack, stack.contains("work.cfm slow();"));
            // a request body over the throttle threshold (4 MB) waits for throttle memory
            WebApp.request("/pages/monitor/work.cfm", "big=" + "x".repeat(5 * 1024 * 1024));
            // This page's failure feeds the timeout:timeout.cfm entry expected below.
            assertEquals("500", WebApp.get("/pages/monitor/timeout.cfm")[0]);
            // the timeouts alert counts over its interval; a settings change starts the count again
            Thread.sleep(500);
            // hits, slow, memory, queries, timeouts, throttled requests, active requests, throttle, JVM memory
            assertEquals("2|YES|slow|YES|2:4:cfsql|timeout:timeout.cfm|throttled:work.cfm:5|1:/pages/monitor/inmemory.cfm:TEMPLATE REQUEST"
                    + "|TOTALTHROTTLEMEMORYUSED,THROTTLEQUEUESIZE|YES", WebApp.get("/pages/monitor/inmemory.cfm")[1].trim());
            // Records the mailbox size before the alerts page runs, so mailSince only looks at
            // mail added by these alerts; a missing mailbox counts as size 0.
            long mailbox = java.nio.file.Files.exists(MAILBOX) ? java.nio.file.Files.size(MAILBOX) : 0;
            String r = WebApp.get("/pages/monitor/alerts.cfm")[1].trim();
            // The reply must begin with this fixed prefix, ending in the error for the unknown
            // alert type; the remaining parts are checked by containment, since their order is not
            // asserted.
            assertTrue(r, r.startsWith("YES,NO,YES,Monitor configuration: msg=Error setting alert configuration, invalid alert type - nosuchalert|"));
            for (String part : new String[] {"start:JVM memory:YES", "end:JVM memory:YES", "start:Unresponsive server:YES",
                    "start:Timeouts:YES", "jvmmemoryalert:active", "jvmmemoryalert:recovered", "unresponsiveserveralert:active",
                    "timeoutsalert:active", "\"ALERTMESSAGE\":\"The JVM memory in use has gone over 1 MB.\"", "snapshot_"}) {
                assertTrue(part + " in " + r, r.contains(part));
            }
            assertEquals("Subject: Alert: JVM memory is active since", mailSince(mailbox, "Subject: Alert: JVM memory is active since"));
        } finally {
            // Monitoring is switched off even when an assertion above failed, so later requests
            // run without it.
            assertEquals("NO", WebApp.get("/pages/monitor/off.cfm")[1].trim());
        }
    }

    /** An Elasticsearch 5.6 node in this JVM, with HTTP and search templates. */
    static final class EsNode extends Node {
        /**
         * Subclassing reaches the Node constructor that takes plugin classes, so the Netty and
         * mustache plugins load from the classpath.
         */
        EsNode(org.elasticsearch.common.settings.Settings s, Collection<Class<? extends Plugin>> plugins) {
            super(InternalSettingsPreparer.prepareEnvironment(s, null), plugins);
        }
    }

    /**
     * HTTP port of the embedded node, chosen before the node starts and used by es().
     */
    static int esPort;

    /**
     * Sends one request with an optional JSON body and an optional uuid header, which the /pms
     * endpoint checks; returns {status, body} the same way as WebApp.request.
     */
    static String[] http(String method, String url, String body, String uuid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (uuid != null) {
            c.setRequestProperty("uuid", uuid);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        return new String[] {String.valueOf(status), out.toString("UTF-8")};
    }

    static String es(String method, String path, String body) throws Exception {
        return http(method, "http://127.0.0.1:" + esPort + path, body, null)[1];
    }

    /**
     * Calls the web app's monitoring service endpoint with the given query string and uuid header.
     */
    static String[] pms(String method, String query, String uuid, String body) throws Exception {
        return http(method, "http://127.0.0.1:" + WebApp.port() + "/pms?" + query, body, uuid);
    }

    /** Waits up to ten seconds for an Elasticsearch search to find something. */
    static String search(String path) throws Exception {
        String r = "";
        // Makes 50 tries, 200 ms apart. The loop stops at the first response whose total is
        // present and not 0. Otherwise it returns the last response, so the caller's assertion
        // prints it.
        for (int i = 0; i < 50; i++) {
            r = es("GET", path, null);
            if (r.contains("\"total\":") && !r.contains("\"total\":0,")) {
                break;
            }
            Thread.sleep(200);
        }
        return r;
    }

    @Test
    public void performanceMonitoringToolsetWithElasticsearch() throws Exception {
        // Binds port 0 only to learn a free port, then releases it for the node to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            esPort = s.getLocalPort();
        }
        // the node's cgroup probe asserts a layout this machine may not have
        MonitoringPageTest.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        java.nio.file.Path home = java.nio.file.Files.createTempDirectory("es-home");
        Node node = new EsNode(org.elasticsearch.common.settings.Settings.builder().put("path.home", home.toString())
                .put("transport.type", "netty4").put("http.type", "netty4").put("http.port", esPort)
                .put("network.host", "127.0.0.1").put("cluster.name", "monitor-test").build(),
                Arrays.<Class<? extends Plugin>>asList(org.elasticsearch.transport.Netty4Plugin.class,
                        org.elasticsearch.script.mustache.MustachePlugin.class));
        node.start();
        // StringBuffer is used because the webhook handler appends on the HTTP server's threads
        // while the test thread reads it.
        StringBuffer slack = new StringBuffer();
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            slack.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A content length of 2 matches the two-byte "ok" reply.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        hook.start();
        int multicastPort;
        // A free port for the discovery listener, passed to pmt.cfm and joined by the multicast
        // socket below.
        try (ServerSocket s = new ServerSocket(0)) {
            multicastPort = s.getLocalPort();
        }
        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        Thread t1 = new Thread(() -> lockBoth(a, b), "monitor-test-deadlock-1");
        Thread t2 = new Thread(() -> lockBoth(b, a), "monitor-test-deadlock-2");
        // pmt.cfm answers with the uuid that every /pms request must carry in its uuid header; the
        // wrong value gets 403 below.
        String uuid = WebApp.get("/pages/monitor/pmt.cfm?multicastport=" + multicastPort)[1].trim();
        try {
            // what the monitoring server keeps in the data store: settings, alerts, query templates
            es("PUT", "/thread_dumps", "{\"mappings\":{\"overview\":{\"properties\":{\"stack_tree\":{\"type\":\"object\",\"enabled\":false}}}}}");
            es("PUT", "/configuration/monitor_settings/default?refresh=true", "{\"monitoring_enabled\":true,\"non_request_task_interval\":60}");
            es("PUT", "/configuration/generic_settings/default?refresh=true", "{\"mail_config\":{\"host\":\"127.0.0.1\",\"port\":25,\"sender_email\":\"pmt@localhost\",\"receiver_email\":\"cftest@localhost\"},\"slack_web_hook_url\":\"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\"}");
            es("PUT", "/configuration/alert_settings/default?refresh=true", "{\"alerts\":["
                    + "{\"type\":\"hung\",\"name\":\"UNRESPONSIVE-SERVER-ALERT\",\"display_name\":\"Unresponsive\",\"hung_thread_count\":1,\"busy_thread_time\":500,\"active\":true,\"actions\":{\"send_mail\":true,\"slack\":true}},"
                    + "{\"type\":\"request\",\"name\":\"SLOW-SERVER-ALERT\",\"display_name\":\"Slow\",\"criterion\":\"AVERAGE_RESPONSE_TIME\",\"metric\":\"average\",\"threshold\":500,\"duration\":60,\"active\":true,\"actions\":{\"send_mail\":true}}]}");
            // Stores a mustache search template that averages response_time for one instance over
            // a time range; the request alerts look it up under this name.
            es("POST", "/_scripts/coldfusion-request-alerts", "{\"script\":{\"lang\":\"mustache\",\"source\":{\"size\":0,\"query\":{\"bool\":{\"filter\":["
                    + "{\"term\":{\"instance_id.keyword\":\"{{instance_id}}\"}},{\"range\":{\"time_stamp\":{\"gte\":\"{{min_time}}\",\"lte\":\"{{max_time}}\"}}}]}},"
                    + "\"aggs\":{\"avg_response_time\":{\"avg\":{\"field\":\"response_time\"}}}}}}");
            assertEquals("403", pms("GET", "module=ping", "wrong", null)[0]);
            assertEquals("Monitoring service configured successfully.", pms("POST", "module=setup_monitoring", uuid, "[{\"elasticSearchHost\":\"127.0.0.1\",\"elsaticSearchPort\":" + esPort + "}]")[1]);
            assertEquals("-1,0", WebApp.get("/pages/monitor/connector.cfm")[1].trim());
            // The returned profiling id starts with the user name; it is later expected as
            // profiling_id on the indexed work.cfm requests.
            String profile = pms("POST", "module=code_profiler&event=start&profile_type=server&username=tester", uuid, "[]")[1];
            assertTrue(profile, profile.startsWith("tester:"));
            // a request turns profiling on for the requests after it
            WebApp.get("/pages/monitor/work.cfm");
            WebApp.get("/pages/monitor/work.cfm");
            Thread.sleep(500);
            pms("GET", "module=code_profiler&event=stop&username=tester", uuid, null);
            // Lowers the non-request interval from 60 to 1 in the stored settings; the node only
            // picks this up after the update_config ping below.
            es("PUT", "/configuration/monitor_settings/default?refresh=true", "{\"monitoring_enabled\":true,\"non_request_task_interval\":1}");
            // the monitoring server tells the node its settings changed: the metrics are taken every second
            pms("GET", "module=ping&event=update_config&global_filter=global&action=restore&setting_type=monitor_settings", uuid, null);
            // Holding a request for 2500 ms exceeds the hung alert's 500 ms busy_thread_time, and
            // its hung_thread_count is 1.
            WebApp.get("/pages/monitor/hold.cfm?ms=2500");
            // Daemon threads never block JVM exit; the pair is started just before the thread dump
            // is taken.
            t1.setDaemon(true);
            t2.setDaemon(true);
            t1.start();
            t2.start();
            String dump = pms("GET", "module=thread_dump&action=take&username=tester", uuid, null)[1];
            assertTrue(dump, dump.contains("\"user_name\":\"tester\""));
            assertEquals("YES", WebApp.get("/pages/monitor/discovery.cfm?on=1")[1].trim());
            String reply = "";
            // Joins the group on the port pmt.cfm was given and sends a discover query. It then
            // reads up to five datagrams, because the socket may first receive its own query; a
            // reply starting with a NUL byte ends the loop. A timeout or other error becomes the
            // reply text, so the assertion below prints it.
            try (MulticastSocket m = new MulticastSocket(multicastPort)) {
                InetAddress group = InetAddress.getByName("239.255.38.1");
                m.joinGroup(group);
                m.setSoTimeout(5000);
                byte[] ask = "discover".getBytes();
                m.send(new DatagramPacket(ask, ask.length, group, multicastPort));
                byte[] buf = new byte[65536];
                for (int i = 0; i < 5 && !reply.startsWith("\0"); i++) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    m.receive(p);
                    reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                reply = e.toString();
            }
            // The answer must be a NUL byte followed by an object that includes SERVERUPTIME.
            assertTrue(reply, reply.startsWith("\0{") && reply.contains("SERVERUPTIME"));
            String req = search("/request-data-*/request/_search?q=uri:work.cfm&size=5");
            assertTrue(req, req.contains("\"response_code\":200") && req.contains("\"profiling_id\":\"" + profile + "\""));
            String checks = search("/request-data-*/non-request/_search?q=_exists_:memory_metrics&size=0")
                    + search("/misc_data/instance-heartbeat/_search?q=instance_name:cfusion")
                    + search("/misc_data/profiling_history/_search?q=profile_level:SERVER")
                    + search("/thread_dumps/deadlocks/_search?q=_exists_:deadlocked_threads.thread_name");
            // Each search returns its last response, so any zero total here means one of the four
            // kinds of data never arrived.
            assertTrue(checks, !checks.contains("\"total\":0,"));
            // free system memory is the memory still available, not the memory in use
            String sys = search("/request-data-*/non-request/_search?q=_exists_:system_data.free_system_memory&size=1");
            // The regex keeps only the first free_system_memory number in the hit.
            long free = Long.parseLong(sys.replaceAll("(?s).*\"free_system_memory\":(\\d+).*", "$1"));
            oshi.hardware.GlobalMemory mem = new oshi.SystemInfo().getHardware().getMemory();
            // Compares against a fresh OSHI reading by nearness, because memory moves between the
            // stored sample and now.
            assertTrue(sys, Math.abs(free - mem.getAvailable()) < Math.abs(free - (mem.getTotal() - mem.getAvailable())));
            String hung = search("/alerts/notification/_search?q=type:hung");
            assertTrue(hung, hung.contains("1 or more requests have been running for more than 500 ms.")
                    && hung.contains("Slack notification sent") && hung.contains("\"send_mail\":true"));
            String slow = search("/alerts/notification/_search?q=type:request");
            assertTrue(slow, slow.contains("The average response time was above 500 ms for 60 seconds.")
                    && slow.contains("\"mail_subject\":\"Alert: SLOW-SERVER-ALERT raised at"));
            // Polls the webhook log for up to ten seconds until a recovery message arrives.
            for (int i = 0; i < 50 && !slack.toString().contains("recovered"); i++) {
                Thread.sleep(200);
            }
            assertTrue(slack.toString(), slack.toString().contains("running for more than 500 ms")
                    && slack.toString().contains("Unresponsive recovered."));
        } finally {
            // Interrupting both threads ends their lockInterruptibly waits, so each releases the
            // lock it holds.
            t1.interrupt();
            t2.interrupt();
            WebApp.get("/pages/monitor/discovery.cfm?on=0");
            assertEquals("Successfully stopped monitoring.", pms("GET", "module=disable_monitoring", uuid, null)[1]);
            hook.stop(0);
            node.close();
        }
    }

    /** Takes one lock, then waits for the other, which the twin thread holds: a deadlock until interrupted. */
    static void lockBoth(ReentrantLock first, ReentrantLock second) {
        // The 300 ms sleep lets the twin take its first lock, so each thread ends up waiting for
        // the lock the other holds.
        try {
            first.lockInterruptibly();
            try {
                Thread.sleep(300);
                second.lockInterruptibly();
                second.unlock();
            } finally {
                first.unlock();
            }
        } catch (InterruptedException e) {
            // the test ends the deadlock
        }
    }
}
