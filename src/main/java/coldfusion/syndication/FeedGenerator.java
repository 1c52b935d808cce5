package coldfusion.syndication;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.sun.syndication.feed.WireFeed;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.WireFeedOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes a feed for cffeed action="create": from a struct shaped as a read gives it (the
 * version, the metadata and the "item" or "entry" array), or from a query of feed columns with a
 * struct of metadata.
 */
public class FeedGenerator {

    /** The feed types a feed can be made in. */
    public static final List<String> VERSIONS = Arrays.asList(new String[] { "rss_0.90", "rss_0.91N", "rss_0.91U",
            "rss_0.92", "rss_0.93", "rss_0.94", "rss_1.0", "rss_2.0", "atom_0.3", "atom_1.0" });

    private WireFeed feed;
    private String encoding = "UTF-8";

    /** The feed from a struct; its "version" picks the type, RSS 2.0 when it has none. */
    public WireFeed createFeed(Struct s) {
        String version = version(s.get("version"), s.containsKey("entry"));
        if (version.startsWith("atom")) {
            Feed f = AtomParser.toFeed(s, version);
            List entries = new ArrayList();
            for (Iterator it = list(s.get("entry")).iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof Map) {
                    entries.add(AtomParser.toEntry((Map) o));
                }
            }
            f.setEntries(entries);
            feed = f;
        } else {
            Channel c = RSSParser.toChannel(s, version);
            List items = new ArrayList();
            for (Iterator it = list(s.get("item")).iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof Map) {
                    items.add(RSSParser.toItem((Map) o));
                }
            }
            c.setItems(items);
            feed = c;
        }
        feed.setEncoding(encoding);
        return feed;
    }

    /**
     * The feed from the rows of a query; properties holds the version and the metadata, and
     * columnMap (may be null) names the query column of each feed column.
     */
    public WireFeed createFeed(QueryTable query, Struct properties, Struct columnMap) {
        String version = version(properties.get("version"), false);
        ColumnLookup columns = new ColumnLookup(columnMap);
        int rows = query.getRowCount();
        if (version.startsWith("atom")) {
            Feed f = AtomParser.toFeed(properties, version);
            List entries = new ArrayList();
            for (int row = 1; row <= rows; row++) {
                entries.add(AtomParser.toEntry(query, row, columns));
            }
            f.setEntries(entries);
            feed = f;
        } else {
            Channel c = RSSParser.toChannel(properties, version);
            List items = new ArrayList();
            for (int row = 1; row <= rows; row++) {
                items.add(RSSParser.toItem(query, row, columns));
            }
            c.setItems(items);
            feed = c;
        }
        feed.setEncoding(encoding);
        return feed;
    }

    public WireFeed getFeed() {
        return feed;
    }

    /** The XML of the feed made last. */
    public String getFeedXML() {
        if (feed == null) {
            return null;
        }
        try {
            return new WireFeedOutput().outputString(feed);
        } catch (FeedException e) {
            throw new FeedReader.InvalidFeedException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new FeedReader.InvalidFeedException(e.getMessage());
        }
    }

    /** The feed type a version names: "rss_2.0", "RSS 2.0", "rss", "atom_1.0", "atom", ... */
    private static String version(Object v, boolean atomDefault) {
        if (v == null || v.toString().trim().length() == 0) {
            return atomDefault ? "atom_1.0" : "rss_2.0";
        }
        String s = v.toString().trim().replace(' ', '_');
        for (String known : VERSIONS) {
            if (known.equalsIgnoreCase(s)) {
                return known;
            }
        }
        if (s.equalsIgnoreCase("rss") || s.equalsIgnoreCase("rss_2")) {
            return "rss_2.0";
        }
        if (s.equalsIgnoreCase("atom") || s.equalsIgnoreCase("atom_1")) {
            return "atom_1.0";
        }
        throw new InvalidFeedVersionException(v.toString());
    }

    private static List list(Object o) {
        if (o instanceof List) {
            return (List) o;
        }
        List l = new ArrayList();
        if (o != null) {
            l.add(o);
        }
        return l;
    }

    public static class InvalidFeedVersionException extends FeedSyndicationException {
        public String version;

        public InvalidFeedVersionException(String version) {
            this.version = version;
        }
    }
}
