package coldfusion.license;

import coldfusion.util.RB;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves JSP pages only when the license allows JSP. Allowed requests go to the container's JSP
 * servlet, named by the init parameter "jspServletName" ("jsp" when not set).
 *
 * A CFML page that includes another resource marks the include with inInclude(Boolean.TRUE)
 * first. A refused JSP include is reported to the including page as an exception; a refused
 * direct request gets 403.
 */
public class JspLicenseServlet extends HttpServlet {

    private static final ThreadLocal includeFlag = new ThreadLocal();

    private String jspServletName = "jsp";

    public static void inInclude(Boolean include) {
        if (include == null || !include.booleanValue()) {
            includeFlag.remove();
        } else {
            includeFlag.set(include);
        }
    }

    public static boolean isInInclude() {
        return includeFlag.get() != null;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String name = config.getInitParameter("jspServletName");
        if (name != null && name.trim().length() > 0) {
            jspServletName = name.trim();
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        boolean include = isInInclude()
                || request.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI) != null;
        // The mark holds for this dispatch only.
        inInclude(Boolean.FALSE);

        if (!LicenseManager.allowJSP()) {
            String message = RB.getString(this, "JspLicenseServlet.notAllowed");
            if (include) {
                throw new ServletException(message);
            }
            response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
            return;
        }

        RequestDispatcher jsp = getServletContext().getNamedDispatcher(jspServletName);
        if (jsp == null) {
            throw new ServletException("No JSP servlet named " + jspServletName);
        }
        if (include) {
            jsp.include(request, response);
        } else {
            jsp.forward(request, response);
        }
    }
}
