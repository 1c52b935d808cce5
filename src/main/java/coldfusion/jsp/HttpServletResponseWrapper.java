package coldfusion.jsp;

import javax.servlet.http.HttpServletResponse;

/**
 * The base of the server's response wrappers. Every call goes to the wrapped response until a
 * subclass says otherwise; getResponse gives the wrapped response back.
 */
public class HttpServletResponseWrapper extends javax.servlet.http.HttpServletResponseWrapper {

    public HttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * The innermost response, below every wrapper.
     */
    public HttpServletResponse getOriginalResponse() {
        javax.servlet.ServletResponse r = getResponse();
        while (r instanceof javax.servlet.ServletResponseWrapper) {
            r = ((javax.servlet.ServletResponseWrapper) r).getResponse();
        }
        return (HttpServletResponse) r;
    }
}
