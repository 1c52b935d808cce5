/*
 * Hands a web-service request to a CFCServlet as the last filter in a chain. It calls doAxisGet or
 * doAxisPost depending on the method code given at construction, with this context made current
 * and mappings enabled for the duration. Any failure is wrapped in WebServiceInvocationException,
 * and the previous current context and mapping flag are restored afterwards.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationException;
import coldfusion.xml.rpc.CFCServlet;

public class AxisFilter extends FusionFilter {
    private CFCServlet servlet;
    private int method;
    public static final int GET = 1;
    public static final int POST = 2;

    public AxisFilter(CFCServlet servlet, int method) {
        // There is no next filter, so nothing runs after the servlet call.
        super(null);
        this.servlet = servlet;
        this.method = method;
    }

    public void invoke(FusionContext context) throws Throwable {
        FusionContext oldContext = FusionContext.setCurrent(context);
        boolean oldMaps = context.setUseMappings(true);

        // publish the NeoPageContext as a request attribute
        try {
            context.request.setAttribute("coldfusion.runtime.NeoPageContext", 
              context.pageContext);
            
            // Any method value other than GET takes the POST branch, including POST itself and
            // unknown codes.
            if (method == GET)
            {
                servlet.doAxisGet(context.request, context.response);
            } else 
            {
                servlet.doAxisPost(context.request, context.response);
            }
        } catch (Throwable t) {
            throw new WebServiceInvocationException(t);
        } finally {
            context.setUseMappings(oldMaps);
            FusionContext.setCurrent(oldContext);
        }
    }

    public static class WebServiceInvocationException extends ApplicationException {
        WebServiceInvocationException(Throwable t) {
            super(t);
        }    
    }
}
