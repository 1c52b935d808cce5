/*
 * Supplies a license service whose answers are fixed in code rather than read from a key. It
 * reports an enterprise edition, allows CFImport and sandbox security, and accepts any IP. It
 * denies JSP, advanced management, fast mail, the event service and each OEM driver check.
 * Starting it is the one step with an effect: it hands one ID string to each database driver
 * setter and to CFDataSource. The other lifecycle, key and listener methods do nothing or return
 * null, false or zero.
 */
package coldfusion.serverless.service;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.sql.CFDataSource;

import java.net.InetAddress;
import java.util.Date;
import java.util.Map;

import macromedia.jdbc.MacromediaDriver;

public class AwsLambdaLicenseServiceimpl extends ServiceBase implements LicenseService {
	
	/**
	 * These three fields are never reassigned. They are the values that getAppServerPlatform,
	 * getVendor and getServerType return.
	 */
	private String _appserver = "standalone";
	private String _vendor = "standalone";
	private int _servertype = 1;

	@Override
	public void start() throws ServiceException {
		// The driver IDs are set here and nowhere else in this class, and stop and restart leave
		// them as they are.
		setODBCEntPasswords();
	}

	@Override
	public void stop() throws ServiceException {

	}

	@Override
	public void restart() throws ServiceException {

	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public ServiceMetaData getMetaData() {
		// Returns null, as getResourceBundle, getProperties, getLicenseKey and getEdition do, so
		// callers must check for null before use.
		return null;
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	/**
	 * Values passed here are discarded, so getProperty returns null even right after a set.
	 */
	@Override
	public void setProperty(String name, Object value) {

	}

	@Override
	public Map getResourceBundle() {
		return null;
	}

	@Override
	public void addServiceListener(ServiceListener listener) {

	}

	/**
	 * The key is ignored. Each key check below returns false for any string, including null.
	 */
	@Override
	public void setLicenseKey(String key) {

	}

	@Override
	public String getLicenseKey() {
		return null;
	}

	@Override
	public boolean isEntKey(String key) {
		return false;
	}

	@Override
	public boolean isValidKey(String key) {
		return false;
	}

	@Override
	public boolean isValidOldKey(String key) {
		return false;
	}

	@Override
	public boolean isUpgradeKey(String key) {
		return false;
	}

	@Override
	public Map getRequiredKeyInfo(String key) {
		return null;
	}

	@Override
	public void init() throws Exception {

	}

	@Override
	public boolean isValid() {
		// Returns false even though isEnterprise returns true. The two are independent fixed
		// answers, not derived from a shared key.
		return false;
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public Date getInstallDate() {
		return null;
	}

	@Override
	public Date getExpirationDate() {
		return null;
	}

	@Override
	public int getEvalDays() {
		return 0;
	}

	@Override
	public long getEvalDaysLeft() {
		return 0;
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public String getEdition() {
		return null;
	}

	@Override
	public boolean isEnterprise() {
		// The only edition flag that returns true. getEdition still returns null.
		return true;
	}

	@Override
	public boolean isStandard() {
		return false;
	}

	@Override
	public boolean isDeveloper() {
		return false;
	}

	@Override
	public boolean isUpgrade() {
		return false;
	}

	@Override
	public boolean isEducational() {
		return false;
	}

	@Override
	public boolean isDevNet() {
		return false;
	}

	@Override
	public boolean isVolume() {
		return false;
	}

	@Override
	public Map getProperties() {
		return null;
	}

	@Override
	public String getOSPlatform() {
		return null;
	}

	@Override
	public String getAppServerPlatform() {
		return _appserver;
	}

	@Override
	public String getVendor() {
		return _vendor;
	}

	@Override
	public int getServerType() {
		return _servertype;
	}

	@Override
	public long getVerityLimit() {
		// A fixed limit of 125000, the same whatever key is set.
		return 125000;
	}

	@Override
	public boolean allowJSP() {
		return false;
	}

	@Override
	public boolean allowCFImport() {
		return true;
	}

	@Override
	public boolean allowSandboxSecurity() {
		return true;
	}

	@Override
	public int getCPUNumber() {
		return 0;
	}

	/**
	 * Pairs with isValidIP, which returns true for any argument including null.
	 */
	@Override
	public boolean isSingleIP() {
		return true;
	}

	@Override
	public boolean allowAdvMgmt() {
		return false;
	}

	@Override
	public boolean isValidIP(String sIP) {
		return true;
	}

	@Override
	public String getAllowedIp() {
		return null;
	}

	@Override
	public boolean allowFastMail() {
		return false;
	}

	@Override
	public boolean allowEventService() {
		return false;
	}

	@Override
	public boolean allowOracleOEM() {
		return false;
	}

	@Override
	public boolean allowSybaseOEM() {
		return false;
	}

	@Override
	public boolean allowInformixOEM() {
		return false;
	}

	@Override
	public boolean allowDB2OEM() {
		return false;
	}

	@Override
	public void registerWithWatchService() {

	}

	@Override
	public void setEnableWatch(boolean enableWatch) {

	}

	@Override
	public void runAsCommandLineCompile(boolean isCommandLine) {

	}

	@Override
	public void removeIp(InetAddress requestHost) {

	}
	
	 /**
	  * Passes the same literal to seven MacromediaDriver setters and to CFDataSource.setOEMID, one
	  * call per driver family. Within this class it is called only from start.
	  */
	 private void setODBCEntPasswords() {
     	
         MacromediaDriver.setSybaseID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setOracleID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setInformixID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setDB2ID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setSQLServerID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setSequeLinkID("OEM_ID_PLACEHOLDER");
         CFDataSource.setOEMID("OEM_ID_PLACEHOLDER");
         MacromediaDriver.setMySQLID("OEM_ID_PLACEHOLDER");
    }



}
