/*
 * Drives the line debugger from outside. breakpointStepAndResume starts the server JVM with jdwp
 * on a free port and the debugger server on another, then sends RDS commands through rds, command,
 * reply and event. Together they encode the request, decode the length-prefixed answer and its
 * WDDX packet, and poll for events. Each step appends a short result to one list, which is
 * compared with a single expected string. The shared password field must be set before each rds
 * call. Each server test deletes its temporary directory at the end, and any failure message
 * includes the server's output.
 */
package coldfusion.debugger;

import static org.junit.Assert.assertEquals;

import coldfusion.debugger.rds.handler.DebuggerLaunchHelper;
import coldfusion.wddx.WddxDeserializer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The line debugger as an IDE uses it: the web application runs in a JVM of its own with jdwp on
 * loopback (its jvm.config names the port) and debug output on; a page starts the debugger's
 * server through LineDebuggerConfig, and the RDS commands go to that server over HTTP. A
 * breakpoint stops a page request, which is inspected, stepped and resumed. The debug output
 * shows each request's event table.
 */
public class LineDebuggerTest {

    /**
     * Read by every rds call as the last request entry, so changing it switches the credentials of
     * all later requests.
     */
    private static String password;

    @Test
    public void breakpointStepAndResume() throws Exception {
        int jdwp = freePort();
        int rdsPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Path root = Files.createTempDirectory("debugged-server");
        // The jdwp port goes both to the agent and, as args[0], to DebuggedServer, which writes it
        // into jvm.config. The RDS port goes in as the DEBUGGER_SERVER_PORT system property.
        Process server = new ProcessBuilder(java,
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + jdwp,
                "-DDEBUGGER_SERVER_PORT=" + rdsPort, "-cp", System.getProperty("java.class.path"),
                DebuggedServer.class.getName(), String.valueOf(jdwp), root.toString()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try {
            int http = waitForPort(server, out);
            List<String> r = new ArrayList<>();
            r.add(get(http, "/pages/debugger/start.cfm?port=" + jdwp).replaceAll("\\s+", " ").trim());
            password = "wrong";
            // IDE_DEFAULT still answers with the wrong password. Its fifth entry, 0 here and 1
            // with the right password, is what tells the two cases apart.
            List<String> ide = rds(rdsPort, "IDE_DEFAULT", "", "8, 0, 0, 0");
            r.add(ide.get(0) + "," + ide.get(3) + "," + ide.get(4));
            try {
                // With the wrong password the answer carries a negative entry count, so rds throws
                // and the message is reduced to "refused".
                r.add(rds(rdsPort, "DBGREQUEST", "DBG_START").toString());
            } catch (IllegalStateException e) {
                r.add(e.getMessage().contains("Unable to authenticate") ? "refused" : e.getMessage());
            }
            password = "rds"; // the server's RDS password while none is set
            ide = rds(rdsPort, "IDE_DEFAULT", "", "8, 0, 0, 0");
            r.add(ide.get(0) + "," + ide.get(3) + "," + ide.get(4));
            String session = (String) reply(rds(rdsPort, "DBGREQUEST", "DBG_START", "false", "false")).get("SESSION");
            String page = new File("src/test/webapp/pages/debugger/target.cfm").getCanonicalPath();
            r.add((String) command(rdsPort, session, "SET_BREAKPOINT", page, "2").get("BREAKPOINT_STATUS"));

            // The page request runs on another thread because it stops at the breakpoint, and this
            // thread has to go on sending commands until it is released.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try {
                    return get(http, "/pages/debugger/target.cfm");
                } catch (Exception e) {
                    return e.toString();
                }
            });
            Map hit = event(rdsPort, session, "BREAKPOINT");
            String thread = (String) hit.get("THREAD");
            r.add("BREAKPOINT " + line(hit));
            // The expected "40.0" means the page's variable a holds 20 at the breakpoint.
            r.add(String.valueOf(command(rdsPort, session, "EVALUATE", thread, "a * 2").get("RESULT")));
            command(rdsPort, session, "STEP_OVER", thread);
            r.add("STEP " + line(event(rdsPort, session, "STEP")));
            command(rdsPort, session, "CONTINUE", thread);
            // Waits for the page to finish after CONTINUE. Its output, "20,21,42" plus the
            // execution time line, shows the run ended normally.
            r.add(request.get().replaceAll("\\s+", " ").trim());
            r.add((String) reply(rds(rdsPort, "DBGREQUEST", "DBG_STOP", session)).get("STATUS"));
            rds(rdsPort, "DBGREQUEST", "DBG_SERVER_STOP");
            // Once the debugger server is stopped, the answer has no bytes, rds returns an empty
            // list, and this records "after stop []".
            r.add("after stop " + rds(rdsPort, "DBGREQUEST", "DBG_START", "false", "false"));
            assertEquals("YES|YES [ExecutionTime start.cfm]|-500,1,0|refused|-500,1,1|PENDING|BREAKPOINT 2|40.0"
                    + "|STEP 3|20,21,42 [ExecutionTime target.cfm]|RDS_OK|after stop []", String.join("|", r));
        } catch (Throwable t) {
            // Adds everything the server printed so far to the failure message.
            throw new AssertionError(t + "\nserver output:\n" + out, t);
        } finally {
            server.destroy();
            server.waitFor();
            // Paths are sorted in reverse so children come before their directories, which must be
            // empty before they can be deleted.
            try (Stream<Path> files = Files.walk(root)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** A plain GET of the RDS address is refused, and the server goes on serving pages. */
    @Test
    public void plainGetLeavesServerRunning() throws Exception {
        Path root = Files.createTempDirectory("debugged-server");
        // Passes "0" as the jdwp port and starts no agent, since only plain HTTP is used here.
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DebuggedServer.class.getName(), "0", root.toString())
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try {
            int http = waitForPort(server, out);
            // The expected answer to a plain GET of the RDS address is 405. The page request that
            // follows must still return its normal output.
            int status = ((HttpURLConnection) new URL("http://127.0.0.1:" + http + "/CFIDE/main/ide.cfm").openConnection())
                    .getResponseCode();
            assertEquals("405|20,21,42 [ExecutionTime target.cfm]",
                    status + "|" + get(http, "/pages/debugger/target.cfm").replaceAll("\\s+", " ").trim());
        } finally {
            server.destroy();
            server.waitFor();
            try (Stream<Path> files = Files.walk(root)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** A debugger process that writes nothing is given up after the wait for its start message. */
    @Test(timeout = 60000)
    public void silentDebuggerStartTimesOut() throws Exception {
        // Calls the private helper by reflection, with a one-second limit.
        Method check = DebuggerLaunchHelper.class.getDeclaredMethod("checkServerStarted", InputStream.class, long.class);
        check.setAccessible(true);
        try (PipedOutputStream child = new PipedOutputStream()) {
            // Nothing is ever written to the pipe, so the helper must give up and return false.
            // The timeout on the test fails it if the call hangs instead.
            assertEquals(false, check.invoke(DebuggerLaunchHelper.getInstance(), new PipedInputStream(child), 1000L));
        }
    }

    private static int line(Map event) {
        // The event's LINE may come as a decimal string: "2.0" parses to 2.0 and is cut to 2.
        return (int) Double.parseDouble(String.valueOf(event.get("LINE")));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Reads the server's output until it names its port; the rest is kept for a failure message. */
    private static int waitForPort(Process p, StringBuilder out) throws Exception {
        // Lines are appended under a lock on out because, once the port is known, a second thread
        // appends to the same builder.
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String l;
        while ((l = in.readLine()) != null) {
            synchronized (out) {
                out.append(l).append('\n');
            }
            if (l.startsWith("PORT ")) {
                // Keeps draining the child's output after the port line, so the child never blocks
                // on a full pipe and the text stays available for failure messages.
                Thread t = new Thread(() -> {
                    try {
                        String m;
                        while ((m = in.readLine()) != null) {
                            synchronized (out) {
                                out.append(m).append('\n');
                            }
                        }
                    } catch (Exception e) {
                        // the server ended
                    }
                });
                // A daemon thread does not keep the JVM alive after the tests end.
                t.setDaemon(true);
                t.start();
                // "PORT 41234" gives substring(5) = "41234".
                return Integer.parseInt(l.substring(5).trim());
            }
        }
        throw new IllegalStateException("the server did not start");
    }

    private static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setReadTimeout(120000);
        int status = c.getResponseCode();
        // For status 400 or above getInputStream throws, so the error stream is read, and a page's
        // error body can still be returned.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts an RDS request (the entries, then the user name and the password); returns the answer's entries. */
    private static List<String> rds(int port, String action, String... entries) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((entries.length + 2 + ":").getBytes(StandardCharsets.UTF_8));
        List<String> all = new ArrayList<>(List.of(entries));
        // The empty user name comes before the password.
        all.add("");
        all.add(password);
        for (String e : all) {
            byte[] b = e.getBytes(StandardCharsets.UTF_8);
            body.write(("STR:" + b.length + ":").getBytes(StandardCharsets.UTF_8));
            body.write(b);
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/CFIDE/main/ide.cfm?ACTION="
                + action).openConnection();
        c.setDoOutput(true);
        c.setReadTimeout(120000);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toByteArray());
        }
        byte[] b = c.getInputStream().readAllBytes();
        List<String> metas = new ArrayList<>();
        // An empty answer leaves pos at -1 and count at 0, so an empty list comes back.
        int pos = b.length == 0 ? -1 : 0;
        int count = 0;
        if (pos == 0) {
            int colon = indexOf(b, pos);
            // The answer begins with its entry count. A negative count marks an error, but its
            // entries are still read, using the absolute value.
            count = Integer.parseInt(new String(b, pos, colon - pos, StandardCharsets.UTF_8));
            pos = colon + 1;
        }
        for (int i = 0; i < Math.abs(count); i++) {
            int colon = indexOf(b, pos);
            // Each answer entry is a byte length, a colon and that many bytes, without the "STR:"
            // tag. So "1:5:hello" yields the single entry "hello".
            int n = Integer.parseInt(new String(b, pos, colon - pos, StandardCharsets.UTF_8));
            metas.add(new String(b, colon + 1, n, StandardCharsets.UTF_8));
            pos = colon + 1 + n;
        }
        if (count < 0) {
            // The message names the action, the first request entry and the error entries. The
            // caller checks it for "Unable to authenticate".
            throw new IllegalStateException(action + " " + all.get(0) + ": " + metas);
        }
        return metas;
    }

    private static int indexOf(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == ':') {
                return i;
            }
        }
        // Reached when no colon is left, as with an HTML page, and the whole answer is put in the
        // message.
        throw new IllegalStateException("not an RDS answer: " + new String(b, StandardCharsets.UTF_8));
    }

    private static Object wddx(String packet) throws Exception {
        return new WddxDeserializer().deserialize(new InputSource(new StringReader(packet)));
    }

    /** The first reply struct of a debugger answer; an RDS_ERROR reply fails. */
    private static Map reply(List<String> metas) throws Exception {
        // The first answer entry is a WDDX array, and the reply is its first struct.
        Map m = (Map) ((List) wddx(metas.get(0))).get(0);
        if ("RDS_ERROR".equals(m.get("STATUS"))) {
            throw new IllegalStateException(m.get("COMMAND") + ": " + m.get("MESSAGE"));
        }
        return m;
    }

    private static Map command(int port, String session, String... args) throws Exception {
        // The request entries are DBG_REQUEST, the session, then the command and its arguments.
        // For example, SET_BREAKPOINT with page and "2" becomes [DBG_REQUEST, session,
        // SET_BREAKPOINT, page, 2].
        String[] entries = new String[args.length + 2];
        entries[0] = "DBG_REQUEST";
        entries[1] = session;
        System.arraycopy(args, 0, entries, 2, args.length);
        return reply(rds(port, "DBGREQUEST", entries));
    }

    /** Waits (up to a minute) for the session's next event of the kind. */
    private static Map event(int port, String session, String kind) throws Exception {
        // Polls DBG_EVENTS until an event of the kind arrives or a minute passes. Events of other
        // kinds are not kept for later calls; they are only listed in the failure message.
        long end = System.currentTimeMillis() + 60000;
        List<Object> seen = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            for (Object e : (List) wddx(rds(port, "DBGREQUEST", "DBG_EVENTS", session, "5000").get(0))) {
                if (kind.equals(((Map) e).get("EVENT"))) {
                    return (Map) e;
                }
                seen.add(e);
            }
        }
        throw new IllegalStateException("no " + kind + " event; got " + seen);
    }
}
