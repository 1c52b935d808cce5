/*
 * Runs the mail, FTP and exchangestub-backed pages under /pages/net against servers on loopback
 * and checks markers in their output. The mail test restores the mail settings file after the
 * page, then polls the local mailbox file until every subject expected for its run id has arrived.
 * The id, System.nanoTime in base 36, keeps runs apart in a mailbox that keeps growing. The other
 * tests start their own peer: a one-connection HTTP CONNECT proxy, an exchangestub server, or
 * ListingFtpServer. Each peer is closed in a finally block or by try-with-resources.
 */
package coldfusion.tagext.net;

import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Mail, FTP and Exchange tags run from pages against the hosts .ci/run starts on loopback. */
public class NetPageTest {

    /** The mailbox postfix delivers cftest@localhost to. */
    static final Path MAILBOX = Paths.get("/var/mail/cftest");

    static String mailbox() throws Exception {
        // A missing mailbox file reads as empty, so polling can start before the first delivery;
        // ISO-8859-1 maps each byte to one char, so any content decodes.
        return Files.exists(MAILBOX) ? new String(Files.readAllBytes(MAILBOX), "ISO-8859-1") : "";
    }

    /**
     * Returns the first expected subject not yet in the box, or null once all 28 are present: the
     * three named ones, then memory 1 to 25.
     */
    static String missing(String box, String id) {
        String[] subjects = {"direct", "failover", "spooled"};
        for (String s : subjects) {
            if (!box.contains("Subject: " + s + " " + id + "\n")) {
                return s;
            }
        }
        for (int n = 1; n <= 25; n++) {
            // The trailing "\n" keeps "memory <id> 1" from matching inside "memory <id> 10".
            if (!box.contains("Subject: memory " + id + " " + n + "\n")) {
                return "memory " + n;
            }
        }
        return null;
    }

    @Test
    public void mailIsDeliveredDirectlySpooledAndOnFailure() throws Exception {
        String id = Long.toString(System.nanoTime(), 36);
        Path settings = Paths.get("src/main/webapp/WEB-INF/cfusion/lib/neo-mail.xml");
        byte[] saved = Files.readAllBytes(settings);
        String[] r;
        try {
            r = WebApp.get("/pages/net/mail.cfm?id=" + id);
        } finally {
            // the page switches the spooler to memory and back, which the service stores
            Files.write(settings, saved);
        }
        // The page must report a failed send and its own closing markers before the mailbox is
        // checked.
        assertTrue(r[1], r[1].contains("failed:") && r[1].contains("|1|YES|done"));
        // direct and failover mails are in at once; the spooled ones come with the next spooler
        // run (every 15 seconds), the 25 in memory on two delivery threads
        String box = "";
        // Polls at most 90 times at 500 ms, about 45 seconds, which covers three 15-second spooler
        // intervals; it stops as soon as missing returns null.
        for (int i = 0; i < 90 && missing(box, id) != null; i++) {
            Thread.sleep(500);
            box = mailbox();
        }
        // The failure message names the first subject still absent.
        assertTrue(missing(box, id), missing(box, id) == null);
        assertTrue(box.contains("Hello " + id) && box.contains("X-Test: mail " + id) && !box.contains("Subject: lost " + id));
        assertTrue(box.contains("on disk " + id) && box.contains("X-Test: spool " + id) && box.contains("Cc: cftest@localhost")
                && box.contains("<b>rich " + id + "</b>"));
    }

    @Test
    public void ftpAndSftpActions() throws Exception {
        for (String secure : new String[] {"no", "yes"}) {
            String id = secure + Long.toString(System.nanoTime(), 36);
            String[] r = WebApp.get("/pages/net/ftp.cfm?secure=" + secure + "&id=" + id);
            // The expected size, 7 plus the id's length, grows with the id because the page's file
            // content includes it, as the "hello <id>" read shows.
            assertTrue(r[1], r[1].contains("Yes|1|b.txt|" + (7 + id.length()) + "|NO|hello " + id + "|No|NO|done"));
        }
    }

    @Test
    public void sftpGoesThroughTheProxyServer() throws Exception {
        // A StringBuffer is used because the proxy thread appends to it while the test thread
        // reads it later.
        StringBuffer asked = new StringBuffer();
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // an HTTP proxy for one CONNECT: it reads the request, opens the target and pipes both ways
            Thread t = new Thread(() -> {
                try (Socket in = proxy.accept()) {
                    InputStream from = in.getInputStream();
                    // Reads one byte at a time up to the blank line that ends the request headers,
                    // so no byte of the tunnelled stream is consumed here.
                    for (int c; asked.indexOf("\r\n\r\n") < 0 && (c = from.read()) >= 0;) {
                        asked.append((char) c);
                    }
                    // From "CONNECT host:port HTTP/1.x", the second word is split at the colon
                    // into host and port.
                    String[] to = asked.toString().split(" ")[1].split(":");
                    try (Socket out = new Socket(to[0], Integer.parseInt(to[1]))) {
                        // The 200 reply tells the client that the tunnel is open, and from then on
                        // bytes pass unchanged.
                        in.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("US-ASCII"));
                        // Target-to-client copying runs on its own daemon thread, while this
                        // thread copies client to target until the client closes.
                        Thread back = new Thread(() -> {
                            try {
                                out.getInputStream().transferTo(in.getOutputStream());
                            } catch (IOException e) {
                                // the session is over
                            }
                        });
                        back.setDaemon(true);
                        back.start();
                        from.transferTo(out.getOutputStream());
                    }
                } catch (Exception e) {
                    // the page shows the failure
                }
            });
            t.setDaemon(true);
            t.start();
            String[] r = WebApp.get("/pages/net/sftpproxy.cfm?proxy=127.0.0.1:" + proxy.getLocalPort());
            // Besides the page markers, the proxy must have been asked for localhost:22, and the
            // ftp.proxyHost system property must be unset afterwards.
            assertTrue(r[1] + asked, r[1].contains("YES|Yes|done") && asked.toString().startsWith("CONNECT localhost:22 ")
                    && System.getProperty("ftp.proxyHost") == null);
        }
    }

    @Test
    public void exchangeTags() throws Exception {
        System.setProperty("exchangestub.users", "ann:secret");
        exchangestub.ExchangeStubServer stub = new exchangestub.ExchangeStubServer(true);
        // Port 0 lets the stub take a free port, which is passed to the page and also appears in
        // the expected attachment name agenda_<port>.txt.
        int port = stub.start(0);
        try {
            String[] r = WebApp.get("/pages/net/exchange.cfm?port=" + port);
            assertTrue(r[1], r[1].replaceAll("\\s+", "").contains("1|Lee|1|Review|Room1|YES|agenda_" + port + ".txt:pointone|1|1|Review|0|1|Writereport|50|0|YES|refuseddone"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void ftpListingsOfNtOs2AndUnixServers() throws Exception {
        ListingFtpServer ftp = new ListingFtpServer();
        try {
            String[] r = WebApp.get("/pages/net/ftplist.cfm?port=" + ftp.port());
            // All three listing styles must parse to the same two entries, docs as a directory and
            // a.txt with size 123, apart from the size the unix form gives docs.
            assertTrue(r[1], r[1].replaceAll("\\s+", "").contains("[nt:docs:0:YES:6][nt:a.txt:123:NO:6][os2:docs:0:YES:6]"
                    + "[os2:a.txt:123:NO:6][unix:docs:4096:YES:6][unix:a.txt:123:NO:6]"));
        } finally {
            ftp.close();
        }
    }
}
