// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): the names of the values PdfDecoder.getPDFflag reports.
package org.jpedal.constants;

public final class PDFflags {

    /** 0 no valid password, 1 the user password (the empty one included), 2 the owner password. */
    public static final Integer VALID_PASSWORD_SUPPLIED = Integer.valueOf(1);

    /** The user permission bits P of an encrypted document; -1 when it is not encrypted. */
    public static final Integer USER_ACCESS_PERMISSIONS = Integer.valueOf(2);

    private PDFflags() {
    }
}
