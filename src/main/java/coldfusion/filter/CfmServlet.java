package coldfusion.filter;

import coldfusion.debug.DebuggingServiceImpl;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CfErrorWrapper;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.ClientScopeServiceImpl;
import coldfusion.runtime.ExceptionInformation;
import coldfusion.runtime.NeoBodyContent;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.server.DebuggingService;
import coldfusion.server.SchedulerServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page servlet: serves each *.cfm and *.cfc request. It starts the server's services when it
 * is initialized, and for each request builds the FusionContext and runs the page through the
 * filter chain, outermost first: DatasourceFilter, GlobalsFilter, ClientScopePersistenceFilter,
 * RequestThrottleFilter, LicenseFilter (an edition limited to one address), MonitoringFilter,
 * BrowserDebugFilter (when debugging is on), BrowserFilter, the error handling, ApplicationFilter
 * and the page.
 * <p>
 * An error the page does not handle is shown by the error template the application registered
 * for it (cferror), else by the server's error page, with status 500 (404 for a missing page)
 * while the response is not yet committed.
 * <p>
 * A web service request for a component (?wsdl, a SOAP post) goes to the web services servlet,
 * the one named CFCServlet in web.xml.
 */
public class CfmServlet extends HttpServlet {

    /** The name of the web services servlet in web.xml. */
    public static final String CFC_SERVLET_NAME = "CFCServlet";

    public void init() throws ServletException {
        ServletContext application = getServletContext();
        try {
            // compiled pages are a cache: unless told otherwise, they go to the container's
            // temporary directory rather than among the application's own files
            Object tmp = application.getAttribute("javax.servlet.context.tempdir");
            if (application.getAttribute(Utils.OUTPUT_DIR_ATTRIBUTE) == null
                    && application.getInitParameter(Utils.OUTPUT_DIR_ATTRIBUTE) == null
                    && System.getProperty(Utils.OUTPUT_DIR_ATTRIBUTE) == null && tmp instanceof File) {
                application.setAttribute(Utils.OUTPUT_DIR_ATTRIBUTE, new File((File) tmp, "cfclasses").getPath());
            }
            Utils.setupCompiler(application);
            coldfusion.securityanalyzer.SecurityAnalyzerUtils.setServletContext(application);

            RuntimeServiceImpl rs = new RuntimeServiceImpl(application);
            ServiceFactory.setRuntimeService(rs);
            rs.start();
            ServiceFactory.setClientScopeService(new ClientScopeServiceImpl());
            // the runtime asks the debugging service about every include and component call
            DebuggingServiceImpl ds = new DebuggingServiceImpl(new File(rs.getLibDir(), DebuggingServiceImpl.SETTINGS_FILE));
            ds.start();
            ServiceFactory.setDebuggingService(ds);
            coldfusion.eventgateway.EventServiceImpl.startService(rs.getLibDir(), this);
            ServiceFactory.setDataSourceService(coldfusion.sql.DataSourceServiceImpl.startIn(rs.getLibDir()));
            coldfusion.log.LoggingServiceImpl logs = new coldfusion.log.LoggingServiceImpl();
            logs.start();
            ServiceFactory.setLoggingService(logs);
            coldfusion.scheduling.CronServiceImpl cron = new coldfusion.scheduling.CronServiceImpl(new File(rs.getLibDir(), coldfusion.scheduling.CronServiceImpl.SETTINGS_FILE));
            cron.start();
            ServiceFactory.setCronService(cron);
            SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
            scheduler.start();
            ServiceFactory.setSchedulerService(scheduler);

            // the licence service decides the edition and its limits; it is started now so that
            // a licence that cannot be read stops the server here
            ServiceFactory.getLicenseService();
            // the line debugger's process is given the web root, where it finds the settings
            coldfusion.debug.LineDebuggerConfig.getInstance().setCtxRoot(application);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("The server could not be started", e);
            throw new ServletException(e);
        }
        try {
            // the security service reads its settings outside any request (within one it would
            // ask the request for administrator credentials); pages need its sandbox policy
            ServiceFactory.getSecurityService();
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error("The security service could not be started", e);
        }
        try {
            // request monitoring, its alerts and the monitoring server's secret follow the settings
            ServiceFactory.getMonitoringService();
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error("The monitoring service could not be started", e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (isComponentCall(request)) {
            RequestDispatcher cfc = getServletContext().getNamedDispatcher(CFC_SERVLET_NAME);
            if (cfc != null) {
                cfc.forward(request, response);
                return;
            }
        }

        FusionContext context = new FusionContext();
        context.setServletObjects(this, request, response);
        String servletPath = Utils.getServletPath(request);
        String pagePath = context.getRealPath(servletPath);
        context.setPagePath(Utils.getCanonicalPath(pagePath));
        if (!new File(context.getPagePath()).isFile()) {
            context.setMissingTemplate(true);
        }

        FusionContext old = FusionContext.setCurrent(context);
        try {
            IPFilterUtils.checkAdminAccess(request);
            chain(context).invoke(context);
        } catch (Throwable t) {
            // an error of the outer filters (licence, throttle, request set-up): no page context
            // is left to write to
            logError(t);
            writeErrorPage(t, request, response);
        } finally {
            coldfusion.debug.DummyDeubgRequestHandler.onRequestEnd();
            FusionContext.setCurrent(old);
        }
    }

    /**
     * The filter chain of a page request.
     */
    protected FusionFilter chain(FusionContext context) {
        FusionFilter filter = new PageFilter();
        filter = new ApplicationFilter(filter);
        filter = new ErrorFilter(filter);
        // client variables kept in cookies must be written before the output is flushed
        filter = new ClientScopePersistenceFilter(filter);
        filter = new BrowserFilter(filter);
        DebuggingService ds = ServiceFactory.getDebuggingService();
        if (ds != null && ds.isEnabled()) {
            filter = new BrowserDebugFilter(filter);
        }
        filter = new MonitoringFilter(filter, "TEMPLATE REQUEST");
        if (LicenseManager.isSingleIP()) {
            filter = new LicenseFilter(filter);
        }
        filter = new RequestThrottleFilter(filter);
        filter = new GlobalsFilter(filter, true);
        filter = new DatasourceFilter(filter);
        return filter;
    }

    /**
     * A web service request for a component: a GET asking for its WSDL, or a POST of a SOAP
     * message (the requests the web services servlet takes).
     */
    private static boolean isComponentCall(HttpServletRequest request) {
        String path = Utils.getServletPath(request);
        if (path == null || !path.toLowerCase().endsWith(".cfc")
                || request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH) != null) {
            return false;
        }
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            String query = request.getQueryString();
            if (query != null) {
                String[] parts = query.split("&");
                for (int i = 0; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if ((eq < 0 ? parts[i] : parts[i].substring(0, eq)).equalsIgnoreCase("wsdl")) {
                        return true;
                    }
                }
            }
            return false;
        }
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            String type = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
            return request.getHeader("SOAPAction") != null || type.startsWith("text/xml")
                    || type.startsWith("application/soap+xml");
        }
        return false;
    }

    /**
     * The innermost filter: loads the page (translating it when it is new or changed) and runs it
     * over the request's variables scope.
     */
    static class PageFilter extends FusionFilter {

        PageFilter() {
            super(null);
        }

        public void invoke(FusionContext context) throws Throwable {
            NeoPageContext pc = context.pageContext;
            String method = context.getPagePath().toLowerCase().endsWith(".cfc")
                    ? param(context.getRequest(), "method") : null;
            if (method != null) {
                invokeRemote(context, pc, method);
                return;
            }
            CfJspPage page = TemplateClassLoader.newInstance(context.getServletContext(), context.getPagePath(),
                    pc.getVariableScope());
            NeoPageContext pagePc = page.initialize(pc, context.parentTag);
            pagePc.pushWSManagementSetting(ServiceFactory.getRuntimeService().getWhitespace());
            try {
                page.registerUDFs();
                page.invoke(context);
            } finally {
                pagePc.popWSManagementSetting();
                page.release();
            }
        }
    }

    /**
     * A component requested with a method parameter (as cfajaxproxy and cfc: binds call it): that
     * method, which must be remote, runs with the request's other fields and the fields of the
     * argumentCollection JSON as its arguments; its result is written in the returnFormat asked
     * for, else the method's own, else WDDX.
     */
    static void invokeRemote(FusionContext context, NeoPageContext pc, String method) throws Throwable {
        HttpServletRequest request = context.getRequest();
        Map args = new coldfusion.runtime.Struct();
        for (java.util.Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (!name.equalsIgnoreCase("method") && !name.equalsIgnoreCase("returnFormat")
                    && !name.equalsIgnoreCase("queryFormat") && !name.equalsIgnoreCase("argumentCollection")
                    && !name.startsWith("_cf")) {
                args.put(name, request.getParameter(name));
            }
        }
        String collection = param(request, "argumentCollection");
        if (collection != null && collection.trim().length() > 0) {
            Object o = coldfusion.runtime.JSONUtils.deserializeJSON(collection);
            if (o instanceof Map) {
                args.putAll((Map) o);
            }
        }
        coldfusion.runtime.TemplateProxy cfc = coldfusion.runtime.TemplateProxyFactory.resolveFile(pc, new File(context.getPagePath()));
        boolean remoting = context.setIsRemoting(true);
        Object result;
        try {
            result = cfc.invoke(method, args, pc);
        } finally {
            context.setIsRemoting(remoting);
        }
        String format = param(request, "returnFormat");
        if (format == null) {
            Object meta = cfc.getMethodMetaData(method);
            format = meta instanceof Map ? (String) ((Map) meta).get("returnFormat") : null;
        }
        String text;
        if ("json".equalsIgnoreCase(format)) {
            text = coldfusion.runtime.JSONUtils.serializeJSON(result, "column".equalsIgnoreCase(param(request, "queryFormat")));
            context.getResponse().setContentType("application/json;charset=UTF-8");
        } else if ("plain".equalsIgnoreCase(format)) {
            text = result == null ? "" : coldfusion.runtime.Cast._String(result);
        } else {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            new coldfusion.wddx.WddxSerializer().serialize(result, out);
            text = out.toString("UTF-8");
        }
        pc.getOut().clearBuffer();
        pc.getOut().write(text);
    }

    /** A request parameter found in any case, as URL-scope names are. */
    static String param(HttpServletRequest request, String name) {
        for (java.util.Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String n = (String) names.nextElement();
            if (n.equalsIgnoreCase(name)) {
                return request.getParameter(n);
            }
        }
        return null;
    }

    /**
     * Shows an error the page and the application left unhandled, in the page's output: through
     * the error template registered for its type or for the request (cferror), else as the
     * server's error page. A cfabort ends the page normally. A page that does not exist, and that
     * the application's onMissingTemplate did not handle, is shown as not found.
     */
    static class ErrorFilter extends FusionFilter {

        ErrorFilter(FusionFilter next) {
            super(next);
        }

        public void invoke(FusionContext context) throws Throwable {
            try {
                next.invoke(context);
                if (context.isMissingTemplate()) {
                    handle(context, new TemplateNotFoundException(Utils.getServletPath(context.getRequest())));
                }
            } catch (AbortException abort) {
                // cfabort: the output so far is the response
            } catch (Throwable t) {
                coldfusion.debug.DebuggerExceptionWrapper.report(t);
                RequestMonitorEventProcessor.onError(t);
                logError(t);
                handle(context, t);
            }
        }

        private void handle(FusionContext context, Throwable t) throws IOException {
            HttpServletResponse response = context.getResponse();
            if (!response.isCommitted()) {
                response.setStatus(statusOf(t));
            }
            NeoPageContext pc = context.pageContext;
            // a tag body left open by the error is closed, so the error goes to the page itself
            while (pc.getCFOutput() instanceof NeoBodyContent) {
                pc.popBody();
            }
            if (runErrorTemplate(context, t)) {
                return;
            }
            pc.getOut().write(errorPage(t, robust()));
        }

        /**
         * Runs the cferror template for t, if the application has one; false when it has none
         * or when the template itself fails.
         */
        private boolean runErrorTemplate(FusionContext context, Throwable t) {
            Throwable root = NeoException.unwrap(t);
            FusionContext.ExceptionHandler handler = null;
            if (context.exceptionHandlers != null) {
                for (int i = 0; i < context.exceptionHandlers.size() && handler == null; i++) {
                    FusionContext.ExceptionHandler h = (FusionContext.ExceptionHandler) context.exceptionHandlers.elementAt(i);
                    if (h.type != null && (h.type.isInstance(root) || h.type.isInstance(t))) {
                        handler = h;
                    }
                }
            }
            if (handler == null) {
                handler = context.requestExceptionHandler;
            }
            if (handler == null || handler.template == null) {
                return false;
            }
            NeoPageContext pc = context.pageContext;
            try {
                String generated = pc.getOutput(false);
                CfErrorWrapper error = new CfErrorWrapper(t, handler.mailto, context.getRequest(), generated);
                pc.getCFOutput().clearAll();
                pc.setAttribute("ERROR", error);
                pc.setAttribute("CFERROR", error);
                File template = new File(handler.template);
                String path = template.isAbsolute() && template.isFile() ? handler.template
                        : context.getRealPath(handler.template);
                new CfincludeFilter().include(Utils.getCanonicalPath(path), context);
                return true;
            } catch (AbortException abort) {
                return true;
            } catch (Throwable failed) {
                CFLogs.SERVER_LOG.error("The error template " + handler.template + " failed", failed);
                return false;
            }
        }
    }

    private static boolean robust() {
        try {
            DebuggingService ds = ServiceFactory.getDebuggingService();
            return ds != null && ds.isRobustEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static int statusOf(Throwable t) {
        Throwable root = NeoException.unwrap(t);
        if (root instanceof TemplateNotFoundException || root instanceof CfJspPage.NoSuchTemplateException
                || root instanceof ApplicationFilter.ReservedTemplateException) {
            return HttpServletResponse.SC_NOT_FOUND;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    static void logError(Throwable t) {
        Throwable root = NeoException.unwrap(t);
        if (root instanceof TemplateNotFoundException) {
            CFLogs.SERVER_LOG.info(root.getMessage());
        } else {
            CFLogs.SERVER_LOG.error(Utils.getMessage(root), root);
        }
    }

    /**
     * Writes the server's error page for t straight to the response.
     */
    static void writeErrorPage(Throwable t, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String page = errorPage(t, robust());
        if (!response.isCommitted()) {
            response.resetBuffer();
            response.setStatus(statusOf(t));
            response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        }
        Writer out;
        try {
            out = response.getWriter();
        } catch (IllegalStateException streamInUse) {
            out = new java.io.OutputStreamWriter(response.getOutputStream(), RuntimeServiceImpl.getDefaultCharset());
        }
        out.write(page);
        out.flush();
    }

    /**
     * The server's error page: the message, the detail, and where in which template the error
     * occurred; with robust exception information, the stack trace too.
     */
    static String errorPage(Throwable t, boolean robust) {
        Throwable root = NeoException.unwrap(t);
        if (root == null) {
            root = t;
        }
        String message = root.getMessage();
        if (message == null || message.length() == 0) {
            message = Utils.getMessage(root);
        }
        String detail = root instanceof NeoException ? ((NeoException) root).getDetail() : null;
        ExceptionInformation where = root instanceof NeoException ? ((NeoException) root).getTagContext()
                : new ExceptionInformation(root);

        StringBuilder sb = new StringBuilder(512);
        sb.append("\n<div class=\"cf-error\" style=\"font-family: Arial, sans-serif; border: 1px solid #c00; padding: 8px; margin: 8px 0;\">\n");
        sb.append("<h2 style=\"color: #c00; font-size: 16px; margin: 0 0 8px;\">")
                .append(html(message)).append("</h2>\n");
        if (detail != null && detail.length() > 0 && !detail.equals(message)) {
            sb.append("<p>").append(html(detail)).append("</p>\n");
        }
        if (!where.isEmpty()) {
            Map frame = (Map) where.get(0);
            sb.append("<p>The error occurred in <b>").append(html(String.valueOf(frame.get("TEMPLATE"))))
                    .append("</b>: line ").append(where.getLine()).append("</p>\n");
        }
        if (root instanceof NeoException) {
            sb.append("<p style=\"font-size: smaller;\">Error type: ").append(html(((NeoException) root).getType()))
                    .append("</p>\n");
        }
        if (robust) {
            StringWriter trace = new StringWriter();
            root.printStackTrace(new PrintWriter(trace));
            sb.append("<pre style=\"font-size: smaller;\">").append(html(trace.toString())).append("</pre>\n");
        }
        sb.append("</div>\n");
        return sb.toString();
    }

    private static String html(String s) {
        return StringFormatter.xmlFormat(s);
    }
}
