// Stand-in for the PDF toolkit API (not available from a registry): a password key that opens an encrypted document.
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

public final class SecurityKeyPassword {

    private final byte[] password;
    private final byte[] owner;
    private final byte[] user;

    private SecurityKeyPassword(byte[] password, byte[] owner, byte[] user) {
        this.password = password;
        this.owner = owner;
        this.user = user;
    }

    /**
     * The key of the passwords the document is currently opened with: the owner password when
     * it was opened as owner, the user password when that is known. Without either it tries the
     * empty password.
     */
    public static SecurityKeyPassword newInstance(PDFDocument doc) throws PDFSecurityException {
        if (!doc.isEncrypted()) {
            throw new PDFSecurityException("The document is not encrypted");
        }
        return new SecurityKeyPassword(null, doc.getKnownOwnerPassword(), doc.getKnownUserPassword());
    }

    /** A key that tries the given password, as owner password first and then as user password. */
    public static SecurityKeyPassword newInstance(PDFDocument doc, byte[] password) throws PDFSecurityException {
        return new SecurityKeyPassword(password == null ? new byte[0] : password.clone(), null, null);
    }

    /** The document's owner password, or null when it is not known. */
    public byte[] getOwnerPassword() {
        return owner == null ? null : owner.clone();
    }

    /** The document's user password, or null when it is not known. */
    public byte[] getUserPassword() {
        return user == null ? null : user.clone();
    }

    /** The password PDFDocument.unlock tries. */
    public byte[] getPasswordToTry() {
        if (password != null) {
            return password.clone();
        }
        if (owner != null) {
            return owner.clone();
        }
        return user != null ? user.clone() : new byte[0];
    }
}
