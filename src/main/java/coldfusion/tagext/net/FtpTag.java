/*
 * Runs one FTP or SFTP action per tag. doStartTag checks the action and its required attributes,
 * makes the local path full, picks a handler and hands it to run. run first stores a marker struct
 * under the result name; a handler that fails to connect replaces it, and runAction takes that as
 * the signal to stop. Handlers read the settings through the getters and write their outcome into
 * the result struct themselves. release restores every field to its default, so a reused instance
 * carries nothing over.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.Utils;

import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * cfftp: FTP (FtpHandler) or, with secure="yes", SFTP (SftpHandler) file operations.
 * A connection opened with action="open" and a connection name is kept in a variable of that
 * name and reused by later cfftp tags naming it, until action="close". Without a connection name
 * each tag opens its own connection and closes it again after its action. Every action leaves
 * its outcome in the result struct (default "cfftp"): Succeeded, ReturnValue, ErrorCode and
 * ErrorText; with stoponerror a failure is thrown instead.
 */
public class FtpTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfftp");

    /**
     * The default asciiextensionlist, with the extensions separated by semicolons.
     */
    private static final String DEFAULT_ASCII_EXTENSIONS = "txt;htm;html;cfm;cfml;shtm;shtml;css;asp;asa";

    /** Remote names are re-encoded for this charset when the system property names one. */
    private static final String CHARSET_PROPERTY = "coldfusion.ftp.charset";

    private String action;
    private String connection;
    private String server;
    private String username;
    private String password;
    /**
     * -1 means no port was given, and getPort then picks 21 or 22.
     */
    private int port = -1;
    /**
     * Seconds; getTimeout converts to milliseconds.
     */
    private int timeout = 30;
    private String proxyserver;
    private int retrycount = 1;
    private boolean stoponerror = false;
    private boolean passive = false;
    private boolean secure = false;
    private String key;
    private String passphrase;
    private String fingerprint;
    private String directory;
    private String name;
    private String localfile;
    private String remotefile;
    /**
     * Only auto, binary or ascii, in any case, get past setTransfermode.
     */
    private String transfermode = "auto";
    private String asciiextensionlist = DEFAULT_ASCII_EXTENSIONS;
    private boolean failifexists = true;
    private String item;
    private String existing;
    private String newName;
    /**
     * Name of the page variable that receives the result struct.
     */
    private String result = "cfftp";
    private String actionparam;
    /**
     * -1 leaves the handler's buffer size alone; runAction passes only values above it, and only
     * when secure is not set.
     */
    private int buffersize = -1;

    protected java.security.Permission getPermission() {
        return tp;
    }

    // ---- attribute setters

    public void setAction(String action) {
        this.action = action == null ? null : action.trim();
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** In seconds. */
    public void setTimeout(int timeout) {
        // Zero passes; only a negative timeout is rejected.
        if (timeout < 0) {
            throw new InvalidTagAttributeException("CFFTP", "timeout", String.valueOf(timeout));
        }
        this.timeout = timeout;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    public void setRetrycount(int retrycount) {
        this.retrycount = retrycount;
    }

    public void setStoponerror(boolean stoponerror) {
        this.stoponerror = stoponerror;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocalfile(String localfile) {
        this.localfile = localfile;
    }

    public void setRemotefile(String remotefile) {
        this.remotefile = remotefile;
    }

    public void setTransfermode(String transfermode) {
        String mode = transfermode == null ? "" : transfermode.trim();
        // A null value becomes an empty string and is rejected like any other word; the trimmed
        // text is stored with its case as given.
        if (!mode.equalsIgnoreCase("auto") && !mode.equalsIgnoreCase("binary") && !mode.equalsIgnoreCase("ascii")) {
            throw new InvalidTagAttributeException("CFFTP", "transfermode", transfermode);
        }
        this.transfermode = mode;
    }

    public void setAsciiextensionlist(String asciiextensionlist) {
        this.asciiextensionlist = asciiextensionlist;
    }

    public void setFailifexists(boolean failifexists) {
        this.failifexists = failifexists;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setExisting(String existing) {
        this.existing = existing;
    }

    public void setNew(String newName) {
        this.newName = newName;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setActionparam(String actionparam) {
        this.actionparam = actionparam;
    }

    public void setBuffersize(int buffersize) {
        this.buffersize = buffersize;
    }

    // ---- what the handlers read

    public String getAction() {
        return action;
    }

    public String getConnection() {
        return connection;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The port given, else 22 for SFTP and 21 for FTP. */
    public int getPort() {
        // Zero and negative ports count as not given.
        if (port > 0) {
            return port;
        }
        return secure ? 22 : 21;
    }

    /** In milliseconds, as the sockets take it. */
    public long getTimeout() {
        // The 1000L makes the product a long, so large second counts do not overflow int; the
        // default 30 gives 30000.
        return timeout * 1000L;
    }

    public String getProxyserver() {
        return proxyserver;
    }

    public int getRetrycount() {
        return retrycount;
    }

    public boolean isStoponerror() {
        return stoponerror;
    }

    public boolean getPassive() {
        return passive;
    }

    public boolean isSecure() {
        return secure;
    }

    /** The FTP conversation is echoed to standard output when the system property asks for it. */
    public boolean isDebug() {
        // Boolean.getBoolean reads the system property and is true only for the text "true", in
        // any case.
        return Boolean.getBoolean("coldfusion.ftp.debug");
    }

    public String getKey() {
        return key;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getFingerPrint() {
        return fingerprint;
    }

    public String getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public String getLocalfile() {
        return localfile;
    }

    public String getRemotefile() {
        return remotefile;
    }

    public String getTransfermode() {
        return transfermode;
    }

    public String getAsciiextensionlist() {
        return asciiextensionlist;
    }

    public boolean isFailifexists() {
        return failifexists;
    }

    public String getItem() {
        return item;
    }

    public String getExisting() {
        return existing;
    }

    public String getNew() {
        return newName;
    }

    public String getResult() {
        return result;
    }

    /**
     * Remote names go over the control connection one char per byte. When the system property
     * coldfusion.ftp.charset names the server's charset (e.g. UTF-8), the name is turned into the
     * chars of its bytes in that charset, so the server gets them unchanged.
     */
    public static String adjustCharset(String name) {
        // The property is read on every call, so a change applies to the next name.
        String charset = System.getProperty(CHARSET_PROPERTY);
        if (name == null || charset == null || charset.length() == 0) {
            return name;
        }
        try {
            // Example: with UTF-8, "é" becomes the bytes C3 A9, returned as the two chars U+00C3
            // and U+00A9, each later sent as its single byte.
            return new String(name.getBytes(charset), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name leaves the name unchanged.
            return name;
        }
    }

    // ---- the tag

    public int doStartTag() throws JspException {
        onTagStart();
        try {
            if (action == null || action.length() == 0) {
                throw new RequiredAttributesException(getTagPublicName(), "action");
            }
            // Lower-cased once so the comparisons below can use equals; the original spelling in
            // action is kept for error messages and checkError.
            String act = action.toLowerCase();
            checkAttributes(act);
            // Made full only after the checks, so a missing localfile is reported before any path
            // work.
            if (localfile != null) {
                localfile = Utils.getFileFullPath(localfile.trim(), pageContext);
            }

            FtpInterface handler = createHandler();
            run(handler, act);
        } finally {
            onTagEnd();
        }
        return SKIP_BODY;
    }

    /**
     * A cached connection decides the protocol; otherwise the secure attribute does.
     */
    private FtpInterface createHandler() {
        boolean sftp = secure;
        // The type of the cached object wins over secure, so a later tag naming an SFTP connection
        // needs no secure attribute; anything else, nothing cached included, falls back to secure.
        if (connection != null && connection.length() > 0) {
            Object cached = pageContext.findAttribute(connection);
            if (cached instanceof ChannelSftp) {
                sftp = true;
            } else if (cached instanceof FTPClient) {
                sftp = false;
            }
        }
        return sftp ? (FtpInterface) new SftpHandler(this, pageContext) : new FtpHandler(this, pageContext);
    }

    private void checkAttributes(String act) {
        String missing = null;
        // Attributes are checked in order and only the first missing one is reported; for example,
        // open with neither connection nor server reports connection.
        if (act.equals("open")) {
            if (connection == null) missing = "connection";
            else if (server == null) missing = "server";
            else if (username == null) missing = "username";
        } else if (act.equals("changedir") || act.equals("createdir") || act.equals("removedir")
                || act.equals("existsdir")) {
            if (directory == null) missing = "directory";
        } else if (act.equals("listdir")) {
            if (name == null) missing = "name";
            else if (directory == null) missing = "directory";
        } else if (act.equals("getfile") || act.equals("putfile")) {
            if (localfile == null) missing = "localfile";
            else if (remotefile == null) missing = "remotefile";
        } else if (act.equals("rename")) {
            if (existing == null) missing = "existing";
            else if (newName == null) missing = "new";
        } else if (act.equals("remove") || act.equals("exists")) {
            if (item == null) missing = "item";
        } else if (act.equals("existsfile")) {
            if (remotefile == null) missing = "remotefile";
        } else if (act.equals("site") || act.equals("quote") || act.equals("acct") || act.equals("allo")) {
            if (actionparam == null) missing = "actionparam";
        } else if (!act.equals("close") && !act.equals("getcurrentdir") && !act.equals("getcurrenturl")) {
            // close, getcurrentdir and getcurrenturl need nothing beyond a connection; any action
            // name not listed here is rejected.
            throw new InvalidTagAttributeException("CFFTP", "action", action);
        }
        if (missing != null) {
            throw new RequiredAttributesException(getTagPublicName(), missing);
        }
        // Without a connection name the tag must open its own connection, so server and username
        // are then required and their absence is reported as a missing connection; close is
        // exempt.
        if (connection == null && !act.equals("close") && (server == null || username == null)) {
            // without a cached connection the tag needs what it takes to open one
            throw new RequiredAttributesException(getTagPublicName(), "connection");
        }
    }

    private void run(FtpInterface handler, String act) {
        // A failed connect or login writes a new result struct, so the marker tells them apart.
        Struct pending = new Struct();
        // Only the marker's identity is compared later; it sits in the page before any connecting
        // starts.
        pending.put("Succeeded", Boolean.TRUE);
        pageContext.setAttribute(result, pending);
        try {
            runAction(handler, act, pending);
        } catch (RuntimeException e) {
            // with stoponerror the error is thrown; the result still tells of it
            if (pageContext.findAttribute(result) == pending) {
                Struct r = new Struct();
                String msg = e.getMessage();
                r.put("Succeeded", Boolean.FALSE);
                r.put("ReturnValue", Boolean.FALSE);
                r.put("ErrorCode", new Integer(-1));
                r.put("ErrorText", msg == null || msg.length() == 0 ? e.toString() : msg);
                pageContext.setAttribute(result, r);
            }
            // The exception is rethrown after the result is written, so the page gets both.
            throw e;
        }
    }

    private void runAction(FtpInterface handler, String act, Struct pending) {
        handler.createConnection();
        // A different object under the result name means createConnection wrote its own result; no
        // action runs and that result stands.
        if (pageContext.findAttribute(result) != pending) {
            return;
        }

        // open only records the connection result; the connection is kept for later tags that name
        // it.
        if (act.equals("open")) {
            handler.setConnectionResult();
            return;
        }
        if (act.equals("close")) {
            handler.closeConnection();
            return;
        }

        try {
            if (buffersize > -1 && !secure) {
                handler.setBufferSize(buffersize);
            }
            perform(handler, act);
        } catch (IOException e) {
            // checkError turns the IOException into the result struct, or into a thrown error
            // under stoponerror, and passes the action as written.
            handler.checkError(action, e);
        } finally {
            if (connection == null) {
                // a connection of this tag alone closes after its action, keeping the action's result
                Object actionResult = pageContext.findAttribute(result);
                // A failure to close is swallowed so it cannot hide the action's outcome.
                try {
                    handler.closeConnection();
                } catch (RuntimeException e) {
                    // the action's outcome is what the page asked for
                }
                pageContext.setAttribute(result, actionResult);
            }
        }
    }

    private void perform(FtpInterface handler, String act) throws IOException {
        if (act.equals("changedir")) {
            handler.changeDir(directory);
        } else if (act.equals("createdir")) {
            handler.createDir(directory);
        } else if (act.equals("removedir")) {
            handler.removeDir(directory);
        } else if (act.equals("listdir")) {
            handler.listDir(directory, name);
        } else if (act.equals("getfile")) {
            handler.getFile();
        } else if (act.equals("putfile")) {
            handler.putFile();
        } else if (act.equals("rename")) {
            handler.rename(existing, newName);
        } else if (act.equals("remove")) {
            handler.remove(item);
        } else if (act.equals("getcurrentdir")) {
            handler.getCurrentDir();
        } else if (act.equals("getcurrenturl")) {
            handler.getCurrentURL();
        } else if (act.equals("existsdir")) {
            handler.existsDir(directory);
        } else if (act.equals("existsfile")) {
            handler.existsFile(remotefile);
        } else if (act.equals("exists")) {
            exists(handler);
        } else if (act.equals("site")) {
            handler.site(actionparam);
        } else if (act.equals("quote")) {
            handler.quote(actionparam);
        } else if (act.equals("acct")) {
            handler.acct(actionparam);
        } else if (act.equals("allo")) {
            // actionparam must be a whole number. A NumberFormatException passes through the
            // finally block, which puts the marker back. run then finds the marker and records the
            // error.
            handler.allo(Integer.parseInt(actionparam.trim()));
        }
    }

    /**
     * A file, or a directory: ReturnValue is "True" or "False".
     */
    private void exists(FtpInterface handler) throws IOException {
        // existsFile runs first: a "True" answer or a failed check ends here, and only a
        // successful "False" goes on to the directory check.
        handler.existsFile(item);
        Object r = pageContext.findAttribute(result);
        if (r instanceof Map && "True".equals(((Map) r).get("ReturnValue"))) {
            return;
        }
        if (r instanceof Map && Boolean.FALSE.equals(((Map) r).get("Succeeded"))) {
            return;
        }
        // existsDir may write its own result, so the struct is fetched again, Succeeded is set to
        // true and ReturnValue becomes "True" or "False" from the boolean existsDir returns.
        boolean isDir = handler.existsDir(item);
        r = pageContext.findAttribute(result);
        if (r instanceof Map) {
            Map m = (Map) r;
            m.put("Succeeded", Boolean.TRUE);
            m.put("ReturnValue", isDir ? "True" : "False");
        }
    }

    public void release() {
        action = null;
        connection = null;
        server = null;
        username = null;
        password = null;
        // These values must match the field initialisers, since a reused tag gets its defaults
        // back only from release.
        port = -1;
        timeout = 30;
        proxyserver = null;
        retrycount = 1;
        stoponerror = false;
        passive = false;
        secure = false;
        key = null;
        passphrase = null;
        fingerprint = null;
        directory = null;
        name = null;
        localfile = null;
        remotefile = null;
        transfermode = "auto";
        asciiextensionlist = DEFAULT_ASCII_EXTENSIONS;
        failifexists = true;
        item = null;
        existing = null;
        newName = null;
        result = "cfftp";
        actionparam = null;
        buffersize = -1;
        super.release();
    }
}
