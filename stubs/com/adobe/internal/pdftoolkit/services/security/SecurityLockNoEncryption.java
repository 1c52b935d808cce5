// Stand-in for the PDF toolkit API (not available from a registry): saving without security, which decrypts a document.
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class SecurityLockNoEncryption implements SecurityLock {

    private SecurityLockNoEncryption() {
    }

    public static SecurityLockNoEncryption newInstance() {
        return new SecurityLockNoEncryption();
    }

    public void lock(PDDocument document) {
        document.setAllSecurityToBeRemoved(true);
    }
}
