/*
 * Builds password security locks for PDF documents and unlocks encrypted ones. encrypt first
 * checks that an owner password and a permission list come together. It then starts from the
 * document's current or full permissions and either applies a comma-separated list through
 * setPermissions or carries over the document's user-level permissions through
 * setPreviousPermissions. Finally it picks a lock for the named method. Unlocking goes through
 * checkNDecrypt, which registers the JsafeJCE provider and tries a password, then the default key.
 * Failures surface as nested PDFDocException subclasses that keep a reference to the handler.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityAuthorizationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnableToCompleteOperationException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFEncryptionType;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import com.adobe.internal.pdftoolkit.services.security.SecurityLockNoEncryption;
import com.adobe.internal.pdftoolkit.services.security.SecurityLockPassword;
import com.adobe.internal.pdftoolkit.services.security.StandardEncryptionPermissions;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.UnsupportedEncodingException;
import java.security.Security;

/**
 * This a security functions file to "PDF_Doc"
 * 
 * 
 */
public class PDFDocSecurityHandler {

    /**
     * Builds a security lock for the document from the given passwords, encryption method and permissions.
     */
    public SecurityLock encrypt(PDFDocument inputPDF, // input pdf document
	    String newOwnerPWDStr, // new owner password.
	    String newUserPWDStr, // new user password
	    String encryptionMethod, // encrypt
				     // method
	    String permissions, // permissions
	    boolean ignorePerm) throws PDFException, UnsupportedEncodingException {

	// Stays null if encryptionMethod matches none of the recognised names, and null is then
	// returned.
	SecurityLock lock = null;

	try {
	    // A document whose current key has no owner password is refused for PROTECT; if building
	    // the key throws PDFSecurityException, this check is skipped and encryption goes on.
	    SecurityKeyPassword key = SecurityKeyPassword.newInstance(inputPDF);
	    byte[] ownerPassword = key.getOwnerPassword();

	    if (null == ownerPassword)
		throw new PDFOwnerPasswordException(this, PDFDocUtil.PROTECT);
	} catch (PDFSecurityException sex) {
	}
	// Unless ignorePerm is set or the method is NONE, a new owner password and a permission list
	// must come together: owner "x" with null permissions, or "AllowCopy" with no owner password,
	// both throw.
	if (!ignorePerm && ((null == newOwnerPWDStr && null != permissions) || (null != newOwnerPWDStr && null == permissions)) && !PDFDocUtil.NONE.equalsIgnoreCase(encryptionMethod)) {

	    throw new PDFOwnerPasswordPermException(this);
	}

	PermissionsManager permsMgr = PermissionsManager.newInstance(inputPDF);
	// Encrypted documents start from their present security permissions, others from everything
	// allowed; both setters below clear all nine flags first, so this is only the object they fill
	// in.
	StandardEncryptionPermissions encryptPerms = inputPDF.isEncrypted() ? StandardEncryptionPermissions.newInstance(permsMgr.getPermissionProvider(PermissionProvider.SECURITY))
		: StandardEncryptionPermissions.newInstanceAll();
	// With no list given, the existing document's user-level permissions are carried over.
	if (null != permissions)
	    setPermissions(permissions, encryptPerms);
	else
	    setPreviousPermissions(inputPDF, encryptPerms);
	PermissionProvider permsProvider = encryptPerms.getPermissionProvider();

	// Passwords are encoded as US-ASCII, so characters outside that set become '?' bytes.
	byte[] owner = newOwnerPWDStr == null ? null : newOwnerPWDStr.getBytes("US-ASCII");

	byte[] user = newUserPWDStr == null ? null : newUserPWDStr.getBytes("US-ASCII");

	// A null method means 128-bit RC4. Every method name ignores case.
	if (encryptionMethod == null || encryptionMethod.equalsIgnoreCase(PDFDocUtil.ENCRYPT_RC4_128)) {
	    lock = SecurityLockPassword.newRC4_128bit(owner, user, permsProvider);

	} else {
	    if (encryptionMethod.equalsIgnoreCase(PDFDocUtil.ENCRYPT_RC4_40)) {
		lock = SecurityLockPassword.newRC4_40bit(owner, user, permsProvider);
	    } else if (encryptionMethod.equalsIgnoreCase(PDFDocUtil.ENCRYPT_RC4_128M)) {
		lock = SecurityLockPassword.newRC4_128bit(owner, user, permsProvider, false);
	    } else if (encryptionMethod.equalsIgnoreCase(PDFDocUtil.ENCRYPT_AES_128)) {
		lock = SecurityLockPassword.newAES_128bit(owner, user, permsProvider, false);
	    }
	    // No encryption, used to decrypt documents
	    else if (encryptionMethod.equalsIgnoreCase(PDFDocUtil.ENCRYPT_NONE)) {
		// NONE yields a lock without encryption, regardless of the passwords and permissions built
		// above.
		lock = SecurityLockNoEncryption.newInstance();
	    }
	}

	return lock;
    }

    /**
     * Clears all nine flags, then enables those named in the list; tokens are trimmed and compared
     * ignoring case, and blank tokens are skipped. For "AllowPrinting, AllowCopy", high printing,
     * low printing and copy end up allowed and everything else is denied.
     */
    private void setPermissions(String permissions, StandardEncryptionPermissions pdfPermissions) {
	// List of permissions which can be changed.
	String[] permArr = permissions.split(",");
	pdfPermissions.allowPrintHigh(false);
	pdfPermissions.allowPrintLow(false);
	pdfPermissions.allowModify(false);
	pdfPermissions.allowCopy(false);
	pdfPermissions.allowAssemble(false);
	pdfPermissions.allowFill(false);
	pdfPermissions.allowExtract(false);
	pdfPermissions.allowAdd(false);
	pdfPermissions.allowSecure(false);

	for (int i = 0; i < permArr.length; i++) {
	    String perm = permArr[i].trim();
	    // Full printing also grants degraded printing.
	    if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_PRINT_HIGH)) {
		pdfPermissions.allowPrintLow(true);
		pdfPermissions.allowPrintHigh(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_PRINT_LOW)) {
		pdfPermissions.allowPrintLow(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_MODIFY)) {

		// Modifying contents also grants assembly.
		pdfPermissions.allowModify(true);
		pdfPermissions.allowAssemble(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_COPY)) {
		pdfPermissions.allowCopy(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_ASSEMBLE)) {
		pdfPermissions.allowAssemble(true);

	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_FILLIN)) {

		pdfPermissions.allowFill(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_SECURE)) {

		pdfPermissions.allowSecure(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_ADD)) {
		// Modifying annotations also grants form fill-in.
		pdfPermissions.allowAdd(true);
		pdfPermissions.allowFill(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALLOW_EXTRACT)) {
		pdfPermissions.allowExtract(true);
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.ALL)) {
		// ALL must stand alone. The length counts raw split pieces, so "ALL, " (pieces "ALL" and "
		// ") is rejected too.
		if (permArr.length > 1)
		    throw new PDFInvalidPermissionException(this, "permissions", permissions);
		pdfPermissions.allowPrintHigh(true);
		pdfPermissions.allowPrintLow(true);
		pdfPermissions.allowModify(true);
		pdfPermissions.allowCopy(true);
		pdfPermissions.allowAssemble(true);
		pdfPermissions.allowFill(true);
		pdfPermissions.allowExtract(true);
		pdfPermissions.allowAdd(true);
		pdfPermissions.allowSecure(true);
		return; // return all the permissions in this case.
	    } else if (perm.equalsIgnoreCase(PDFDocUtil.NONE)) {
		// NONE must also stand alone, and returns with every flag still cleared.
		if (permArr.length > 1)
		    throw new PDFInvalidPermissionException(this, "permissions", permissions);
		return; // return all the permissions locked in this case.
	    } else if (perm.length() > 0) {
		throw new PDFDocumentInvalidEncryptionPermission(this, permissions);
	    }

	}

    }

    /**
     * Rebuilds the document's user-level permissions. It saves the current owner and user
     * passwords, reopens the document with the user password, and reads which operations the
     * permissions manager allows. It then reopens the document with the owner password. Each
     * failure along the way is absorbed, so a missing password just leaves its string null.
     */
    private void setPreviousPermissions(PDFDocument pdfDocument, StandardEncryptionPermissions pdfPermissions) throws PDFException {

	byte[] userPWDStr = null;
	String ownerPWDStr = null;

	try {
	    // A null owner password makes the String constructor throw; the catch leaves ownerPWDStr
	    // null.
	    ownerPWDStr = new String(SecurityKeyPassword.newInstance(pdfDocument).getOwnerPassword());
	} catch (Exception ex) {
	}
	try {
	    userPWDStr = SecurityKeyPassword.newInstance(pdfDocument).getUserPassword();
	} catch (Exception ex) {
	}

	// resetUnlock runs before each checkNDecrypt so the document is unlocked afresh with the
	// chosen password; checkNDecrypt tries the default key without a password only when the
	// document is not unlocked.
	pdfDocument.resetUnlock();
	try {
	    String userPwd = userPWDStr != null ? new String(userPWDStr) : null;

	    checkNDecrypt(pdfDocument, userPwd, true);
	} catch (Exception ex) {
	}

	// The permission checks run while the document is unlocked with the user password, so they
	// reflect the user's restrictions rather than owner access.
	PermissionsManager pm = PermissionsManager.newInstance(pdfDocument);
	pdfPermissions.allowPrintHigh(false);
	pdfPermissions.allowPrintLow(false);
	pdfPermissions.allowModify(false);
	pdfPermissions.allowCopy(false);
	pdfPermissions.allowAssemble(false);
	pdfPermissions.allowFill(false);
	pdfPermissions.allowExtract(false);
	pdfPermissions.allowAdd(false);
	pdfPermissions.allowSecure(false);

	// Each permitted operation maps back onto its flag; page deletion stands for assembly and
	// export for extraction.
	if (pm.isPermitted(ObjectOperations.FORM_FILLIN)) {
	    pdfPermissions.allowFill(true);
	}
	if (pm.isPermitted(ObjectOperations.ANNOT_CREATE)) {
	    pdfPermissions.allowAdd(true);
	}
	if (pm.isPermitted(ObjectOperations.PAGE_DELETE)) {
	    pdfPermissions.allowAssemble(true);
	}
	// High-quality printing also grants low-quality printing, as in setPermissions.
	if (pm.isPermitted(ObjectOperations.DOC_PRINT_HIGH)) {
	    pdfPermissions.allowPrintLow(true);
	    pdfPermissions.allowPrintHigh(true);
	}
	if (pm.isPermitted(ObjectOperations.DOC_PRINT_LOW)) {
	    pdfPermissions.allowPrintLow(true);
	}
	if (pm.isPermitted(ObjectOperations.DOC_MODIFY)) {
	    pdfPermissions.allowModify(true);
	}
	if (pm.isPermitted(ObjectOperations.DOC_SECURE)) {
	    pdfPermissions.allowSecure(true);
	}
	if (pm.isPermitted(ObjectOperations.DOC_COPY)) {
	    pdfPermissions.allowCopy(true);
	}
	if (pm.isPermitted(ObjectOperations.DOC_EXPORT)) {
	    pdfPermissions.allowExtract(true);
	}

	// Reopen with the saved owner password so later steps run under owner access again.
	pdfDocument.resetUnlock();
	try {

	    checkNDecrypt(pdfDocument, ownerPWDStr, true);
	} catch (Exception ex) {
	}

    }

    /**
     * Checks if an action is allowed with present pdf permissions.
     * 
     * @param pdfDocument
     *            document
     * @param objp
     *            action object
     * @return true if action permitted
     */
    public boolean isActionAllowed(PDFDocument pdfDocument, ObjectOperations objp) throws PDFException {
	// A null document is reported as not permitted rather than throwing.
	if (pdfDocument != null) {
	    PermissionsManager pm = PermissionsManager.newInstance(pdfDocument);
	    if (pm.isPermitted(objp)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Thrown for an unrecognised permission token; permission holds the whole list as given.
     */
    public static class PDFDocumentInvalidEncryptionPermission extends PDFDocException {
	public String permission = "";
	private final PDFDocSecurityHandler owner;

	public PDFDocumentInvalidEncryptionPermission(PDFDocSecurityHandler owner, String permission) {
	    this.owner = owner;
	    this.permission = permission;

	}
    }

    /**
     * Thrown when ALL or NONE is combined with other entries; attrName is the attribute and
     * attrValue the rejected list.
     */
    public static class PDFInvalidPermissionException extends PDFDocException {

	public String attrName;
	public String attrValue;
	private final PDFDocSecurityHandler owner;

	PDFInvalidPermissionException(PDFDocSecurityHandler owner, String attr, String value) {
	    this.owner = owner;
	    this.attrName = attr;
	    this.attrValue = value;
	}

    }

    /**
     * attrName names the refused operation, which is PROTECT when raised by encrypt.
     */
    public static class PDFOwnerPasswordException extends PDFDocException {

	public String attrName;
	private final PDFDocSecurityHandler owner;

	PDFOwnerPasswordException(PDFDocSecurityHandler owner, String attr) {
	    this.owner = owner;
	    this.attrName = attr;
	}

    }

    /**
     * Signals an owner password given without permissions, or permissions without an owner
     * password.
     */
    public static class PDFOwnerPasswordPermException extends PDFDocException {

	private final PDFDocSecurityHandler owner;

	PDFOwnerPasswordPermException(PDFDocSecurityHandler owner) {
	    this.owner = owner;
	}

    }

    /**
     * Unlocks an encrypted document, trying the password first and then the default key;
     * unencrypted documents are left untouched. With absorbError true, a failed default-key unlock
     * leaves the document open and locked instead of closing it and rethrowing. A wrong encryption
     * type and other security errors always close the document and throw.
     */
    public void checkNDecrypt(PDFDocument inputPDF, String password, boolean absorbError) throws PDFException, UnsupportedEncodingException {
   	 // The provider is looked up by name, so repeated calls register it only once per JVM.
   	 if (Security.getProvider("JsafeJCE") == null) {
   	            Security.addProvider(new JsafeJCE());
   	        }

	if (inputPDF.isEncrypted()) {
	    if (password != null) {
		// Only password-based encryption can take a password; any other type closes the document
		// and fails.
		if (!inputPDF.getEncryptionType().equals(PDFEncryptionType.Password))
		{
		    inputPDF.close();
		    throw new PDFUnableToCompleteOperationException("password encryption expected");
		}

		try {
		    // try the password as owner password
		    SecurityKeyPassword ownerKey = SecurityKeyPassword.newInstance(inputPDF, password.getBytes("US-ASCII"));
		    inputPDF.unlock(ownerKey);
		} catch (PDFSecurityAuthorizationException userE) {
		    SecurityKeyPassword defaultKey = SecurityKeyPassword.newInstance(inputPDF);
		    try {
			inputPDF.unlock(defaultKey);
		    } catch (PDFSecurityAuthorizationException defaultE) {
			if (!absorbError) {
			    inputPDF.close();
			    throw defaultE;
			}
		    }
		} catch (PDFSecurityException userExcp) {
		    inputPDF.close();
		    throw userExcp;
		}
	    } else if (inputPDF.isUnlocked() == false) {
		SecurityKeyPassword defaultKey = SecurityKeyPassword.newInstance(inputPDF);
		try {
		    inputPDF.unlock(defaultKey);
		} catch (PDFSecurityAuthorizationException defaultE) {
		    if (!absorbError) {
			inputPDF.close();
			throw defaultE;
		    }
		}
	    }
	}

    }

}
