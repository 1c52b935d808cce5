/*
 * Holds the attributes the cfexchange item tags share and turns them into a connection. doStartTag
 * checks the action and that either a named connection or a server and user are given.
 * getExchangeConnection then returns the named, open connection from the page's scopes, or lazily
 * logs in one of the tag's own, which closeExchangeConnection logs off. Subclasses map page
 * structs and cfexchangefilter children onto item beans by reflection through {key, property}
 * tables, and turn result beans into query rows the same way. getAttachments and deleteAttachments
 * are shared; they close an own connection in a finally block, and release closes it too before
 * resetting every attribute.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.webdav.WebDAVConnection;
import coldfusion.exchange.webdav.WebDAVLoginInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.webdav.lib.WebdavResource;

/**
 * Base of the cfexchange item tags (cfexchangecontact, ...). It holds the action and the way to
 * the server: either the name of a connection opened earlier (a variable holding an
 * ExchangeConnection) or the server, user and password, in which case the tag opens a connection
 * for its own work and closes it again. It also gives the attribute checks and the attachment
 * actions the item tags share.
 */
public abstract class ExchangeTag extends GenericTag {

    /** Item kinds, as getAttachments and deleteAttachments take them. */
    public static final int CALENDAR = 1;
    /**
     * CONTACT is also the default branch: getAttachments and deleteAttachments send any kind other
     * than CALENDAR, MAIL and TASK to the contact calls.
     */
    public static final int CONTACT = 2;
    public static final int MAIL = 3;
    public static final int TASK = 4;

    /**
     * One permission object shared by all instances and returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfexchange");

    protected String action;
    protected String connection;
    protected String server;
    protected String username;
    protected String password;
    protected String mailboxName;
    /**
     * -1 means unset: createLoginInfo passes a port only when it is above zero, so the connection
     * keeps its own default otherwise.
     */
    protected int port = -1;
    protected String protocol;
    protected String proxyHost;
    /**
     * Unlike port, this is passed on whenever proxyHost is set, even while still -1.
     */
    protected int proxyPort = -1;
    protected boolean formBasedAuthentication = false;
    protected String formBasedAuthenticationURL;
    protected String exchangeApplicationName;
    protected String exchangeServerLanguage;
    protected String name;
    protected String uid;
    protected String result;
    protected String attachmentPath;
    protected boolean generateUniqueFilenames = false;
    /**
     * The base code uses it only for mail attachments; ExchangeMailTag also uses it as the default
     * filter folder.
     */
    protected String folder;

    /** The connection this tag opened for itself; closed when its work is done. */
    private ExchangeConnection ownConnection;

    protected java.security.Permission getPermission() {
        return tp;
    }

    // ---- attributes

    public void setAction(String action) {
        // Trimmed so that a value such as " get " still matches a valid action in doStartTag.
        this.action = action == null ? null : action.trim();
    }

    public String getAction() {
        return action;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getConnection() {
        return connection;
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

    public void setMailboxName(String mailboxName) {
        this.mailboxName = mailboxName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        // Null or anything but http or https fails; the value is kept lower case, so "HTTPS" is
        // stored as "https".
        if (protocol == null || !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
            ExchangeExceptions.throwInvalidAttributeValueException("protocol");
        }
        this.protocol = protocol.toLowerCase();
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setFormBasedAuthentication(boolean formBasedAuthentication) {
        this.formBasedAuthentication = formBasedAuthentication;
    }

    public void setFormBasedAuthenticationURL(String formBasedAuthenticationURL) {
        this.formBasedAuthenticationURL = formBasedAuthenticationURL;
    }

    public void setExchangeApplicationName(String exchangeApplicationName) {
        this.exchangeApplicationName = exchangeApplicationName;
    }

    public void setExchangeServerLanguage(String exchangeServerLanguage) {
        this.exchangeServerLanguage = exchangeServerLanguage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void setGenerateUniqueFilenames(boolean generateUniqueFilenames) {
        this.generateUniqueFilenames = generateUniqueFilenames;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    // ---- the tag

    public int doStartTag() throws JspException {
        // The feature check comes before any attribute check.
        FeatureRouter.getInstance().allowFeature(EFRConstants.exchange_server_integration.intValue(), tagNameFromClass(), null);
        if (action == null || action.length() == 0) {
            throw new RequiredAttributesException(getTagPublicName(), "action");
        }
        // A null list means any action is accepted; otherwise the action must equal one entry,
        // ignoring case.
        String[] valid = validActions();
        if (valid != null) {
            boolean found = false;
            for (int i = 0; i < valid.length && !found; i++) {
                found = valid[i].equalsIgnoreCase(action);
            }
            if (!found) {
                ExchangeExceptions.throwInvalidActionException(action, getTagPublicName());
            }
        }
        // A connection name alone is enough; without it both server and username are needed, while
        // the password may be missing and is then sent empty.
        if (connection == null && (server == null || username == null)) {
            throw new RequiredAttributesException(getTagPublicName(), "connection");
        }
        // The body is run so that cfexchangefilter children can call addFilter before doEndTag
        // does the work.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * The base does no work; subclasses perform their action here.
     */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /** The actions of this tag, or null when any is accepted. */
    protected String[] validActions() {
        // The only list given here is for ExchangeContactTag; other subclasses override this, as
        // ExchangeMailTag does, or accept any action.
        if (this instanceof ExchangeContactTag) {
            return new String[] {"get", "create", "modify", "delete", "getAttachments", "deleteAttachments"};
        }
        return null;
    }

    public void release() {
        // Logs off any connection opened for this use before the fields that describe the server
        // are cleared.
        closeExchangeConnection();
        action = null;
        connection = null;
        server = null;
        username = null;
        password = null;
        mailboxName = null;
        port = -1;
        protocol = null;
        proxyHost = null;
        proxyPort = -1;
        formBasedAuthentication = false;
        formBasedAuthenticationURL = null;
        exchangeApplicationName = null;
        exchangeServerLanguage = null;
        name = null;
        uid = null;
        result = null;
        attachmentPath = null;
        generateUniqueFilenames = false;
        folder = null;
        super.release();
    }

    // ---- the connection

    /**
     * The connection named by the connection attribute, else one opened (and logged in) for this
     * tag from its server, username and password.
     */
    public ExchangeConnection getExchangeConnection() {
        if (connection != null) {
            // findAttribute searches the page, request, session and application scopes in turn;
            // the value found must be an open ExchangeConnection, otherwise the error names the
            // connection.
            Object o = pageContext.findAttribute(connection);
            if (!(o instanceof ExchangeConnection) || !((ExchangeConnection) o).isOpen()) {
                ExchangeExceptions.throwInvalidConnectionException(connection);
            }
            return (ExchangeConnection) o;
        }
        // Opened on first use and reused by later calls until closeExchangeConnection; a named
        // connection always takes precedence and is never closed by this tag.
        if (ownConnection == null) {
            ownConnection = openConnection(createLoginInfo(server, username, password, mailboxName, protocol, port,
                    proxyHost, proxyPort, formBasedAuthentication, formBasedAuthenticationURL,
                    exchangeApplicationName, exchangeServerLanguage));
        }
        return ownConnection;
    }

    /** The connection, for the item operations only the WebDAV connection has. */
    protected WebDAVConnection dav() {
        // Requires the connection to be a WebDAVConnection; any other kind fails the cast.
        return (WebDAVConnection) getExchangeConnection();
    }

    /** Closes the connection this tag opened for itself, if any. */
    public void closeExchangeConnection() {
        if (ownConnection != null) {
            try {
                ownConnection.logoff();
            } finally {
                ownConnection = null;
            }
        }
    }

    /**
     * Login settings for a WebDAV connection. A user name of the form DOMAIN\\user gives the
     * domain; the mailbox defaults to the user.
     */
    static WebDAVLoginInfo createLoginInfo(String server, String username, String password, String mailboxName,
            String protocol, int port, String proxyHost, int proxyPort, boolean formBased, String formBasedUrl,
            String appName, String language) {
        WebDAVLoginInfo info = new WebDAVLoginInfo();
        info.setExchangeHost(server);
        info.setMailId(username);
        // A missing password is sent as an empty string.
        info.setUserPassword(password == null ? "" : password);
        int slash = username.indexOf('\\');
        info.setDomainName(slash > 0 ? username.substring(0, slash) : "");
        // A blank mailbox name is ignored and the login info keeps its own default; otherwise it
        // is trimmed.
        if (mailboxName != null && mailboxName.trim().length() > 0) {
            info.setMailBoxName(mailboxName.trim());
        }
        if (protocol != null) {
            info.setProtocol(protocol);
        }
        if (port > 0) {
            info.setPort(port);
        }
        if (proxyHost != null) {
            info.setProxyHost(proxyHost);
            info.setProxyPort(proxyPort);
        }
        info.setFormBasedAuthentication(formBased);
        if (formBasedUrl != null) {
            info.setFormBasedAuthenticationUrl(formBasedUrl);
        }
        // A blank application name is ignored; the language is passed even when null.
        if (appName != null && appName.trim().length() > 0) {
            info.setExchangeAppName(appName.trim());
        }
        info.setExchangeServerLanguage(language);
        return info;
    }

    static ExchangeConnection openConnection(WebDAVLoginInfo info) {
        WebDAVConnection con = new WebDAVConnection(info);
        try {
            con.login();
        } catch (Throwable t) {
            // The half-open connection is closed before the failure is rethrown with the action
            // "login"; an ExchangeTagException from login passes through unchanged.
            con.closeConnection();
            ExchangeExceptions.throwExchangeOperationException("login", t);
        }
        return con;
    }

    // ---- helpers for the item tags

    /** The value as an int; a value that is no number fails with the attribute named. */
    public static int castInt(Object value, String attribName) {
        try {
            return Cast._int(value);
        } catch (RuntimeException e) {
            // Never reached, because the helper always throws; Java still needs a return value
            // here.
            ExchangeExceptions.throwInvalidAttributeValueException(attribName);
            return -1;
        }
    }

    /** Whether the key, in any case, is one of the valid keys (stored upper-cased). */
    public static boolean isValidAttributeKey(String key, HashMap validKeys) {
        // The valid keys are expected in upper case, so "subject" matches a "SUBJECT" entry; a
        // null key is never valid.
        return key != null && validKeys.containsKey(key.toUpperCase());
    }

    /** Every key of the struct must be valid; a null struct passes. */
    public static void validateStruct(Map map, HashMap validKeys, String tagName, String attribName) {
        // Keys are turned into strings with String.valueOf; the first invalid key ends the check
        // with an error naming the key, the struct and the tag.
        if (map == null) {
            return;
        }
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            if (!isValidAttributeKey(key, validKeys)) {
                ExchangeExceptions.throwInvalidStructKeyException(key, attribName, tagName);
            }
        }
    }

    /**
     * The value of the key, looked up without regard to case, as a string; null when absent.
     * A required key that is absent or empty fails.
     */
    public static String getStringAttribute(Map map, String key, boolean required) {
        // Absent gives null and empty gives "", unless required, in which case both fail. A
        // String, Number or Boolean is returned as its toString, so 5 gives "5"; any other type,
        // such as a struct, fails.
        Object value = getAttribute(map, key);
        if (value == null || value.toString().length() == 0) {
            if (required) {
                ExchangeExceptions.throwEmptyAttributeValueException(key);
            }
            return value == null ? null : "";
        }
        if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
            ExchangeExceptions.throwInvalidStringValueException(key);
        }
        return value.toString();
    }

    /** The value of the key, looked up without regard to case; null when absent. */
    public static Object getAttribute(Map map, String key) {
        if (map == null) {
            return null;
        }
        // An exact match comes first. Otherwise the first entry whose key matches ignoring case,
        // in the map's iteration order, is used. A key present with a null value also goes on to
        // the scan.
        Object value = map.get(key);
        if (value != null) {
            return value;
        }
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (key.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    // ---- item keys: each row of a field table is {key as pages write it, bean property}

    /** Copies the keys of a struct (event, task, message) onto the item through the property setters. */
    static void applyStruct(Object item, Map values, String[][] fields, String tagName, String attribName) {
        // Entries are applied in the map's order, so when a later key is invalid the earlier
        // setters have already run. A row whose property is null is accepted but sets nothing.
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            String[] field = field(fields, key);
            if (field == null) {
                ExchangeExceptions.throwInvalidStructKeyException(key, attribName, tagName);
            }
            if (field[1] != null) {
                setProperty(item, field[1], e.getValue(), key);
            }
        }
    }

    /**
     * The first row whose key matches ignoring case, or null when none does.
     */
    static String[] field(String[][] fields, String key) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0].equalsIgnoreCase(key)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * A cfexchangefilter on an item filter: rows are {key, property of "value", property of
     * "from", property of "to"}; MaxRows must be positive.
     */
    static void applyFilter(Object filter, String key, Map values, String[][] filters, String tagName) {
        // For {"TimeReceived", null, "fromTimeReceived", "toTimeReceived"} a "value" is ignored
        // while from and to set their properties. A Subject filter given only "from" sets nothing,
        // because its row has no third entry, and so it fails as empty.
        String[] f = field(filters, key);
        if (f == null) {
            ExchangeExceptions.throwInvalidFilterAttributeKeyException(key, tagName);
        }
        boolean set = false;
        String[] parts = {"value", "from", "to"};
        for (int i = 0; i < parts.length; i++) {
            Object v = values.get(parts[i]);
            if (v != null && v.toString().length() > 0 && f.length > i + 1 && f[i + 1] != null) {
                // MaxRows must be a whole number above zero: "0" fails as non-positive and "abc"
                // fails as an invalid value.
                if (key.equalsIgnoreCase("MaxRows") && castInt(v, key) <= 0) {
                    ExchangeExceptions.throwNonPositiveValueException(key);
                }
                setProperty(filter, f[i + 1], v, key);
                set = true;
            }
        }
        // At least one of value, from or to must have reached a property.
        if (!set) {
            ExchangeExceptions.throwEmptyAttributeValueException(key);
        }
    }

    /** Calls the one-argument setter of the property with the value cast to its parameter type. */
    static void setProperty(Object bean, String property, Object value, String key) {
        // The first public one-argument setter whose name equals "set" plus the property, ignoring
        // case, is used. A setter with another parameter type is skipped, and the search goes on
        // to later overloads. If no setter matches, the bean is left unchanged.
        java.lang.reflect.Method[] methods = bean.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            java.lang.reflect.Method m = methods[i];
            if (m.getName().equalsIgnoreCase("set" + property) && m.getParameterTypes().length == 1) {
                Class t = m.getParameterTypes()[0];
                Object arg;
                try {
                    if (t == String.class) {
                        arg = Cast._String(value);
                    } else if (t == java.util.Date.class) {
                        arg = Cast._Date(value);
                    } else if (t == Boolean.class || t == boolean.class) {
                        arg = Boolean.valueOf(Cast._boolean(value));
                    } else if (t == Integer.class || t == int.class) {
                        arg = new Integer(Cast._int(value));
                    } else if (t == Float.class || t == float.class) {
                        arg = new Float((float) Cast._double(value));
                    } else {
                        continue;
                    }
                } catch (RuntimeException e) {
                    ExchangeExceptions.throwInvalidAttributeValueException(key);
                    return;
                }
                try {
                    m.invoke(bean, new Object[] {arg});
                } catch (Exception e) {
                    ExchangeExceptions.throwInvalidAttributeValueException(key);
                }
                return;
            }
        }
    }

    /** The items as a query: columns are {column name, bean property}. */
    static QueryTable toQuery(java.util.List items, String[][] columns) {
        // A null list gives a query with the columns and no rows.
        int count = items == null ? 0 : items.size();
        String[] names = new String[columns.length];
        for (int c = 0; c < columns.length; c++) {
            names[c] = columns[c][0];
        }
        QueryTable q = new QueryTable(count, names);
        for (int i = 0; i < count; i++) {
            Object item = items.get(i);
            for (int c = 0; c < columns.length; c++) {
                Object v = null;
                java.lang.reflect.Method[] methods = item.getClass().getMethods();
                // Both "get" and "is" forms are tried, and the search stops at the first non-null
                // result. A getter that returns null or throws lets another match be tried, and no
                // value at all becomes an empty string.
                for (int m = 0; m < methods.length && v == null; m++) {
                    String n = methods[m].getName();
                    if (methods[m].getParameterTypes().length == 0
                            && (n.equalsIgnoreCase("get" + columns[c][1]) || n.equalsIgnoreCase("is" + columns[c][1]))) {
                        try {
                            v = methods[m].invoke(item, new Object[0]);
                        } catch (Exception e) {
                            v = null;
                        }
                    }
                }
                // Query rows and columns count from 1.
                q.setField(i + 1, c + 1, v == null ? "" : v);
            }
        }
        return q;
    }

    /** The files of a comma-separated Attachments value: {names, contents}, or {null, null}. */
    protected Object[][] readAttachments(Object list) {
        // Null, empty or blank gives {null, null}, and the caller attaches nothing.
        if (list == null || list.toString().trim().length() == 0) {
            return new Object[][] {null, null};
        }
        // Each comma-separated path is trimmed and resolved against the page. "a.txt, b/c.txt"
        // gives names {"a.txt", "c.txt"} and their bytes in the same order.
        String[] paths = list.toString().split(",");
        String[] names = new String[paths.length];
        Object[] contents = new Object[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File f = new File(Utils.getFileFullPath(paths[i].trim(), pageContext));
            // Read permission is checked for each file before it is opened; a path that is not an
            // existing file fails with the path in the message.
            checkFilePermission("read", f.getPath());
            if (!f.isFile()) {
                ExchangeExceptions.throwInvalidAttributeValueException("Attachments (" + f.getPath() + ")");
            }
            names[i] = f.getName();
            try {
                contents[i] = java.nio.file.Files.readAllBytes(f.toPath());
            } catch (IOException e) {
                ExchangeExceptions.throwExchangeOperationException(action, e);
            }
        }
        return new Object[][] {names, contents};
    }

    /** The uid attribute as a list; it is required. */
    protected String[] uids() {
        // Blank parts are dropped and the rest trimmed: "A, ,B" gives {"A", "B"}.
        if (uid == null || uid.trim().length() == 0) {
            throw new RequiredAttributesException(getTagPublicName(), "uid");
        }
        ArrayList ids = new ArrayList();
        String[] parts = uid.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                ids.add(parts[i].trim());
            }
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /**
     * action="getAttachments": a query of the attachments of the item uid, in the variable name.
     * With attachmentPath the files are written there (with unique names if asked) and their
     * paths listed.
     */
    protected void getAttachments(int kind) {
        // name and uid are checked first; the directory is then made ready before the server is
        // contacted, so a bad attachmentPath fails early.
        if (name == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        if (uid == null) {
            throw new RequiredAttributesException(getTagPublicName(), "uid");
        }
        File dir = null;
        if (attachmentPath != null) {
            dir = new File(Utils.getFileFullPath(attachmentPath, pageContext));
            checkFilePermission("write", dir.getPath());
            // The directory is created when missing; failing to create it is reported against
            // attachmentPath.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
            }
        }
        ArrayList attachments = null;
        byte[][] contents = null;
        try {
            ExchangeConnection con = getExchangeConnection();
            String id = uid.trim();
            // The second argument is true only when a directory was given.
            switch (kind) {
            case CALENDAR:
                attachments = con.getAppointmentAttachments(id, dir != null);
                break;
            case MAIL:
                attachments = con.getMessageAttachments(id, dir != null, folder);
                break;
            case TASK:
                attachments = con.getTaskAttachments(id, dir != null);
                break;
            default:
                attachments = con.getContactAttachments(id, dir != null);
            }
            // Contents are read inside the try because the own connection is closed in the finally
            // block below.
            if (dir != null && attachments != null) {
                contents = readContents(con, attachments);
            }
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(action, t);
        } finally {
            closeExchangeConnection();
        }

        // The query is built after the connection is closed, from the listed attachments and any
        // bytes already read.
        String[] cols = {"attachmentFilename", "attachmentFilePath", "CID", "mimeType", "isMessage", "size"};
        int count = attachments == null ? 0 : attachments.size();
        QueryTable q = new QueryTable(count, cols);
        for (int i = 0; i < count; i++) {
            ExchangeAttachment atch = (ExchangeAttachment) attachments.get(i);
            // The full file name is preferred, with the short name as fallback.
            String fileName = atch.getFileName() != null ? atch.getFileName() : atch.getShortFileName();
            String path = "";
            // A file is written only when its bytes were read and it has a name; otherwise the
            // path column stays empty.
            if (contents != null && contents[i] != null && fileName != null) {
                path = writeAttachment(dir, fileName, contents[i]);
            }
            q.setField(i + 1, 1, fileName == null ? "" : fileName);
            q.setField(i + 1, 2, path);
            q.setField(i + 1, 3, atch.getCID() == null ? "" : atch.getCID());
            q.setField(i + 1, 4, atch.getMimeType() == null ? "" : atch.getMimeType());
            q.setField(i + 1, 5, atch.isMessage() ? Boolean.TRUE : Boolean.FALSE);
            // The size is the length of the bytes read when there are any, else the size the
            // server reported.
            q.setField(i + 1, 6, new Integer(contents != null && contents[i] != null ? contents[i].length : atch.getFileSize()));
        }
        pageContext.setAttribute(name, q);
    }

    /**
     * The attachments' contents. The streams of a WebDAV listing share one HTTP connection, so
     * only the last is still open: the others are fetched again one by one.
     */
    private static byte[][] readContents(ExchangeConnection con, ArrayList attachments) throws Exception {
        byte[][] contents = new byte[attachments.size()][];
        // Streams are read from the last back to the first, so the stream that is still open is
        // read before any other is touched; one that fails as closed is left null for the second
        // pass.
        for (int i = attachments.size() - 1; i >= 0; i--) {
            InputStream in = ((ExchangeAttachment) attachments.get(i)).getFileContent();
            if (in != null) {
                try {
                    contents[i] = readAll(in);
                } catch (IOException closed) {
                    contents[i] = null;
                }
            }
        }
        for (int i = 0; i < contents.length; i++) {
            ExchangeAttachment atch = (ExchangeAttachment) attachments.get(i);
            // The second pass fetches again only entries still missing that had a stream and an
            // href, and only over a WebDAV connection.
            if (contents[i] == null && atch.getFileContent() != null && atch.getHref() != null
                    && con instanceof WebDAVConnection) {
                WebdavResource res = ((WebDAVConnection) con).getWebDAVResournce();
                // Uses the HttpClient of the connection's WebDAV resource for a plain GET of the
                // attachment's href.
                HttpClient client = res.getSessionInstance(res.getHttpURL());
                GetMethod get = new GetMethod(atch.getHref());
                try {
                    int status = client.executeMethod(get);
                    // Only a 2xx response gives bytes; any other status leaves the entry null, so
                    // that file is not written and the reported size is used.
                    if (status >= 200 && status < 300) {
                        contents[i] = get.getResponseBody();
                    }
                } finally {
                    // The HTTP connection is released whatever the outcome, so the next GET can
                    // use it.
                    get.releaseConnection();
                }
            }
        }
        return contents;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // Reads 8 KB chunks until read returns 0 or -1. The stream is always closed, and a
            // failed close is ignored since the bytes are already held.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private String writeAttachment(File dir, String fileName, byte[] content) {
        // Only the last name element is kept, so the file is created directly in dir:
        // "docs/report.pdf" becomes "report.pdf".
        String base = new File(fileName).getName();
        File f = new File(dir, base);
        if (generateUniqueFilenames) {
            int dot = base.lastIndexOf('.');
            String stem = dot > 0 ? base.substring(0, dot) : base;
            String ext = dot > 0 ? base.substring(dot) : "";
            // With unique names a number goes before the extension: if report.pdf exists,
            // report1.pdf is tried, then report2.pdf. A name like ".profile", whose only dot is
            // first, becomes ".profile1".
            for (int n = 1; f.exists(); n++) {
                f = new File(dir, stem + n + ext);
            }
        }
        OutputStream out = null;
        try {
            // Without unique names an existing file of the same name is overwritten.
            out = new FileOutputStream(f);
            out.write(content);
        } catch (IOException e) {
            ExchangeExceptions.throwExchangeOperationException(action, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // The absolute path is what the attachmentFilePath column shows.
        return f.getAbsolutePath();
    }

    /** action="deleteAttachments": removes every attachment of the item uid. */
    protected void deleteAttachments(int kind) {
        // Only uid is needed, since no result is stored; it is trimmed before the call.
        if (uid == null) {
            throw new RequiredAttributesException(getTagPublicName(), "uid");
        }
        try {
            ExchangeConnection con = getExchangeConnection();
            String id = uid.trim();
            switch (kind) {
            case CALENDAR:
                con.deleteAppointmentAttachments(id, null);
                break;
            case MAIL:
                con.deleteMessageAttachments(id, null, folder);
                break;
            case TASK:
                con.deleteTaskAttachments(id, null);
                break;
            default:
                con.deleteContactAttachments(id, null);
            }
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(action, t);
        } finally {
            // The own connection is closed even when the delete fails.
            closeExchangeConnection();
        }
    }
}
