/*
 * Holds the facts about one licensed product: its edition, platform, app server, vendor, version,
 * serial and license code, plus flags such as upgrade, evaluation and educational. Each
 * package-private constructor fills a different subset of fields and leaves the rest at their
 * declared defaults, so which getters mean anything depends on how the object was built. Setters
 * change the object in place, and isEqual matches on product number, edition and platform alone.
 */
package coldfusion.license;

public class ProductInfo {
  /**
   * Edition codes for _edition; the field starts at 0, which matches neither code until a
   * constructor or setEdition assigns one.
   */
  public static final int EDITION_PRO = 1;
  public static final int EDITION_ENT = 2;

  /**
   * Platform codes for _platform, which likewise starts at 0 and so matches none of them by
   * default.
   */
  public static final int PLATFORM_WIN = 1;
  public static final int PLATFORM_LIN = 2;
  public static final int PLATFORM_SOL = 3;
  public static final int PLATFORM_HPUX = 4;
  public static final int PLATFORM_MAC = 5;
  public static final int PLATFORM_MULTI = 6;
  
  public static final int VERSION_4 = 4;
  public static final int VERSION_5 = 5;
  public static final int VERSION_6 = 6;

  public static final String APPSERVER_UNKNOWN = "unknown";
  public static final String APPSERVER_STANDALONE = "standalone";
  public static final String APPSERVER_JRUN = "jrun";
  public static final String APPSERVER_WEBSPHERE = "websphere";
  public static final String APPSERVER_SUNONE = "sunone";
  public static final String APPSERVER_ORACLE = "oracle";
  public static final String APPSERVER_WEBLOGIC = "weblogic";


  public static final String VENDOR_UNKNOWN = "unknown";
  public static final String VENDOR_STANDALONE = "standalone";
  public static final String VENDOR_MACROMEDIA = "macromedia";
  public static final String VENDOR_IBM = "ibm";

  /**
   * The eight-argument constructor picks SERVERTYPE_STANDALONE only when the app server string
   * equals APPSERVER_STANDALONE, and SERVERTYPE_J2EE for anything else, including
   * APPSERVER_UNKNOWN.
   */
  public static final int SERVERTYPE_STANDALONE = 1;
  public static final int SERVERTYPE_J2EE = 2;

  /**
   * Starts true; only the boolean constructor can make it false.
   */
  private boolean _valid = true;
  private String _key;
  private String _prefix;
  private int _version;
  private int _licCode;
  private int _rsn;
  private int _prodNum;
  private boolean _upgrade = false;

  private int _platform = 0;
  private int _edition = 0;
  private boolean _evaluation = false;
  private String _appserver = APPSERVER_UNKNOWN;
  private String _vendor = VENDOR_UNKNOWN;
  private int _servertype = SERVERTYPE_STANDALONE;

  private int _numCPU = 0;
  private boolean _bDevNet = false;

  /**
   * Major version, set either directly or derived from _version by the key-based constructor.
   */
  private int _nversion = 0;

  private boolean _educational = false;
  private ProductInfo _required;

  ProductInfo(boolean b) {
    _valid = b;
  }

  /**
   * Sets the major version directly and leaves _version at 0, so getVersion returns 0 while
   * getNumVersion returns ver.
   */
  ProductInfo(int ver, int ed) {
    _valid = true;

    _nversion = ver;
    _edition = ed;
  }

  ProductInfo(int pn, int edt, int pf, boolean upg) {
    _prodNum = pn;
    _edition = edt;
    _platform = pf;
    _upgrade = upg;
  }

  /**
   * as must be non-null because equals is called on it; the match is case-sensitive, so
   * "Standalone" yields SERVERTYPE_J2EE.
   */
  ProductInfo(int pn, int edt, int pf, String as, String vdr, boolean upd, boolean edu, ProductInfo req) {
    _prodNum = pn;
    _edition = edt;
    _platform = pf;
    _appserver = as;
    _vendor = vdr;
    _upgrade = upd;
    _educational = edu;
    _required = req;
		_servertype=(as.equals(APPSERVER_STANDALONE) ? SERVERTYPE_STANDALONE : SERVERTYPE_J2EE);
  }

  ProductInfo(String strKey, String prefix, int ver, int code, int rsn, int pn) {
    _key = strKey;
    _prefix = prefix;
    _version = ver;
    _licCode = code;
    _rsn = rsn;
    _prodNum = pn;

    // Integer division keeps only the hundreds: 600 gives 6, 650 also gives 6, and anything under
    // 100 gives 0.
    _nversion = _version / 100;
  }

  /**
   * p must be non-null; version, app server, vendor and all flags are ignored, so an upgrade and a
   * full product with the same three values compare equal.
   */
  public boolean isEqual(ProductInfo p) {
    return (_prodNum == p.getProductNum() &&
            _edition == p.getEdition() &&
            _platform == p.getPlatform());
  }

  public void setUpgrade(boolean b) {
    _upgrade = b;
  }

  public boolean isUpgrade() {
    return _upgrade;
  }

  public boolean isValid() {
    return _valid;
  }

  public String getPrefix() {
    return _prefix;
  }

  public void setEdition(int e) {
    _edition = e;
  }

  public int getEdition() {
    return _edition;
  }

  public void setPlatform(int p) {
    _platform = p;
  }

  public int getPlatform() {
    return _platform;
  }

  /**
   * Does not recompute _servertype, so call setServerType as well when the server kind changes.
   */
  public void setAppServer(String as) {
	_appserver = as;
  }

  public String getAppServer() {
    return _appserver;
  }

	public void setServerType(int st) {
		_servertype=st;
	}

	public int getServerType() {
		return _servertype;
	}

	public void setVendor(String vdr) {
		_vendor = vdr;
	}

	public String getVendor() {
		return _vendor;
	}

	public int getVersion() {
    return _version;
  }

	public int getLicCode() {
    return _licCode;
  }

	public void setNumCPU(int n){
		_numCPU=n;
	}

	public int getNumCPU(){
		return _numCPU;
	}

  public void setDevNet(boolean b){
	_bDevNet=b;
  }

  public boolean isDevNet(){
	return _bDevNet;
  }

  public int getSN() {
    return _rsn;
  }

	public int getProductNum() {
    return _prodNum;
  }

  public int getNumVersion() {
    return _nversion;
  }

  public void setEducational(boolean b) {
    _educational = b;
  }

  public boolean isEducational() {
    return _educational;
  }

  public void setRequired(ProductInfo req) {
    _required = req;
  }

  public ProductInfo getRequired() {
    return _required;
  }

  public void setEvaluation(boolean eval) {
    _evaluation = eval;
  }

  public boolean isEvaluation() {
    return _evaluation;
  }

  /**
   * True only for license code 9; just the key-based constructor sets _licCode, so objects built
   * any other way report false.
   */
  public boolean isOEM() {
	return (_licCode == 9);
  }

  /**
   * Pipe-separated in a fixed field order; evaluation, server type, CPU count, DevNet, major
   * version, educational and required are left out, and a null key or prefix prints as "null".
   */
  public String toString() {
	String str = _valid + "|"
				+ _key + "|"
				+ _prefix + "|"
				+ _edition + "|"
				+ _platform + "|"
				+ _appserver + "|"
				+ _vendor + "|"
				+ _version + "|"
				+ _licCode + "|"
				+ _rsn + "|"
				+ _prodNum + "|"
				+ _upgrade;

	return str;
  }

  private boolean isEmpty(String str) {
    return (str == null || str.length() == 0);
  }

}
