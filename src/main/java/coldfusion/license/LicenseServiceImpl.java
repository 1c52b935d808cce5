/*
 * Keeps the server's license state: it reads a properties file holding the serial key, the
 * previous key and encrypted vendor and app-server names, then decides whether the server runs as
 * an evaluation, an extended evaluation or a keyed edition. It picks a License object that answers
 * most feature queries. load() reads the license file and a separate hidden file holding an
 * encoded install date, then calls init(). setLicenseKey and setPrevLicenseKey update the
 * properties and rerun init(), and init() ends by calling store(), which writes both files back.
 * The methods that delegate to _license need load() to have run first, because _license is null
 * until init() assigns it.
 */
package coldfusion.license;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoException;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.util.RB;

import com.inzoom.adojni.DllInit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import macromedia.jdbc.MacromediaDriver;

import org.apache.log4j.Category;

/**
 * Concrete implementation of the license service.
 */
public class LicenseServiceImpl extends ServiceBase implements LicenseService  {
    /**
     * Evaluation length in days. init raises it to 90 for an extended evaluation key; in a beta
     * build it becomes the day-of-year gap between now and the fixed expiry.
     */
    private int _evalDays       = 30;
    private File _licFile       = null;
    /**
     * Path chosen per OS by load(). store() writes to it, so outside a beta build store() depends
     * on load() having set it.
     */
    private File _hiddenFile    = null;
    /**
     * Holds only the "code" entry, taken from the first line of the hidden file or created by
     * init.
     */
    private Properties _hiddenProps = null;

    /**
     * Contents of the license file. getProperties returns this same object, and store() rewrites
     * the file from it.
     */
    private Properties _props   = null;
    private String _licenseKey  = null;
    private String _prevLicKey  = null;
    /**
     * Encoded install date as the decimal text of License.encodeDate's result. The hidden file's
     * value is preferred over the license file's. getInstallDate and getEvalDaysLeftForFinal parse
     * it, so it must be set by then.
     */
    private String _code        = null;

    private String _appserver   = "standalone"; // Default
    private String _vendor      = "standalone"; // Default
    /**
     * 1 means standalone; init stores 2 for anything else.
     */
    private int _servertype     = 1; //Default

    private boolean _vflag      = false;
    /**
     * Encrypted override for the Verity limit; its mere presence sets _vflag in load().
     */
    private String  _vcode      = null;

    /**
     * Null until init picks one of the three license classes.
     */
    private License _license    = null;


    private boolean _eval       = false;
    private boolean _expired    = false;
    private boolean _isExt      = false;

    /**
     * First non-local address accepted by isValidIP; removeIp can clear it again.
     */
    private String  _allowedIP  = null;

    private Calendar _installDate   = null;
    private Calendar _expDate = null;

    private boolean bJadoZoomLoaded = false;
    private boolean isDevNet = false;

    /**
     * When true, the hidden file is neither read nor written and expiry comes from a fixed date
     * set in init.
     */
    private static boolean betaRelease = false;

    /**
     * Only prepares empty state; nothing is read until load() is called.
     */
    public LicenseServiceImpl(File f) {
        _licFile = f;
        _installDate = Calendar.getInstance();
        _expDate = Calendar.getInstance();

        _props = new Properties();
        _hiddenProps = new Properties();

    }

    public void load() throws ServiceException {
    	((Category)CFLogs.SERVER_LOG).info(RB.getString(this, "LicenseService.message.start"));
        try {
            // A missing or unreadable file is only logged and leaves _props empty; with no "sn"
            // entry, init then treats the server as an evaluation.
            DataInputStream ds = new DataInputStream(new FileInputStream(_licFile));
            _props.load(ds);
        } catch(Exception e) {
        	((Category)CFLogs.SERVER_LOG).info(RB.getString(this, "LicenseService.message.file-error"));
        }
            
        _licenseKey = _props.getProperty("sn");
        _prevLicKey = _props.getProperty("previous_sn");

        String encryptedVendor = _props.getProperty("vendor");
        if (encryptedVendor != null) {
            try {
                // If decryption fails, the vendor becomes "unknown", and every key decoder below
                // receives that value.
                _vendor = Decoder.decrypt(encryptedVendor);
            } catch (RuntimeException e) {
                ((Category)CFLogs.SERVER_LOG).warn("Failed to decrypt vendor, "
                        + "this will result in a developer license");
                _vendor = "unknown";
            }
        } else {
            // A missing vendor is defaulted and put back encrypted, so the next store() persists
            // it.
            _vendor = "standalone";
            _props.put("vendor",Decoder.encrypt(_vendor));
        }

        String encryptedAppServer = _props.getProperty("appserver");
        if (encryptedAppServer != null) {
            try {
                _appserver = Decoder.decrypt(encryptedAppServer);
            } catch (RuntimeException e) {
                ((Category)CFLogs.SERVER_LOG).warn("Failed to decrypt application server");
                _appserver = "unknown";
            }
        } else {
            // Same defaulting as the vendor: the encrypted default is written into _props for
            // store() to save.
            _appserver = "standalone";
            _props.put("appserver",Decoder.encrypt(_appserver));
        }

        if(! betaRelease){
		    try {
		        // look for install date in the hidden file
		        if(SystemInfo.isWindows()){
		            _hiddenFile = new File("c:\\qpmd8377.bin");
		        } else{
		            _hiddenFile = new File("/etc/.qpmd8377.bin");
		        }

		        // Only the first line is read. A missing file or an empty line leaves the hidden
		        // properties without "code", and every exception here is swallowed.
		        BufferedReader br = new BufferedReader(new FileReader(_hiddenFile));
		        String line = br.readLine();
		        if(! isEmpty(line)){
		            _hiddenProps.setProperty("code",line);
		        }
		    } catch (FileNotFoundException io) {
		    } catch (Exception e) {
		    }

		    _code = _hiddenProps.getProperty("code");
		    if(_code == null){
		        // Falls back to the copy that store() saves in the license file when the hidden
		        // file could not be written.
		        _code = _props.getProperty("code");
		    }
        }

        _vcode = _props.getProperty("vcode");
        if ( _vcode != null ) {
           _vflag = true;
        }

        try {
            // Any failure in init, including a failed store(), surfaces from load() as a
            // ServiceException.
            init();
        }
        catch (LicenseExpiredException ex) {
            CFLogs.SERVER_LOG.fatal(ex);
            throw new ServiceException(ex);
        } catch(Exception e){
            CFLogs.SERVER_LOG.fatal(e);
            throw new ServiceException(e);
        }
    }

    public void store() throws ServiceException {
        if(! betaRelease){
		    try {
		        PrintWriter out = null;
		        // If this fails for any reason, including _hiddenFile still being null, the code
		        // is kept in the license properties instead, where load() looks for it second.
		        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_hiddenFile))));
		        out.println(_code);
		        out.close();
		    } catch (Exception e) {
		        _props.setProperty("code", _code);
		    }
        }

        try {
            // The whole property set is rewritten on each call; a failure is wrapped in
            // UnableToStoreLicenseException.
            _props.store( new FileOutputStream(_licFile), "CF60 License File");
        } catch(Exception e) {
            throw new UnableToStoreLicenseException(e);
        }
    }


    public void setLicenseKey(String key) {
        // An invalid key is only logged and not stored. init still runs, and because it rereads
        // "sn" from _props, the earlier key stays in effect.
        if (isValidKey(key)) {
            _licenseKey = key;
            _props.setProperty("sn", key);
        } else {
        	((Category)CFLogs.SERVER_LOG).info(
                	RB.getString(
                		this,
                		"LicenseService.message.invalid", 
                		RB.getString(this, "License.Edition-d")
                	)
                );
        }

        try {
            // Dropped so that init chooses the license afresh for the new key.
            _license = null;
            init();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.fatal(e);
        }

    }

    public String getLicenseKey() {
        //security check, this method must be called by an administrator
        ServiceFactory.getSecurityService().authenticateAdmin();

        // Reached only after authenticateAdmin returns.
        return _licenseKey;
    }


    public void setPrevLicenseKey(String key){

        // Accepts either an older-generation key or a current one; init later rereads
        // "previous_sn" to check upgrade pairs.
        if (isValidOldKey(key) || isValidKey(key)) {
            _prevLicKey = key;
            _props.setProperty("previous_sn", key);
        }

        try {
            // license needs to be changed based on the old key
            _license = null;
            init();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.fatal(e);
        }
    }

    public String getPrevLicenseKey(){
        return _prevLicKey;
    }


    public boolean isValidKey(String key){
        // Keys shorter than 18 characters are rejected before any decoding.
        if (key.length() < 18)
            return false;

        CF60Decoder decoder = new CF60Decoder();
        // An extended evaluation key counts as valid, ahead of the normal check.
        if (decoder.isValidEvalExtKey(key, _vendor))
            return true;
        else
            return decoder.isValid (key, _vendor);
    }

    public boolean isValidOldKey(String key){
        if (key.length() < 18)
            return false;

        // The "45" test at index 2–3 must come first: a key like "AB45…" also has '5' at index 3,
        // so reversing the branches would send it to CF50Decoder.
        if (key.substring(2, 4).equalsIgnoreCase("45")){
            CF45Decoder cf45 = new CF45Decoder();
            return cf45.parse(key);
        } else if(key.substring(3, 4).equalsIgnoreCase("5")) {
            CF50Decoder cf50 = new CF50Decoder();
            return cf50.parse(key);
        } else
            return false;
    }

    /**
     * Returns true if the new key is an upgrade from the old key and if
     * both keys are valid in their own.
     * */
    public boolean isValidKeyPair(String oldkey, String newkey) {
        // Both keys need at least 18 characters, because the substring checks below read up to
        // index 3.
        if ((oldkey.length() < 18) || (newkey.length() < 18)) {
            return false;
        }

        CF60Decoder cf60 = new CF60Decoder();
        // The new key must decode as a valid upgrade key; anything else falls through to false.
        ProductInfo pi = cf60.getProductInfo(newkey, _vendor);
        if (pi.isValid() && pi.isUpgrade()) {
            ProductInfo piOld = null;
            // check the old key's product version before decoding
            if (oldkey.substring(2, 4).equalsIgnoreCase("45")){
                CF45Decoder cf45 = new CF45Decoder();
                piOld = cf45.decode(oldkey);
            } else if(oldkey.substring(3, 4).equalsIgnoreCase("5")) {
                CF50Decoder cf50 = new CF50Decoder();
                piOld = cf50.decode(oldkey);
            } else if (oldkey.substring(3, 4).equalsIgnoreCase("6")) {
                CF60Decoder cf60old = new CF60Decoder();
                piOld = cf60old.getProductInfo(oldkey, _vendor);
            } else {
                return false;
            }

            // An old key that matched a version branch but fails its own decoder ends the check.
            if (!piOld.isValid())  {
                return false;
            }
            //need to check the version number because oldkey could be
            //a 4.5 key
            if (pi.getRequired().getEdition() == piOld.getEdition()
                && 
                (pi.getRequired().getNumVersion()  == piOld.getNumVersion()
                 || 
                 (pi.getRequired().getNumVersion() == 5 // ColdFusion 5.0
                   && 
                   piOld.getNumVersion() == 4) // ColdFusion 4.5
                 )
                ) {
                    // Reached when the editions match and either the required version equals the
                    // old key's version or 5 is required and the old key is version 4. For
                    // example, required 6 with an old version-6 key passes, required 5 with an old
                    // version-4 key passes, and required 6 with an old version-5 key fails.
                    return true;
            }
            else
                return false;
        }

        return false;
    }

    public boolean isUpgradeKey(String key){
        if (key.length() < 18)
            return false;

        // Only keys with '6' at index 3 are decoded; any other key is reported as not an upgrade.
        if (key.substring(3, 4).equalsIgnoreCase("6")){
            CF60Decoder cf60 = new CF60Decoder();
            return cf60.getProductInfo(key, _vendor).isUpgrade();
        } else
            return false;
    }

    // Decodes the key with the decoder matching its product version
    private ProductInfo getInfo(String key) {
        // Uses the same prefix dispatch as isValidOldKey, but a short or unrecognised key yields
        // an invalid ProductInfo rather than false.
        if (key.length() < 18) {
            return new ProductInfo(false);
        }

        if (key.substring(2, 4).equalsIgnoreCase("45")) {
            CF45Decoder cf45 = new CF45Decoder();
            return cf45.decode(key);
        } else if(key.substring(3, 4).equalsIgnoreCase("5")) {
            CF50Decoder cf50 = new CF50Decoder();
            return cf50.decode(key);
        } else if (key.substring(3, 4).equalsIgnoreCase("6")){
            CF60Decoder cf60 = new CF60Decoder();
            return cf60.getProductInfo(key, _vendor);
        } else {
            return new ProductInfo(false);
        }
    }

    public Map getRequiredKeyInfo(String key) {
        CF60Decoder cf60 = new CF60Decoder();
        // Reports the version and edition the key requires as a prerequisite, not the key's own
        // values.
        ProductInfo  pi = cf60.getProductInfo(key, _vendor);

        Map m = new Hashtable();
        // A null result from the decoder gives an empty map rather than an error.
        if (pi != null) {
            m.put("version",new Integer(pi.getRequired().getNumVersion()));
            m.put("edition",new Integer(pi.getRequired().getEdition()));
        }
        return m;
    }

    public void init() throws Exception {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        // Reread from _props, so changes made by setLicenseKey and setPrevLicenseKey take effect
        // here.
        _licenseKey = _props.getProperty("sn");
        _prevLicKey = _props.getProperty("previous_sn");

        CF60Decoder decoder = new CF60Decoder();
        ProductInfo pinfo = decoder.getProductInfo(_licenseKey, _vendor);
        
        isDevNet = decoder.getProductInfo(_licenseKey, _vendor).isDevNet();


        // Any server type other than 1 is stored as 2.
        if(pinfo.getServerType() == 1){
            _servertype = 1;
        } else{
            _servertype = 2;
        }

        if(betaRelease){
            /* This is the trail period for beta version */
            /* Set the expiration date and calculate the evaldays until the beta expires */
            _expDate.set(2003, 8, 1);
            // Day-of-year difference, so it is only right while now and the expiry fall in the
            // same year.
            _evalDays = _expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
            if (now.after(_expDate)) {
                _expired = true;
            }
        }


        if ( isEmpty(_licenseKey) ) { // Evaluation is being checked
            _eval = true;
            _isExt = false;

            // We need to discover if the server being used is standalone
            // or multiserver on the eval side.
            // This is based on the value in _props.getProperty("installtype");
            // Which is the key to distinquish between the multiserver
            // and the standalone eval. 
            // If that value is set and is standalone, then we use standalone
            // If not, then it must be multiserver.
            try {
                // With no "installtype" entry, getProperty returns null and equals throws, which
                // the catch below turns into standalone (1).
                if (_props.getProperty("installtype").equals("standalone")) {
                    _servertype = 1;
                } else {
                    _servertype = 2;
                }
            } catch (Exception ex) {
                _servertype = 1;
            }
        } else if ( decoder.isValidEvalExtKey(_licenseKey, _vendor) ) { // Extended Eval is being checked
            _eval = true;
            _isExt = true;
            if(! betaRelease)
               _evalDays = 90;
        } else { // License Key is valid
            _eval = false;
            _isExt = false;
        }

        if(_eval){  // for both eval and extended eval

            if(! betaRelease){
                // On the first evaluation run the current time becomes the install date. Later
                // runs decode the stored code, and a code that fails to parse marks the evaluation
                // expired.
                if (isEmpty(_code)) {
                   _code = new Long(License.encodeDate(now.getTime().getTime())).toString();
                    _hiddenProps.setProperty("code", _code);
                    _installDate = now;
                } else {
                    try {
                        _installDate.setTime( License.decodeDate( Long.parseLong(_code)));
                    } catch (Exception e) {
                        _expired = true; //if somebody messes with the stored installdate, evaluation version will expire
                    }
                }
            }

            try {
                if(! betaRelease)
                {
                  // Expiry is the install date plus _evalDays; for example, installed on day 0
                  // with 30 days, it expires on day 30.
                  _expDate.setTime(_installDate.getTime());
                  _expDate.add(Calendar.DATE, _evalDays);

                   // A clock earlier than the stored install date also expires the evaluation.
                   if (now.before (_installDate)) {
                        // The stored code is inconsistent with the current date

                        CFLogs.SERVER_LOG.info(new LicenseInconsistentDateException());
                        _expired = true;
                    }

                }

                // An expired evaluation runs on the developer license and an unexpired one on the
                // enterprise license.
                if (_expired || now.after(_expDate)) {
                    _license = new CF60DevLicense();
                    _expired = true;
                } else {
                    _license = new CF60EntLicense();
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.fatal(e);
                throw new ServiceException(e);
            }
        } else {
            _eval = false;
            if(! betaRelease){
                // A keyed license never counts as expired. It still gets an install code if none
                // exists, so getInstallDate works for it too.
                _expired = false;

                if (isEmpty(_code)) {
                   _code = new Long(License.encodeDate(now.getTime().getTime())).toString();
                    _hiddenProps.setProperty("code", _code);
                }
            }

            if (pinfo.isUpgrade()) {
                // An upgrade key is honoured only with a matching valid previous key; edition 2
                // gives enterprise and edition 1 gives standard.
                if (this.isValidKeyPair(_prevLicKey, _licenseKey)) {
                    // Create license based off of _licenseKey if the
                    // "current" key is valid.
                    if (pinfo.getEdition() == 2) {
                        _license = new CF60EntLicense(pinfo);
                    } else if (pinfo.getEdition() == 1) {
                        _license = new CF60ProLicense(pinfo);
                    }
                } else {
                    // An upgrade key without a valid pair falls back to the developer license.
                    _license = new CF60DevLicense();
                }
            } else {
                // For a non-upgrade key, a valid edition 1 gives standard, a valid edition 2 gives
                // enterprise, and an invalid key gives developer.
                if(pinfo.isValid()){

                    if(pinfo.getEdition() == 1){
                        _license = new CF60ProLicense(pinfo);

                    }else if(pinfo.getEdition() == 2){
                        _license = new CF60EntLicense(pinfo);

                    }

                } else {
                    _license = new CF60DevLicense();
                }
            }
        }
        // Runs on every init so that a new install code and defaulted vendor or app-server values
        // are saved; a storage failure propagates out of init.
        store();

        bJadoZoomLoaded = allowJadoZoomOEM();

        // Set the driver IDs for the bundled JDBC drivers
        try {
           // Enterprise and developer licenses set all six driver IDs; any other license clears
           // four of them. A NoSuchMethodError from the driver class is ignored and leaves the IDs
           // as they were.
           if ((_license instanceof CF60EntLicense) || (_license instanceof CF60DevLicense)) {
              setODBCEntPasswords();
           }
           else {
              setODBCProPasswords();
           }
        }
        catch(NoSuchMethodError ex) {
        }
    }

    public boolean isValid() {
        return _license.isValid();
    }

    public int getMajorVersion() {
        return _license.getMajorVersion();
    }

    public Date getInstallDate(){
        // Parses the stored code, so it needs init to have set _code.
        return License.decodeDate(Long.parseLong(_code));
    }

    public Date getExpirationDate(){
    	if( betaRelease ){
    		return _expDate.getTime();
    	}
        // Only an evaluation has a real expiry; otherwise the current time is returned.
        if ( _eval )
            try  {
                return _expDate.getTime();
            } catch (Exception e)  {
                return new Date();
            }
        else
            return new Date();
    }

    public int getEvalDays() {
       return _evalDays;
    }

    public long getEvalDaysLeft(){

        if(betaRelease){
            return getEvalDaysLeftForBeta();
        }
        else{
            return getEvalDaysLeftForFinal();
        }

    }

    private long getEvalDaysLeftForFinal(){
        // Milliseconds per day, used to truncate elapsed time to whole days.
        long day = 24*60*60*1000;
        License.decodeDate(Long.parseLong(_code));

        Date now = new Date();
        long diff = now.getTime() - _installDate.getTime().getTime();
        // For example, with 30 evaluation days and an install 45 hours ago, 45h / 24h = 1, so 29
        // days are left; from day 30 on, 0 is returned.
        long daysins = diff/day;

        if(daysins < _evalDays){
            return _evalDays-daysins;
        } else{
            return 0;
        }
    }

    private long getEvalDaysLeftForBeta(){

        Calendar now = Calendar.getInstance();
        now.setTime( new Date());

        // Beta period is not in an year
        int daysLeft = _expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
        // Past the expiry the difference is negative and is clamped to zero.
        if ( daysLeft < 0)
            daysLeft = 0;
        return daysLeft;
    }

    public boolean isExpired() {
        return _expired;
    }

    public String getEdition(){
        // an unexpired evaluation reports its own edition name
        if (_eval && !_expired)
        {
           return RB.getString(this, "License.Edition-eval");
            
        }
        else
            return _license.getEdition();
    }

    public boolean isUpgrade() {
        return _license.isUpgrade();
    }


    public boolean isEducational() {
        return _license.isEducational();
    }

    public boolean isExt(){
        return _isExt;
    }

    public boolean isDevNet() {
    	return isDevNet;
    }
    
    public Map getProperties() {
        return _props;
    }

    public String getOSPlatform() {
        return _license.getOSPlatform();
    }

    public String getAppServerPlatform() {
        return AppServerUtils.getAppServerTypeName();
    }

    public String getVendor() {
        return _vendor;
    }

    public long getVerityLimit() {
        long vlimit = _license.getVerityLimit();
        if ( _vflag ) {
           try {
             // When a vcode exists, its decrypted value parsed as a long replaces the license's
             // limit; any failure falls back to the license value.
             vlimit = Long.parseLong(CFPage.Decrypt(_vcode, "VCODE_KEY_PLACEHOLDER"));
           } catch (Throwable e) {
            vlimit = _license.getVerityLimit();
           }
         }
        return vlimit;
    }

    public int getServerType() {
        return _servertype;
    }

    public boolean allowJSP() {
        return _license.allowJSP();
    }

    public boolean allowCFImport() {
        return _license.allowCFImport();
    }

    public boolean allowSandboxSecurity() {
        return _license.allowSandboxSecurity();
    }

    public int getCPUNumber() {
        return _license.getCPUNumber();
    }


    public boolean isSingleIP() {
        return _license.isSingleIP();
    }

    public boolean allowAdvMgmt() {
        return _license.allowAdvMgmt();
    }

    public boolean allowOracleOEM() {
        return _license.allowOracleOEM();
    }

    public boolean allowSybaseOEM() {
        return _license.allowSybaseOEM();
    }

    public boolean allowInformixOEM() {
        return _license.allowSybaseOEM();
    }

    public boolean allowDB2OEM() {
        return _license.allowDB2OEM();
    }

    public boolean allowFastMail() {
        return _license.allowFastMail();
    }

    public boolean allowJadoZoomOEM() {
        try{
            // Only Windows can load the native library; other systems report false.
            if (System.getProperty("os.name").startsWith("Windows")) {

                if (!DllInit.isLoaded()) {

                    try {
                        // Loading is attempted once per call when it is not already loaded, and
                        // the result is judged by isLoaded afterwards.
                        DllInit.runRoyaltyFree(643323962L);
                    }
                    catch ( Exception e ) {
                        return false;
                    }
                    return DllInit.isLoaded();

                }
                else {
                    return true;
                }
            }
            else  {
                return false;
            }
        }catch(Throwable ex){
            // Any Throwable, including native linking errors, is logged and reported as not
            // allowed.
            ServiceRuntimeException sre = new ServiceRuntimeException("JadoZoomOEM", ex);
            Logger.getLogger(getClass().getName()).error(sre);
            return false;
        }
    }


    private boolean isEmpty(String s){
        return (s == null) || (s.length() == 0);
    }

    public static class LicenseExpiredException extends NeoException{
        /**
         * Keeps the service that raised it; load() catches this type separately and wraps it in a
         * ServiceException.
         */
        private final LicenseServiceImpl licenseService;

        public LicenseExpiredException(LicenseServiceImpl licenseService){
            this.licenseService  = licenseService;
        }
    }


    public boolean isValidIP(String sIP) {

   		try{
	   		InetAddress requestHost = InetAddress.getByName(sIP);
	   		
	   		// Requests from this host, or from any address "localhost" resolves to, always pass
	   		// without using the single slot.
	   		if(requestHost.equals(InetAddress.getLocalHost())) return true;

	   		InetAddress localHosts[] = InetAddress.getAllByName("localhost");
	   		for(int i=0; i<localHosts.length; i++){
	   			if(requestHost.equals(localHosts[i])) return true;
	   		}
	   		
	   		// The first other address claims the single allowed slot and passes. For example,
	   		// after A claims it, a request from B fails until removeIp frees A.
	   		if(_allowedIP == null){
	   			setAllowedIP(sIP);
	   			return true;
	   		} else {
		   		// The stored address is resolved again on each check, and a match with any of its
		   		// addresses passes.
		   		InetAddress allowedHosts[] = InetAddress.getAllByName(_allowedIP);
		   		for(int i=0; i<allowedHosts.length; i++){
		   			if(requestHost.equals(allowedHosts[i])){
		   				return true;
		   			}
		   		}
	   		}
		} catch(UnknownHostException ue){
		}
		
		// Also the result when either name cannot be resolved.
		return false;
    }

    public String getAllowedIp() {
    		return _allowedIP;
    }

    private void setAllowedIP(String sIP) {
    		_allowedIP = sIP;
    }

    public static class UnableToStoreLicenseException extends NeoException {
        /**
         * Thrown by store() when the license file cannot be written, carrying the cause.
         */
        UnableToStoreLicenseException(Throwable root){
            super(root);
        }
    }

    public static class LicenseInconsistentDateException extends NeoException {
        /**
         * In this class it is created only to be logged when the clock runs earlier than the
         * install date.
         */
        LicenseInconsistentDateException(){
        }
    }

    private void setODBCEntPasswords() {
       // Static setters on the driver class, so the values apply to every use of these drivers in
       // the process.
       MacromediaDriver.setSybaseID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setOracleID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setInformixID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setDB2ID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setSQLServerID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setSequeLinkID ("DRIVER_ID_PLACEHOLDER");
    }

    private void setODBCProPasswords() {
       // The standard license clears these four driver IDs and keeps only the last two.
       MacromediaDriver.setSybaseID ("");
       MacromediaDriver.setOracleID ("");
       MacromediaDriver.setInformixID ("");
       MacromediaDriver.setDB2ID ("");
       MacromediaDriver.setSQLServerID ("DRIVER_ID_PLACEHOLDER");
       MacromediaDriver.setSequeLinkID ("DRIVER_ID_PLACEHOLDER");
    }

    public boolean isJadoZoomLoaded()
    {
       // Reflects the result of allowJadoZoomOEM at the last init.
       return bJadoZoomLoaded;
    }

    // An enterprise key is a valid current-generation key of the enterprise edition.
    public boolean isEntKey(String key) {
        // Null or short keys return false without decoding.
        if (key == null || key.length() < 18)
            return false;
        ProductInfo pi = new CF60Decoder().getProductInfo(key, _vendor);
        return pi.isValid() && pi.getEdition() == ProductInfo.EDITION_ENT;
    }

    // The edition checks follow the license init chose: enterprise for a running evaluation,
    // developer once it has expired.
    public boolean isEnterprise() {
        return _license instanceof CF60EntLicense;
    }

    public boolean isStandard() {
        return _license instanceof CF60ProLicense;
    }

    public boolean isDeveloper() {
        return _license instanceof CF60DevLicense;
    }

    public boolean isVolume() {
        // Returns false before init, when no license exists yet.
        return _license != null && _license.isVolume();
    }

    public boolean allowEventService() {
        // True for an expired evaluation too, since it runs on the developer license.
        return isEnterprise() || isDeveloper();
    }

    // Frees the single allowed address when it is this host, so the next address can take it.
    public void removeIp(InetAddress requestHost) {
        String allowed = _allowedIP;
        if (allowed == null || requestHost == null)
            return;
        try {
            // The stored address is only cleared when it resolves to the given host; if it cannot
            // be resolved, it stays.
            InetAddress allowedHosts[] = InetAddress.getAllByName(allowed);
            for (int i = 0; i < allowedHosts.length; i++) {
                if (requestHost.equals(allowedHosts[i])) {
                    _allowedIP = null;
                    return;
                }
            }
        } catch (UnknownHostException ue) {
        }
    }


}
