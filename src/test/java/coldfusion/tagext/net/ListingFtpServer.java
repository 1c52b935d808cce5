/*
 * Serves FTP control connections one at a time on a loopback port the system picks, from a daemon
 * thread started in the constructor, so callers read port() and call close() to end the accept
 * loop. A session answers a few commands with fixed replies and remembers the working directory
 * from CWD. On PASV it opens a one-shot data socket, which the next LIST uses and then closes. The
 * listing text depends on how the directory name ends, with the NT form as the default.
 */
package coldfusion.tagext.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * For tests: an FTP server on loopback whose LIST answers in the style of a Windows NT or an
 * OS/2 server (directory "nt" or "os2") or with the SELinux mark of "ls -l" (directory "unix"),
 * listings vsftpd never gives. Passive mode only.
 */
final class ListingFtpServer implements Runnable {

    static final String NT = "06-05-30  10:00AM       <DIR>          docs\r\n06-05-30  10:01AM                  123 a.txt\r\n";
    static final String OS2 = "    0           DIR   06-05-30   10:00  docs\r\n  123      A          06-05-30   10:01  a.txt\r\n";

    static final String UNIX = "drwxr-xr-x. 2 ftp ftp 4096 Jun 5 10:00 docs\r\n-rw-r--r--. 1 ftp ftp 123 Jun 5 10:01 a.txt\r\n";

    private final ServerSocket control;

    ListingFtpServer() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 5 pending connections.
        control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "listing-ftp");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return control.getLocalPort();
    }

    void close() throws Exception {
        control.close();
    }

    public void run() {
        // After close(), accept throws, the catch swallows the exception, and this condition then
        // ends the thread.
        while (!control.isClosed()) {
            try (Socket s = control.accept()) {
                session(s);
            } catch (Exception e) {
                // the next client starts over
            }
        }
    }

    private void session(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
        reply(out, "220 ready");
        ServerSocket data = null;
        String cwd = "/";
        for (String line; (line = in.readLine()) != null;) {
            // The command is the first space-separated word upper-cased; the argument is
            // everything after the following space, trimmed, or empty when the line holds only the
            // command.
            String cmd = line.split(" ")[0].toUpperCase();
            String arg = line.length() > cmd.length() ? line.substring(cmd.length() + 1).trim() : "";
            if (cmd.equals("USER")) {
                reply(out, "331 password");
            } else if (cmd.equals("PASS")) {
                reply(out, "230 in");
            } else if (cmd.equals("PWD")) {
                reply(out, "257 \"" + cwd + "\"");
            } else if (cmd.equals("CWD")) {
                cwd = arg;
                reply(out, "250 ok");
            } else if (cmd.equals("PASV")) {
                // Each PASV opens a fresh data socket with a backlog of 1, for a single transfer.
                data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                int p = data.getLocalPort();
                // The port is split into high and low bytes as PASV replies require: 50001 gives
                // 195,81 because 195*256+81 = 50001.
                reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")");
            } else if (cmd.equals("LIST") && data != null) {
                reply(out, "150 listing");
                try (Socket d = data.accept(); OutputStream o = d.getOutputStream()) {
                    // An explicit LIST argument wins over the CWD directory; a name ending in os2
                    // or unix selects that listing, and any other name gets NT.
                    String dir = arg.length() > 0 ? arg : cwd;
                    o.write((dir.endsWith("os2") ? OS2 : dir.endsWith("unix") ? UNIX : NT).getBytes(StandardCharsets.US_ASCII));
                }
                // The data socket is closed and cleared, so the next LIST needs a new PASV.
                data.close();
                data = null;
                reply(out, "226 done");
            } else if (cmd.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                // Any other command, such as TYPE or SYST, is accepted with a 200 reply.
                reply(out, "200 ok");
            }
        }
    }

    private static void reply(Writer out, String text) throws Exception {
        out.write(text + "\r\n");
        out.flush();
    }
}
