package coldfusion.runtime;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.io.File;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * Runs the event methods of an application's Application.cfc. An instance is made for each
 * request, from the component at applicationPath, in the request's context; its This scope
 * holds the application's settings.
 * <p>
 * An event whose method the component lacks does nothing (and counts as true where the event
 * returns a result). An error inside an event method other than onError comes out as an
 * EventHandlerException naming the event; an abort passes through as it is. onSessionEnd and
 * onApplicationEnd run outside any request, in a context of their own.
 */
public class AppEventInvoker {

    public static final String ON_APPLICATION_START = "onApplicationStart";
    public static final String ON_APPLICATION_END = "onApplicationEnd";
    public static final String ON_SESSION_START = "onSessionStart";
    public static final String ON_SESSION_END = "onSessionEnd";
    public static final String ON_REQUEST_START = "onRequestStart";
    public static final String ON_REQUEST = "onRequest";
    public static final String ON_REQUEST_END = "onRequestEnd";
    public static final String ON_MISSING_TEMPLATE = "onMissingTemplate";
    public static final String ON_ERROR = "onError";

    private final String applicationPath;
    private final TemplateProxy proxy;
    private final Servlet servlet;
    private final ServletContext servletContext;
    private boolean autoFlush = true;

    /**
     * Creates the component in the current request's context, running its constructor code.
     */
    public AppEventInvoker(String applicationPath) throws Throwable {
        this.applicationPath = applicationPath;
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx == null || ctx.pageContext == null) {
            throw new IllegalStateException("The application component " + applicationPath
                    + " can be created only within a request.");
        }
        this.servlet = ctx.getServlet();
        this.servletContext = ctx.getServletContext();
        this.proxy = TemplateProxyFactory.resolveFile(ctx.pageContext, new File(applicationPath));
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    /**
     * The component's This scope, which holds the application settings.
     */
    public TemplateProxy getThisScope() {
        return proxy;
    }

    public boolean isMethodPresent(String name) {
        return name != null && proxy.get(name) instanceof UDFMethod;
    }

    /**
     * With autoFlush, the page output is flushed after each event method of the request.
     */
    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    /*
     * Request events
     */

    public boolean onApplicationStart(Object[] args, FusionContext ctx) throws Throwable {
        return asBoolean(invokeEvent(ON_APPLICATION_START, args, ctx));
    }

    public void onSessionStart(Object[] args, FusionContext ctx) throws Throwable {
        invokeEvent(ON_SESSION_START, args, ctx);
    }

    public boolean onRequestStart(Object[] args, FusionContext ctx) throws Throwable {
        return asBoolean(invokeEvent(ON_REQUEST_START, args, ctx));
    }

    public void onRequest(Object[] args, FusionContext ctx) throws Throwable {
        invokeEvent(ON_REQUEST, args, ctx);
    }

    public void onRequestEnd(Object[] args, FusionContext ctx) throws Throwable {
        invokeEvent(ON_REQUEST_END, args, ctx);
    }

    public boolean onMissingTemplate(Object[] args, FusionContext ctx) throws Throwable {
        return asBoolean(invokeEvent(ON_MISSING_TEMPLATE, args, ctx));
    }

    /**
     * Errors of onError itself are not wrapped.
     */
    public void onError(Object[] args, FusionContext ctx) throws Throwable {
        if (!isMethodPresent(ON_ERROR)) {
            return;
        }
        try {
            proxy.invoke(ON_ERROR, args, ctx.pageContext);
        } finally {
            flush(ctx);
        }
    }

    private Object invokeEvent(String name, Object[] args, FusionContext ctx) throws Throwable {
        if (!isMethodPresent(name)) {
            return null;
        }
        try {
            return proxy.invoke(name, args == null ? new Object[0] : args, ctx.pageContext);
        } catch (AbortException e) {
            throw e;
        } catch (EventHandlerException e) {
            throw e;
        } catch (Throwable t) {
            throw new EventHandlerException(t, name);
        } finally {
            flush(ctx);
        }
    }

    private void flush(FusionContext ctx) {
        if (autoFlush && ctx != null && ctx.pageContext != null) {
            try {
                ctx.pageContext.flushOutput();
            } catch (java.io.IOException e) {
                // the client went away; the event has run
            }
        }
    }

    /**
     * No result (a void method) counts as true.
     */
    private static boolean asBoolean(Object result) {
        return result == null || Cast._boolean(result);
    }

    /*
     * Events outside a request
     */

    public void onSessionEnd(SessionScope session, ApplicationScope app) {
        invokeOutsideRequest(ON_SESSION_END, new Object[] { session, app }, app, session);
    }

    public void onApplicationEnd(ApplicationScope app) {
        invokeOutsideRequest(ON_APPLICATION_END, new Object[] { app }, app, null);
    }

    /**
     * Runs the event in a context of its own, with a local request and the application's and
     * session's scopes. A failure is logged to the application log.
     */
    private void invokeOutsideRequest(String name, Object[] args, ApplicationScope app, SessionScope session) {
        if (!isMethodPresent(name)) {
            return;
        }
        FusionContext old = FusionContext.getCurrent();
        FusionContext ctx = new FusionContext();
        boolean initialized = false;
        try {
            ctx.setServletObjects(servlet, new DummyHttpServletRequest(applicationPath, servletContext),
                    new DummyHttpServletResponse());
            ctx.application = servletContext;
            ctx.setPagePath(applicationPath);
            FusionContext.setCurrent(ctx);
            ctx.SymTab_initForRequest(false);
            initialized = true;
            if (app != null) {
                ctx.setApplicationName(app.getName());
                FusionContext.SymTab_setApplicationScope(app);
            }
            if (session != null) {
                FusionContext.SymTab_setSessionScope(session);
            }
            boolean oldMappings = ctx.setUseMappings(true);
            try {
                TemplateProxy p = TemplateProxyFactory.resolveFile(ctx.pageContext, new File(applicationPath));
                p.invoke(name, args, ctx.pageContext);
            } finally {
                ctx.setUseMappings(oldMappings);
            }
        } catch (Throwable t) {
            CFLogs.APPLICATION_LOG.error(name + " of " + applicationPath + " failed", t);
        } finally {
            if (initialized) {
                try {
                    ctx.SymTab_finalizeAfterRequest(false);
                } catch (RuntimeException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
            FusionContext.setCurrent(old);
        }
    }
}
