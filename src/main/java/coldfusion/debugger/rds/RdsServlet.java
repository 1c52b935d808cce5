package coldfusion.debugger.rds;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.rds.RdsGlobals;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.security.AuthorizedUser;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base of the RDS operations. The body of the HTTP request is an RDS request (see
 * coldfusion.rds.RdsGlobals) whose last two entries are the user name and the password (plain,
 * or scrambled as RDS clients send it); the entries before them are the operation's. Unless the
 * operation is open to all (isSecure), the credentials must pass the server's RDS security
 * first. The answer is the RDS response the operation fills, written as the HTTP body.
 */
public abstract class RdsServlet extends HttpServlet implements RdsGlobals
{
    private static final long serialVersionUID = 1L;

    protected abstract void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
            throws ServletException, IOException;

    /**
     * Whether the operation needs RDS credentials.
     */
    boolean isSecure()
    {
        return true;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        RdsRequest req = readRequest(request);
        CFDebuggerLogger.log(req);
        RdsResponse resp = new RdsResponse();
        AuthorizedUser user = null;
        if (isSecure()) {
            if (!checkAuthorization(req.getUserName(), req.getPassword())) {
                resp.setError("Unable to authenticate on RDS server using current security information.");
                writeResponse(resp, response);
                return;
            }
            user = getUser(req.getUserName());
        }
        processCmd(req, resp, user);
        CFDebuggerLogger.log(resp);
        writeResponse(resp, response);
    }

    /**
     * Reads the RDS request of the HTTP body and takes its credentials off it.
     */
    protected RdsRequest readRequest(HttpServletRequest request) throws IOException
    {
        RdsRequest all = new RdsRequest(request.getInputStream());
        int count = all.getMetaCount();
        if (count < 2) {
            return all;
        }
        String[] metas = new String[count - 2];
        for (int i = 0; i < metas.length; i++) {
            metas[i] = all.getMetaString(i);
        }
        RdsRequest req = new RdsRequest(metas);
        req.setUserName(all.getMetaString(count - 2));
        req.setPassword(all.getMetaString(count - 1));
        return req;
    }

    protected void writeResponse(RdsResponse resp, HttpServletResponse response) throws IOException
    {
        byte[] body = resp.getBytes();
        response.setContentType("text/plain; charset=" + RDS_CHARSET);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
        response.getOutputStream().flush();
    }

    /**
     * Whether the credentials pass the server's RDS security: always when it is off; else the
     * single RDS password, or with user accounts the user's password and the RDS role. Without
     * the security service nobody passes.
     */
    boolean checkAuthorization(String username, String password)
    {
        SecurityService security;
        try {
            security = ServiceFactory.getSecurityService();
        } catch (RuntimeException e) {
            CFDebuggerLogger.log(e);
            return false;
        }
        if (security == null) {
            return false;
        }
        if (!security.isRdsSecurityEnabled()) {
            return true;
        }
        if (password == null) {
            return false;
        }
        String user = (username == null || username.trim().length() == 0) ? null : username.trim();
        try {
            if (security.getUseSingleRdsPassword() || user == null) {
                return security.checkRDSUserIdPassword(null, password);
            }
            return security.checkRDSUserIdPassword(user, password) && security.canAccessRDS(user);
        } catch (RuntimeException e) {
            CFDebuggerLogger.log(e);
            return false;
        }
    }

    private AuthorizedUser getUser(String username)
    {
        if (username == null || username.trim().length() == 0) {
            return null;
        }
        try {
            SecurityService security = ServiceFactory.getSecurityService();
            if (security == null || !security.isRdsSecurityEnabled() || security.getUseSingleRdsPassword()) {
                return null;
            }
            return security.getAuthorizedUser(username.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
