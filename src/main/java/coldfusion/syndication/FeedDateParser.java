package coldfusion.syndication;

import coldfusion.runtime.Cast;

import com.sun.syndication.io.impl.DateParser;

import java.util.Date;

/**
 * Dates of feeds: RFC 822 dates (RSS), W3C date-times (Atom), and the dates CFML accepts.
 */
public final class FeedDateParser {

    private static final FeedDateParser instance = new FeedDateParser();

    private FeedDateParser() {
    }

    public static FeedDateParser getInstance() {
        return instance;
    }

    /** The date a value stands for: a date, or a string in a feed or CFML date format; else null. */
    public Date parse(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        Date d = DateParser.parseDate(s);
        if (d != null) {
            return d;
        }
        try {
            return Cast._Date(s);
        } catch (RuntimeException e) {
            throw new InvalidFeedDateException(s);
        }
    }

    /** An RSS date: "Tue, 10 Jun 2003 04:00:00 GMT". */
    public String formatRFC822(Date date) {
        return date == null ? null : DateParser.formatRFC822(date);
    }

    /** An Atom date: "2003-06-10T04:00:00Z". */
    public String formatW3C(Date date) {
        return date == null ? null : DateParser.formatW3CDateTime(date);
    }

    public static class InvalidFeedDateException extends FeedSyndicationException {
        public String date;

        public InvalidFeedDateException(String date) {
            this.date = date;
        }
    }
}
