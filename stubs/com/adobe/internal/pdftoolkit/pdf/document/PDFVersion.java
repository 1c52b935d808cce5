// Stand-in for the PDF toolkit API (not available from a registry): a PDF version number such as 1.4.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;

import java.util.Arrays;
import java.util.List;

public final class PDFVersion {

    private static final List<String> SUPPORTED = Arrays.asList("1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7");

    private final String version;

    private PDFVersion(String version) {
        this.version = version;
    }

    static PDFVersion of(float version) {
        return new PDFVersion(String.format(java.util.Locale.ROOT, "%.1f", version));
    }

    /** The version for "1.0" to "1.7". */
    public static PDFVersion getSupportedInstance(String version) throws PDFInvalidParameterException {
        String v = version == null ? "" : version.trim();
        if (!SUPPORTED.contains(v)) {
            throw new PDFInvalidParameterException("Unsupported PDF version: " + version);
        }
        return new PDFVersion(v);
    }

    float floatValue() {
        return Float.parseFloat(version);
    }

    public String toString() {
        return version;
    }
}
