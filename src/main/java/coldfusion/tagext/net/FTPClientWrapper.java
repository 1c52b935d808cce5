package coldfusion.tagext.net;

import java.net.InetAddress;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The FTP connection cfftp keeps in a variable under its connection name, so later cfftp tags
 * with the same name reuse the session.
 */
public class FTPClientWrapper extends FTPClient {

    public FTPClientWrapper() {
        super();
    }

    /**
     * Describes the connection for output and dumps, e.g. "FTP connection to host:21".
     */
    public String toString() {
        if (!isConnected()) {
            return "FTP connection (closed)";
        }
        InetAddress addr = getRemoteAddress();
        String host = addr == null ? "" : addr.getHostName();
        return "FTP connection to " + host + ":" + getRemotePort();
    }
}
