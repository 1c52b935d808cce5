package coldfusion.eventgateway;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;

import java.util.Map;

/**
 * Runs the listener component method of an event: the component at eventContext.cfcPath gets
 * the event as its one argument, through the same filter chain as other component calls, with
 * the event context on the request so that the application and session of the gateway and
 * originator are used. The method's result is left in eventContext.returnValue.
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
            FusionContext fc = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, null, null);
            fc.setEventContext(eventContext);
            FusionFilter chain = CFCInvokeFilter.getComponentFilterChain(cfcContext, false);
            chain.invoke(fc);
            Map call = cfcContext.getMethod();
            eventContext.returnValue = (call == null) ? fc.returnValue : call.get("returnValue");
        } finally {
            FusionContext.setCurrent(null);
        }
    }
}
