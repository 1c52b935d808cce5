package coldfusion.tagext.io.cache.ehcache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A page response as it is kept in a cache: the status, the content type and character
 * encoding, the headers and the body, with the time it was made. write sends it again.
 */
public class EHcachePageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String contentType;
    private final String characterEncoding;
    private final LinkedHashMap<String, ArrayList<String>> headers = new LinkedHashMap<String, ArrayList<String>>();
    private final byte[] body;
    private final long created;
    private final long timeToLiveSeconds;

    /**
     * @param timeToLiveSeconds how long the page stays valid; 0 for as long as the cache keeps it
     */
    public EHcachePageInfo(int statusCode, String contentType, String characterEncoding, byte[] body,
            long timeToLiveSeconds) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.characterEncoding = characterEncoding;
        this.body = body == null ? new byte[0] : body.clone();
        this.created = System.currentTimeMillis();
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    /** Keeps the headers the response holds (Servlet 3.0 response header access). */
    public void copyHeaders(HttpServletResponse response) {
        Collection<String> names = response.getHeaderNames();
        if (names == null) {
            return;
        }
        for (String name : names) {
            Collection<String> values = response.getHeaders(name);
            if (values != null) {
                headers.put(name, new ArrayList<String>(values));
            }
        }
    }

    public void addHeader(String name, String value) {
        ArrayList<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            headers.put(name, values);
        }
        values.add(value);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public Map<String, ? extends List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body.clone();
    }

    public long getCreated() {
        return created;
    }

    public long getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    /** Has the page outlived its time to live? */
    public boolean isExpired() {
        return timeToLiveSeconds > 0 && System.currentTimeMillis() > created + timeToLiveSeconds * 1000L;
    }

    /** Sends the page as the whole response. */
    public void write(HttpServletResponse response) throws IOException {
        response.setStatus(statusCode);
        if (contentType != null) {
            response.setContentType(contentType);
        }
        if (characterEncoding != null) {
            response.setCharacterEncoding(characterEncoding);
        }
        for (Iterator<Map.Entry<String, ArrayList<String>>> it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ArrayList<String>> h = it.next();
            boolean first = true;
            for (String v : h.getValue()) {
                if (first) {
                    response.setHeader(h.getKey(), v);
                    first = false;
                } else {
                    response.addHeader(h.getKey(), v);
                }
            }
        }
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
