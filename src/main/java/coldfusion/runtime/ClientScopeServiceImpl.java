package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

/**
 * Writes the client variables of the current request back to their storage.
 */
public class ClientScopeServiceImpl implements ClientScopeService {

    public void PersistClientVariablesForRequest() {
        persistCurrent();
    }

    /**
     * Writes back the CLIENT scope of the current thread's request, when it has one that changed.
     * A failure is logged: it must not replace the outcome of the request.
     */
    public static void persistCurrent() {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null || fc.hiddenScope == null) {
            return;
        }
        Object client = fc.hiddenScope.get("CLIENT");
        if (client instanceof ClientScope) {
            try {
                ((ClientScope) client).persist(fc);
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.error("The client variables could not be stored", e);
            }
        }
    }
}
