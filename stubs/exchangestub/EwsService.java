// Stand-in for an Exchange server (not available from a registry): the web service part of the
// small Exchange replacement. It answers the SOAP calls coldfusion.exchange.webservice sends to
// /ews/Exchange.asmx: FindFolder (by display name under a folder), FindItem (with IsEqualTo and
// Contains restrictions), GetItem (the item's file attachments) and GetAttachment (name, type and
// base64 content), over the same mailboxes as the WebDAV side.
package exchangestub;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class EwsService {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final ExchangeStubServer server;

    EwsService(ExchangeStubServer server) {
        this.server = server;
    }

    byte[] handle(HttpExchange ex, Document request) {
        String user = userOf(ex);
        MailStore.Mailbox mb = server.store.mailbox(user);
        Element body = first(request.getDocumentElement(), SOAP, "Body");
        Element op = body == null ? null : firstChild(body);
        String name = op == null ? "" : op.getLocalName();
        StringBuilder out = new StringBuilder();
        if (name.equals("FindFolder")) {
            findFolder(mb, op, out);
        } else if (name.equals("FindItem")) {
            findItem(mb, op, out);
        } else if (name.equals("GetItem")) {
            getItem(mb, op, out);
        } else if (name.equals("GetAttachment")) {
            getAttachment(mb, op, out);
        } else {
            return envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>The operation " + name
                    + " is not supported</faultstring></soap:Fault>");
        }
        return envelope(out.toString());
    }

    private static String userOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int c = cred.indexOf(':');
        String user = c < 0 ? cred : cred.substring(0, c);
        int slash = user.indexOf('\\');
        return slash >= 0 ? user.substring(slash + 1) : user;
    }

    // ---- operations

    private void findFolder(MailStore.Mailbox mb, Element op, StringBuilder out) {
        String parent = parentFolder(mb, op);
        String wanted = null;
        // Only the first IsEqualTo Constant anywhere in the request is read, and its FieldURI is
        // skipped, so the test is always against the display name; the real server evaluates the
        // whole restriction on the field it names.
        Element eq = firstDeep(op, TYPES, "IsEqualTo");
        if (eq != null) {
            Element c = firstDeep(eq, TYPES, "Constant");
            wanted = c == null ? null : c.getAttribute("Value");
        }
        List<MailStore.Item> found = new ArrayList<MailStore.Item>();
        if (parent != null) {
            for (MailStore.Item f : mb.children(parent, true)) {
                if (wanted == null || f.name().equalsIgnoreCase(wanted)) {
                    found.add(f);
                }
            }
        }
        StringBuilder folders = new StringBuilder();
        for (MailStore.Item f : found) {
            folders.append("<t:Folder><t:FolderId Id=\"").append(id(mb, f.path, null)).append("\" ChangeKey=\"")
                    .append(changeKey(f)).append("\"/><t:DisplayName>").append(ExchangeStubServer.esc(f.name()))
                    .append("</t:DisplayName></t:Folder>");
        }
        response(out, "FindFolder", "<m:RootFolder TotalItemsInView=\"" + found.size()
                + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + folders + "</t:Folders></m:RootFolder>");
    }

    private void findItem(MailStore.Mailbox mb, Element op, StringBuilder out) {
        String folder = parentFolder(mb, op);
        // Any paging view in the request is not read: every match comes back in one response with
        // IncludesLastItemInRange fixed at true, whereas the real server pages results by the view
        // it is given.
        Element restriction = first(op, MESSAGES, "Restriction");
        StringBuilder items = new StringBuilder();
        int count = 0;
        if (folder != null) {
            for (MailStore.Item it : mb.children(folder, false)) {
                if (restriction == null || matches(it, firstChild(restriction))) {
                    appendItem(items, mb, it, false);
                    count++;
                }
            }
        }
        response(out, "FindItem", "<m:RootFolder TotalItemsInView=\"" + count
                + "\" IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>");
    }

    private void getItem(MailStore.Mailbox mb, Element op, StringBuilder out) {
        Element idElm = firstDeep(op, TYPES, "ItemId");
        // The ItemShape in the request is not read: an item always carries only its id, subject,
        // attachments, received date and HasAttachments flag, while the real server returns the
        // properties the shape asks for.
        MailStore.Item it = idElm == null ? null : itemOf(mb, idElm.getAttribute("Id"));
        if (it == null) {
            error(out, "GetItem", "ErrorItemNotFound");
            return;
        }
        StringBuilder items = new StringBuilder();
        appendItem(items, mb, it, true);
        response(out, "GetItem", "<m:Items>" + items + "</m:Items>");
    }

    private void getAttachment(MailStore.Mailbox mb, Element op, StringBuilder out) {
        Element idElm = firstDeep(op, TYPES, "AttachmentId");
        String[] parts = idElm == null ? null : decodeId(idElm.getAttribute("Id"));
        MailStore.Item it = parts == null || parts.length < 3 ? null : mb.items.get(parts[1]);
        MailStore.Attachment a = it == null ? null : it.attachments.get(parts[2]);
        if (a == null) {
            error(out, "GetAttachment", "ErrorAttachmentNotFound");
            return;
        }
        Object type = MailStore.attachmentProps(a).get(MailStore.PROPTAG + "x370e001f");
        response(out, "GetAttachment", "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\""
                + idElm.getAttribute("Id") + "\"/><t:Name>" + ExchangeStubServer.esc(a.name) + "</t:Name><t:ContentType>"
                + ExchangeStubServer.esc(String.valueOf(type)) + "</t:ContentType><t:Content>"
                + Base64.getEncoder().encodeToString(a.data) + "</t:Content></t:FileAttachment></m:Attachments>");
    }

    // ---- restrictions

    private boolean matches(MailStore.Item it, Element cond) {
        if (cond == null) {
            return true;
        }
        String kind = cond.getLocalName();
        if (kind.equals("And") || kind.equals("Or")) {
            boolean and = kind.equals("And");
            for (Node n = cond.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    boolean m = matches(it, (Element) n);
                    if (and && !m) return false;
                    if (!and && m) return true;
                }
            }
            return and;
        }
        if (kind.equals("Not")) {
            return !matches(it, firstChild(cond));
        }
        Element field = firstDeep(cond, TYPES, "FieldURI");
        Element constant = firstDeep(cond, TYPES, "Constant");
        if (field == null || constant == null) {
            return false;
        }
        String value = fieldValue(it, field.getAttribute("FieldURI"));
        String wanted = constant.getAttribute("Value");
        if (value == null) {
            return false;
        }
        // The ContainmentMode and ContainmentComparison attributes of Contains are not read: this
        // is always a case-insensitive substring test, unlike the real server, which honors both.
        if (kind.equals("Contains")) {
            return value.toLowerCase(Locale.ENGLISH).contains(wanted.toLowerCase(Locale.ENGLISH));
        }
        if (kind.equals("IsEqualTo")) {
            Date a = MailStore.parseDate(value);
            Date b = MailStore.parseDate(wanted);
            if (a != null && b != null) {
                return a.equals(b);
            }
            return value.equalsIgnoreCase(wanted);
        }
        // Restriction kinds the real server supports beyond these, such as IsNotEqualTo,
        // IsGreaterThan, IsLessThan, Exists and Excludes, land here and never match.
        return false;
    }

    private static final String[][] FIELDS = {
        {"item:Subject", MailStore.HTTPMAIL + "subject"},
        {"item:DateTimeReceived", MailStore.HTTPMAIL + "datereceived"},
        {"contacts:GivenName", "urn:schemas:contacts:givenName"},
        {"contacts:MiddleName", "urn:schemas:contacts:middlename"},
        {"contacts:Surname", "urn:schemas:contacts:sn"},
        {"contacts:CompanyName", "urn:schemas:contacts:o"},
        {"calendar:Start", MailStore.CALENDAR + "dtstart"},
        {"calendar:End", MailStore.CALENDAR + "dtend"},
        {"calendar:Location", MailStore.CALENDAR + "location"},
        {"message:InternetMessageId", MailStore.MAILHEADER + "message-id"},
    };

    private static String fieldValue(MailStore.Item it, String field) {
        if (field.equals("item:HasAttachments")) {
            return it.attachments.isEmpty() ? "false" : "true";
        }
        for (String[] f : FIELDS) {
            if (f[0].equals(field)) {
                Object v = MailStore.prop(it, f[1], null);
                return v == null ? null : v.toString();
            }
        }
        return null;
    }

    // ---- output

    private void appendItem(StringBuilder out, MailStore.Mailbox mb, MailStore.Item it, boolean attachments) {
        String kind = kindOf(it);
        out.append("<t:").append(kind).append("><t:ItemId Id=\"").append(id(mb, it.path, null)).append("\" ChangeKey=\"")
                .append(changeKey(it)).append("\"/>");
        Object subject = MailStore.prop(it, MailStore.HTTPMAIL + "subject", null);
        if (subject != null) {
            out.append("<t:Subject>").append(ExchangeStubServer.esc(subject.toString())).append("</t:Subject>");
        }
        if (attachments && !it.attachments.isEmpty()) {
            out.append("<t:Attachments>");
            for (MailStore.Attachment a : it.attachments.values()) {
                out.append("<t:FileAttachment><t:AttachmentId Id=\"").append(id(mb, it.path, a.name))
                        .append("\"/><t:Name>").append(ExchangeStubServer.esc(a.name)).append("</t:Name></t:FileAttachment>");
            }
            out.append("</t:Attachments>");
        }
        Date received = MailStore.parseDate(String.valueOf(MailStore.prop(it, MailStore.HTTPMAIL + "datereceived", null)));
        if (received != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            out.append("<t:DateTimeReceived>").append(f.format(received)).append("</t:DateTimeReceived>");
        }
        out.append("<t:HasAttachments>").append(it.attachments.isEmpty() ? "false" : "true").append("</t:HasAttachments>");
        out.append("</t:").append(kind).append('>');
    }

    private static String kindOf(MailStore.Item it) {
        String cls = String.valueOf(it.props.get(MailStore.DAV + "contentclass")).toLowerCase(Locale.ENGLISH);
        String folder = it.path.toLowerCase(Locale.ENGLISH);
        if (cls.endsWith(":person") || folder.startsWith("contacts/")) return "Contact";
        if (cls.endsWith(":appointment") || folder.startsWith("calendar/")) return "CalendarItem";
        if (cls.endsWith(":task") || folder.startsWith("tasks/")) return "Task";
        return "Message";
    }

    private static void response(StringBuilder out, String op, String content) {
        out.append("<m:").append(op).append("Response xmlns:m=\"").append(MESSAGES).append("\" xmlns:t=\"").append(TYPES)
                .append("\"><m:ResponseMessages><m:").append(op).append("ResponseMessage ResponseClass=\"Success\">")
                .append("<m:ResponseCode>NoError</m:ResponseCode>").append(content).append("</m:").append(op)
                .append("ResponseMessage></m:ResponseMessages></m:").append(op).append("Response>");
    }

    private static void error(StringBuilder out, String op, String code) {
        out.append("<m:").append(op).append("Response xmlns:m=\"").append(MESSAGES).append("\" xmlns:t=\"").append(TYPES)
                .append("\"><m:ResponseMessages><m:").append(op).append("ResponseMessage ResponseClass=\"Error\">")
                .append("<m:MessageText>").append(code).append("</m:MessageText><m:ResponseCode>").append(code)
                .append("</m:ResponseCode></m:").append(op).append("ResponseMessage></m:ResponseMessages></m:").append(op)
                .append("Response>");
    }

    private static byte[] envelope(String body) {
        String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- ids and folders

    private static String id(MailStore.Mailbox mb, String path, String attachment) {
        String s = mb.name + "\n" + path + (attachment == null ? "" : "\n" + attachment);
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String[] decodeId(String id) {
        try {
            return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8).split("\n");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MailStore.Item itemOf(MailStore.Mailbox mb, String id) {
        String[] parts = decodeId(id);
        return parts == null || parts.length < 2 ? null : mb.items.get(parts[1]);
    }

    /**
     * The change key changes only when the last-modified value changes; the real server issues a
     * new change key on every change to the item.
     */
    private static String changeKey(MailStore.Item it) {
        Object m = it.props.get(MailStore.DAV + "getlastmodified");
        return Integer.toHexString(String.valueOf(m).hashCode());
    }

    /** The folder the ParentFolderIds name: a FolderId, or a distinguished name like msgfolderroot. */
    private static String parentFolder(MailStore.Mailbox mb, Element op) {
        Element ids = first(op, MESSAGES, "ParentFolderIds");
        // With no ParentFolderIds the search runs from the mailbox root; the real server rejects a
        // FindFolder or FindItem request that lacks it.
        if (ids == null) {
            return "";
        }
        Element fid = firstDeep(ids, TYPES, "FolderId");
        if (fid != null) {
            String[] parts = decodeId(fid.getAttribute("Id"));
            return parts == null || parts.length < 2 || mb.items.get(parts[1]) == null ? null : parts[1];
        }
        Element dist = firstDeep(ids, TYPES, "DistinguishedFolderId");
        String name = dist == null ? "msgfolderroot" : dist.getAttribute("Id");
        if (name.equalsIgnoreCase("msgfolderroot") || name.equalsIgnoreCase("root")) {
            return "";
        }
        String[][] known = {{"inbox", "Inbox"}, {"calendar", "Calendar"}, {"contacts", "Contacts"}, {"tasks", "Tasks"},
            {"drafts", "Drafts"}, {"sentitems", "Sent Items"}, {"deleteditems", "Deleted Items"}};
        for (String[] k : known) {
            if (k[0].equalsIgnoreCase(name)) {
                return k[1];
            }
        }
        return mb.items.containsKey(name) ? name : null;
    }

    // ---- DOM

    private static Element first(Element parent, String ns, String local) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstDeep(Element parent, String ns, String local) {
        NodeList l = parent.getElementsByTagNameNS(ns, local);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
