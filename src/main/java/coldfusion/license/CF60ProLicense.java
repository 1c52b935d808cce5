package coldfusion.license;

import coldfusion.util.RB;

/**
 * Runtime imposed restrictions and various other functions for CF Prof. and
 * Standard Edition.
 *
 */
public class CF60ProLicense extends License
{
    /**
     * Every method that reads the key's data dereferences this field, so it must not be null once
     * the object is built.
     */
    ProductInfo _prodInfo = null;

    /**
     * This is the only constructor, and unlike the other editions there is no default ProductInfo.
     * A null argument fails on first use.
     */
    CF60ProLicense(ProductInfo prodInfo) 
    {
        _prodInfo = prodInfo;
    }

    /**
     * @return true when the key is valid.
     */
    public boolean isValid()
    {
        return _prodInfo.isValid();
    }
    
    /**
     * @return the major version of the CF, 6.
     */    
    public int getMajorVersion()
    {
        return 6;
    }

    /**
     * @return the readable String representation of the Edition defined in the
     *      keycodec, being "Professional".
     */
    public String getEdition()
    {
        // Uses the "-p" resource key, while Developer uses "-d" and Enterprise "-e".
        return RB.getString(this,"License.Edition-p");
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
     */
    public String getLastWarningMessage()
    {
        return "Warning";
    }
    
    /**
     * @return true: if the key is an educational key.
     */
    public boolean isEducational()
    {
        return _prodInfo.isEducational();
    }

    /**
     * @return ProductInfo of the required suite key, used for upgrading.
     */
    public ProductInfo getRequiredKeyInfo() 
    {
        return _prodInfo.getRequired();
    }

    /**
     * @return the OS platform this key was made for, being one of the six: 
     *      "Windows", "Linux", "Solaris", "HPUX", "Mac", "Multi-Platform",
     *      or an empty string for an unknown platform.
     */
    public String getOSPlatform()
    {
        switch (_prodInfo.getPlatform())
        {
        // Codes 1 to 6 map to resource keys, and any other code returns the empty string.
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
        // OEM keys of vendors other than ibm get the lower limit
        if (_prodInfo.isOEM() && !_prodInfo.getVendor().equals("ibm"))
            return 67500;
        
        // Professional limits sit below Enterprise: 125000 against 250000, and 67500 against
        // 125000 for non-ibm OEM keys.
        return 125000;
    }

    /**
     * Checks if JSP functionality could be supported.
     * 
     * @return it is always false, since a Professional CF edition does not support
     *      the JSP implementation in CF.
     *
     */
    public boolean allowJSP()
    {
        // Of the three editions here, Professional is the only one that turns JSP off.
        return false;
    }

    /**
     * Checks whether customized-tag importing could be performed.
     * 
     * @return it is always false, since a Professional CF key does not enable
     *      the importing services.
     *
     */
    public boolean allowCFImport()
    {
        return false;
    }

    /**
     * Checks whether advanced-security methods (such as Sand-box) could be 
     * performed, for instance, whether should corresponding functional blocks 
     * to be enabled.
     * 
     * @return it is always false, since a Professional CF key does not enable
     *      the security service.
     *
     */
    public boolean allowSandboxSecurity()
    {
        // Sandbox security and advanced management are both off only for Professional.
        return false;
    }

    /**
     * @return the number of CPUs the license allows, always 2 for CF Professional.
     *
     */
    public int getCPUNumber()
    {
        // Two CPUs, between Developer's 1 and Enterprise's 8.
        return 2;
    }

    /**
     * Checks whether the key is restricted to a single IP.
     *
     */
    public boolean isSingleIP()
    {
        return false;
    }
    
    /**
     * Checks whether the key is advanced-management enabled.
     *
     */
    public boolean allowAdvMgmt()
    {
        return false;
    }
    
    /**
     * @return always false for the Professional edition.
     *
     */
    public boolean allowOracleOEM()
    {
    	// Only Professional declares these database OEM methods here, and each one returns false.
    	return false;
    }
       
    /**
     * @return always false for the Professional edition.
     *
     */
    public boolean allowSybaseOEM() {
    	return false;
    }
        
    /**
     * @return always false for the Professional edition.
     *
     */
    public boolean allowInformixOEM()
    {
    	return false;
    }

    /**
     * @return always false for the Professional edition.
     *
     */
    public boolean allowDB2OEM()
    {
        return false;
    }
}
