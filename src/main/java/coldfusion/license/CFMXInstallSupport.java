/*
 * Decodes a ColdFusion license key for an installer and reports its properties as plain strings.
 * The constructor picks a decoder from characters of the key and keeps the resulting ProductInfo
 * and a version tag. Every getter then reads from that ProductInfo, so the key is fixed at
 * construction. isValidKeyPair is static and compares two already decoded keys for an upgrade;
 * toString and main print a summary for manual checks.
 */
package coldfusion.license;

public class CFMXInstallSupport {

	private ProductInfo _prodInfo = null;
	private String _key = null;
	private CF60Decoder _decoder60 = null;
	private CF45Decoder _decoder45 = null;
	private CF50Decoder _decoder50 = null;
	private String _cfVersion = null;
	private static final String _vendor = "macromedia";

	public CFMXInstallSupport(String key) {
		_key = key;

		// Keys that are null or shorter than four characters get an invalid ProductInfo, so the
		// getters still have an object to read and substring is never reached.
		if (key == null || key.length() < 4) {
			_prodInfo = new ProductInfo(false);
			_cfVersion = "UnKnown";
		} else if (((key.substring(2, 4)).equalsIgnoreCase("45"))) {
			_decoder45 = new CF45Decoder();
			_prodInfo = _decoder45.decode(key);
			_cfVersion = "45";
		} else if (((key.substring(3, 4)).equalsIgnoreCase("5"))) {
			_decoder50 = new CF50Decoder();
			_prodInfo = _decoder50.decode(key);
			_cfVersion = "50";
		} else if (((key.substring(3, 4)).equalsIgnoreCase("6"))) {
			_decoder60 = new CF60Decoder();
			_prodInfo = _decoder60.getProductInfo(key, _vendor);
			_cfVersion = "60";
		} else {
			_prodInfo = new ProductInfo(false);
			_cfVersion = "UnKnown";
		}
	}

	public ProductInfo getProductInfo() {
		return _prodInfo;
	}

	/**
	 * Null on either side gives false. Otherwise the new key must be a valid upgrade key, the old
	 * key must be valid, and the edition the new key requires must match the old key's. The
	 * required version must equal the old one, except that a required 5 also accepts an old 4; for
	 * example, required edition 2 version 5 against an old edition 2 version 4 gives true.
	 */
	public static boolean isValidKeyPair(ProductInfo oldkey, ProductInfo newkey) {
		if (newkey == null || oldkey == null || !newkey.isValid()
				|| !newkey.isUpgrade() || !oldkey.isValid())
			return false;

		if (newkey.getRequired().getEdition() == oldkey.getEdition()
				&& (newkey.getRequired().getNumVersion() == oldkey
						.getNumVersion() || (newkey.getRequired()
						.getNumVersion() == 5 && oldkey.getNumVersion() == 4)))
			return true;

		return false;
	}

	/**
	 * @return true when the key is valid.
	 */
	public boolean isValid() {
		return _prodInfo.isValid();
	}

	/**
	 * @return the AppServer for which the serial is made for.
	 */
	public String getAppServer() {
		return _prodInfo.getAppServer();
	}

	public String getVendor() {
		return _prodInfo.getVendor();
	}

	public String encrypt(String text) {
		return Decoder.encrypt(text);
	}

	public String decrypt(String text) {
		return Decoder.decrypt(text);
	}

	/**
	 * @return the edition in String: "standard" or "enterprise".
	 */
	public String getEdition() {
		// Edition codes other than 1 and 2 leave the result null, which toString then appends as
		// the text "null".
		String retval = null;
		int editionCode = _prodInfo.getEdition();

		switch (editionCode) {
		case 1:
			retval = "standard";
			break;
		case 2:
			retval = "enterprise";
			break;
		default:
			break;
		}
		return retval;
	}

	/**
	 * @return the platform String code: windows, linux, solaris, hpux, mac,
	 *         multi.
	 */

	public String getPlatform() {
		// As in getEdition, platform codes outside 1 to 6 give null.
		String retval = null;
		int platformCode = _prodInfo.getPlatform();

		switch (platformCode) {
		case 1:
			retval = "windows";
			break;
		case 2:
			retval = "linux";
			break;
		case 3:
			retval = "solaris";
			break;
		case 4:
			retval = "hpux";
			break;
		case 5:
			retval = "mac";
			break;
		case 6:
			retval = "multi";
			break;
		default:
			break;
		}
		return retval;
	}

	/**
	 * @return the number of CPU the key supports
	 */
	public int getNumCPU() {
		return _prodInfo.getNumCPU();
	}

	/**
	 * @return true: if Developer Network key.
	 */
	public boolean isDevNet() {
		return _prodInfo.isDevNet();
	}

	public boolean isEducational() {
		return _prodInfo.isEducational();
	}

	public boolean isEvaluation() {
		return _prodInfo.isEvaluation();
	}

	public String getCFVersion() {
		return _cfVersion;
	}

	/**
	 * @return true: if the key supports updating an existing CF key.
	 */
	public boolean isUpgrade() {
		return _prodInfo.isUpgrade();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(_key);
		buf.append(", ");
		buf.append(getEdition());
		buf.append(", ");
		if (isEducational())
			buf.append("educational");
		else
			buf.append("commercial");
		buf.append(", ");
		// The evaluation segment adds its own separator, so non-evaluation keys have one field
		// fewer.
		if (isEvaluation()) {
			buf.append("evaluation license");
			buf.append(", ");
		}
		buf.append(getPlatform());
		buf.append(", ");
		buf.append(getAppServer());
		buf.append(", ");
		buf.append(getVendor());
		buf.append(", ");
		if (isValid())
			buf.append("valid");
		else
			buf.append("invalid");
		buf.append(", ");
		buf.append(getNumCPU());
		buf.append(" NumCPU");
		buf.append(", ");
		if (isDevNet())
			buf.append("DevNet");
		else
			buf.append("NonDevNet");
		if (getCFVersion() != null) {
			buf.append(", ");
			buf.append("CFVersion ");
			buf.append(getCFVersion());
		}
		return buf.toString();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 1) {
			String key = args[0];
			CFMXInstallSupport test = new CFMXInstallSupport(key);

			System.out.println(test.toString());
			String appserver = test.getAppServer();
			System.out.println("Encrypted appserver: "
					+ test.encrypt(appserver));
		} else {
			System.out.println("Usage: CFMXInstallSupport <key> <vendor>");
			System.exit(1);
		}
	}

}
