// Stand-in for the PDF toolkit API (not available from a registry): the operations a document's permissions are asked about, with the PDF permission bits that allow each.
package com.adobe.internal.pdftoolkit.core.permissionprovider;

public enum ObjectOperations {
    FORM_FILLIN(256 | 32, 0),
    FORM_IMPORT(256 | 32, 0),
    SIGNATURE_FILLIN(256 | 32, 0),
    ANNOT_CREATE(32, 0),
    PAGE_DELETE(1024 | 8, 0),
    PAGE_MODIFY(8, 0),
    DOC_PRINT_HIGH(0, 4 | 2048),
    DOC_PRINT_LOW(4, 0),
    DOC_MODIFY(8, 0),
    DOC_COPY(16, 0),
    DOC_EXPORT(512 | 16, 0),
    /** Changing the security itself: only the owner may. */
    DOC_SECURE(0, 0);

    private final int anyOf;
    private final int allOf;

    ObjectOperations(int anyOf, int allOf) {
        this.anyOf = anyOf;
        this.allOf = allOf;
    }

    /** Whether the user permission bits P of an encrypted document allow this operation. */
    public boolean allowedBy(int bits) {
        if (anyOf == 0 && allOf == 0) {
            return false;
        }
        return (anyOf == 0 || (bits & anyOf) != 0) && (bits & allOf) == allOf;
    }
}
