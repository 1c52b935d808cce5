package coldfusion.eventgateway;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.runtime.Struct;
import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCServlet;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * Runs the listener component method of an event: the component at eventContext.cfcPath gets
 * the event as its one argument, through the same filter chain as other component calls, with
 * the event context on the request so that the application and session of the gateway and
 * originator are used. The method's result is left in eventContext.returnValue (an empty struct
 * when the method returned nothing).
 */
public class EventProxy
{
    public void invokeComponent(EventContext eventContext) throws Throwable
    {
        if (eventContext.cfcPath == null) {
            throw new IllegalStateException("No listener component is configured for gateway "
                    + eventContext.gwID + ".");
        }
        CFCInvokeContext cfcContext = new CFCInvokeContext();
        // The gateway request is monitored by the event handler itself.
        cfcContext.enableMonitoring = false;
        cfcContext.useMappings = true;
        cfcContext.remoteAccess = false;
        cfcContext.cfc = eventContext.cfcPath;
        cfcContext.cfcAlias = eventContext.cfcPath;
        cfcContext.doNotResolvePath = true;
        cfcContext.setMethod(eventContext.cfcMethod, new Object[] { eventContext.data });

        // The pool thread may carry the context of an earlier event.
        FusionContext.setCurrent(null);
        try {
            if (CFCServlet.getCFCServlet() == null) {
                // no web services servlet has started: the component runs in the context of the
                // servlet the gateway service was started with
                EventGatewayService service = ServiceFactory.getEventProcessorService();
                Servlet servlet = service instanceof EventServiceImpl ? ((EventServiceImpl) service).getServlet() : null;
                if (servlet != null) {
                    FusionContext context = new FusionContext();
                    context.setServletObjects(servlet,
                            new DummyHttpServletRequest(eventContext.cfcPath, servlet.getServletConfig().getServletContext()),
                            new DummyHttpServletResponse());
                    FusionContext.setCurrent(context);
                }
            }
            FusionContext fc = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, null, null);
            fc.setEventContext(eventContext);
            FusionFilter chain = CFCInvokeFilter.getComponentFilterChain(cfcContext, false);
            chain.invoke(fc);
            Map call = cfcContext.getMethod();
            Object result = (call == null) ? fc.returnValue : call.get("returnValue");
            // a method that returns nothing (or an empty string) sends no reply: the handler
            // replies only with a non-empty struct
            if (result == null || "".equals(result)) {
                result = new Struct();
            }
            eventContext.returnValue = result;
        } finally {
            FusionContext.setCurrent(null);
        }
    }
}
