/*
 * Starts the web application in a child JVM through SandboxServer, over a temporary directory
 * holding a copy of WEB-INF with a licence file and security settings written by the test. The
 * child prints its port, which the test reads before any test runs. Tests then send raw HTTP/1.0
 * requests over sockets bound to chosen local addresses. Everything the child prints is collected
 * in one buffer used as the failure message. start must run before the tests and stop afterwards
 * kills the child and deletes the directory.
 */
package coldfusion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sandbox, the developer edition and the administrator's allowed addresses, in a server JVM
 * of their own (started with a Java security manager allowed), whose WEB-INF copy enables
 * sandbox security with one sandbox directory (pages/sandbox/box, granted cffile in a directory of
 * its own), holds a licence key that does not decode, and allows the administrator only from
 * loopback. Requests from another address of this machine come from a socket bound to it and
 * still go to loopback.
 */
public class SandboxAndEditionTest {

    /**
     * Child JVM shared by all tests; null until start has launched it.
     */
    private static Process server;
    private static Path root;
    /**
     * Stays 0 until the child prints its PORT line, which start uses to detect a failed launch.
     */
    private static int port;
    /**
     * Written by start and then by the reader thread, read by the tests as assertion messages;
     * later appends lock on it.
     */
    private static final StringBuilder out = new StringBuilder();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("sandbox-server");
        Path webInf = new File("src/main/webapp/WEB-INF").toPath();
        try (Stream<Path> files = Files.walk(webInf)) {
            // Casting the method reference to Iterable lets the walk stream be used in a for-each
            // loop while try-with-resources closes it. Files.walk visits a directory before its
            // contents, so each directory exists before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.resolve("WEB-INF").resolve(webInf.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The directory that the sandbox's file permission below grants read and write in.
        Files.createDirectories(root.resolve("files"));
        Path lib = root.resolve("WEB-INF/cfusion/lib");
        // Replaces any licence file from the copied WEB-INF, since writeString truncates an
        // existing file.
        Files.writeString(lib.resolve("license.properties"), "sn=1234-5678-9012-3456\n");
        // The sandbox context in the settings is named by this canonical directory path.
        String box = new File("src/test/webapp/pages/sandbox/box").getCanonicalPath();
        Files.writeString(lib.resolve("neo-security.xml"), "<wddxPacket version='1.0'><header/><data>"
                + "<struct type='coldfusion.server.ConfigMap'>"
                + "<var name='admin.security.enabled'><boolean value='true'/></var>"
                + "<var name='rds.security.enabled'><boolean value='true'/></var>"
                + "<var name='sbs.security.enabled'><boolean value='true'/></var>"
                + "<var name='allowedAdminIPList'><string>127.0.0.1</string></var>"
                + "<var name='contexts'><struct type='coldfusion.server.ConfigMap'><var name='default'>"
                + "<struct type='coldfusion.server.ConfigMap'><var name='" + box + "'><array length='4'>"
                + permission("coldfusion.tagext.GenericTagPermission", "cffile", "")
                + permission("java.io.FilePermission", root.resolve("files") + File.separator + "-", "read,write")
                + permission("coldfusion.tagext.GenericTagPermission", "cfquery", "")
                + permission("coldfusion.sql.DataSourcePermission", "cfsql", "")
                + "</array></var></struct></var></struct></var></struct></data></wddxPacket>");
        // Uses the java binary of the running JVM so the child has the same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Files.createDirectories(root.resolve("tmp"));
        // On recent JDKs java.security.manager=allow is needed before code may install a security
        // manager at run time. The child's temporary directory is inside root so stop removes it.
        // stderr is merged into stdout so one reader sees all output.
        server = new ProcessBuilder(java, "-Djava.security.manager=allow", "-Djava.io.tmpdir=" + root.resolve("tmp"), "-cp", System.getProperty("java.class.path"),
                SandboxServer.class.getName(), root.toString()).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String l;
        // Lines before the PORT line are kept for the error message. If the child exits first,
        // readLine returns null and port stays 0.
        while ((l = in.readLine()) != null) {
            out.append(l).append('\n');
            if (l.startsWith("PORT ")) {
                port = Integer.parseInt(l.substring(5).trim());
                break;
            }
        }
        if (port == 0) {
            throw new IllegalStateException("the server did not start:\n" + out);
        }
        // Keeps draining the child's output after startup so the child never blocks on a full
        // pipe, and adds later lines to the failure message. As a daemon it does not keep the test
        // JVM alive.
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
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null check covers a start that failed before the process was created.
        if (server != null) {
            server.destroy();
            // Waiting for the child to exit means it no longer writes into root while the tree is
            // deleted.
            server.waitFor();
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order puts deeper paths before their parents, so files go before the
            // directories that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A page in the sandbox may query its data source, but not create a Java object, write outside its directory nor use cfdirectory; one outside may. */
    @Test
    public void sandboxRefusesWhatItDoesNotGrant() throws Exception {
        // Both pages get the granted directory and a file outside it. Replacing the temporary root
        // with ROOT makes the expected text independent of where the directory was created.
        String q = "?files=" + root.resolve("files") + "&outside=" + root.resolve("outside.txt");
        // The sandboxed page's output comes first, then "/", then the output of the page outside
        // the sandbox.
        String r = (fetch(null, "GET", "/pages/sandbox/box/page.cfm" + q)[1] + "/" + fetch(null, "GET", "/pages/sandbox/open.cfm" + q)[1])
                .replace(root.toString(), "ROOT");
        assertEquals(out.toString(), "access denied (\"coldfusion.runtime.FunctionPermission\" \"createobject\")|inside"
                + "|access denied (\"java.io.FilePermission\" \"ROOT/outside.txt\" \"write\")"
                + "|access denied (\"coldfusion.tagext.GenericTagPermission\" \"cfdirectory\")|7/object|inside|outside|listed", r);
    }

    /**
     * A key that does not decode gives the developer edition: loopback and one other address are
     * served, a second other address is refused; documents need the shipped watermark image.
     */
    @Test
    public void developerEditionServesOneOtherAddress() throws Exception {
        // Either address may be null on a machine without it; then only the loopback request is
        // checked.
        InetAddress v4 = local(Inet4Address.class);
        InetAddress v6 = local(Inet6Address.class);
        // The long watermark message is replaced by a short token so the expected string stays
        // readable.
        String r = fetch(null, "GET", "/pages/sandbox/edition.cfm")[1].replace("The watermark image of the document service is missing or invalid.", "no watermark");
        if (v4 != null && v6 != null) {
            r += "/" + fetch(v4, "GET", "/pages/sandbox/edition.cfm")[1].replace(v4.getHostAddress(), "other")
                    .replace("The watermark image of the document service is missing or invalid.", "no watermark");
            // The IPv6 address counts as a second other address, which the edition is expected to
            // refuse.
            String[] second = fetch(v6, "GET", "/pages/sandbox/edition.cfm");
            // The status code is kept, and a body that mentions "Invalid IP" is reduced to "
            // refused".
            r += "/" + second[0] + (second[1].contains("Invalid IP") ? " refused" : second[1]);
        }
        assertEquals(out.toString(), "127.0.0.1|YES|developer|YES|YES|no watermark"
                + (v4 != null && v6 != null ? "/other|YES|developer|YES|YES|no watermark"
                + "/500 refused" : ""), r);
    }

    /** The administrator's paths (pages and RDS) answer another address only if the allowed list names it. */
    @Test
    public void adminPathsOnlyFromAllowedAddresses() throws Exception {
        InetAddress v4 = local(Inet4Address.class);
        // With no other IPv4 address the test is skipped, not failed.
        assumeTrue("no address of this machine besides loopback", v4 != null);
        StringBuilder r = new StringBuilder();
        // The order is RDS from loopback, RDS from the other address, the administrator page from
        // loopback, and the administrator page from the other address. Requests from the other
        // address are expected to get 500 with the denial text.
        for (String[] a : new String[][] {fetch(null, "POST", "/CFIDE/main/ide.cfm?ACTION=IDE_DEFAULT"),
                fetch(v4, "POST", "/CFIDE/main/ide.cfm?ACTION=IDE_DEFAULT"), fetch(null, "GET", "/CFIDE/administrator/index.cfm"),
                fetch(v4, "GET", "/CFIDE/administrator/index.cfm")}) {
            r.append('|').append(a[0]).append(a[1].contains("Admin accessdenied") ? " denied" : "");
        }
        assertEquals(out.toString(), "|200|500 denied|404|500 denied", r.toString());
    }

    /**
     * Values are inserted into the XML as they are, without escaping, so targets must not contain
     * markup characters.
     */
    private static String permission(String type, String target, String action) {
        return "<struct><var name='class'><string>" + type + "</string></var><var name='target'><string>" + target
                + "</string></var><var name='action'><string>" + action + "</string></var></struct>";
    }

    /** An address of this machine other than loopback and link-local, of the given kind, or null. */
    private static InetAddress local(Class<? extends InetAddress> kind) throws Exception {
        // Interfaces that are down or loopback are skipped; the first matching address in
        // enumeration order is returned.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (kind.isInstance(a) && !a.isLinkLocalAddress() && !a.isLoopbackAddress()) {
                    return a;
                }
            }
        }
        return null;
    }

    /** An HTTP/1.0 request to the server on loopback, from the given local address (else loopback); {status, body}. */
    private static String[] fetch(InetAddress from, String method, String path) throws Exception {
        try (Socket s = new Socket()) {
            if (from != null) {
                // Port 0 takes an ephemeral port on that address, so the server sees it as the
                // client address.
                s.bind(new InetSocketAddress(from, 0));
            }
            // An IPv6 source must connect to the IPv6 loopback, since both ends of a socket share
            // one address family; IPv4 and null connect to 127.0.0.1.
            InetAddress to = from instanceof Inet6Address ? InetAddress.getByName("::1") : InetAddress.getByName("127.0.0.1");
            // Connecting may take up to 10 seconds and each read up to 2 minutes, since the first
            // page may be slow to compile.
            s.connect(new InetSocketAddress(to, port), 10000);
            s.setSoTimeout(120000);
            OutputStream o = s.getOutputStream();
            // HTTP/1.0 makes the server close the connection after answering, so readAllBytes
            // ends. Content-Length 0 gives POST requests an empty body.
            o.write((method + " " + path + " HTTP/1.0\r\nHost: localhost\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int body = answer.indexOf("\r\n\r\n");
            // The status is the second space-separated token, for example "500" from "HTTP/1.1 500
            // Server Error". The body starts after the first blank line, with whitespace
            // collapsed.
            return new String[] {answer.split(" ", 3)[1], answer.substring(body + 4).replaceAll("\\s+", " ").trim()};
        }
    }
}
