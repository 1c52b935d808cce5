// Stand-in for the PDF toolkit API (not available from a registry): answers what a document's security allows.
package com.adobe.internal.pdftoolkit.services.permissions;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

public final class PermissionsManager {

    private final PDFDocument doc;

    private PermissionsManager(PDFDocument doc) {
        this.doc = doc;
    }

    public static PermissionsManager newInstance(PDFDocument doc) {
        return new PermissionsManager(doc);
    }

    /**
     * The SECURITY provider answers from the permissions the document's encryption declares for
     * users (P), whoever opened it.
     */
    public PermissionProvider getPermissionProvider(int kind) {
        if (kind != PermissionProvider.SECURITY) {
            throw new IllegalArgumentException("Unknown permission provider: " + kind);
        }
        final int bits = doc.getPermissionBits();
        return new PermissionProvider() {
            public boolean isPermitted(ObjectOperations op) {
                return op.allowedBy(bits);
            }
        };
    }

    /** Whether the operation is allowed to whoever opened the document (the owner may do everything). */
    public boolean isPermitted(ObjectOperations op) {
        return doc.permits(op);
    }
}
