// Stand-in for an Exchange server (not available from a registry): the in-memory mailboxes of
// the small Exchange replacement (ExchangeStubServer). Each mailbox holds folders and items
// (contacts, mail, appointments, tasks) as WebDAV properties, and the items' attachments.
package exchangestub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

class MailStore {

    static final String DAV = "DAV:";
    static final String HTTPMAIL = "urn:schemas:httpmail:";
    static final String MAILHEADER = "urn:schemas:mailheader:";
    static final String CALENDAR = "urn:schemas:calendar:";
    static final String PROPTAG = "http://schemas.microsoft.com/mapi/proptag/";

    /** The folders every new mailbox starts with. */
    static final String[] DEFAULT_FOLDERS = {"Inbox", "Calendar", "Contacts", "Tasks", "Drafts", "Sent Items",
        "Deleted Items"};

    private final Map<String, Mailbox> mailboxes = new TreeMap<String, Mailbox>(String.CASE_INSENSITIVE_ORDER);
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    static class Attachment {
        String name;
        byte[] data;
        int num;
        final Map<String, Object> props = new LinkedHashMap<String, Object>();
    }

    static class Item {
        final String path;          // under the mailbox, e.g. "Contacts/a.eml"
        final boolean folder;
        final Map<String, Object> props = new LinkedHashMap<String, Object>();
        final Map<String, Attachment> attachments = new LinkedHashMap<String, Attachment>();

        Item(String path, boolean folder) {
            this.path = path;
            this.folder = folder;
        }

        String parent() {
            int i = path.lastIndexOf('/');
            return i < 0 ? "" : path.substring(0, i);
        }

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    static class Mailbox {
        final String name;
        final TreeMap<String, Item> items = new TreeMap<String, Item>(String.CASE_INSENSITIVE_ORDER);

        Mailbox(String name) {
            this.name = name;
        }

        List<Item> children(String folder, boolean folders) {
            List<Item> out = new ArrayList<Item>();
            for (Item it : items.values()) {
                if (it.folder == folders && it.parent().equalsIgnoreCase(folder) && it.path.length() > 0) {
                    out.add(it);
                }
            }
            return out;
        }
    }

    /** The mailbox of that name, made with its default folders on first use. */
    synchronized Mailbox mailbox(String name) {
        Mailbox mb = mailboxes.get(name);
        // A name with no mailbox yet gets a new one with the default folders, so any name works in
        // this stub; an Exchange server answers a request for a mailbox it does not have with an
        // error rather than making one.
        if (mb == null) {
            mb = new Mailbox(name);
            Item root = new Item("", true);
            root.props.put(DAV + "displayname", name);
            mb.items.put("", root);
            for (String f : DEFAULT_FOLDERS) {
                makeFolder(mb, f);
            }
            mailboxes.put(name, mb);
        }
        return mb;
    }

    synchronized boolean hasMailbox(String name) {
        return mailboxes.containsKey(name);
    }

    Item makeFolder(Mailbox mb, String path) {
        Item f = new Item(path, true);
        f.props.put(DAV + "displayname", f.name());
        f.props.put(DAV + "isfolder", "1");
        f.props.put(DAV + "creationdate", now());
        mb.items.put(path, f);
        return f;
    }

    /** A new item at the path, with the properties the server itself keeps. */
    Item create(Mailbox mb, String path) {
        Item it = new Item(path, false);
        String uid = newUid();
        String date = now();
        it.props.put(DAV + "uid", uid);
        it.props.put(DAV + "isfolder", "0");
        it.props.put(DAV + "creationdate", date);
        it.props.put(HTTPMAIL + "datereceived", date);
        mb.items.put(path, it);
        return it;
    }

    /**
     * After an update: ids the search and the calendar ask for default to the item's uid, and the
     * plain-text body follows the HTML one.
     */
    void completeItem(Item it) {
        String uid = (String) it.props.get(DAV + "uid");
        String cls = String.valueOf(it.props.get(DAV + "contentclass"));
        if (cls.indexOf("message") >= 0 && !it.props.containsKey(MAILHEADER + "message-id")) {
            it.props.put(MAILHEADER + "message-id", uid);
        }
        if ((cls.indexOf("appointment") >= 0 || cls.indexOf("calendar") >= 0) && !it.props.containsKey(CALENDAR + "uid")) {
            it.props.put(CALENDAR + "uid", uid);
        }
        Object html = it.props.get(HTTPMAIL + "htmldescription");
        if (html != null) {
            // Tags are cut out by a pattern and nothing else changes, so entities such as &amp;
            // stay as written; Exchange converts the HTML body to plain text itself rather than
            // only stripping tags.
            it.props.put(HTTPMAIL + "textdescription", String.valueOf(html).replaceAll("<[^>]*>", ""));
        }
        it.props.put(DAV + "getlastmodified", now());
    }

    String newUid() {
        return Long.toHexString(counter.incrementAndGet()) + "-" + Long.toHexString(System.nanoTime() & 0xffffffL);
    }

    /**
     * A property of the item, including those the server works out: hasattachment, href and the
     * header names that mirror their httpmail twins (and back).
     */
    static Object prop(Item it, String name, String href) {
        if (name.equalsIgnoreCase(HTTPMAIL + "hasattachment")) {
            return it.attachments.isEmpty() ? "0" : "1";
        }
        if (name.equalsIgnoreCase(DAV + "href")) {
            return href;
        }
        if (name.equalsIgnoreCase(DAV + "isfolder")) {
            return it.folder ? "1" : "0";
        }
        Object v = get(it.props, name);
        if (v == null && name.startsWith(MAILHEADER)) {
            v = get(it.props, HTTPMAIL + name.substring(MAILHEADER.length()));
        } else if (v == null && name.startsWith(HTTPMAIL)) {
            v = get(it.props, MAILHEADER + name.substring(HTTPMAIL.length()));
        }
        // A folder with no stored size reports "0" here, whereas Exchange reports the folder's
        // real size.
        if (v == null && name.equalsIgnoreCase("http://schemas.microsoft.com/exchange/foldersize") && it.folder) {
            v = "0";
        }
        return v;
    }

    static Object get(Map<String, Object> props, String name) {
        Object v = props.get(name);
        if (v != null) {
            return v;
        }
        for (Iterator<Map.Entry<String, Object>> i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Object> e = i.next();
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Attachment properties, as X-MS-ENUMATTS lists them. */
    static Map<String, Object> attachmentProps(Attachment a) {
        Map<String, Object> p = new LinkedHashMap<String, Object>(a.props);
        int dot = a.name.lastIndexOf('.');
        p.put(PROPTAG + "x3703001f", dot >= 0 ? a.name.substring(dot) : "");
        p.put(PROPTAG + "x3704001f", a.name);
        p.put(PROPTAG + "x37050003", get(a.props, PROPTAG + "x37050003") != null ? get(a.props, PROPTAG + "x37050003") : "1");
        p.put(PROPTAG + "x0e200003", String.valueOf(a.data.length));
        p.put(PROPTAG + "x0e210003", String.valueOf(a.num));
        p.put(HTTPMAIL + "attachmentfilename", a.name);
        if (get(p, PROPTAG + "x370e001f") == null) {
            p.put(PROPTAG + "x370e001f", "application/octet-stream");
        }
        return p;
    }

    static String now() {
        return formatDate(new Date());
    }

    static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /** Dates as the server writes them or as the search compares them; null if it is no date. */
    static Date parseDate(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim().replace('T', ' ');
        if (t.endsWith("Z")) {
            t = t.substring(0, t.length() - 1);
        }
        int dot = t.lastIndexOf('.');
        if (dot > 10) {
            t = t.substring(0, dot);
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            f.setLenient(false);
            if (t.length() != 19) {
                return null;
            }
            return f.parse(t);
        } catch (Exception e) {
            return null;
        }
    }
}
