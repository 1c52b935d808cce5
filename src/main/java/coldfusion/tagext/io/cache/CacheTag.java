/*
 * Handles cfcache by branching on the action in doStartTag. flush, put and get act on the cache at
 * once and skip the body, while clientcache only sets browser headers. The caching actions either
 * write a stored fragment and skip the body, or buffer the body so that doEndTag can store and
 * write it. A tag without a body caches the whole page: doEndTag runs the same template again
 * through capturePage, with a request attribute set so that the nested cfcache passes through. It
 * then stores the captured output, clears the buffer, writes the output and skips the rest of the
 * page. The fields hasBody, served, passThrough and entryKey carry decisions from doStartTag to
 * doEndTag; they are reset at each start, and release also resets the attributes.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.io.IOException;
import java.security.Permission;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Tag handler for cfcache.
 * <ul>
 * <li>cache (the default), servercache, optimal: the output is kept in the application's
 * TEMPLATE cache. With a body, the body's output (a fragment, keyed by page and line, or by id)
 * is kept; without one, the whole page is. cache and optimal also let the browser cache the page
 * (Cache-Control, Expires); optimal adds Last-Modified and answers If-Modified-Since.</li>
 * <li>clientcache: only the browser caching headers.</li>
 * <li>flush: removes cached pages: those whose key matches expireURL (* is any text), the one of
 * id, or all of the application's.</li>
 * <li>put, get: store value under id, or read id into the variable name (and its metadata into the
 * variable metadata), in the OBJECT cache or region.</li>
 * </ul>
 * timespan and idletime are days, as CreateTimeSpan gives them. dependsOn names variables whose
 * values become part of the key.
 */
public class CacheTag extends GenericTag implements BodyTag, CachingConstants {

    /**
     * getPermission returns this permission for every use of the tag.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfcache");

    /** Request attribute set (per page) while cfcache runs the page to capture its output. */
    private static final String CAPTURING = "coldfusion.tagext.io.cache.CacheTag.capturing:";

    private String action = "cache";
    /**
     * -1 means the attribute was not given. store and put then pass null to timespanToSeconds, and
     * clientHeaders sends Cache-Control without a max-age.
     */
    private double timespan = -1;
    private double idletime = -1;
    private String directory;
    private String expireURL;
    private String key;
    private String name;
    private String metadata;
    private String region;
    private String dependsOn;
    private Object value;
    private boolean throwOnError = false;
    private boolean stripWhiteSpace = false;
    private boolean useQueryString = false;
    private boolean useCache = true;
    private boolean endTag = true;

    // per use
    private boolean hasBody;
    /**
     * True once output came from the cache or a 304 was set, so doEndTag stores nothing.
     */
    private boolean served;
    /**
     * True when the body runs as ordinary page content and doEndTag has nothing more to do.
     */
    private boolean passThrough;
    /**
     * Computed once in doStartTag and reused by store, so a fragment is stored under the key it
     * was looked up with, even if the body changes a dependsOn variable.
     */
    private String entryKey;

    protected Permission getPermission() {
        return tp;
    }

    // ---- attributes

    public void setAction(String action) {
        // A null action falls back to "cache". Trimming and lower-casing let "Flush " match
        // "flush".
        this.action = action == null ? "cache" : action.trim().toLowerCase();
    }

    public void setTimespan(double days) {
        this.timespan = days;
    }

    public void setIdletime(double days) {
        this.idletime = days;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setExpireURL(String expireURL) {
        this.expireURL = expireURL;
    }

    public void setId(String id) {
        // The id is kept in both the superclass and key, and key drives every cache key below.
        super.setId(id);
        this.key = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * cacheName is another way to set region; whichever setter runs last wins.
     */
    public void setCacheName(String region) {
        this.region = region;
    }

    public void setDependsOn(String dependsOn) {
        this.dependsOn = dependsOn;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setThrowOnError(boolean throwOnError) {
        this.throwOnError = throwOnError;
    }

    public void setStripWhiteSpace(boolean stripWhiteSpace) {
        this.stripWhiteSpace = stripWhiteSpace;
    }

    public void setUseQueryString(boolean useQueryString) {
        this.useQueryString = useQueryString;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Set by the compiled page: whether this use of the tag has a body between start and end tag. */
    public void hasEndTag(boolean endTag) {
        // When false, doStartTag skips the fragment lookup and always buffers.
        this.endTag = endTag;
    }

    public void setBodyContent(BodyContent b) {
        super.setBodyContent(b);
        // JSP containers call this only after EVAL_BODY_BUFFERED for a tag with a body, so hasBody
        // tells doEndTag whether a fragment was captured.
        hasBody = b != null;
    }

    public void release() {
        action = "cache";
        timespan = -1;
        idletime = -1;
        directory = null;
        expireURL = null;
        key = null;
        name = null;
        metadata = null;
        region = null;
        dependsOn = null;
        value = null;
        throwOnError = false;
        stripWhiteSpace = false;
        useQueryString = false;
        useCache = true;
        endTag = true;
        // Per-use state is cleared too, so a pooled handler starts clean.
        resetUse();
        super.release();
    }

    private void resetUse() {
        hasBody = false;
        served = false;
        passThrough = false;
        entryKey = null;
        // Dropping the old buffer keeps doEndTag from reading a previous use's body.
        bodyContent = null;
    }

    // ---- the tag

    public int doStartTag() throws JspException {
        onTagStart();
        // Cleared on every start because a handler can be reused without release in between.
        resetUse();
        String a = action;
        if (a.equals("flush")) {
            flush();
            return SKIP_BODY;
        }
        if (a.equals("put")) {
            put();
            return SKIP_BODY;
        }
        if (a.equals("get")) {
            get();
            return SKIP_BODY;
        }
        if (a.equals("clientcache")) {
            clientHeaders();
            passThrough = true;
            return EVAL_BODY_INCLUDE;
        }
        // An unknown action throws before any header is sent.
        if (!a.equals(STR_CACHE.toLowerCase()) && !a.equals("servercache") && !a.equals("optimal")) {
            throw new CacheExceptions.InvalidCacheActionException(action);
        }
        // This attribute exists only while capturePage is running this template again. The inner
        // tag lets the page run plainly, which stops the capture from recursing.
        if (request.getAttribute(CAPTURING + currentTemplate()) != null) {
            // this page is being run by the cfcache above it to capture its output
            passThrough = true;
            return EVAL_BODY_INCLUDE;
        }
        // servercache sends no browser headers.
        if (!a.equals("servercache")) {
            clientHeaders();
        }
        // optimal answers 304 before running the body, and doEndTag then sees served.
        if (a.equals("optimal") && notModified()) {
            served = true;
            return SKIP_BODY;
        }
        // a fragment kept for this tag is served without running the body; a tag without a body
        // serves its whole page at the end
        entryKey = fragmentKey();
        // useCache false only skips this read. doEndTag still stores the fresh output.
        if (useCache && endTag) {
            Object cached = lookup(entryKey);
            if (cached != null) {
                write(out, cached.toString());
                served = true;
                return SKIP_BODY;
            }
        }
        // Buffering lets doEndTag both store the body's output and write it.
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        // The body is evaluated once.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        try {
            if (passThrough) {
                return EVAL_PAGE;
            }
            String a = action;
            if (a.equals("flush") || a.equals("put") || a.equals("get")) {
                return EVAL_PAGE;
            }
            if (served) {
                // The rest of the page is skipped only for optimal without a body after a 304. A
                // served fragment lets the page continue.
                return a.equals("optimal") && !hasBody && response.getStatus() == 304 ? SKIP_PAGE : EVAL_PAGE;
            }
            if (hasBody) {
                // The same text, stripped when asked, is both stored and written, so the first
                // response matches later cached ones.
                String content = bodyContent.getString();
                if (stripWhiteSpace) {
                    content = strip(content);
                }
                store(entryKey, content);
                write(bodyContent.getEnclosingWriter(), content);
                return EVAL_PAGE;
            }
            // no body: the whole page is cached
            String pageKey = pageKey();
            // The page key is built from the request URI, not from the template path and line, so
            // one entry serves every request to that URI.
            Object cached = useCache ? lookup(pageKey) : null;
            String content;
            if (cached != null) {
                content = cached.toString();
            } else {
                content = capturePage();
                if (stripWhiteSpace) {
                    content = strip(content);
                }
                store(pageKey, content);
            }
            try {
                // Clearing drops what the page wrote before the tag, so the response holds only
                // the cached page. If the buffer was already flushed, the IOException is ignored
                // and that text stays sent.
                out.clearBuffer();
            } catch (IOException e) {
                // output already sent stays sent
            }
            write(out, content);
            // The content already holds the whole page's output, so the page must not run on.
            return SKIP_PAGE;
        } finally {
            onTagEnd();
        }
    }

    // ---- keys

    private String currentTemplate() {
        // The running page's path is used where the context exposes it, otherwise fContext's. This
        // path feeds the keys, the capture flag and Last-Modified.
        Object page = pageContext instanceof NeoPageContext ? ((NeoPageContext) pageContext).getPage() : null;
        String path = page instanceof CfJspPage ? ((CfJspPage) page).getPagePath() : null;
        return path != null ? path : fContext.getPagePath();
    }

    private String fragmentKey() {
        if (key != null && key.length() > 0) {
            return key + dependencies();
        }
        return STR_PAGEID + currentTemplate() + STR_LINE + lineNo + dependencies();
    }

    private String pageKey() {
        if (key != null && key.length() > 0) {
            return key + dependencies();
        }
        StringBuilder sb = new StringBuilder(STR_PAGEID);
        sb.append(request.getRequestURI());
        // With useQueryString, "/a.cfm?x=1" and "/a.cfm?x=2" become separate entries; without it
        // they share one.
        if (useQueryString && request.getQueryString() != null) {
            sb.append('?').append(request.getQueryString());
        }
        return sb.append(dependencies()).toString();
    }

    /** The values of the dependsOn variables, as a key suffix. */
    private String dependencies() {
        if (dependsOn == null || dependsOn.trim().length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] names = dependsOn.split(",");
        for (int i = 0; i < names.length; i++) {
            String n = names[i].trim();
            if (n.length() == 0) {
                continue;
            }
            // findAttribute searches the page's scopes. A missing variable adds an empty value
            // rather than failing.
            Object v = pageContext.findAttribute(n);
            String s;
            try {
                s = v == null ? "" : Cast._String(v);
            } catch (RuntimeException e) {
                // A value that cannot be cast to a string uses the hash of objectToString, so
                // complex values still vary the key.
                s = String.valueOf(CacheTagHelper.objectToString(v).hashCode());
            }
            // Example: dependsOn "a,b" with a = 1 and b missing gives CACHE_KEY_DELIM + "a=1" +
            // CACHE_KEY_DELIM + "b=".
            sb.append(CACHE_KEY_DELIM).append(n).append('=').append(s);
        }
        return sb.toString();
    }

    // ---- the cache

    private CacheTO templateTO(String id) {
        // Fragments and pages go to the TEMPLATE type in the tag's region, with the tag's
        // directory.
        CacheTO to = CacheTagHelper.newCacheTO(id, region, STR_TEMPLATE);
        to.directory = directory;
        return to;
    }

    private Object lookup(String id) {
        CacheTO to = templateTO(id);
        return GenericCacheFactory.getCache().get(to, throwOnError);
    }

    private void store(String id, String content) {
        CacheTO to = templateTO(id);
        to.value = content;
        // Negative days, meaning not given, become null before conversion.
        to.timetoLive = CacheTagHelper.timespanToSeconds(timespan < 0 ? null : Double.valueOf(timespan));
        to.timetoidle = CacheTagHelper.timespanToSeconds(idletime < 0 ? null : Double.valueOf(idletime));
        GenericCacheFactory.getCache().put(to, throwOnError);
        // The metadata is read quietly after the put, so reading it counts as neither a hit nor a
        // miss.
        if (metadata != null && metadata.length() > 0) {
            CacheTO m = templateTO(id);
            m.getQuiet = true;
            pageContext.setAttribute(metadata, GenericCacheFactory.getCache().getMetadata(m));
        }
    }

    /** Runs this page again with its output going to a buffer, and returns the output. */
    private String capturePage() throws JspException {
        NeoPageContext npc = (NeoPageContext) pageContext;
        String path = currentTemplate();
        String flag = CAPTURING + path;
        CfJspPage target = null;
        // Both the flag and the pushed body are undone in finally, so a failing page does not
        // leave later cfcache tags passing through or output redirected.
        request.setAttribute(flag, Boolean.TRUE);
        BodyContent body = pageContext.pushBody();
        try {
            // A new instance of the same template shares the page's variable scope and function
            // local scope, so the second run sees the same variables.
            target = TemplateClassLoader.newInstance(application, path, npc.getVariableScope(),
                    npc.getActiveFunctionLocalScope());
            target.initialize(npc, this);
            target.invoke(fContext);
            return body.getString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (JspException e) {
            throw e;
        } catch (Throwable t) {
            throw new coldfusion.util.RuntimeWrapper(t);
        } finally {
            pageContext.popBody();
            request.removeAttribute(flag);
            if (target != null) {
                target.release();
            }
        }
    }

    private void flush() {
        GenericCache cache = GenericCacheFactory.getCache();
        CacheTO to = templateTO(null);
        // expireURL takes precedence as a pattern, then the id as an exact key. With neither, a
        // null id with exact false removes all of the region's template entries.
        if (expireURL != null && expireURL.trim().length() > 0) {
            to.id = expireURL.trim();
            to.exact = false;
        } else if (key != null && key.length() > 0) {
            to.id = key;
            to.exact = true;
        } else {
            to.exact = false;
        }
        cache.remove(to);
    }

    private void put() {
        if (key == null || key.length() == 0) {
            // put needs an id. Without one it raises a not-found error with an empty id.
            throw new CacheExceptions.CacheIdNotFoundException("", region == null ? STR_OBJECT : region);
        }
        CacheTO to = CacheTagHelper.newCacheTO(key, region, STR_OBJECT);
        to.value = value;
        to.timetoLive = CacheTagHelper.timespanToSeconds(timespan < 0 ? null : Double.valueOf(timespan));
        to.timetoidle = CacheTagHelper.timespanToSeconds(idletime < 0 ? null : Double.valueOf(idletime));
        to.directory = directory;
        GenericCacheFactory.getCache().put(to, throwOnError);
    }

    private void get() {
        GenericCache cache = GenericCacheFactory.getCache();
        Object v = cache.get(CacheTagHelper.newCacheTO(key, region, STR_OBJECT), throwOnError);
        if (v == null && throwOnError) {
            throw new CacheExceptions.CacheIdNotFoundException(key, region == null ? STR_OBJECT : region);
        }
        // name and metadata are set only when a value was found; otherwise the variables are left
        // as they were.
        if (name != null && name.length() > 0 && v != null) {
            pageContext.setAttribute(name, v);
        }
        if (metadata != null && metadata.length() > 0 && v != null) {
            CacheTO m = CacheTagHelper.newCacheTO(key, region, STR_OBJECT);
            // A quiet read, so fetching the metadata does not count as another access.
            m.getQuiet = true;
            Map md = cache.getMetadata(m);
            pageContext.setAttribute(metadata, md);
        }
    }

    // ---- browser caching

    private void clientHeaders() {
        // Days become seconds, so a timespan of 0.5 gives 43200. Expires is set to now plus that
        // many milliseconds.
        long seconds = timespan > 0 ? Math.round(timespan * 86400.0) : 0;
        if (seconds > 0) {
            response.setHeader(CACHE_CONTROL, PUBLIC_MAX_AGE + seconds);
            response.setDateHeader(EXPIRES, System.currentTimeMillis() + seconds * 1000L);
        } else {
            response.setHeader(CACHE_CONTROL, PUBLIC);
        }
        if (action.equals("optimal")) {
            response.setDateHeader(LAST_MODIFIED, pageModified());
        }
    }

    private long pageModified() {
        long t = TemplateClassLoader.getLastModifiedTime(currentTemplate());
        // HTTP dates carry whole seconds, so milliseconds are cut off, for example 1234567 becomes
        // 1234000. Without this, the comparison with If-Modified-Since would fail on a page that
        // has not changed.
        return (t / 1000L) * 1000L;
    }

    /** Answers 304 when the browser's copy is as new as the page. */
    private boolean notModified() {
        long since;
        try {
            // getDateHeader gives -1 when the header is absent and throws when it is not a date.
            // Both cases lead to a normal response.
            since = request.getDateHeader("If-Modified-Since");
        } catch (IllegalArgumentException e) {
            return false;
        }
        long modified = pageModified();
        // Both times must be known. A page modified at or before the browser's date gets a 304.
        if (since > 0 && modified > 0 && modified <= since) {
            response.setStatus(304);
            return true;
        }
        return false;
    }

    // ---- output

    private static void write(JspWriter w, String s) throws JspException {
        try {
            w.write(s);
        } catch (IOException e) {
            // Write failures are reported as a JspException wrapping the IOException.
            throw new JspException(e);
        }
    }

    /** Runs of white space shrink to one character, a line break when the run held one. */
    static String strip(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // Example: "a \n\t b" becomes "a\nb" and "a   b" becomes "a b". Leading and trailing
            // runs stay as one character.
            if (Character.isWhitespace(c)) {
                boolean newline = false;
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    newline |= s.charAt(i) == '\n';
                    i++;
                }
                sb.append(newline ? '\n' : ' ');
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
