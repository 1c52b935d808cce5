package coldfusion.runtime;

import javax.servlet.http.HttpServletRequest;

/**
 * The REQUEST scope: variables that live for one request, shared by every page, custom tag and
 * component the request runs. A name the scope does not hold is looked up among the servlet
 * request's attributes, so values put there by servlets and filters are readable too.
 */
public final class RequestScope extends LocalScope {

    private HttpServletRequest request;

    public RequestScope(HttpServletRequest request) {
        super();
        this.request = request;
        setScopeType(5);
    }

    public synchronized Object get(Object key) {
        Object value = super.get(key);
        if (value == null && key != null && request != null) {
            value = request.getAttribute(key.toString());
        }
        return value;
    }

    /**
     * Drops every variable and the request at the end of the request, so nothing it held stays
     * reachable through a scope reference kept elsewhere.
     */
    public synchronized void clearRequest() {
        clear();
        table = new java.util.HashMap(8);
        request = null;
    }
}
