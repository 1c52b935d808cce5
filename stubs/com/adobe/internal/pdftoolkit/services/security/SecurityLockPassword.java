// Stand-in for the PDF toolkit API (not available from a registry): password security (RC4 40/128-bit or AES 128-bit) applied when a document is saved.
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * The encryptMetadata arguments are accepted, but PDFBox always encrypts the metadata stream
 * with the rest of the document.
 */
public final class SecurityLockPassword implements SecurityLock {

    private final byte[] owner;
    private final byte[] user;
    private final PermissionProvider permissions;
    private final int keyLength;
    private final boolean aes;

    private SecurityLockPassword(byte[] owner, byte[] user, PermissionProvider permissions, int keyLength, boolean aes) {
        this.owner = owner;
        this.user = user;
        this.permissions = permissions;
        this.keyLength = keyLength;
        this.aes = aes;
    }

    public static SecurityLockPassword newRC4_40bit(byte[] owner, byte[] user, PermissionProvider permissions) {
        return new SecurityLockPassword(owner, user, permissions, 40, false);
    }

    public static SecurityLockPassword newRC4_128bit(byte[] owner, byte[] user, PermissionProvider permissions) {
        return new SecurityLockPassword(owner, user, permissions, 128, false);
    }

    public static SecurityLockPassword newRC4_128bit(byte[] owner, byte[] user, PermissionProvider permissions, boolean encryptMetadata) {
        return new SecurityLockPassword(owner, user, permissions, 128, false);
    }

    public static SecurityLockPassword newAES_128bit(byte[] owner, byte[] user, PermissionProvider permissions, boolean encryptMetadata) {
        return new SecurityLockPassword(owner, user, permissions, 128, true);
    }

    /** Without an owner password, the user password is also the owner password. */
    public void lock(PDDocument document) throws IOException {
        AccessPermission ap = new AccessPermission();
        ap.setCanPrint(permissions.isPermitted(ObjectOperations.DOC_PRINT_LOW));
        ap.setCanPrintFaithful(permissions.isPermitted(ObjectOperations.DOC_PRINT_HIGH));
        ap.setCanModify(permissions.isPermitted(ObjectOperations.DOC_MODIFY));
        ap.setCanExtractContent(permissions.isPermitted(ObjectOperations.DOC_COPY));
        ap.setCanModifyAnnotations(permissions.isPermitted(ObjectOperations.ANNOT_CREATE));
        ap.setCanFillInForm(permissions.isPermitted(ObjectOperations.FORM_FILLIN));
        ap.setCanExtractForAccessibility(permissions.isPermitted(ObjectOperations.DOC_EXPORT));
        ap.setCanAssembleDocument(permissions.isPermitted(ObjectOperations.PAGE_DELETE));
        StandardProtectionPolicy policy = new StandardProtectionPolicy(
                owner == null ? "" : new String(owner, StandardCharsets.ISO_8859_1),
                user == null ? "" : new String(user, StandardCharsets.ISO_8859_1), ap);
        policy.setEncryptionKeyLength(keyLength);
        policy.setPreferAES(aes);
        if (document.isEncrypted()) {
            // a fresh dictionary, so that nothing of the old security is carried over
            document.setEncryptionDictionary(new PDEncryption());
        }
        document.protect(policy);
    }
}
