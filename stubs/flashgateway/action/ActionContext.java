// Stand-in for the Flash Remoting gateway API (not available from a registry): the state of one call: the
// servlet and HTTP exchange, the request and response messages and the debug context.
package flashgateway.action;

import flashgateway.action.message.ActionMessage;
import flashgateway.debug.DebugContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionContext {
    private final HttpServlet servlet;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ActionMessage requestMessage;
    private final ActionMessage responseMessage = new ActionMessage();
    private final DebugContext debugContext = new DebugContext();

    public ActionContext(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
            ActionMessage requestMessage) {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        this.requestMessage = requestMessage == null ? new ActionMessage() : requestMessage;
    }

    public HttpServlet getServlet() {
        return servlet;
    }

    public HttpServletRequest getHttpRequest() {
        return request;
    }

    public HttpServletResponse getHttpResponse() {
        return response;
    }

    public ActionMessage getRequestMessage() {
        return requestMessage;
    }

    public ActionMessage getResponseMessage() {
        return responseMessage;
    }

    public DebugContext getDebugContext() {
        return debugContext;
    }
}
