// Stand-in for the PDF toolkit API (not available from a registry): the permission flags of password security.
package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;

public final class StandardEncryptionPermissions {

    private boolean printHigh, printLow, modify, copy, assemble, fill, extract, add, secure;

    private StandardEncryptionPermissions() {
    }

    /** The flags the provider allows. */
    public static StandardEncryptionPermissions newInstance(PermissionProvider provider) {
        StandardEncryptionPermissions p = new StandardEncryptionPermissions();
        p.printHigh = provider.isPermitted(ObjectOperations.DOC_PRINT_HIGH);
        p.printLow = provider.isPermitted(ObjectOperations.DOC_PRINT_LOW);
        p.modify = provider.isPermitted(ObjectOperations.DOC_MODIFY);
        p.copy = provider.isPermitted(ObjectOperations.DOC_COPY);
        p.assemble = provider.isPermitted(ObjectOperations.PAGE_DELETE);
        p.fill = provider.isPermitted(ObjectOperations.FORM_FILLIN);
        p.extract = provider.isPermitted(ObjectOperations.DOC_EXPORT);
        p.add = provider.isPermitted(ObjectOperations.ANNOT_CREATE);
        p.secure = provider.isPermitted(ObjectOperations.DOC_SECURE);
        return p;
    }

    /** Every flag set. */
    public static StandardEncryptionPermissions newInstanceAll() {
        StandardEncryptionPermissions p = new StandardEncryptionPermissions();
        p.printHigh = p.printLow = p.modify = p.copy = p.assemble = p.fill = p.extract = p.add = p.secure = true;
        return p;
    }

    /** The flags of PDF permission bits P (4 print, 8 modify, 16 copy, 32 annotate, 256 fill, 512 extract, 1024 assemble, 2048 print high). */
    public static StandardEncryptionPermissions newInstance(int bits) {
        StandardEncryptionPermissions p = new StandardEncryptionPermissions();
        p.printLow = (bits & 4) != 0;
        p.printHigh = p.printLow && (bits & 2048) != 0;
        p.modify = (bits & 8) != 0;
        p.copy = (bits & 16) != 0;
        p.add = (bits & 32) != 0;
        p.fill = (bits & 256) != 0;
        p.extract = (bits & 512) != 0;
        p.assemble = (bits & 1024) != 0;
        return p;
    }

    public void allowPrintHigh(boolean b) { printHigh = b; }
    public void allowPrintLow(boolean b) { printLow = b; }
    public void allowModify(boolean b) { modify = b; }
    public void allowCopy(boolean b) { copy = b; }
    public void allowAssemble(boolean b) { assemble = b; }
    public void allowFill(boolean b) { fill = b; }
    public void allowExtract(boolean b) { extract = b; }
    public void allowAdd(boolean b) { add = b; }
    public void allowSecure(boolean b) { secure = b; }

    public boolean mayPrintLow() { return printLow; }
    public boolean mayModify() { return modify; }
    public boolean mayAssemble() { return assemble; }
    public boolean mayCopy() { return copy; }
    public boolean mayExtract() { return extract; }
    public boolean mayAdd() { return add; }
    public boolean mayFill() { return fill; }
    public boolean maySecure() { return secure; }

    /** A provider answering from these flags. */
    public PermissionProvider getPermissionProvider() {
        return new PermissionProvider() {
            public boolean isPermitted(ObjectOperations op) {
                switch (op) {
                    case DOC_PRINT_HIGH: return printHigh;
                    case DOC_PRINT_LOW: return printLow;
                    case DOC_MODIFY: case PAGE_MODIFY: return modify;
                    case DOC_COPY: return copy;
                    case PAGE_DELETE: return assemble;
                    case FORM_FILLIN: case FORM_IMPORT: case SIGNATURE_FILLIN: return fill;
                    case DOC_EXPORT: return extract;
                    case ANNOT_CREATE: return add;
                    case DOC_SECURE: return secure;
                    default: return false;
                }
            }
        };
    }
}
