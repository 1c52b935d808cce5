package coldfusion.runtime;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The end of a request, told to the parts of the server that keep per-request state: the feature
 * router (which gives back the request's edition lock) and the listeners registered here. The
 * page filter chain reports its own requests; entry points outside it (Flash remoting, event
 * gateways) report theirs.
 */
public final class RequestLifecycleListener {

    public static final int TEMPLATE_REQUEST = 1;
    public static final int CFC_REQUEST = 2;
    public static final int WEB_SERVICE_REQUEST = 3;
    public static final int EVENT_GATEWAY_REQUEST = 4;
    public static final int FLASH_REMOTING_REQUEST = 5;

    public static final String REQUEST_TYPE = "requestType";

    /**
     * Told of the end of each request.
     */
    public interface Listener {
        public void onRequestEnd(int requestType, Map params);
    }

    private static final List listeners = new CopyOnWriteArrayList();

    private RequestLifecycleListener() {
    }

    public static void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Ends the current thread's request. params may be null; the request type is added to it
     * under "requestType". A listener that fails is logged and the others still run.
     */
    public static void onRequestEnd(int requestType, Map params) {
        Map p = (params == null) ? new HashMap() : new HashMap(params);
        p.put(REQUEST_TYPE, Integer.valueOf(requestType));
        try {
            FeatureRouter.getInstance().onRequestEnd(p);
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error(e);
        } catch (LinkageError e) {
            CFLogs.SERVER_LOG.error(e);
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            Listener l = (Listener) it.next();
            try {
                l.onRequestEnd(requestType, p);
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }
}
