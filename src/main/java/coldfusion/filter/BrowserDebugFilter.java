/*
 * Wraps the rest of the chain with browser debug output. It checks first for the _cf_nodebug
 * opt-out flag and then whether the debugging service accepts the client IP. When both checks
 * pass, it resets the debugger, times the next filter and includes the configured debug template
 * once per request.
 */
package coldfusion.filter;

import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BrowserDebugFilter extends FusionFilter {

    // request attribute key marking that debug output was already added
    public final static java.lang.String DEBUGBISCUIT = "coldfusion.filter.BrowserDebugFilter.biscuit";

    public final static String REQUEST_NODEBUG = "_cf_nodebug";

    public BrowserDebugFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest request = context.getRequest();
        long startTime = 0;
        DebuggingService ds = ServiceFactory.getDebuggingService();
        String noDebugStr = null;
        Map urlScope = (Map) context.hiddenScope.get("URL");
        // The URL value wins, and FORM is consulted only when URL has no entry. Only "true", after
        // trimming and ignoring case, disables debugging: " TRUE " does, "yes" does not.
        noDebugStr = (String) urlScope.get(REQUEST_NODEBUG);
        if (noDebugStr == null) {
            Map formScope = (Map) context.hiddenScope.get("FORM");
            noDebugStr = (String) formScope.get(REQUEST_NODEBUG);
        }
        boolean noDebug = (noDebugStr != null && noDebugStr.trim().equalsIgnoreCase("true") == true);

        boolean show = !noDebug && ds.isValidIP(request.getRemoteAddr());
        if (show) {
            // The debugger is reset and the clock started only when output will be shown, so a
            // skipped request does no timing.
            ds.reset(1);
            startTime = System.currentTimeMillis();
        }
        next.invoke(context);
        if (show) {
            ds.getDebugger().executionTime(startTime, System.currentTimeMillis());
            // Only the first pass on a request includes the template; a later pass through this
            // filter on the same request still records its execution time.
            if (request.getAttribute(DEBUGBISCUIT) == null) {
                request.setAttribute(DEBUGBISCUIT, this);
                String debugTemplatePath = ds.getDebugTemplate();
                if (debugTemplatePath != null) {
                    if (ds.getShowdebug())
                    {                     
                        // The template path is mapped to a real file and included only if that is
                        // a regular file; otherwise no debug output is written.
                        File debugTemplateFile = new java.io.File(context.getRealPath(debugTemplatePath));
                        if (debugTemplateFile.isFile()) {
                            // externally specified debugging template
                            new CfincludeFilter().include(debugTemplateFile.getPath(), context);
                            // the page's output was flushed before (BrowserFilter); so is this
                            context.pageContext.flushOutput();
                        }
                    }                
                }
            }
        }       
        // Runs on normal completion only; an exception from the next filter skips this final
        // reset.
        ds.reset(); 
    }
}
