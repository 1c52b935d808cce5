package coldfusion.license;

import coldfusion.util.RB;

/**
 * Runtime imposed restrictions and various other functions for CF Developer
 * Edition license key.
 *
 */
public class CF60DevLicense extends License
{
    /**
     * Every method that reads the key's data dereferences this field, so it must not be null once
     * the object is built.
     */
    ProductInfo _prodInfo = null;
    
    /**
     * Constructor: creates a CF60DevLicense object with an empty ProductInfo.
     */
    CF60DevLicense()
    {
    	// Fills the field so that the delegating methods never meet a null.
    	_prodInfo = new ProductInfo(0, 0, 0, false);
    }
    
    /**
     * Constructor: creates a CF60DevLicense object from a ProductInfo instance.
     *
     * @param prodInfo the detailed key info returned by the decoder.
     */
    CF60DevLicense(ProductInfo prodInfo) 
    {
        // The argument is stored unchecked; a null fails on the first call to isValid, isUpgrade
        // or getOSPlatform.
        _prodInfo = prodInfo;
    }

    /**
     * @return true when the key is valid.
     *
     */
    public boolean isValid()
    {
        return _prodInfo.isValid();
    }
    
    /**
     * @return the major version of the CF, 6.
     *
     */    
    public int getMajorVersion()
    {
        return 6;
    }

    /**
     * @return the readable String representation of the Developer Edition.
     *
     */
    public String getEdition()
    {
        return RB.getString(this,"License.Edition-d");
    }
    
    /**
     * @return true: if the key supports updating an existing CF key.
     */
    public boolean isUpgrade()
    {
        return _prodInfo.isUpgrade();
    }

    /**
     * @return the String representation customized warning message when the key
     *      is an evaluation key.
     *
     */
    public String getLastWarningMessage()
    {
        return "Warning";
    }

    /**
     * @return the OS platform this key was made for, being one of the six: 
     *      "Windows", "Linux", "Solaris", "HPUX", "Mac", "Multi-Platform",
     *      or an empty string for an unknown platform.
     *
     */
    public String getOSPlatform()
    {
        // Platform codes 1 to 6 follow the same order as CFMXInstallSupport.getPlatform and
        // InstallSupport. Any other code, 0 included, falls through to the empty string.
        switch (_prodInfo.getPlatform())
        {
        case 1:
            return RB.getString(this,"License.Platform.Win");
        case 2:
            return RB.getString(this,"License.Platform.Lin");
        case 3:
            return RB.getString(this,"License.Platform.Sol");
        case 4:
            return RB.getString(this,"License.Platform.Hpux");
        case 5:
            return RB.getString(this,"License.Platform.Mac");
        case 6:
            return RB.getString(this,"License.Platform.Multi");
        }
        return "";    
    }
     
    /**
     * @return always an empty string.
     *
     */
    public String getAppServerPlatform()
    {
        return "";
    }


    /**
     * @return the number of documents allowed getting indexed.
     *
     */
    public long getVerityLimit()
    {
        // A fixed figure that does not depend on OEM status or vendor, unlike the Enterprise and
        // Professional limits.
        return 10000;
    }

    /**
     * Checks if JSP functionality could be supported.
     * 
     * @return it is always true, since a Developer CF edition supports the
     *      JSP implementation in CF.
     *
     */
    public boolean allowJSP()
    {
        return true;
    }

    /**
     * Checks whether advanced-security methods could be performed, for
     * instance, whether should corresponding functional blocks be enabled.
     *
     */
    public boolean allowSandboxSecurity()
    {
        return true;
    }

    /**
     * @return the number of CPUs the license allows, always 1.
     *
     */
    public int getCPUNumber()
    {
        // Of the three editions here, Developer is the only one limited to one CPU and a single
        // IP.
        return 1;
    }


    /**
     * Checks whether the key is restricted to a single IP.
     *
     */
    public boolean isSingleIP()
    {
        return true;
    }
    
    /**
     * Checks whether the key is advanced-management enabled.
     *
     */
    public boolean allowAdvMgmt()
    {
        return true;
    }
}
