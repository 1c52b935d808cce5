package coldfusion.license;

import coldfusion.util.RB;

/**
 * Runtime imposed restrictions and various other functions for CF Enterprise
 * Edition license key.
 *
 */
public class CF60EntLicense extends License
{
    /**
     * Every key-dependent method dereferences this field, so it must not be null once the object
     * is built.
     */
    ProductInfo _prodInfo = null;

	CF60EntLicense() {
		// Fills the field so that the delegating methods never meet a null.
		_prodInfo = new ProductInfo(0, 0, 0, false);
	}

	CF60EntLicense(ProductInfo prodInfo) {
		_prodInfo = prodInfo;
	}

	/**
	 * @return true when the key is valid.
	 */
	public boolean isValid() {
		return _prodInfo.isValid();
	}

	/**
	 * @return the major version of the CF, 6.
	 */
	public int getMajorVersion() {
		return 6;
	}

	/**
	 * @return the readable String representation of the Edition defined in the
	 *         keycodec, being "Enterprise".
	 */
	public String getEdition() {
		return RB.getString(this,"License.Edition-e");
	}

	/**
	 * @return true: if the key supports updating an existing CF key.
	 */
	public boolean isUpgrade() {
		return _prodInfo.isUpgrade(); 
	}

	/**
	 * @return the String representation customized warning message when the key
	 *         is an evaluation key.
	 */
	public String getLastWarningMessage() {
		return "Warning";
	}
	
	/**
	 * @return true: if the key is an educational key.
	 */
	public boolean isEducational() {
		return _prodInfo.isEducational();
	}

	/**
	 * @return ProductInfo of the required suite key, used for upgrading.
	 */
	public ProductInfo getRequiredKeyInfo() {
		// isValidKeyPair compares this required info's edition and version against the old key.
		return _prodInfo.getRequired();
	}

	/**
	 * @return the OS platform this key was made for, being one of the six:
	 *         "Windows", "Linux", "Solaris", "HPUX", "Mac", "Multi-Platform",
	 *         or an empty string for an unknown platform.
	 */
	public String getOSPlatform() {
		// Codes 1 to 6 map to resource keys, and anything else returns the empty string.
		switch (_prodInfo.getPlatform()) {
			case 1 :
				return RB.getString(this,"License.Platform.Win");
			case 2 :
				return RB.getString(this,"License.Platform.Lin");
			case 3 :
				return RB.getString(this,"License.Platform.Sol");
			case 4 :
				return RB.getString(this,"License.Platform.Hpux");
			case 5 :
				return RB.getString(this,"License.Platform.Mac");
			case 6 :
				return RB.getString(this,"License.Platform.Multi");
		}
		return "";
	}

	/**
	 * @return always an empty string.
	 */
	public String getAppServerPlatform() {
		return "";
	}

	/**
	 * @return the number of documents allowed getting indexed.
	 */
	public long getVerityLimit() {
		// OEM keys of vendors other than ibm get the lower limit
		if (_prodInfo.isOEM() && !_prodInfo.getVendor().equals("ibm")) {
			// getVendor() is only called when isOEM() is true. The compare is case-sensitive, so
			// "IBM" still lands here.
			return 125000L;
		}

		// Non-OEM keys and ibm OEM keys get 250000, twice the 125000 OEM figure.
		return 250000L;
	}

	/**
	 * Checks if JSP functionality could be supported.
	 * 
	 * @return it is always true, since an Enterprise CF edition supports the JSP
	 *         implementation in CF.
	 */
	public boolean allowJSP() {
		return true;
	}

	/**
	 * Checks whether advanced-security methods could be performed, for
	 * instance, whether should corresponding functional blocks be enabled.
	 */
	public boolean allowSandboxSecurity() {
		return true;
	}

	/**
	 * @return the number of CPUs the license allows, always 8.
	 */
	public int getCPUNumber() {
		// Enterprise allows 8 CPUs, against 2 for Professional and 1 for Developer.
		return 8;
	}

	/**
	 * Checks whether the key is restricted to a single IP.
	 */
	public boolean isSingleIP() {
		return false;
	}

	/**
	 * Checks whether the key is advanced-management enabled.
	 */
	public boolean allowAdvMgmt() {
		return true;
	}

	/**
	 * @return always true for the Enterprise edition.
	 */
	public boolean allowFastMail() {
		return true;
	}
}
