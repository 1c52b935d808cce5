/*
 * Declares security as a Service: administrator and RDS access checks, password checks, sandbox
 * permissions through checkPermission and the BasicPolicy, cross-site script filtering, authorized
 * users and administrator roles. The password checks come in pairs: one takes the plain password
 * and the other takes a client hash with its salt. Each form exists with and without a user id.
 */
package coldfusion.server;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Administrator and RDS security, sandbox permissions and cross-site script protection.
 */
public interface SecurityService extends Service
{
    public void authenticateAdmin();

    public boolean canAccessAdministrator();

    public boolean canAccessPage(String page);

    public boolean canAccessRDS();

    public boolean canAccessRDS(String userId);

    public boolean checkAdminPassword(String clientHash, String salt);

    public boolean checkAdminPassword(String password);

    public boolean checkAdminUserIdPassword(String userId, String clientHash, String salt);

    public boolean checkAdminUserIdPassword(String userId, String password);

    public boolean checkAuthorizedUsers(String username, String password);

    /**
     * Returns no result, unlike the boolean checks around it.
     */
    public void checkPermission(Permission perm);

    public boolean checkRDSUserIdPassword(String userId, String password);

    public boolean checkRdsPassword(String password);

    /**
     * Takes and returns a string; the compiled patterns are exposed separately by
     * getCompiledCrossSiteScriptPatterns.
     */
    public String crossSiteProtectString(String value);

    public String getAdminHash(String adminUserId, Object context);

    public List getAllAdminRoles();

    /**
     * The comma list of addresses allowed to reach the administrator.
     */
    public String getAllowedAdminIPList();

    public AuthorizedUser getAuthorizedUser(String username);

    public BasicPolicy getBasicPolicy();

    public HashMap getCompiledCrossSiteScriptPatterns();

    public Map getContexts();

    public String getL10NRoleName(String role, String locale);

    /**
     * Returns the roles of one administrator user id, while getAllAdminRoles lists them all.
     */
    public Vector getRoles(String adminUserId);

    public String getRootAdminUserId();

    public Map getSettings();

    /**
     * The only setter here declared to throw ServiceException, so callers must handle its failure.
     */
    public void setSettings(Map newSettings) throws ServiceException;

    public boolean getUseSingleRdsPassword();

    public void setUseSingleRdsPassword(boolean enabled);

    public boolean isAdminSecurityEnabled();

    public void setAdminSecurityEnabled(boolean enabled);

    public boolean isAdminUser();

    public boolean isAdminUserIdRequired();

    public void setAdminUserIdRequired(boolean required);

    public boolean isJvmSecurityEnabled();

    public boolean isRdsSecurityEnabled();

    public void setRdsSecurityEnabled(boolean enabled);

    public boolean isRootAdminUser();

    public boolean isSandboxSecurityEnabled();

    public void setSandboxSecurityEnabled(boolean enabled);

    public void setAdminPassword(String newPassword);

    public void setRdsPassword(String newPassword);

    public void setAuthorizedUser(AuthorizedUser user);

    /**
     * Builds the user from separate fields instead of an AuthorizedUser; sandboxes and roles are
     * passed as untyped Vectors.
     */
    public void setAuthorizedUser(String username, String password, String description,
            boolean allowAdminAccess, boolean allowRDSAccess, boolean allowAdminAPIAccess,
            Vector sandboxes, Vector roles);
}
