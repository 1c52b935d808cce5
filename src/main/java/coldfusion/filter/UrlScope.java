package coldfusion.filter;

import coldfusion.runtime.FlatScope;
import coldfusion.runtime.RuntimeServiceImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

/**
 * The URL scope: the parameters of the request's query string. A name given more than once gets
 * its values joined with commas. The query string is kept, so that SetEncoding can decode it
 * again in another character set.
 */
public class UrlScope extends FlatScope {

    private String queryString;
    private String encoding;
    private String requestEncoding;

    public UrlScope() {
        super();
    }

    /**
     * Fills the scope from the request's query string.
     */
    public void fillUrl(HttpServletRequest request) {
        queryString = request.getQueryString();
        requestEncoding = request.getCharacterEncoding();
        parse();
    }

    /**
     * Decodes the query string again in charset.
     */
    public void setEncoding(String charset) {
        if (charset != null && !Charset.isSupported(charset)) {
            throw new java.nio.charset.UnsupportedCharsetException(charset);
        }
        encoding = charset;
        super.clear();
        parse();
    }

    /**
     * The character set set by SetEncoding, else the request's; null when neither is known.
     */
    public String getEncoding() {
        return encoding != null ? encoding : requestEncoding;
    }

    public String getQueryString() {
        return queryString;
    }

    private void parse() {
        if (queryString == null || queryString.length() == 0) {
            return;
        }
        String charset = getEncoding();
        if (charset == null) {
            charset = RuntimeServiceImpl.getDefaultCharset();
        }
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq == -1 ? pair : pair.substring(0, eq), charset).trim();
            String value = eq == -1 ? "" : decode(pair.substring(eq + 1), charset);
            if (name.length() == 0) {
                continue;
            }
            add(this, name, value);
        }
    }

    /**
     * Adds a value under name, after the values already there.
     */
    static void add(FlatScope scope, String name, String value) {
        Object old = scope.get(name);
        if (old != null) {
            value = old.toString() + "," + value;
        }
        scope.put(name, value);
    }

    static String decode(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException malformed) {
            // a stray '%': keep the text as it came, with '+' as space
            return s.replace('+', ' ');
        } catch (UnsupportedEncodingException e) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception again) {
                return s;
            }
        }
    }
}
