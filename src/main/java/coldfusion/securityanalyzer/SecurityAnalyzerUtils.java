package coldfusion.securityanalyzer;

import coldfusion.filter.FusionContext;

import javax.servlet.ServletContext;

/**
 * Helpers for the tools that look over CFML sources outside a request: they parse pages with the
 * web application's translator, which needs a current FusionContext.
 */
public class SecurityAnalyzerUtils {

    private static ServletContext application;

    /** The web application whose sources are looked over; the page servlet records it when it starts. */
    public static void setServletContext(ServletContext context) {
        application = context;
    }

    /** A context outside any request, for the page or directory at the path, in the recorded application. */
    public static FusionContext getDummyFusionContext(String path) {
        FusionContext context = new FusionContext();
        context.application = application;
        context.setPagePath(path);
        return context;
    }
}
