/*
 * Wraps a full coldfusion.security.SecurityManager built from the same constructor arguments and
 * exposes it as a SecurityService. Password checks, admin and RDS access checks, settings, and
 * load and store pass straight through to that delegate. The user and role methods throw
 * FeatureNotAvailableException instead: checkAuthorizedUsers, getAllAdminRoles, getL10NRoleName,
 * getRoles and both setAuthorizedUser overloads. The delegate is created in the constructor and
 * never replaced, so every pass-through call reaches the same instance.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class StandardSecurityManager extends ServiceBase
		implements
			SecurityService {

	/**
	 * Assigned once in the constructor; every delegating method below dereferences it without a
	 * null check.
	 */
	coldfusion.security.SecurityManager securityManager = null;
	
	/**
	 * Always throws, so any return statement placed after a call to it is unreachable.
	 */
	private void allowUserRolesMethod() throws FeatureNotAvailableException
	{
		throw new FeatureNotAvailableException(EFRConstants.admin_user_and_role_management);
	}
	
	public StandardSecurityManager(File f, File password_file,
			File customRolesFile, String rootDir, SecurityHelper helper) {
		// All five arguments are forwarded unchanged, so this wrapper keeps no configuration of
		// its own.
		securityManager = new coldfusion.security.SecurityManager(f,password_file,customRolesFile,rootDir,helper);
	}

	public void authenticateAdmin() {
		securityManager.authenticateAdmin();
	}

	public boolean canAccessAdministrator() {
		return securityManager.canAccessAdministrator();
	}

	public boolean canAccessPage(String page) {
		return securityManager.canAccessPage(page);
	}

	public boolean canAccessRDS() {
		return securityManager.canAccessRDS();
	}

	public boolean canAccessRDS(String userId) {
		return securityManager.canAccessRDS(userId);
	}

	public boolean checkAdminPassword(String p, String salt) {
		return securityManager.checkAdminPassword(p, salt);
	}

	public boolean checkAdminPassword(String p) {
		return securityManager.checkAdminPassword(p);
	}

	public boolean checkAdminUserIdPassword(String userId, String p,
			String salt) {
		return securityManager.checkAdminUserIdPassword(userId, p, salt);
	}

	public boolean checkAdminUserIdPassword(String userId, String p) {
		return securityManager.checkAdminUserIdPassword(userId, p);
	}

	public boolean checkAuthorizedUsers(String username, String password) {
		// Checking a user name and password against authorized users is blocked, while the admin
		// and RDS password checks around it still delegate.
		allowUserRolesMethod();
		return false;
	}

	public void checkPermission(Permission perm) {
		securityManager.checkPermission(perm);
	}

	public boolean checkRDSUserIdPassword(String userId, String p) {
		return securityManager.checkRDSUserIdPassword(userId, p);
	}

	public boolean checkRdsPassword(String p) {
		return securityManager.checkRdsPassword(p);
	}

	public String crossSiteProtectString(String s) {
		return securityManager.crossSiteProtectString(s);
	}

	public String getAdminHash(String adminUserId, Object o) {
		return securityManager.getAdminHash(adminUserId, o);
	}

	public String getAllowedAdminIPList() {
		return securityManager.getAllowedAdminIPList();
	}

	/**
	 * Role listing is unavailable; the null return is unreachable because allowUserRolesMethod
	 * throws first.
	 */
	public List getAllAdminRoles() {
		allowUserRolesMethod();
		return null;
	}

	/**
	 * Not blocked: looking up a single authorized user still goes to the delegate, even though
	 * both setAuthorizedUser overloads throw.
	 */
	public AuthorizedUser getAuthorizedUser(String username) {
		return securityManager.getAuthorizedUser(username);
	}

	public BasicPolicy getBasicPolicy() {
		return securityManager.getBasicPolicy();
	}

	public HashMap getCompiledCrossSiteScriptPatterns() {
		return securityManager.getCompiledCrossSiteScriptPatterns();
	}

	public Map getContexts() {
		return securityManager.getContexts();
	}

	public String getL10NRoleName(String role, String locale) {
		allowUserRolesMethod();
		return null;
	}

	public Vector getRoles(String adminUserId) {
		allowUserRolesMethod();
		return null;
	}

	public String getRootAdminUserId() {
		return securityManager.getRootAdminUserId();
	}

	public Map getSettings() {
		return securityManager.getSettings();
	}

	public boolean getUseSingleRdsPassword() {
		return securityManager.getUseSingleRdsPassword();
	}

	public boolean isAdminSecurityEnabled() {
		return securityManager.isAdminSecurityEnabled();
	}

	public boolean isAdminUser() {
		return securityManager.isAdminUser();
	}

	public boolean isAdminUserIdRequired() {
		return securityManager.isAdminUserIdRequired();
	}

	public boolean isJvmSecurityEnabled() {
		return securityManager.isJvmSecurityEnabled();
	}

	public boolean isRdsSecurityEnabled() {
		return securityManager.isRdsSecurityEnabled();
	}

	public boolean isRootAdminUser() {
		return securityManager.isRootAdminUser();
	}

	public boolean isSandboxSecurityEnabled() {
		return securityManager.isSandboxSecurityEnabled();
	}

	public void setAdminPassword(String p) {
		securityManager.setAdminPassword(p);
	}

	public void setAdminSecurityEnabled(boolean b) {
		securityManager.setAdminSecurityEnabled(b);
	}

	public void setAdminUserIdRequired(boolean b) {
		securityManager.setAdminUserIdRequired(b);
	}

	public void setRdsPassword(String p) {
		securityManager.setRdsPassword(p);
	}

	public void setRdsSecurityEnabled(boolean b) {
		securityManager.setRdsSecurityEnabled(b);
	}

	public void setSandboxSecurityEnabled(boolean enabled) {
		securityManager.setSandboxSecurityEnabled(enabled);
	}

	/**
	 * Any ServiceException raised by the delegate while applying the new settings propagates
	 * unchanged to the caller.
	 */
	public void setSettings(Map newSettings) throws ServiceException {
		securityManager.setSettings(newSettings);
	}

	public void setUseSingleRdsPassword(boolean b) {
		securityManager.setUseSingleRdsPassword(b);
	}

	/**
	 * The lock is this wrapper's monitor, so a load and a store made through this object run one
	 * at a time.
	 */
	public final synchronized void load() throws ServiceException {
		securityManager.load();
	}

	public synchronized void store() throws ServiceException {
		securityManager.store();
	}

	/**
	 * Both overloads are final and always throw, so authorized users cannot be added or changed
	 * through these methods.
	 */
	public final void setAuthorizedUser(AuthorizedUser user) {
		allowUserRolesMethod();
	}

	public final void setAuthorizedUser(String username, String password,
			String description, boolean allowAdminAccess,
			boolean allowRDSAccess, boolean allowAdminAPIAccess,
			Vector sandboxes, Vector roles) {
		allowUserRolesMethod();
	}
}
