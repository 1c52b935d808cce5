/*
 * Sets up the application around a page before handing control to the next filter. It rejects
 * direct requests for the reserved application file names, then finds the application file through
 * the page's TemplateClassLoader. For an Application.cfc it connects the application scope, runs
 * onApplicationStart, the session setup, onMissingTemplate and the request events through
 * AppEventInvoker, and routes errors to OnError if present. Otherwise it includes a .cfm
 * application file if there is one, runs the next filter, then includes any end file that
 * findApplicationEnd returns. Mapping use is forced on for the whole call.
 */
package coldfusion.filter;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventHandlerException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NoOperScope;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.util.Utils;

import java.io.File;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class ApplicationFilter extends FusionFilter {
    private final static String WELCOMEFILELIST = "welcomeFileList";

    public ApplicationFilter(FusionFilter next) {
        super(next);
    }

    /**
     * Thrown before any lookup when the requested file name matches a reserved application file,
     * ignoring case; templateName holds the name as requested.
     */
    public static class ReservedTemplateException extends NeoException {
        public String templateName;

        ReservedTemplateException(String templateName) {
            super();
            this.templateName = templateName;
        }
    }

    private CfincludeFilter cfinclude = new CfincludeFilter();

    // If there is no application file, make a dummy application scope:
    private final static NoOperScope NoOperApplicationScope = new NoOperScope("application");

    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest request = context.getRequest();
        AppEventInvoker AppProxy = null;
        // The reserved-name test below compares only this value derived from the servlet path,
        // ignoring case, so Application.CFM is rejected like Application.cfm.
        String templateName = Utils.getFileFromPath(request.getServletPath());

        if (templateName.equalsIgnoreCase("Application.cfm") || templateName.equalsIgnoreCase("OnRequestEnd.cfm")
                || templateName.equalsIgnoreCase("Application.cfc")) {
            throw new ReservedTemplateException(templateName);
        }

        if (null == context.getPagePath()) {
            throw new IllegalStateException("illegal page path: '" + context.getPagePath() + "'");
        }

        // Save class loader (to find relevant application files)
        Class basePageClass = TemplateClassLoader.findClass(context.getServletContext(), context.getPagePath());
        // When no compiled class exists for the page, a new loader is built from the page path
        // alone so the application file lookup below can still run.
        TemplateClassLoader basePageClassLoader = (basePageClass == null)
                ? new TemplateClassLoader(null, null, context.getPagePath())
                : (TemplateClassLoader) basePageClass.getClassLoader();

        String applicationPath = TemplateClassLoader.findApplicationFile(basePageClassLoader);
        AppHelper helper = null;

        // The previous value is restored in finally on every exit, including the early returns
        // inside the try.
        boolean oldUseMappings = context.setUseMappings(true);
        try {
            // A missing template is handled further only when an Application.cfc exists. With no
            // application file or a .cfm one, the request ends here and nothing is run.
            if (context.isMissingTemplate() && (applicationPath == null || !applicationPath.endsWith(".cfc"))) {
                return;
            } else {
                if (applicationPath != null && applicationPath.endsWith(".cfc")) {
                    context.setApplicationEventEnableStatus(true);
                    AppProxy = new AppEventInvoker(applicationPath);
                    //verify onmissingtemplate/welcomefile

                    if (context.isMissingTemplate()) {
                        // Without an onMissingTemplate handler the filter returns before the
                        // application scope is even connected.
                        if (!AppProxy.isMethodPresent("onMissingTemplate"))
                            return;

                        // welcomeFileList is a comma-separated list read from the cfc's this
                        // scope. If the missing page path ends with File.separator plus one of the
                        // names, trimmed and ignoring case, the filter returns without firing
                        // onMissingTemplate. Example: for the list "index.cfm, home.cfm", a path
                        // ending in separator plus "HOME.cfm" returns here.
                        String welcomeFileList = (String) AppProxy.getThisScope().get(WELCOMEFILELIST);
                        if (welcomeFileList != null) {
                            StringTokenizer fileTokens = new StringTokenizer(welcomeFileList, ",");

                            while (fileTokens.hasMoreTokens()) {
                                String file = fileTokens.nextToken().trim();

                                if (context.getPagePath().toLowerCase().endsWith(
                                        File.separator + file.toLowerCase()))
                                    return;
                            }
                        }
                    }

                    AppProxy.setAutoFlush(false);
                    helper = new AppHelper(context.pageContext, AppProxy.getThisScope(), context);
                    Scope appScope = helper.connectApplication(context.getServletContext());
                    // Holding the scope's lock makes the isNew/isInited check and
                    // onApplicationStart run once across concurrent first requests. A failed start
                    // leaves isInited false, so a later request tries it again.
                    synchronized (appScope) {
                        if (appScope instanceof ApplicationScope) {
                            ApplicationScope app = (ApplicationScope) appScope;
                            app.setEventInvoker(AppProxy);
                            helper.applyAppSettings(app);
                            // if the application scope is new or
                            // if the start method hasn't been called or didn't succeed
                            if (app.isNew() || !app.isInited()) {
                                // run OnApplicationStart; if it fails we stop processing
                                if (!AppProxy.onApplicationStart(new Object[] {}, context)) {
                                    app.setIsInited(false);
                                    return;
                                }
                                // we are ok
                                app.setIsInited(true);
                            }
                        }
                    }
                } else if (applicationPath != null) { // applicationPath is a cfm
                    if (applicationPath != null) {
                        cfinclude.include(applicationPath, context);
                    } else {
                        context.hiddenScope.put("application", NoOperApplicationScope);
                    }
                }
                // Client and session validation and the client scope come first, then the session
                // scope and the URL token. onSessionStart fires only when the scope returned is a
                // new SessionScope.
                if (context.getApplicationEventEnableStatus()) {
                    helper.ValidateClientAndSession();
                    helper.setupClientScope();
                    Scope scope = helper.setupSessionScope();
                    helper.computeURLToken();
                    if (scope instanceof SessionScope) {
                        SessionScope session = (SessionScope) scope;
                        if (session.isNew())
                            AppProxy.onSessionStart(new Object[] {}, context);
                    }

                    // protect the scopes, done last once all the scopes are initialized
                    helper.protectScopes();
                }

                // handle missing template event
                if (context.isMissingTemplate() && context.getApplicationEventEnableStatus()) {
                    // A true result clears the missing-template flag. Either way the request stops
                    // here, so neither the next filter nor the request events run.
                    if (AppProxy.onMissingTemplate(new Object[] { request.getServletPath() }, context))
                        context.setMissingTemplate(false);
                    return;
                }

                if (context.formScope != null) {
                    context.formScope.processSpecialFields();
                    // server-side validation code
                    context.formScope.processServerSideValidation();
                }

                if (context.getApplicationEventEnableStatus()) {
                    // A false result from onRequestStart ends the request, so neither the page nor
                    // onRequestEnd runs.
                    if (!AppProxy.onRequestStart(new Object[] { request.getServletPath() }, context))
                        return;
                    if (AppProxy.isMethodPresent("OnRequest")) // use API
                        AppProxy.onRequest(new Object[] { request.getServletPath() }, context);
                    else
                        // use default
                        next.invoke(context);
                    // Reached only when the page or onRequest completes without throwing; an
                    // exception skips this and goes to the catch blocks below.
                    AppProxy.onRequestEnd(new Object[] { request.getServletPath() }, context);
                } else {
                    next.invoke(context);
                    String onRequestEndPath = TemplateClassLoader.findApplicationEnd(basePageClassLoader);
                    if (null != onRequestEndPath) {
                        Object oldReturnValue = context.returnValue;
                        cfinclude.include(onRequestEndPath, context);
                        // Restore the return value of the called page after OnRequestEnd
                        context.returnValue = oldReturnValue;
                    }
                }
            }
        }
        catch (AbortException ae) {
            // Aborts are rethrown before the Throwable catch can see them, so they never reach
            // OnError.
            throw ae;
        } 
        catch (EventHandlerException e) {
            // An EventHandlerException passes its name field to OnError as the second argument,
            // and other throwables pass an empty string. Without an AppProxy or an OnError method,
            // the exception propagates.
            if (AppProxy != null && AppProxy.isMethodPresent("OnError"))
                AppProxy.onError(new Object[] { e, e.name }, context);
            else
                throw e;
        }
        catch (Throwable e) {
            if (AppProxy != null && AppProxy.isMethodPresent("OnError"))
                AppProxy.onError(new Object[] { e, "" }, context);
            else
                throw e;
        }
        finally {
            context.setUseMappings(oldUseMappings);
        }
    }    
}
