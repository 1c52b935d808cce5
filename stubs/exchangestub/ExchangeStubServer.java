// Stand-in for an Exchange server (not available from a registry): a small HTTP server on
// loopback that answers the WebDAV methods (PROPFIND, SEARCH, PROPPATCH, PUT, GET, DELETE, MOVE,
// MKCOL, X-MS-ENUMATTS) and the web service calls (FindFolder, FindItem, GetItem, GetAttachment on
// /ews/Exchange.asmx) that coldfusion.exchange sends, keeping contacts, mail, appointments and
// tasks of each mailbox in memory. Mailboxes live under /exchange/<mailbox>/ and are made with
// their folders on first use. Requests need HTTP Basic credentials; with -Dexchangestub.users=
// "user:password,..." only those are accepted, otherwise any.
//
// Start: java -cp <classes> exchangestub.ExchangeStubServer [port] [--ews-attachments]
// It listens on the loopback address (or -Dexchangestub.host) and prints "listening on <port>".
// With --ews-attachments, GET of an attachment answers 501, as an Exchange 2007 server does, so
// the client fetches attachment contents through the web service.
package exchangestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExchangeStubServer implements HttpHandler {

    static final String SUBMISSION = "##DavMailSubmissionURI##";

    final MailStore store = new MailStore();
    private final Map<String, String> users = new HashMap<String, String>();
    private final boolean ewsAttachments;
    private final EwsService ews;
    private HttpServer server;

    public ExchangeStubServer(boolean ewsAttachments) {
        this.ewsAttachments = ewsAttachments;
        this.ews = new EwsService(this);
        String u = System.getProperty("exchangestub.users", "");
        for (String pair : u.split(",")) {
            int c = pair.indexOf(':');
            if (c > 0) {
                users.put(pair.substring(0, c).trim().toLowerCase(), pair.substring(c + 1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        boolean ewsAtt = false;
        for (String a : args) {
            if (a.equals("--ews-attachments")) {
                ewsAtt = true;
            } else {
                port = Integer.parseInt(a);
            }
        }
        ExchangeStubServer s = new ExchangeStubServer(ewsAtt);
        int bound = s.start(port);
        System.out.println("listening on " + bound);
        System.out.flush();
    }

    /** Starts listening; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        String host = System.getProperty("exchangestub.host");
        InetAddress addr = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- requests

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            if (method.equals("POST") && path.toLowerCase().contains("/owa")
                    || path.toLowerCase().contains("/exchweb/")) {
                // form-based login page: no session cookie, so the client goes on with Basic
                send(ex, 200, "text/html", "<html><body>logon</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String user = authenticate(ex);
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"exchange\"");
                send(ex, 401, "text/plain", "authentication required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.toLowerCase().startsWith("/ews/")) {
                byte[] out;
                synchronized (store) {
                    out = ews.handle(ex, parseXml(new String(body, StandardCharsets.UTF_8)));
                }
                send(ex, 200, "text/xml; charset=utf-8", out);
                return;
            }
            Target t = target(ex.getRequestURI());
            if (t == null) {
                send(ex, 404, "text/plain", "no such mailbox path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (store) {
                dispatch(ex, method, t, body);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String authenticate(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int c = cred.indexOf(':');
        String user = c < 0 ? cred : cred.substring(0, c);
        String pass = c < 0 ? "" : cred.substring(c + 1);
        if (user.length() == 0) {
            return null;
        }
        // With the user list empty, any non-empty user name passes with any password, unlike
        // Exchange, which checks the credentials against its accounts and answers 401 when they
        // are wrong.
        if (!users.isEmpty()) {
            String u = user.toLowerCase();
            int slash = u.indexOf('\\');
            String expected = users.get(slash >= 0 ? u.substring(slash + 1) : u);
            if (expected == null || !expected.equals(pass)) {
                return null;
            }
        }
        return user;
    }

    /** A path under a mailbox: /<app>/<mailbox>/<item path>[/<attachment>]. */
    static class Target {
        String base;        // http://host:port/<app>/<mailbox>
        MailStore.Mailbox mailbox;
        String path;        // decoded, under the mailbox, no slashes at the ends
    }

    Target target(URI uri) {
        return target(uri.getRawPath());
    }

    /** The target of a URL or path; its base is the path of the mailbox, without host. */
    Target target(String urlOrPath) {
        String raw = urlOrPath;
        int scheme = raw.indexOf("://");
        if (scheme >= 0) {
            int slash = raw.indexOf('/', scheme + 3);
            raw = slash < 0 ? "/" : raw.substring(slash);
        }
        int q = raw.indexOf('?');
        if (q >= 0) {
            raw = raw.substring(0, q);
        }
        String[] parts = raw.split("/");
        List<String> segs = new ArrayList<String>();
        for (String p : parts) {
            if (p.length() > 0) {
                segs.add(decode(p));
            }
        }
        if (segs.size() < 2) {
            return null;
        }
        Target t = new Target();
        t.base = "/" + encode(segs.get(0)) + "/" + encode(segs.get(1));
        t.mailbox = store.mailbox(segs.get(1));
        StringBuilder b = new StringBuilder();
        for (int i = 2; i < segs.size(); i++) {
            if (b.length() > 0) {
                b.append('/');
            }
            b.append(segs.get(i));
        }
        t.path = b.toString();
        return t;
    }

    String href(Target t, String path) {
        StringBuilder b = new StringBuilder(t.base);
        if (path.length() > 0) {
            for (String s : path.split("/")) {
                b.append('/').append(encode(s));
            }
        }
        return b.toString();
    }

    private String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private void dispatch(HttpExchange ex, String method, Target t, byte[] body) throws Exception {
        t.base = origin(ex) + t.base;
        MailStore.Mailbox mb = t.mailbox;
        MailStore.Item item = mb.items.get(t.path);
        MailStore.Item owner = null;
        String attName = null;
        if (item == null && t.path.indexOf('/') > 0) {
            MailStore.Item parent = mb.items.get(t.path.substring(0, t.path.lastIndexOf('/')));
            if (parent != null && !parent.folder) {
                owner = parent;
                attName = t.path.substring(t.path.lastIndexOf('/') + 1);
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);

        if (method.equals("PROPFIND")) {
            propfind(ex, t, item, owner, attName, text);
        } else if (method.equals("SEARCH")) {
            search(ex, t, text);
        } else if (method.equals("PROPPATCH")) {
            proppatch(ex, t, item, owner, attName, text);
        } else if (method.equals("PUT")) {
            if (owner == null && item == null) {
                // a new item from its content
                item = store.create(mb, t.path);
                item.props.put(MailStore.HTTPMAIL + "textdescription", text);
                send(ex, 201, "text/plain", new byte[0]);
            } else if (owner != null || !item.folder) {
                MailStore.Item it = owner != null ? owner : mb.items.get(t.path);
                String name = owner != null ? attName : "attachment" + (it.attachments.size() + 1);
                MailStore.Attachment a = it.attachments.get(name);
                if (a == null) {
                    a = new MailStore.Attachment();
                    a.name = name;
                    a.num = it.attachments.size();
                    it.attachments.put(name, a);
                }
                a.data = body;
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && !ct.startsWith("application/x-www-form")) {
                    a.props.put(MailStore.PROPTAG + "x370e001f", ct);
                }
                send(ex, 201, "text/plain", new byte[0]);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } else if (method.equals("GET")) {
            if (owner != null && owner.attachments.containsKey(attName)) {
                if (ewsAttachments) {
                    send(ex, 501, "text/plain", "not implemented".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                MailStore.Attachment a = owner.attachments.get(attName);
                Object type = MailStore.get(a.props, MailStore.PROPTAG + "x370e001f");
                send(ex, 200, type == null ? "application/octet-stream" : type.toString(), a.data);
            } else if (item != null && !item.folder) {
                Object desc = MailStore.prop(item, MailStore.HTTPMAIL + "textdescription", null);
                send(ex, 200, "text/plain; charset=utf-8", String.valueOf(desc == null ? "" : desc).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } else if (method.equals("DELETE")) {
            if (owner != null && owner.attachments.remove(attName) != null) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (item != null && t.path.length() > 0) {
                String prefix = t.path + "/";
                mb.items.keySet().removeIf(k -> k.equalsIgnoreCase(t.path) || k.regionMatches(true, 0, prefix, 0, prefix.length()));
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } else if (method.equals("MKCOL")) {
            if (item != null) {
                send(ex, 405, "text/plain", new byte[0]);
            } else {
                store.makeFolder(mb, t.path);
                send(ex, 201, "text/plain", new byte[0]);
            }
        } else if (method.equals("MOVE") || method.equals("COPY")) {
            move(ex, t, item, method.equals("COPY"));
        } else if (method.equals("X-MS-ENUMATTS")) {
            if (item == null || item.folder) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder out = multistatusStart();
            for (MailStore.Attachment a : item.attachments.values()) {
                appendResponse(out, href(t, t.path + "/" + a.name), propsAsColumns(MailStore.attachmentProps(a)));
            }
            sendMultistatus(ex, out);
        } else if (method.equals("OPTIONS")) {
            ex.getResponseHeaders().set("DAV", "1, 2");
            ex.getResponseHeaders().set("Allow", "OPTIONS, GET, PUT, DELETE, PROPFIND, PROPPATCH, SEARCH, MOVE, COPY, MKCOL");
            send(ex, 200, "text/plain", new byte[0]);
        } else {
            send(ex, 501, "text/plain", new byte[0]);
        }
    }

    // ---- PROPFIND

    private static final String[] SPECIAL_FOLDERS = {"inbox", "Inbox", "calendar", "Calendar", "contacts", "Contacts",
        "tasks", "Tasks", "drafts", "Drafts", "deleteditems", "Deleted Items", "sentitems", "Sent Items",
        "outbox", "Outbox"};

    private void propfind(HttpExchange ex, Target t, MailStore.Item item, MailStore.Item owner, String attName, String body)
            throws Exception {
        if (item == null && owner == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        List<String> wanted = new ArrayList<String>();
        if (body.trim().length() > 0) {
            Document doc = parseXml(body);
            NodeList props = doc.getElementsByTagNameNS("DAV:", "prop");
            if (props.getLength() > 0) {
                for (Node n = props.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        wanted.add(fullName((Element) n));
                    }
                }
            }
        }
        String depth = ex.getRequestHeaders().getFirst("Depth");
        StringBuilder out = multistatusStart();
        if (owner != null) {
            MailStore.Attachment a = owner.attachments.get(attName);
            if (a == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            appendResponse(out, href(t, t.path), select(MailStore.attachmentProps(a), wanted));
        } else {
            appendResponse(out, href(t, item.path) + (item.folder ? "/" : ""), itemProps(t, item, wanted));
            if (item.folder && !"0".equals(depth)) {
                for (MailStore.Item child : t.mailbox.items.values()) {
                    if (child.path.length() > 0 && child.parent().equalsIgnoreCase(item.path) && child != item) {
                        appendResponse(out, href(t, child.path) + (child.folder ? "/" : ""), itemProps(t, child, wanted));
                    }
                }
            }
        }
        sendMultistatus(ex, out);
    }

    private Map<String, Object> itemProps(Target t, MailStore.Item item, List<String> wanted) {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        String href = href(t, item.path);
        all.put("DAV:displayname", item.path.length() == 0 ? t.mailbox.name : item.name());
        all.put("DAV:href", href);
        all.put("DAV:resourcetype", item.folder ? new Collection() : "");
        all.put("DAV:getcontenttype", item.folder ? "httpd/unix-directory" : "message/rfc822");
        all.put("DAV:getcontentlength", "0");
        all.putAll(item.props);
        all.put("DAV:isfolder", item.folder ? "1" : "0");
        all.put(MailStore.HTTPMAIL + "hasattachment", item.attachments.isEmpty() ? "0" : "1");
        if (item.path.length() == 0) {
            // the mailbox root names its special folders, as non-English servers need
            for (int i = 0; i < SPECIAL_FOLDERS.length; i += 2) {
                all.put(MailStore.HTTPMAIL + SPECIAL_FOLDERS[i], href(t, SPECIAL_FOLDERS[i + 1]));
            }
        }
        if (wanted.isEmpty()) {
            return all;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String w : wanted) {
            Object v = MailStore.get(all, w);
            if (v == null) {
                v = MailStore.prop(item, w, href);
            }
            if (v != null) {
                out.put(w, v);
            }
        }
        return out;
    }

    private Map<String, Object> select(Map<String, Object> all, List<String> wanted) {
        if (wanted.isEmpty()) {
            return all;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String w : wanted) {
            Object v = MailStore.get(all, w);
            if (v != null) {
                out.put(w, v);
            }
        }
        return out;
    }

    /** The value of DAV:resourcetype for a folder. */
    static class Collection {
    }

    // ---- SEARCH

    private void search(HttpExchange ex, final Target t, String body) throws Exception {
        Document doc = parseXml(body);
        NodeList sqls = doc.getElementsByTagNameNS("DAV:", "sql");
        if (sqls.getLength() == 0) {
            send(ex, 400, "text/plain", "no sql".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ExchangeSql q = ExchangeSql.parse(sqls.item(0).getTextContent());
        Target from = target(q.fromUrl);
        if (from == null) {
            from = t;
        } else {
            from.base = origin(ex) + from.base;
        }
        final Target scope = from;
        MailStore.Mailbox mb = scope.mailbox;
        List<ExchangeSql.Row> rows = new ArrayList<ExchangeSql.Row>();
        final Map<ExchangeSql.Row, MailStore.Item> itemOf = new HashMap<ExchangeSql.Row, MailStore.Item>();
        for (final MailStore.Item it : mb.children(scope.path, q.hierarchical)) {
            final String href = href(scope, it.path) + (it.folder ? "/" : "");
            ExchangeSql.Row r = new ExchangeSql.Row() {
                public Object get(String column) {
                    return MailStore.prop(it, column, href);
                }
            };
            if (q.where == null || q.where.test(r)) {
                rows.add(r);
                itemOf.put(r, it);
            }
        }
        q.sort(rows);
        int limit = rows.size();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the upper bound of a rows= range is used, so rows always start at the first match
        // and the answer stays 207, unlike Exchange, which also honours the lower bound and
        // answers 206 with a Content-Range header.
        if (range != null && range.startsWith("rows=")) {
            String[] b = range.substring(5).split("-");
            try {
                limit = Math.min(limit, Integer.parseInt(b[1].trim()) + 1);
            } catch (RuntimeException e) {
                // no upper bound
            }
        }
        StringBuilder out = multistatusStart();
        for (int i = 0; i < limit; i++) {
            ExchangeSql.Row r = rows.get(i);
            MailStore.Item it = itemOf.get(r);
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (ExchangeSql.Column c : q.columns) {
                Object v = r.get(c.name);
                if (v != null) {
                    values.put(c.alias != null ? "@" + c.alias : c.name, v);
                }
            }
            appendResponse(out, href(scope, it.path) + (it.folder ? "/" : ""), values);
        }
        sendMultistatus(ex, out);
    }

    // ---- PROPPATCH

    private void proppatch(HttpExchange ex, Target t, MailStore.Item item, MailStore.Item owner, String attName, String body)
            throws Exception {
        // property names such as mapi_id:0x8218 are no XML names; they are read as _0x8218
        Document doc = parseXml(body.replaceAll("(</?[A-Za-z_][\\w.-]*:)(\\d)", "$1_$2"));
        Map<String, Object> props;
        if (owner != null) {
            MailStore.Attachment a = owner.attachments.get(attName);
            if (a == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            props = a.props;
        } else {
            if (item == null) {
                if (t.path.length() == 0 || t.mailbox.items.get(parentOf(t.path)) == null) {
                    send(ex, 409, "text/plain", "no such folder".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                item = store.create(t.mailbox, t.path);
            }
            props = item.props;
        }
        List<String> names = new ArrayList<String>();
        Element root = doc.getDocumentElement();
        for (Node op = root.getFirstChild(); op != null; op = op.getNextSibling()) {
            if (!(op instanceof Element)) {
                continue;
            }
            boolean remove = "remove".equals(op.getLocalName());
            for (Node p = op.getFirstChild(); p != null; p = p.getNextSibling()) {
                if (!(p instanceof Element) || !"prop".equals(p.getLocalName())) {
                    continue;
                }
                for (Node v = p.getFirstChild(); v != null; v = v.getNextSibling()) {
                    if (!(v instanceof Element)) {
                        continue;
                    }
                    String name = fullName((Element) v);
                    names.add(name);
                    if (remove) {
                        props.keySet().removeIf(k -> k.equalsIgnoreCase(name));
                    } else {
                        props.keySet().removeIf(k -> k.equalsIgnoreCase(name));
                        props.put(name, valueOf((Element) v));
                    }
                }
            }
        }
        if (item != null) {
            store.completeItem(item);
        }
        StringBuilder out = multistatusStart();
        out.append("<a:response><a:href>").append(esc(href(t, t.path))).append("</a:href><a:propstat><a:prop>");
        for (String n : names) {
            appendProp(out, n, "");
        }
        out.append("</a:prop><a:status>HTTP/1.1 200 OK</a:status></a:propstat></a:response>");
        sendMultistatus(ex, out);
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    /** Namespace plus local name; a leading _ before a digit is dropped again. */
    static String fullName(Element e) {
        String local = e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
        if (local.length() > 1 && local.charAt(0) == '_' && Character.isDigit(local.charAt(1))) {
            local = local.substring(1);
        }
        String ns = e.getNamespaceURI();
        return (ns == null ? "" : ns) + local;
    }

    /** Text, or the list of the child elements' texts for multi-valued properties. */
    static Object valueOf(Element e) {
        List<String> values = new ArrayList<String>();
        boolean elements = false;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                elements = true;
                values.add(c.getTextContent());
            }
        }
        return elements ? values : e.getTextContent();
    }

    // ---- MOVE

    private void move(HttpExchange ex, Target t, MailStore.Item item, boolean copy) throws IOException {
        String dest = ex.getRequestHeaders().getFirst("Destination");
        if (item == null || item.folder || dest == null) {
            send(ex, item == null ? 404 : 400, "text/plain", new byte[0]);
            return;
        }
        MailStore.Mailbox mb = t.mailbox;
        if (dest.contains(SUBMISSION)) {
            deliver(item);
            mb.items.remove(item.path);
            send(ex, 201, "text/plain", new byte[0]);
            return;
        }
        Target d = target(dest);
        if (d == null || d.path.length() == 0) {
            send(ex, 409, "text/plain", new byte[0]);
            return;
        }
        MailStore.Item parent = d.mailbox.items.get(parentOf(d.path));
        if (parent == null || !parent.folder) {
            send(ex, 409, "text/plain", new byte[0]);
            return;
        }
        MailStore.Item moved = new MailStore.Item(d.path, false);
        moved.props.putAll(item.props);
        moved.attachments.putAll(item.attachments);
        if (!copy) {
            mb.items.remove(item.path);
        } else {
            moved.props.put(MailStore.DAV + "uid", store.newUid());
        }
        d.mailbox.items.put(d.path, moved);
        send(ex, 201, "text/plain", new byte[0]);
    }

    /** Sending: a copy goes to the inbox of each recipient's mailbox on this server. */
    private void deliver(MailStore.Item item) {
        StringBuilder to = new StringBuilder();
        for (String h : new String[] {"to", "cc", "bcc"}) {
            Object v = MailStore.prop(item, MailStore.MAILHEADER + h, null);
            if (v != null) {
                to.append(v).append(',');
            }
        }
        for (String addr : to.toString().split("[,;]")) {
            String a = addr.trim();
            int lt = a.indexOf('<');
            if (lt >= 0) {
                a = a.substring(lt + 1, a.indexOf('>', lt) > 0 ? a.indexOf('>', lt) : a.length());
            }
            if (a.startsWith("mailto:")) {
                a = a.substring(7);
            }
            int at = a.indexOf('@');
            // The mailbox is taken from the part of the address before @, whatever the domain,
            // unlike Exchange, which routes by the full address and hands mail for other domains
            // to its transport.
            String box = at > 0 ? a.substring(0, at) : a;
            if (box.length() == 0) {
                continue;
            }
            MailStore.Mailbox mb = store.mailbox(box);
            MailStore.Item copy = store.create(mb, "Inbox/" + store.newUid() + ".eml");
            String uid = (String) copy.props.get(MailStore.DAV + "uid");
            copy.props.putAll(item.props);
            copy.props.put(MailStore.DAV + "uid", uid);
            copy.props.put(MailStore.MAILHEADER + "message-id", uid);
            copy.props.put(MailStore.HTTPMAIL + "datereceived", MailStore.now());
            if (String.valueOf(item.props.get(MailStore.DAV + "contentclass")).indexOf("appointment") >= 0) {
                copy.props.put(MailStore.DAV + "contentclass", "urn:content-classes:calendarmessage");
            }
            copy.attachments.putAll(item.attachments);
        }
    }

    // ---- XML out

    static StringBuilder multistatusStart() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><a:multistatus xmlns:a=\"DAV:\">");
    }

    static void appendResponse(StringBuilder out, String href, Map<String, Object> props) {
        out.append("<a:response><a:href>").append(esc(href)).append("</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>");
        for (Map.Entry<String, Object> e : props.entrySet()) {
            appendProp(out, e.getKey(), e.getValue());
        }
        out.append("</a:prop></a:propstat></a:response>");
    }

    private static Map<String, Object> propsAsColumns(Map<String, Object> props) {
        return props;
    }

    /** A property element; names starting with @ are aliases, which have no namespace. */
    static void appendProp(StringBuilder out, String name, Object value) {
        String ns;
        String local;
        if (name.startsWith("@")) {
            ns = null;
            local = name.substring(1);
        } else {
            int cut = Math.max(name.lastIndexOf(':'), name.lastIndexOf('/')) + 1;
            ns = name.substring(0, cut);
            local = name.substring(cut);
        }
        if (local.length() == 0 || !(Character.isLetter(local.charAt(0)) || local.charAt(0) == '_')) {
            local = "x" + local;
        }
        local = local.replaceAll("[^\\w.-]", "_");
        out.append('<').append(ns == null ? "" : "p:").append(local);
        if (ns != null) {
            out.append(" xmlns:p=\"").append(esc(ns)).append('"');
        }
        if (value instanceof List) {
            out.append(" xmlns:x=\"xml:\">");
            for (Object v : (List) value) {
                out.append("<x:v>").append(esc(String.valueOf(v))).append("</x:v>");
            }
        } else if (value instanceof Collection) {
            out.append("><a:collection/>");
        } else {
            out.append('>').append(esc(String.valueOf(value)));
        }
        out.append("</").append(ns == null ? "" : "p:").append(local).append('>');
    }

    private static void sendMultistatus(HttpExchange ex, StringBuilder out) throws IOException {
        out.append("</a:multistatus>");
        send(ex, 207, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return segment;
        }
    }

    static Document parseXml(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(new InputSource(new StringReader(text)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
