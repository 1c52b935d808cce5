/*
 * Converts between RSS channels and items and CFML values, in both directions. When a feed is
 * read, getMetadataAsStruct turns the channel into a struct, and getItemsAsArray or
 * getItemsAsQuery turn its items into an array of structs or a query with the QUERY_COLUMNS
 * columns. In the query, values that can repeat become comma lists kept in step by position. When
 * a feed is written, toChannel and the two toItem methods rebuild the channel and its items from
 * the same shapes, parsing dates through the shared FeedDateParser. saveEnclosures walks every
 * item's enclosures, and saveEnclosure either throws each failure or logs it, depending on
 * ignoreError.
 */
package coldfusion.syndication;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.sun.syndication.feed.rss.Category;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.feed.rss.Cloud;
import com.sun.syndication.feed.rss.Description;
import com.sun.syndication.feed.rss.Enclosure;
import com.sun.syndication.feed.rss.Guid;
import com.sun.syndication.feed.rss.Image;
import com.sun.syndication.feed.rss.Item;
import com.sun.syndication.feed.rss.Source;
import com.sun.syndication.feed.rss.TextInput;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * RSS feeds (0.9x, 1.0, 2.0) as CFML values: the channel as a struct, its items as an array of
 * structs or as a query, and their enclosures saved to files.
 */
public final class RSSParser {

    /** The columns of a feed query, for RSS and Atom alike. */
    public static final String[] QUERY_COLUMNS = { "AUTHOREMAIL", "AUTHORNAME", "AUTHORURI", "CATEGORYLABEL",
            "CATEGORYSCHEME", "CATEGORYTERM", "COMMENTS", "CONTENT", "CONTENTMODE", "CONTENTSRC", "CONTENTTYPE",
            "CONTRIBUTOREMAIL", "CONTRIBUTORNAME", "CONTRIBUTORURI", "CREATEDDATE", "EXPIRATIONDATE", "ID",
            "IDPERMALINK", "LINKHREF", "LINKHREFLANG", "LINKLENGTH", "LINKREL", "LINKTITLE", "LINKTYPE",
            "PUBLISHEDDATE", "RIGHTS", "RSSLINK", "SOURCE", "SOURCEURL", "SUMMARY", "SUMMARYMODE", "SUMMARYSRC",
            "SUMMARYTYPE", "TITLE", "TITLETYPE", "UPDATEDDATE", "URI", "XMLBASE" };

    /**
     * One shared parser. Dates read from a channel are always written out in RFC 822 form, while
     * dates being written may arrive as Date objects, feed-format strings or CFML date strings.
     */
    private static final FeedDateParser dates = FeedDateParser.getInstance();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RSSParser() {
    }

    // ---- helpers shared with AtomParser and FeedGenerator

    static void put(Struct s, String key, Object value) {
        // A null value leaves the key out entirely, so callers can test for a key's presence. Keys
        // that must always exist are set with s.put directly instead.
        if (value != null) {
            s.put(key, value);
        }
    }

    /**
     * The struct always has "value", as "" for null, and has "type" only when one is given. For
     * example, valueStruct(null, "html") gives {value: "", type: "html"}.
     */
    static Struct valueStruct(String value, String type) {
        Struct s = new Struct();
        s.put("value", value == null ? "" : value);
        put(s, "type", type);
        return s;
    }

    static void append(StringBuilder sb, Object value) {
        // A null still adds an empty entry, so lists built side by side stay aligned by position.
        // The values "a", null and "c" give "a,,c", which ColumnLookup.split reads back as three
        // parts with an empty middle one.
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(value == null ? "" : value.toString());
    }

    static QueryTable newQuery(int rows) {
        // A copy of the constant array is passed, so the shared column list is never handed to the
        // query itself.
        return new QueryTable(rows, (String[]) QUERY_COLUMNS.clone());
    }

    static void set(QueryTable q, int row, String column, Object value) {
        // Null is stored as "", so no cell holds null. ColumnLookup.get treats "" as absent, which
        // keeps a read and a later create consistent. The column name must be one of QUERY_COLUMNS
        // for findColumn to locate it.
        q.setField(row, q.findColumn(column), value == null ? "" : value);
    }

    // ---- reading

    public static Struct getMetadataAsStruct(Channel channel) {
        Struct s = new Struct();
        s.put("version", channel.getFeedType());
        put(s, "encoding", channel.getEncoding());
        // Title, link and description are always present, as "" when the channel lacks them. Every
        // other key appears only when the channel sets it.
        s.put("title", channel.getTitle() == null ? "" : channel.getTitle());
        s.put("link", channel.getLink() == null ? "" : channel.getLink());
        s.put("description", channel.getDescription() == null ? "" : channel.getDescription());
        put(s, "language", channel.getLanguage());
        put(s, "copyright", channel.getCopyright());
        put(s, "managingEditor", channel.getManagingEditor());
        put(s, "webMaster", channel.getWebMaster());
        put(s, "docs", channel.getDocs());
        put(s, "generator", channel.getGenerator());
        put(s, "rating", channel.getRating());
        put(s, "uri", channel.getUri());
        // formatRFC822 returns null for a null date, and put then leaves the key out.
        put(s, "pubDate", dates.formatRFC822(channel.getPubDate()));
        put(s, "lastBuildDate", dates.formatRFC822(channel.getLastBuildDate()));
        // A ttl of 0 or less is left out of the struct.
        if (channel.getTtl() > 0) {
            s.put("ttl", Integer.valueOf(channel.getTtl()));
        }
        // The category key is added only when at least one category exists.
        Array categories = categories(channel.getCategories());
        if (categories.size() > 0) {
            s.put("category", categories);
        }
        Image image = channel.getImage();
        if (image != null) {
            Struct i = new Struct();
            put(i, "title", image.getTitle());
            put(i, "url", image.getUrl());
            put(i, "link", image.getLink());
            put(i, "description", image.getDescription());
            // Width and height are added only when they are positive.
            if (image.getWidth() > 0) {
                i.put("width", Integer.valueOf(image.getWidth()));
            }
            if (image.getHeight() > 0) {
                i.put("height", Integer.valueOf(image.getHeight()));
            }
            s.put("image", i);
        }
        Cloud cloud = channel.getCloud();
        if (cloud != null) {
            Struct c = new Struct();
            put(c, "domain", cloud.getDomain());
            // The port is always put, even when it is 0, unlike the other cloud fields.
            c.put("port", Integer.valueOf(cloud.getPort()));
            put(c, "path", cloud.getPath());
            put(c, "registerProcedure", cloud.getRegisterProcedure());
            put(c, "protocol", cloud.getProtocol());
            s.put("cloud", c);
        }
        TextInput input = channel.getTextInput();
        if (input != null) {
            Struct t = new Struct();
            put(t, "title", input.getTitle());
            put(t, "description", input.getDescription());
            put(t, "name", input.getName());
            put(t, "link", input.getLink());
            s.put("textInput", t);
        }
        // Skip hours and days are copied into CFML arrays only when they are present and
        // non-empty.
        if (channel.getSkipHours() != null && !channel.getSkipHours().isEmpty()) {
            Array hours = new Array();
            hours.addAll(channel.getSkipHours());
            s.put("skipHours", hours);
        }
        if (channel.getSkipDays() != null && !channel.getSkipDays().isEmpty()) {
            Array days = new Array();
            days.addAll(channel.getSkipDays());
            s.put("skipDays", days);
        }
        return s;
    }

    /**
     * Each category becomes a struct whose value is "" for null and whose domain appears only when
     * set. A null list gives an empty array.
     */
    private static Array categories(List list) {
        Array a = new Array();
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                Category c = (Category) it.next();
                Struct cs = new Struct();
                cs.put("value", c.getValue() == null ? "" : c.getValue());
                put(cs, "domain", c.getDomain());
                a.add(cs);
            }
        }
        return a;
    }

    /**
     * Builds one struct per item, in feed order. A null item list gives an empty array.
     */
    public static Array getItemsAsArray(Channel channel) {
        Array items = new Array();
        List list = channel.getItems();
        if (list == null) {
            return items;
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            Item item = (Item) it.next();
            Struct s = new Struct();
            put(s, "title", item.getTitle());
            put(s, "link", item.getLink());
            put(s, "uri", item.getUri());
            // Description and content keep their type alongside the text, as {value, type}
            // structs.
            if (item.getDescription() != null) {
                s.put("description", valueStruct(item.getDescription().getValue(), item.getDescription().getType()));
            }
            if (item.getContent() != null) {
                s.put("content", valueStruct(item.getContent().getValue(), item.getContent().getType()));
            }
            put(s, "author", item.getAuthor());
            put(s, "comments", item.getComments());
            put(s, "pubDate", dates.formatRFC822(item.getPubDate()));
            put(s, "expirationDate", dates.formatRFC822(item.getExpirationDate()));
            Guid guid = item.getGuid();
            if (guid != null) {
                Struct g = new Struct();
                g.put("value", guid.getValue() == null ? "" : guid.getValue());
                g.put("isPermaLink", Boolean.valueOf(guid.isPermaLink()));
                s.put("guid", g);
            }
            Source source = item.getSource();
            if (source != null) {
                Struct so = new Struct();
                so.put("value", source.getValue() == null ? "" : source.getValue());
                put(so, "url", source.getUrl());
                s.put("source", so);
            }
            Array categories = categories(item.getCategories());
            if (categories.size() > 0) {
                s.put("category", categories);
            }
            List enclosures = item.getEnclosures();
            if (enclosures != null && !enclosures.isEmpty()) {
                Array a = new Array();
                for (Iterator e = enclosures.iterator(); e.hasNext();) {
                    Enclosure en = (Enclosure) e.next();
                    Struct es = new Struct();
                    put(es, "url", en.getUrl());
                    // The length is always put, even when it is 0.
                    es.put("length", Long.valueOf(en.getLength()));
                    put(es, "type", en.getType());
                    a.add(es);
                }
                s.put("enclosure", a);
            }
            items.add(s);
        }
        return items;
    }

    public static QueryTable getItemsAsQuery(Channel channel) {
        List list = channel.getItems();
        // A null item list gives a query with zero rows.
        int n = list == null ? 0 : list.size();
        QueryTable q = newQuery(n);
        // Query rows start at 1 while the item list starts at 0, hence the row - 1.
        for (int row = 1; row <= n; row++) {
            Item item = (Item) list.get(row - 1);
            set(q, row, "TITLE", item.getTitle());
            set(q, row, "RSSLINK", item.getLink());
            set(q, row, "URI", item.getUri());
            // Only one body fills CONTENT. The description wins, and content is used only when
            // there is no description.
            Description d = item.getDescription();
            if (d != null) {
                set(q, row, "CONTENT", d.getValue());
                set(q, row, "CONTENTTYPE", d.getType());
            } else if (item.getContent() != null) {
                set(q, row, "CONTENT", item.getContent().getValue());
                set(q, row, "CONTENTTYPE", item.getContent().getType());
            }
            set(q, row, "AUTHOREMAIL", item.getAuthor());
            set(q, row, "COMMENTS", item.getComments());
            set(q, row, "PUBLISHEDDATE", dates.formatRFC822(item.getPubDate()));
            set(q, row, "EXPIRATIONDATE", dates.formatRFC822(item.getExpirationDate()));
            // IDPERMALINK holds the text "true" or "false".
            if (item.getGuid() != null) {
                set(q, row, "ID", item.getGuid().getValue());
                set(q, row, "IDPERMALINK", String.valueOf(item.getGuid().isPermaLink()));
            }
            if (item.getSource() != null) {
                set(q, row, "SOURCE", item.getSource().getValue());
                set(q, row, "SOURCEURL", item.getSource().getUrl());
            }
            // Categories become two comma lists kept in step by position. The categories (news,
            // domain a) and (tech, no domain) give CATEGORYTERM "news,tech" and CATEGORYSCHEME
            // "a,".
            StringBuilder terms = new StringBuilder();
            StringBuilder schemes = new StringBuilder();
            if (item.getCategories() != null) {
                for (Iterator it = item.getCategories().iterator(); it.hasNext();) {
                    Category c = (Category) it.next();
                    append(terms, c.getValue());
                    append(schemes, c.getDomain());
                }
            }
            set(q, row, "CATEGORYTERM", terms.toString());
            set(q, row, "CATEGORYSCHEME", schemes.toString());
            // Enclosures fill four parallel lists, each with LINKREL "enclosure". Because of that
            // marker, toItem for a query row reads them back as enclosures rather than as the item
            // link.
            StringBuilder href = new StringBuilder();
            StringBuilder length = new StringBuilder();
            StringBuilder type = new StringBuilder();
            StringBuilder rel = new StringBuilder();
            if (item.getEnclosures() != null) {
                for (Iterator it = item.getEnclosures().iterator(); it.hasNext();) {
                    Enclosure e = (Enclosure) it.next();
                    append(href, e.getUrl());
                    // The length is written even when it is 0, so the positions of LINKLENGTH line
                    // up with LINKHREF.
                    append(length, Long.valueOf(e.getLength()));
                    append(type, e.getType());
                    append(rel, "enclosure");
                }
            }
            set(q, row, "LINKHREF", href.toString());
            set(q, row, "LINKLENGTH", length.toString());
            set(q, row, "LINKTYPE", type.toString());
            set(q, row, "LINKREL", rel.toString());
        }
        return q;
    }

    // ---- enclosures

    public static void saveEnclosures(Channel channel, String dir, boolean overwrite, boolean ignoreError, String userAgent) {
        // A channel with a null item list saves nothing.
        List items = channel.getItems();
        if (items == null) {
            return;
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            Item item = (Item) it.next();
            // Items whose enclosure list is null are skipped.
            if (item.getEnclosures() == null) {
                continue;
            }
            for (Iterator e = item.getEnclosures().iterator(); e.hasNext();) {
                Enclosure en = (Enclosure) e.next();
                // A length of 0 or less is passed on as -1.
                saveEnclosure(en.getUrl(), en.getLength() > 0 ? en.getLength() : -1, dir, overwrite, ignoreError, userAgent);
            }
        }
    }

    /** Saves one enclosure under the last part of its URL's path. */
    static void saveEnclosure(String url, long length, String dir, boolean overwrite, boolean ignoreError, String userAgent) {
        // Failures are collected here, so a single place decides whether to throw them or log
        // them.
        FeedSyndicationException failure = null;
        try {
            // A blank or null URL is rejected before any parsing.
            if (url == null || url.trim().length() == 0) {
                throw new FeedReader.InvalidURLEnclosureException(String.valueOf(url));
            }
            URL u;
            try {
                u = new URL(url.trim());
            } catch (MalformedURLException ex) {
                throw new FeedReader.InvalidURLEnclosureException(url);
            }
            String path = u.getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                throw new FeedReader.UnableToDetermineEnclosureFileNameException(url);
            }
            try {
                // Percent escapes are decoded, so "my%20show.mp3" is saved as "my show.mp3".
                // URLDecoder also turns '+' into a space.
                name = java.net.URLDecoder.decode(name, "UTF-8");
            } catch (Exception ex) {
                // the name stays as the URL writes it
            }
            try {
                // The FileNotFoundException catch must come before the IOException catch because
                // it is a subclass. Swapping them would report a missing file as a general save
                // failure.
                FeedReader.getUrlContents(u, dir, length, name, overwrite, ignoreError, userAgent);
            } catch (FileNotFoundException ex) {
                throw new FeedReader.EnclosureFileNotFoundException(url);
            } catch (IOException ex) {
                throw new FeedReader.UnableToSaveEnclosureException(url, ex.getMessage());
            }
        } catch (FeedSyndicationException ex) {
            // Only FeedSyndicationException is caught, so any other runtime exception propagates
            // whatever ignoreError says.
            failure = ex;
        }
        if (failure != null) {
            // With ignoreError set, the failure is logged as a warning and saveEnclosures goes on
            // to the next enclosure.
            if (!ignoreError) {
                throw failure;
            }
            CFLogs.APPLICATION_LOG.warn(failure);
        }
    }

    // ---- writing

    /** A channel from a struct shaped as getMetadataAsStruct gives one, with its items. */
    static Channel toChannel(Struct s, String version) {
        // The version string given becomes the channel's feed type.
        Channel c = new Channel(version);
        // Keys that are missing give null through str, so the matching channel fields stay unset.
        c.setTitle(str(s.get("title")));
        c.setLink(str(s.get("link")));
        c.setDescription(str(s.get("description")));
        c.setLanguage(str(s.get("language")));
        c.setCopyright(str(s.get("copyright")));
        c.setManagingEditor(str(s.get("managingEditor")));
        c.setWebMaster(str(s.get("webMaster")));
        c.setDocs(str(s.get("docs")));
        c.setGenerator(str(s.get("generator")));
        c.setRating(str(s.get("rating")));
        c.setUri(str(s.get("uri")));
        // A null or blank date leaves the field unset. A string that matches no known format
        // throws InvalidFeedDateException.
        c.setPubDate(dates.parse(s.get("pubDate")));
        c.setLastBuildDate(dates.parse(s.get("lastBuildDate")));
        // A blank ttl is skipped. Other values are read as numbers and truncated, so "60.9" gives
        // 60.
        if (s.get("ttl") != null && str(s.get("ttl")).length() > 0) {
            c.setTtl((int) coldfusion.runtime.Cast._double(s.get("ttl")));
        }
        c.setCategories(toCategories(s.get("category")));
        Object image = s.get("image");
        // Image, textInput and cloud are read only when their values are maps. Any other kind of
        // value is ignored.
        if (image instanceof java.util.Map) {
            java.util.Map m = (java.util.Map) image;
            Image i = new Image();
            i.setTitle(str(m.get("title")));
            i.setUrl(str(m.get("url")));
            i.setLink(str(m.get("link")));
            i.setDescription(str(m.get("description")));
            if (m.get("width") != null) {
                i.setWidth((int) coldfusion.runtime.Cast._double(m.get("width")));
            }
            if (m.get("height") != null) {
                i.setHeight((int) coldfusion.runtime.Cast._double(m.get("height")));
            }
            c.setImage(i);
        }
        Object input = s.get("textInput");
        if (input instanceof java.util.Map) {
            java.util.Map m = (java.util.Map) input;
            TextInput t = new TextInput();
            t.setTitle(str(m.get("title")));
            t.setDescription(str(m.get("description")));
            t.setName(str(m.get("name")));
            t.setLink(str(m.get("link")));
            c.setTextInput(t);
        }
        Object cloud = s.get("cloud");
        if (cloud instanceof java.util.Map) {
            java.util.Map m = (java.util.Map) cloud;
            Cloud cl = new Cloud();
            cl.setDomain(str(m.get("domain")));
            if (m.get("port") != null) {
                cl.setPort((int) coldfusion.runtime.Cast._double(m.get("port")));
            }
            cl.setPath(str(m.get("path")));
            cl.setRegisterProcedure(str(m.get("registerProcedure")));
            cl.setProtocol(str(m.get("protocol")));
            c.setCloud(cl);
        }
        // Each skip hour is read as a number and truncated to an int, while skip days are kept as
        // strings.
        if (s.get("skipHours") instanceof List) {
            List hours = new java.util.ArrayList();
            for (Iterator it = ((List) s.get("skipHours")).iterator(); it.hasNext();) {
                hours.add(Integer.valueOf((int) coldfusion.runtime.Cast._double(it.next())));
            }
            c.setSkipHours(hours);
        }
        if (s.get("skipDays") instanceof List) {
            List days = new java.util.ArrayList();
            for (Iterator it = ((List) s.get("skipDays")).iterator(); it.hasNext();) {
                days.add(str(it.next()));
            }
            c.setSkipDays(days);
        }
        return c;
    }

    /**
     * Builds an item from a struct shaped like one element of getItemsAsArray.
     */
    static Item toItem(java.util.Map s) {
        Item item = new Item();
        item.setTitle(str(s.get("title")));
        item.setLink(str(s.get("link")));
        item.setUri(str(s.get("uri")));
        // The description may be a {value, type} struct or plain text, and its type defaults to
        // "text/html". The "content" key is not read here.
        Object d = s.get("description");
        if (d != null) {
            Description desc = new Description();
            if (d instanceof java.util.Map) {
                desc.setValue(str(((java.util.Map) d).get("value")));
                desc.setType(str(((java.util.Map) d).get("type")));
            } else {
                desc.setValue(str(d));
            }
            if (desc.getType() == null) {
                desc.setType("text/html");
            }
            item.setDescription(desc);
        }
        item.setAuthor(str(s.get("author")));
        item.setComments(str(s.get("comments")));
        item.setPubDate(dates.parse(s.get("pubDate")));
        item.setExpirationDate(dates.parse(s.get("expirationDate")));
        Object g = s.get("guid");
        if (g != null) {
            Guid guid = new Guid();
            if (g instanceof java.util.Map) {
                guid.setValue(str(((java.util.Map) g).get("value")));
                // A missing isPermaLink counts as true.
                Object p = ((java.util.Map) g).get("isPermaLink");
                guid.setPermaLink(p == null || coldfusion.runtime.Cast._boolean(p));
            } else {
                guid.setValue(str(g));
            }
            item.setGuid(guid);
        }
        Object src = s.get("source");
        if (src != null) {
            Source source = new Source();
            if (src instanceof java.util.Map) {
                source.setValue(str(((java.util.Map) src).get("value")));
                source.setUrl(str(((java.util.Map) src).get("url")));
            } else {
                source.setValue(str(src));
            }
            item.setSource(source);
        }
        item.setCategories(toCategories(s.get("category")));
        Object enc = s.get("enclosure");
        // An enclosure may be given as a single struct or as an array. Entries in the array that
        // are not structs are dropped, and the list is always set, even when empty.
        List enclosures = new java.util.ArrayList();
        if (enc instanceof java.util.Map) {
            enclosures.add(toEnclosure((java.util.Map) enc));
        } else if (enc instanceof List) {
            for (Iterator it = ((List) enc).iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof java.util.Map) {
                    enclosures.add(toEnclosure((java.util.Map) o));
                }
            }
        }
        item.setEnclosures(enclosures);
        return item;
    }

    private static Enclosure toEnclosure(java.util.Map m) {
        Enclosure e = new Enclosure();
        e.setUrl(str(m.get("url")));
        // A blank length leaves the enclosure's length at its default.
        if (m.get("length") != null && str(m.get("length")).length() > 0) {
            e.setLength((long) coldfusion.runtime.Cast._double(m.get("length")));
        }
        e.setType(str(m.get("type")));
        return e;
    }

    /**
     * Accepts a single struct, an array mixing structs and plain values, or one non-empty plain
     * value. Anything else gives an empty list.
     */
    private static List toCategories(Object o) {
        List list = new java.util.ArrayList();
        if (o instanceof java.util.Map) {
            list.add(toCategory((java.util.Map) o));
        } else if (o instanceof List) {
            for (Iterator it = ((List) o).iterator(); it.hasNext();) {
                Object c = it.next();
                if (c instanceof java.util.Map) {
                    list.add(toCategory((java.util.Map) c));
                } else if (c != null) {
                    Category cat = new Category();
                    cat.setValue(str(c));
                    list.add(cat);
                }
            }
        } else if (o != null && str(o).length() > 0) {
            Category cat = new Category();
            cat.setValue(str(o));
            list.add(cat);
        }
        return list;
    }

    private static Category toCategory(java.util.Map m) {
        Category c = new Category();
        c.setValue(str(m.get("value")));
        c.setDomain(str(m.get("domain")));
        return c;
    }

    /** An item from a row of a feed query; column names the query column of each feed column. */
    static Item toItem(QueryTable q, int row, ColumnLookup column) {
        // Feed columns are found through the ColumnLookup, and values that are empty or absent
        // arrive as null.
        Item item = new Item();
        item.setTitle(column.get(q, row, "TITLE"));
        String link = column.get(q, row, "RSSLINK");
        item.setLink(link);
        String content = column.get(q, row, "CONTENT");
        // SUMMARY is used as the body when CONTENT is empty.
        if (content == null) {
            content = column.get(q, row, "SUMMARY");
        }
        if (content != null) {
            Description d = new Description();
            d.setValue(content);
            String type = column.get(q, row, "CONTENTTYPE");
            // CONTENTTYPE defaults to "text/html".
            d.setType(type == null ? "text/html" : type);
            item.setDescription(d);
        }
        item.setAuthor(column.get(q, row, "AUTHOREMAIL"));
        item.setComments(column.get(q, row, "COMMENTS"));
        item.setPubDate(dates.parse(column.get(q, row, "PUBLISHEDDATE")));
        item.setExpirationDate(dates.parse(column.get(q, row, "EXPIRATIONDATE")));
        String id = column.get(q, row, "ID");
        if (id != null) {
            Guid g = new Guid();
            g.setValue(id);
            String p = column.get(q, row, "IDPERMALINK");
            // An empty IDPERMALINK counts as true.
            g.setPermaLink(p == null || coldfusion.runtime.Cast._boolean(p));
            item.setGuid(g);
        }
        String source = column.get(q, row, "SOURCE");
        if (source != null) {
            Source s = new Source();
            s.setValue(source);
            s.setUrl(column.get(q, row, "SOURCEURL"));
            item.setSource(s);
        }
        List categories = new java.util.ArrayList();
        // Each term is paired with the scheme at the same position, and an empty or missing scheme
        // gives no domain. CATEGORYTERM "news,tech" with CATEGORYSCHEME "a" gives news in domain a
        // and tech with no domain.
        String[] terms = ColumnLookup.split(column.get(q, row, "CATEGORYTERM"));
        String[] schemes = ColumnLookup.split(column.get(q, row, "CATEGORYSCHEME"));
        for (int i = 0; i < terms.length; i++) {
            Category c = new Category();
            c.setValue(terms[i]);
            c.setDomain(i < schemes.length && schemes[i].length() > 0 ? schemes[i] : null);
            categories.add(c);
        }
        item.setCategories(categories);
        List enclosures = new java.util.ArrayList();
        // The four link lists are read side by side, one link per position of LINKHREF.
        String[] hrefs = ColumnLookup.split(column.get(q, row, "LINKHREF"));
        String[] lengths = ColumnLookup.split(column.get(q, row, "LINKLENGTH"));
        String[] types = ColumnLookup.split(column.get(q, row, "LINKTYPE"));
        String[] rels = ColumnLookup.split(column.get(q, row, "LINKREL"));
        for (int i = 0; i < hrefs.length; i++) {
            // A link with no rel at its position is treated as having an empty rel.
            String rel = i < rels.length ? rels[i] : "";
            if (rel.length() == 0 || rel.equalsIgnoreCase("enclosure")) {
                if (rel.length() == 0 && link == null && i == 0 && lengths.length == 0 && types.length == 0) {
                    item.setLink(hrefs[i]);
                    continue;
                }
                // Any other href whose rel is empty or "enclosure" becomes an enclosure, with its
                // length and type taken by position when present.
                Enclosure e = new Enclosure();
                e.setUrl(hrefs[i]);
                if (i < lengths.length && lengths[i].length() > 0) {
                    e.setLength((long) coldfusion.runtime.Cast._double(lengths[i]));
                }
                e.setType(i < types.length && types[i].length() > 0 ? types[i] : null);
                enclosures.add(e);
            } else if (link == null && rel.equalsIgnoreCase("alternate")) {
                item.setLink(hrefs[i]);
            }
        }
        item.setEnclosures(enclosures);
        return item;
    }

    /**
     * Null stays null and a Date is written in RFC 822 form. Any other value is converted with
     * Cast._String.
     */
    static String str(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Date) {
            return dates.formatRFC822((Date) o);
        }
        return coldfusion.runtime.Cast._String(o);
    }
}
