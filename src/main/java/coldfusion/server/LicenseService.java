/*
 * Declares the licence as a Service. The key tests take the key to judge as an argument, so a
 * candidate key can be checked before setLicenseKey is called. The parameterless queries report
 * the edition, the evaluation period, the platform, and the features and limits the edition
 * allows.
 */
package coldfusion.server;

import java.net.InetAddress;
import java.util.Date;
import java.util.Map;

/**
 * The licence: key, edition, evaluation period and what the edition allows.
 */
public interface LicenseService extends Service
{
    public void setLicenseKey(String key);

    public String getLicenseKey();

    public boolean isEntKey(String key);

    public boolean isValidKey(String key);

    public boolean isValidOldKey(String key);

    public boolean isUpgradeKey(String key);

    public Map getRequiredKeyInfo(String key);

    /**
     * Declared to throw any Exception, so callers must catch or pass on a failed initialisation.
     */
    public void init() throws Exception;

    public boolean isValid();

    public int getMajorVersion();

    public Date getInstallDate();

    public Date getExpirationDate();

    public int getEvalDays();

    /**
     * Returns a long, unlike the int total from getEvalDays.
     */
    public long getEvalDaysLeft();

    public boolean isExpired();

    public String getEdition();

    public boolean isEnterprise();

    public boolean isStandard();

    public boolean isDeveloper();

    public boolean isUpgrade();

    public boolean isEducational();

    public boolean isDevNet();

    public boolean isVolume();

    public Map getProperties();

    public String getOSPlatform();

    public String getAppServerPlatform();

    public String getVendor();

    /**
     * 1 for a standalone server, 2 for a multiserver one.
     */
    public int getServerType();

    public long getVerityLimit();

    public boolean allowJSP();

    public boolean allowCFImport();

    public boolean allowSandboxSecurity();

    public int getCPUNumber();

    public boolean isSingleIP();

    public boolean allowAdvMgmt();

    /**
     * Takes the address as text, while removeIp below takes an InetAddress.
     */
    public boolean isValidIP(String sIP);

    public String getAllowedIp();

    public void removeIp(InetAddress requestHost);

    public boolean allowFastMail();

    public boolean allowEventService();

    public boolean allowOracleOEM();

    public boolean allowSybaseOEM();

    public boolean allowInformixOEM();

    public boolean allowDB2OEM();

    public void registerWithWatchService();

    public void setEnableWatch(boolean enableWatch);

    /**
     * Takes a flag telling the service whether it runs inside a command-line compile.
     */
    public void runAsCommandLineCompile(boolean isCommandLine);
}
