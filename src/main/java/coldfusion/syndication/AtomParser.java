/*
 * Converts Atom feeds (0.3 and 1.0) of the syndication library's model to CFML values and back.
 * Reading turns a Feed into a metadata struct, an array of entry structs, or a query with one row
 * per entry. The shared helpers content, putPeople, links and categories give the struct and array
 * forms the same shape. Writing runs the other way: toFeed and toEntry(Map) take structs of that
 * shape, and toEntry(QueryTable, ...) takes one query row. In the query form, repeated values such
 * as links, categories and people are joined into one cell per field by RSSParser.append.
 * ColumnLookup.split separates them again, and values are matched across columns by their
 * position. The only shared state is the static date helper.
 */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.sun.syndication.feed.atom.Category;
import com.sun.syndication.feed.atom.Content;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Generator;
import com.sun.syndication.feed.atom.Link;
import com.sun.syndication.feed.atom.Person;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Atom feeds (0.3, 1.0) as CFML values: the feed as a struct, its entries as an array of structs
 * or as a query, and the enclosure links saved to files.
 */
public final class AtomParser {

    /**
     * One shared helper for every date in the class: formatW3C when reading a feed, parse when
     * building one, so dates make the round trip through the same format.
     */
    private static final FeedDateParser dates = FeedDateParser.getInstance();

    /**
     * The constructor is private because every method is static and the class is never
     * instantiated.
     */
    private AtomParser() {
    }

    // ---- reading

    public static Struct getMetadataAsStruct(Feed feed) {
        Struct s = new Struct();
        s.put("version", feed.getFeedType());
        RSSParser.put(s, "encoding", feed.getEncoding());
        // The title key is set in both branches, even when the feed has no title, because the
        // fallback builds a value struct from whatever getTitle returns.
        s.put("title", feed.getTitleEx() != null ? content(feed.getTitleEx())
                : RSSParser.valueStruct(feed.getTitle(), null));
        // The 1.0 subtitle takes precedence over the 0.3 tagline. When both are missing, no
        // subtitle key is added.
        if (feed.getSubtitle() != null) {
            s.put("subtitle", content(feed.getSubtitle()));
        } else if (feed.getTagline() != null) {
            s.put("subtitle", content(feed.getTagline()));
        }
        RSSParser.put(s, "id", feed.getId());
        // Either date may be null, and the result goes straight to formatW3C, which decides what a
        // missing date becomes.
        Date updated = feed.getUpdated() != null ? feed.getUpdated() : feed.getModified();
        RSSParser.put(s, "updated", dates.formatW3C(updated));
        // Rights are wrapped in a value struct like the title. toFeed accepts that struct (it
        // reads its "value" key) as well as a plain value.
        String rights = feed.getRights() != null ? feed.getRights() : feed.getCopyright();
        if (rights != null) {
            s.put("rights", RSSParser.valueStruct(rights, null));
        }
        RSSParser.put(s, "icon", feed.getIcon());
        RSSParser.put(s, "logo", feed.getLogo());
        RSSParser.put(s, "language", feed.getLanguage());
        RSSParser.put(s, "xmlbase", feed.getXmlBase());
        putPeople(s, "author", feed.getAuthors());
        putPeople(s, "contributor", feed.getContributors());
        // Alternate and other links go into one array, each keeping its rel. toLinks uses rel to
        // split them into the two lists again.
        Array links = links(feed.getAlternateLinks(), feed.getOtherLinks());
        // An empty array is left out, so a feed without links has no link key at all.
        if (links.size() > 0) {
            s.put("link", links);
        }
        Array categories = categories(feed.getCategories());
        if (categories.size() > 0) {
            s.put("category", categories);
        }
        Generator g = feed.getGenerator();
        if (g != null) {
            Struct gs = new Struct();
            // A generator with no text still gets a "value" key, holding an empty string, so
            // readers can rely on it.
            gs.put("value", g.getValue() == null ? "" : g.getValue());
            RSSParser.put(gs, "uri", g.getUrl());
            RSSParser.put(gs, "version", g.getVersion());
            s.put("generator", gs);
        }
        return s;
    }

    /**
     * Builds a value struct from the text and its type, then adds the Atom 0.3 mode and src.
     * toContent reads these same four keys back.
     */
    private static Struct content(Content c) {
        Struct s = RSSParser.valueStruct(c.getValue(), c.getType());
        RSSParser.put(s, "mode", c.getMode());
        RSSParser.put(s, "src", c.getSrc());
        return s;
    }

    /**
     * A null or empty list adds no key. For each person, the uri comes from the 1.0 uri, or from
     * the 0.3 url when that is null.
     */
    private static void putPeople(Struct s, String key, List people) {
        if (people == null || people.isEmpty()) {
            return;
        }
        Array a = new Array();
        for (Iterator it = people.iterator(); it.hasNext();) {
            Person p = (Person) it.next();
            Struct ps = new Struct();
            RSSParser.put(ps, "name", p.getName());
            RSSParser.put(ps, "email", p.getEmail());
            RSSParser.put(ps, "uri", p.getUri() != null ? p.getUri() : p.getUrl());
            a.add(ps);
        }
        s.put(key, a);
    }

    /**
     * Either list may be null. Alternate links come before other links in the result.
     */
    private static Array links(List alternate, List other) {
        Array a = new Array();
        List all = new ArrayList();
        if (alternate != null) {
            all.addAll(alternate);
        }
        if (other != null) {
            all.addAll(other);
        }
        for (Iterator it = all.iterator(); it.hasNext();) {
            Link l = (Link) it.next();
            Struct ls = new Struct();
            RSSParser.put(ls, "href", l.getHref());
            RSSParser.put(ls, "rel", l.getRel());
            RSSParser.put(ls, "type", l.getType());
            RSSParser.put(ls, "title", l.getTitle());
            RSSParser.put(ls, "hreflang", l.getHreflang());
            // A length of zero or less counts as not given, and no length key is written. toLinks
            // reads a present length back with Cast._double.
            if (l.getLength() > 0) {
                ls.put("length", Long.valueOf(l.getLength()));
            }
            a.add(ls);
        }
        return a;
    }

    private static Array categories(List list) {
        Array a = new Array();
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                Category c = (Category) it.next();
                Struct cs = new Struct();
                RSSParser.put(cs, "term", c.getTerm());
                RSSParser.put(cs, "scheme", c.getScheme());
                RSSParser.put(cs, "label", c.getLabel());
                a.add(cs);
            }
        }
        return a;
    }

    /**
     * Makes one struct per entry, in feed order. A null entry list gives an empty array. Only the
     * first of an entry's contents is kept; the others are dropped.
     */
    public static Array getItemsAsArray(Feed feed) {
        Array entries = new Array();
        List list = feed.getEntries();
        if (list == null) {
            return entries;
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            Entry e = (Entry) it.next();
            Struct s = new Struct();
            s.put("title", e.getTitleEx() != null ? content(e.getTitleEx()) : RSSParser.valueStruct(e.getTitle(), null));
            RSSParser.put(s, "id", e.getId());
            // Entry dates fall back the same way: updated to 0.3 modified, published to 0.3
            // issued. The result of formatW3C is stored as given.
            RSSParser.put(s, "updated", dates.formatW3C(e.getUpdated() != null ? e.getUpdated() : e.getModified()));
            RSSParser.put(s, "published", dates.formatW3C(e.getPublished() != null ? e.getPublished() : e.getIssued()));
            RSSParser.put(s, "created", dates.formatW3C(e.getCreated()));
            if (e.getRights() != null) {
                s.put("rights", RSSParser.valueStruct(e.getRights(), null));
            }
            RSSParser.put(s, "xmlbase", e.getXmlBase());
            if (e.getSummary() != null) {
                s.put("summary", content(e.getSummary()));
            }
            if (e.getContents() != null && !e.getContents().isEmpty()) {
                // Only the first Content is read, matching the single "content" key that
                // toEntry(Map) turns back into a one-element list.
                s.put("content", content((Content) e.getContents().get(0)));
            }
            putPeople(s, "author", e.getAuthors());
            putPeople(s, "contributor", e.getContributors());
            Array links = links(e.getAlternateLinks(), e.getOtherLinks());
            if (links.size() > 0) {
                s.put("link", links);
            }
            Array categories = categories(e.getCategories());
            if (categories.size() > 0) {
                s.put("category", categories);
            }
            entries.add(s);
        }
        return entries;
    }

    /**
     * A null entry list gives zero rows. The query is created with all n rows up front, so the
     * loop only fills cells. Rows are 1-based, so row r holds list element r - 1.
     */
    public static QueryTable getItemsAsQuery(Feed feed) {
        List list = feed.getEntries();
        int n = list == null ? 0 : list.size();
        QueryTable q = RSSParser.newQuery(n);
        for (int row = 1; row <= n; row++) {
            Entry e = (Entry) list.get(row - 1);
            // TITLETYPE is written only for a titleEx. A plain title leaves that cell as newQuery
            // made it.
            if (e.getTitleEx() != null) {
                RSSParser.set(q, row, "TITLE", e.getTitleEx().getValue());
                RSSParser.set(q, row, "TITLETYPE", e.getTitleEx().getType());
            } else {
                RSSParser.set(q, row, "TITLE", e.getTitle());
            }
            RSSParser.set(q, row, "ID", e.getId());
            // These use the same date fallbacks as getItemsAsArray, so the struct form and the
            // query form of an entry agree.
            RSSParser.set(q, row, "UPDATEDDATE", dates.formatW3C(e.getUpdated() != null ? e.getUpdated() : e.getModified()));
            RSSParser.set(q, row, "PUBLISHEDDATE", dates.formatW3C(e.getPublished() != null ? e.getPublished() : e.getIssued()));
            RSSParser.set(q, row, "CREATEDDATE", dates.formatW3C(e.getCreated()));
            RSSParser.set(q, row, "RIGHTS", e.getRights());
            RSSParser.set(q, row, "XMLBASE", e.getXmlBase());
            Content summary = e.getSummary();
            if (summary != null) {
                RSSParser.set(q, row, "SUMMARY", summary.getValue());
                RSSParser.set(q, row, "SUMMARYTYPE", summary.getType());
                RSSParser.set(q, row, "SUMMARYMODE", summary.getMode());
                RSSParser.set(q, row, "SUMMARYSRC", summary.getSrc());
            }
            if (e.getContents() != null && !e.getContents().isEmpty()) {
                Content c = (Content) e.getContents().get(0);
                RSSParser.set(q, row, "CONTENT", c.getValue());
                RSSParser.set(q, row, "CONTENTTYPE", c.getType());
                RSSParser.set(q, row, "CONTENTMODE", c.getMode());
                RSSParser.set(q, row, "CONTENTSRC", c.getSrc());
            }
            setPeople(q, row, "AUTHOR", e.getAuthors());
            setPeople(q, row, "CONTRIBUTOR", e.getContributors());
            // Categories are flattened into three parallel cells. Each category makes exactly one
            // append call per builder, so the i-th part of each column belongs to the i-th
            // category. toEntry(QueryTable, ...) relies on this when it splits the cells.
            StringBuilder terms = new StringBuilder();
            StringBuilder schemes = new StringBuilder();
            StringBuilder labels = new StringBuilder();
            if (e.getCategories() != null) {
                for (Iterator it = e.getCategories().iterator(); it.hasNext();) {
                    Category c = (Category) it.next();
                    RSSParser.append(terms, c.getTerm());
                    RSSParser.append(schemes, c.getScheme());
                    RSSParser.append(labels, c.getLabel());
                }
            }
            // The three cells are written even when there are no categories, as empty strings.
            RSSParser.set(q, row, "CATEGORYTERM", terms.toString());
            RSSParser.set(q, row, "CATEGORYSCHEME", schemes.toString());
            RSSParser.set(q, row, "CATEGORYLABEL", labels.toString());
            StringBuilder href = new StringBuilder();
            StringBuilder rel = new StringBuilder();
            StringBuilder type = new StringBuilder();
            StringBuilder title = new StringBuilder();
            StringBuilder lang = new StringBuilder();
            StringBuilder length = new StringBuilder();
            // Alternate links come before other links, as in the struct form, so the link order
            // matches getItemsAsArray.
            List links = new ArrayList();
            if (e.getAlternateLinks() != null) {
                links.addAll(e.getAlternateLinks());
            }
            if (e.getOtherLinks() != null) {
                links.addAll(e.getOtherLinks());
            }
            for (Iterator it = links.iterator(); it.hasNext();) {
                Link l = (Link) it.next();
                RSSParser.append(href, l.getHref());
                RSSParser.append(rel, l.getRel());
                RSSParser.append(type, l.getType());
                RSSParser.append(title, l.getTitle());
                RSSParser.append(lang, l.getHreflang());
                // A non-positive length is appended as an empty string rather than skipped. This
                // keeps LINKLENGTH at one part per link, so it stays aligned with LINKHREF.
                RSSParser.append(length, l.getLength() > 0 ? String.valueOf(l.getLength()) : "");
            }
            RSSParser.set(q, row, "LINKHREF", href.toString());
            RSSParser.set(q, row, "LINKREL", rel.toString());
            RSSParser.set(q, row, "LINKTYPE", type.toString());
            RSSParser.set(q, row, "LINKTITLE", title.toString());
            RSSParser.set(q, row, "LINKHREFLANG", lang.toString());
            RSSParser.set(q, row, "LINKLENGTH", length.toString());
        }
        return q;
    }

    /**
     * Flattens people into NAME, EMAIL and URI cells with the given prefix, one append per person
     * per cell. The cells are set even when the list is null or empty. The uri falls back to the
     * 0.3 url.
     */
    private static void setPeople(QueryTable q, int row, String prefix, List people) {
        StringBuilder names = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        StringBuilder uris = new StringBuilder();
        if (people != null) {
            for (Iterator it = people.iterator(); it.hasNext();) {
                Person p = (Person) it.next();
                RSSParser.append(names, p.getName());
                RSSParser.append(emails, p.getEmail());
                RSSParser.append(uris, p.getUri() != null ? p.getUri() : p.getUrl());
            }
        }
        RSSParser.set(q, row, prefix + "NAME", names.toString());
        RSSParser.set(q, row, prefix + "EMAIL", emails.toString());
        RSSParser.set(q, row, prefix + "URI", uris.toString());
    }

    // ---- enclosures

    /** Saves the targets of the entries' links of rel "enclosure". */
    public static void saveEnclosures(Feed feed, String dir, boolean overwrite, boolean ignoreError, String userAgent) {
        // A feed with a null entry list saves nothing.
        List entries = feed.getEntries();
        if (entries == null) {
            return;
        }
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Entry e = (Entry) it.next();
            // Only the other links are scanned. A link ends up there when its rel is neither
            // missing nor "alternate" (see toLinks), which is the case for an enclosure.
            if (e.getOtherLinks() == null) {
                continue;
            }
            for (Iterator l = e.getOtherLinks().iterator(); l.hasNext();) {
                Link link = (Link) l.next();
                if ("enclosure".equalsIgnoreCase(link.getRel())) {
                    // The rel is compared without regard to case. A length of zero or less is
                    // passed as -1.
                    RSSParser.saveEnclosure(link.getHref(), link.getLength() > 0 ? link.getLength() : -1, dir,
                            overwrite, ignoreError, userAgent);
                }
            }
        }
    }

    // ---- writing

    /** A feed from a struct shaped as getMetadataAsStruct gives one. */
    static Feed toFeed(Map s, String version) {
        // The reverse of getMetadataAsStruct. A title given as a struct becomes a Content through
        // toContent. Any other non-null value becomes the plain title.
        Feed f = new Feed(version);
        Object title = s.get("title");
        if (title instanceof Map) {
            f.setTitleEx(toContent((Map) title));
        } else if (title != null) {
            f.setTitle(RSSParser.str(title));
        }
        Object subtitle = s.get("subtitle");
        // A subtitle given as a plain value is wrapped in a Content that has only its value set.
        if (subtitle instanceof Map) {
            f.setSubtitle(toContent((Map) subtitle));
        } else if (subtitle != null) {
            Content c = new Content();
            c.setValue(RSSParser.str(subtitle));
            f.setSubtitle(c);
        }
        f.setId(RSSParser.str(s.get("id")));
        f.setUpdated(dates.parse(s.get("updated")));
        Object rights = s.get("rights");
        // Rights are accepted as the value struct that getMetadataAsStruct writes, or as a plain
        // value.
        f.setRights(rights instanceof Map ? RSSParser.str(((Map) rights).get("value")) : RSSParser.str(rights));
        f.setIcon(RSSParser.str(s.get("icon")));
        f.setLogo(RSSParser.str(s.get("logo")));
        f.setLanguage(RSSParser.str(s.get("language")));
        f.setXmlBase(RSSParser.str(s.get("xmlbase")));
        f.setAuthors(toPeople(s.get("author")));
        f.setContributors(toPeople(s.get("contributor")));
        // toLinks returns two lists: index 0 holds the alternate links and index 1 holds all the
        // others.
        List[] links = toLinks(s.get("link"));
        f.setAlternateLinks(links[0]);
        f.setOtherLinks(links[1]);
        f.setCategories(toCategories(s.get("category")));
        Object g = s.get("generator");
        if (g != null) {
            Generator gen = new Generator();
            // A generator struct is read by its "value", "uri" and "version" keys, the keys
            // getMetadataAsStruct writes. Any other value is taken as the generator text.
            if (g instanceof Map) {
                gen.setValue(RSSParser.str(((Map) g).get("value")));
                gen.setUrl(RSSParser.str(((Map) g).get("uri")));
                gen.setVersion(RSSParser.str(((Map) g).get("version")));
            } else {
                gen.setValue(RSSParser.str(g));
            }
            f.setGenerator(gen);
        }
        return f;
    }

    /**
     * The reverse of one struct from getItemsAsArray. Title, summary and content each accept
     * either a struct of the content shape or a plain value.
     */
    static Entry toEntry(Map s) {
        Entry e = new Entry();
        Object title = s.get("title");
        if (title instanceof Map) {
            e.setTitleEx(toContent((Map) title));
        } else if (title != null) {
            e.setTitle(RSSParser.str(title));
        }
        e.setId(RSSParser.str(s.get("id")));
        e.setUpdated(dates.parse(s.get("updated")));
        e.setPublished(dates.parse(s.get("published")));
        e.setCreated(dates.parse(s.get("created")));
        Object rights = s.get("rights");
        e.setRights(rights instanceof Map ? RSSParser.str(((Map) rights).get("value")) : RSSParser.str(rights));
        e.setXmlBase(RSSParser.str(s.get("xmlbase")));
        Object summary = s.get("summary");
        if (summary instanceof Map) {
            e.setSummary(toContent((Map) summary));
        } else if (summary != null) {
            Content c = new Content();
            c.setValue(RSSParser.str(summary));
            e.setSummary(c);
        }
        Object content = s.get("content");
        // The contents list is always set, with one element or none. A missing content gives an
        // entry with an empty list.
        List contents = new ArrayList();
        if (content instanceof Map) {
            contents.add(toContent((Map) content));
        } else if (content != null) {
            Content c = new Content();
            c.setValue(RSSParser.str(content));
            contents.add(c);
        }
        e.setContents(contents);
        e.setAuthors(toPeople(s.get("author")));
        e.setContributors(toPeople(s.get("contributor")));
        List[] links = toLinks(s.get("link"));
        e.setAlternateLinks(links[0]);
        e.setOtherLinks(links[1]);
        e.setCategories(toCategories(s.get("category")));
        return e;
    }

    /**
     * The mode goes through setMode, so a value outside the three Atom 0.3 modes is dropped
     * instead of copied.
     */
    private static Content toContent(Map m) {
        Content c = new Content();
        c.setValue(RSSParser.str(m.get("value")));
        c.setType(RSSParser.str(m.get("type")));
        setMode(c, RSSParser.str(m.get("mode")));
        c.setSrc(RSSParser.str(m.get("src")));
        return c;
    }

    /** Sets an Atom 0.3 content mode (xml, escaped or base64); any other value is left out. */
    private static void setMode(Content c, String mode) {
        if (mode != null) {
            // The mode is trimmed and lower-cased before the check. For example, " XML " is stored
            // as "xml", while "text" fails all three equals tests and no mode is set.
            String m = mode.trim().toLowerCase();
            if (m.equals(Content.XML) || m.equals(Content.ESCAPED) || m.equals(Content.BASE64)) {
                c.setMode(m);
            }
        }
    }

    /**
     * Accepts a list, a single struct or a bare value. A list element or value that is not a
     * struct becomes a person with only a name. A null input gives an empty list, never null.
     */
    private static List toPeople(Object o) {
        List list = new ArrayList();
        // For a value that is neither a list nor a struct, items stays null, and the else branch
        // below makes one named person.
        List items = o instanceof List ? (List) o : null;
        if (o instanceof Map) {
            items = new ArrayList();
            items.add(o);
        }
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                Object p = it.next();
                Person person = new Person();
                if (p instanceof Map) {
                    person.setName(RSSParser.str(((Map) p).get("name")));
                    person.setEmail(RSSParser.str(((Map) p).get("email")));
                    person.setUri(RSSParser.str(((Map) p).get("uri")));
                } else {
                    person.setName(RSSParser.str(p));
                }
                list.add(person);
            }
        } else if (o != null) {
            Person person = new Person();
            person.setName(RSSParser.str(o));
            list.add(person);
        }
        return list;
    }

    /** The links, the alternate ones (rel alternate or none) first, the others second. */
    private static List[] toLinks(Object o) {
        // Accepts a list of structs, one struct, or a bare value, which is taken as an href. A
        // caller's list is only read, never added to: the add calls run only on the fresh list
        // made in the non-list cases.
        List alternate = new ArrayList();
        List other = new ArrayList();
        List items = o instanceof List ? (List) o : new ArrayList();
        if (o instanceof Map) {
            items.add(o);
        } else if (o != null && !(o instanceof List)) {
            Map m = new Struct();
            m.put("href", o);
            items.add(m);
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object x = it.next();
            // Elements that are not structs are skipped here, whereas toPeople and toCategories
            // turn such elements into a name or a term.
            if (!(x instanceof Map)) {
                continue;
            }
            Map m = (Map) x;
            Link l = new Link();
            l.setHref(RSSParser.str(m.get("href")));
            l.setRel(RSSParser.str(m.get("rel")));
            l.setType(RSSParser.str(m.get("type")));
            l.setTitle(RSSParser.str(m.get("title")));
            l.setHreflang(RSSParser.str(m.get("hreflang")));
            // A length is set only when its text is not empty. The text is read as a double and
            // truncated toward zero, so "1024.9" gives 1024.
            if (m.get("length") != null && RSSParser.str(m.get("length")).length() > 0) {
                l.setLength((long) Cast._double(m.get("length")));
            }
            // A missing rel or "alternate" in any case goes to the alternate list. Any other rel,
            // for example "enclosure", goes to the other list, which is where saveEnclosures
            // looks.
            if (l.getRel() == null || "alternate".equalsIgnoreCase(l.getRel())) {
                alternate.add(l);
            } else {
                other.add(l);
            }
        }
        return new List[] { alternate, other };
    }

    /**
     * Works like toLinks, but a bare value, or a list element that is not a struct, becomes the
     * term of a category with no scheme or label.
     */
    private static List toCategories(Object o) {
        List list = new ArrayList();
        List items = o instanceof List ? (List) o : new ArrayList();
        if (o instanceof Map) {
            items.add(o);
        } else if (o != null && !(o instanceof List)) {
            Map m = new Struct();
            m.put("term", o);
            items.add(m);
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object x = it.next();
            Category c = new Category();
            if (x instanceof Map) {
                c.setTerm(RSSParser.str(((Map) x).get("term")));
                c.setScheme(RSSParser.str(((Map) x).get("scheme")));
                c.setLabel(RSSParser.str(((Map) x).get("label")));
            } else {
                c.setTerm(RSSParser.str(x));
            }
            list.add(c);
        }
        return list;
    }

    /** An entry from a row of a feed query. */
    static Entry toEntry(QueryTable q, int row, ColumnLookup column) {
        // Rebuilds one entry from a query row, the reverse of getItemsAsQuery. A TITLE of null
        // leaves the entry without a title, and TITLETYPE is then never read.
        Entry e = new Entry();
        String title = column.get(q, row, "TITLE");
        if (title != null) {
            Content t = new Content();
            t.setValue(title);
            t.setType(column.get(q, row, "TITLETYPE"));
            e.setTitleEx(t);
        }
        e.setId(column.get(q, row, "ID"));
        e.setUpdated(dates.parse(column.get(q, row, "UPDATEDDATE")));
        e.setPublished(dates.parse(column.get(q, row, "PUBLISHEDDATE")));
        e.setCreated(dates.parse(column.get(q, row, "CREATEDDATE")));
        e.setRights(column.get(q, row, "RIGHTS"));
        e.setXmlBase(column.get(q, row, "XMLBASE"));
        String summary = column.get(q, row, "SUMMARY");
        if (summary != null) {
            Content c = new Content();
            c.setValue(summary);
            c.setType(column.get(q, row, "SUMMARYTYPE"));
            // Summary and content modes go through setMode, so an unknown mode in the query is
            // dropped, as in toContent.
            setMode(c, column.get(q, row, "SUMMARYMODE"));
            c.setSrc(column.get(q, row, "SUMMARYSRC"));
            e.setSummary(c);
        }
        String content = column.get(q, row, "CONTENT");
        List contents = new ArrayList();
        if (content != null) {
            Content c = new Content();
            c.setValue(content);
            c.setType(column.get(q, row, "CONTENTTYPE"));
            setMode(c, column.get(q, row, "CONTENTMODE"));
            c.setSrc(column.get(q, row, "CONTENTSRC"));
            contents.add(c);
        }
        e.setContents(contents);
        e.setAuthors(people(q, row, column, "AUTHOR"));
        e.setContributors(people(q, row, column, "CONTRIBUTOR"));
        List categories = new ArrayList();
        // The number of categories is decided by the term parts alone. A scheme or label part that
        // is missing or empty becomes null. For example, two term parts and one scheme part give a
        // second category with a null scheme.
        String[] terms = ColumnLookup.split(column.get(q, row, "CATEGORYTERM"));
        String[] schemes = ColumnLookup.split(column.get(q, row, "CATEGORYSCHEME"));
        String[] labels = ColumnLookup.split(column.get(q, row, "CATEGORYLABEL"));
        for (int i = 0; i < terms.length; i++) {
            Category c = new Category();
            c.setTerm(terms[i]);
            c.setScheme(i < schemes.length && schemes[i].length() > 0 ? schemes[i] : null);
            c.setLabel(i < labels.length && labels[i].length() > 0 ? labels[i] : null);
            categories.add(c);
        }
        e.setCategories(categories);
        List alternate = new ArrayList();
        List other = new ArrayList();
        String[] hrefs = ColumnLookup.split(column.get(q, row, "LINKHREF"));
        String[] rels = ColumnLookup.split(column.get(q, row, "LINKREL"));
        String[] types = ColumnLookup.split(column.get(q, row, "LINKTYPE"));
        String[] titles = ColumnLookup.split(column.get(q, row, "LINKTITLE"));
        String[] langs = ColumnLookup.split(column.get(q, row, "LINKHREFLANG"));
        String[] lengths = ColumnLookup.split(column.get(q, row, "LINKLENGTH"));
        // The href parts decide how many links are made. The other columns are matched by
        // position, and an empty part means the attribute is not set.
        for (int i = 0; i < hrefs.length; i++) {
            Link l = new Link();
            l.setHref(hrefs[i]);
            l.setRel(i < rels.length && rels[i].length() > 0 ? rels[i] : null);
            l.setType(i < types.length && types[i].length() > 0 ? types[i] : null);
            l.setTitle(i < titles.length && titles[i].length() > 0 ? titles[i] : null);
            l.setHreflang(i < langs.length && langs[i].length() > 0 ? langs[i] : null);
            // Lengths are parsed and truncated as in toLinks. An empty part, such as the ""
            // getItemsAsQuery writes for an unknown length, leaves the length unset.
            if (i < lengths.length && lengths[i].length() > 0) {
                l.setLength((long) Cast._double(lengths[i]));
            }
            // Links are sorted into alternate and other lists by the same rule as toLinks, so a
            // row read back keeps its enclosures among the other links.
            if (l.getRel() == null || "alternate".equalsIgnoreCase(l.getRel())) {
                alternate.add(l);
            } else {
                other.add(l);
            }
        }
        // RSSLINK is used only when the LINK columns produced no alternate link. It then becomes
        // the entry's single alternate link, with no rel.
        String rssLink = column.get(q, row, "RSSLINK");
        if (rssLink != null && alternate.isEmpty()) {
            Link l = new Link();
            l.setHref(rssLink);
            alternate.add(l);
        }
        e.setAlternateLinks(alternate);
        e.setOtherLinks(other);
        return e;
    }

    /**
     * Unlike categories, the person count is the largest part count among the three columns. For
     * example, two names and three emails give three people, and the third has a null name. Empty
     * parts become null.
     */
    private static List people(QueryTable q, int row, ColumnLookup column, String prefix) {
        String[] names = ColumnLookup.split(column.get(q, row, prefix + "NAME"));
        String[] emails = ColumnLookup.split(column.get(q, row, prefix + "EMAIL"));
        String[] uris = ColumnLookup.split(column.get(q, row, prefix + "URI"));
        int n = Math.max(names.length, Math.max(emails.length, uris.length));
        List list = new ArrayList();
        for (int i = 0; i < n; i++) {
            Person p = new Person();
            p.setName(i < names.length && names[i].length() > 0 ? names[i] : null);
            p.setEmail(i < emails.length && emails[i].length() > 0 ? emails[i] : null);
            p.setUri(i < uris.length && uris[i].length() > 0 ? uris[i] : null);
            list.add(p);
        }
        return list;
    }
}
