package coldfusion.filter;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;

/**
 * Reports the request to the request monitor: its start, its type ("TEMPLATE REQUEST",
 * "CFC REQUEST", ...), the template, the error it ends with, and its end. A request already
 * reported by an outer layer (the monitoring servlet filter) is only typed here; its start and
 * end stay with that layer.
 */
public class MonitoringFilter extends FusionFilter {

    private final String requestType;

    public MonitoringFilter(FusionFilter next, String requestType) {
        super(next);
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        RequestMonitorEventProcessor.onRequestStart();
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd != null) {
                if (requestType != null) {
                    rmd.setReqType(requestType);
                }
                if (context.getPagePath() != null) {
                    rmd.setTemplatePath(context.getPagePath());
                }
                if (context.getRequest() != null && !rmd.hasHttpRequest()) {
                    rmd.setHttpExchange(context.getRequest(), context.getResponse());
                }
            }
            next.invoke(context);
        } catch (Throwable t) {
            RequestMonitorEventProcessor.onError(t);
            throw t;
        } finally {
            RequestMonitorEventProcessor.onRequestEnd();
        }
    }
}
