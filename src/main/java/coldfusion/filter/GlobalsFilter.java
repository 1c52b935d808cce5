package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets up the request's global state around the rest of the chain: makes the context the
 * thread's current one, builds the request's scopes (REQUEST, CGI, URL, FORM when the request
 * uses it, COOKIE, SERVER, VARIABLES) and its page context, and applies the server's script
 * protection. When the request ends it releases the scopes and the page context and reports the
 * end of the request (RequestLifecycleListener, which tells the feature router).
 * <p>
 * A context that already has its scopes (a component called within a running request) is left
 * as it is, and its request is not ended here.
 */
public class GlobalsFilter extends FusionFilter {

    private final boolean formScopeUsed;
    private final int requestType;

    public GlobalsFilter(FusionFilter next, boolean formScopeUsed) {
        this(next, formScopeUsed, -1);
    }

    /**
     * requestType is one of the RequestLifecycleListener request types; -1 takes it from the page
     * (a component or a template).
     */
    public GlobalsFilter(FusionFilter next, boolean formScopeUsed, int requestType) {
        super(next);
        this.formScopeUsed = formScopeUsed;
        this.requestType = requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        FusionContext old = FusionContext.getCurrent();
        boolean switched = old != context;
        if (switched) {
            FusionContext.setCurrent(context);
        }
        boolean owner = context.hiddenScope == null;
        int type = requestType >= 0 ? requestType : typeOf(context);
        try {
            if (owner) {
                context.SymTab_initForRequest(formScopeUsed);
                RuntimeService rs = ServiceFactory.getRuntimeService();
                if (rs instanceof RuntimeServiceImpl) {
                    AppHelper.protectScopes(context, ((RuntimeServiceImpl) rs).getScriptProtect());
                }
            }
            next.invoke(context);
        } finally {
            if (owner) {
                Map params = new HashMap();
                params.put("fusionContext", context);
                try {
                    if (context.hiddenScope != null) {
                        context.SymTab_finalizeAfterRequest(formScopeUsed);
                    }
                } finally {
                    RequestLifecycleListener.onRequestEnd(type, params);
                }
            }
            if (switched) {
                FusionContext.setCurrent(old);
            }
        }
    }

    private static int typeOf(FusionContext context) {
        String path = context.getPagePath();
        if (path != null && path.toLowerCase().endsWith(".cfc")) {
            return RequestLifecycleListener.CFC_REQUEST;
        }
        return RequestLifecycleListener.TEMPLATE_REQUEST;
    }
}
