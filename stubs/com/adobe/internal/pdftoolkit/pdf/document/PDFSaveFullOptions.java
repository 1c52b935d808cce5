// Stand-in for the PDF toolkit API (not available from a registry): a full save, optionally with new security.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

public final class PDFSaveFullOptions extends PDFSaveOptions {

    private final SecurityLock lock;

    private PDFSaveFullOptions(SecurityLock lock) {
        this.lock = lock;
    }

    public static PDFSaveFullOptions newInstance() {
        return new PDFSaveFullOptions(null);
    }

    public static PDFSaveFullOptions newInstance(SecurityLock lock) {
        return new PDFSaveFullOptions(lock);
    }

    /** The new security, or null to keep the document's own. */
    public SecurityLock getSecurityLock() {
        return lock;
    }
}
