package coldfusion.tagext.net;

/**
 * Resolves the links of a page against the page's own URL (cfhttp resolveurl, cfdocument and
 * cfpresentationslide src).
 */
public class ResolvePage {

    /**
     * The directory of a page URL, ending in "/": "http://h:8500/app/dir/page.cfm?x=1" gives
     * "http://h:8500/app/dir/". Null for null.
     */
    public String prepareUrl(String pageUrl) {
        if (pageUrl == null) {
            return null;
        }
        String url = stripQuery(pageUrl);
        int start = authorityEnd(url);
        int slash = url.lastIndexOf('/');
        if (slash < start) {
            return url + "/";
        }
        return url.substring(0, slash + 1);
    }

    /**
     * The scheme and authority of a URL: "http://h:8500/app/page.cfm" gives "http://h:8500".
     * A URL without an authority ("file:/dir/page.cfm") gives its scheme, "file:". Null for null.
     */
    public String baseUrl(String pageUrl) {
        if (pageUrl == null) {
            return null;
        }
        String url = stripQuery(pageUrl);
        int end = authorityEnd(url);
        return end < 0 ? url.substring(0, url.indexOf(':') + 1) : url.substring(0, end);
    }

    /**
     * The absolute URL of link: an absolute link is kept, one starting with "/" is taken from
     * contextUrl (the site and context path), any other from parentUrl (the page's directory).
     * "." and ".." segments are removed. Null when the link cannot be resolved.
     */
    public String resolveUrl(String link, String parentUrl, String contextUrl) {
        if (link == null) {
            return null;
        }
        link = link.trim();
        if (isAbsolute(link)) {
            return link;
        }
        String resolved;
        if (link.startsWith("//")) {
            String base = contextUrl != null ? contextUrl : parentUrl;
            if (base == null) {
                return null;
            }
            int colon = base.indexOf(':');
            resolved = (colon > 0 ? base.substring(0, colon + 1) : "http:") + link;
        } else if (link.startsWith("/")) {
            if (contextUrl == null) {
                return null;
            }
            String base = contextUrl.endsWith("/") ? contextUrl.substring(0, contextUrl.length() - 1) : contextUrl;
            resolved = base + link;
        } else {
            if (parentUrl == null) {
                return null;
            }
            resolved = (parentUrl.endsWith("/") ? parentUrl : parentUrl + "/") + link;
        }
        return normalize(resolved);
    }

    private static boolean isAbsolute(String link) {
        int colon = link.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = link.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return Character.isLetter(link.charAt(0));
    }

    /** Removes "." and ".." segments of the path, keeping the query and fragment as they are. */
    private static String normalize(String url) {
        int start = authorityEnd(url);
        if (start < 0) {
            start = url.indexOf(':') + 1;
        }
        int end = url.length();
        int q = url.indexOf('?', start);
        int h = url.indexOf('#', start);
        if (q >= 0) end = q;
        if (h >= 0 && h < end) end = h;
        String path = url.substring(start, end);
        if (!path.startsWith("/")) {
            return url;
        }
        java.util.LinkedList segments = new java.util.LinkedList();
        String[] parts = path.split("/", -1);
        for (int i = 1; i < parts.length; i++) {
            String seg = parts[i];
            boolean last = i == parts.length - 1;
            if (seg.equals(".")) {
                if (last) segments.add("");
            } else if (seg.equals("..")) {
                // ".." cannot go above the root
                if (!segments.isEmpty()) segments.removeLast();
                if (last) segments.add("");
            } else {
                segments.add(seg);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (java.util.Iterator it = segments.iterator(); it.hasNext();) {
            sb.append('/').append(it.next());
        }
        if (sb.length() == 0) {
            sb.append('/');
        }
        return url.substring(0, start) + sb + url.substring(end);
    }

    private static String stripQuery(String url) {
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        int end = url.length();
        if (q >= 0) end = q;
        if (h >= 0 && h < end) end = h;
        return url.substring(0, end);
    }

    /** The index just past "scheme://authority", or -1 without "//". */
    private static int authorityEnd(String url) {
        int ss = url.indexOf("//");
        if (ss < 0) {
            return -1;
        }
        int slash = url.indexOf('/', ss + 2);
        return slash < 0 ? url.length() : slash;
    }
}
