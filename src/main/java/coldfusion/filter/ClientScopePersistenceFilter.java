package coldfusion.filter;

import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ClientScopeServiceImpl;
import coldfusion.server.ServiceFactory;

/**
 * Writes the request's client variables back to their storage when the rest of the chain is
 * done, whether it ended normally or not, through the client scope service (or directly when
 * the server has none).
 */
public class ClientScopePersistenceFilter extends FusionFilter {

    public ClientScopePersistenceFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        try {
            next.invoke(context);
        } finally {
            FusionContext old = FusionContext.getCurrent();
            boolean switched = old != context;
            if (switched) {
                FusionContext.setCurrent(context);
            }
            try {
                ClientScopeService service = ServiceFactory.getClientScopeService();
                if (service != null) {
                    service.PersistClientVariablesForRequest();
                } else {
                    ClientScopeServiceImpl.persistCurrent();
                }
            } finally {
                if (switched) {
                    FusionContext.setCurrent(old);
                }
            }
        }
    }
}
