// Stand-in for the PDF assembler factory (not available from a registry): hands out the font set the PDF services lay text out with.
package com.adobe.internal.pdfm;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;

import java.util.List;

public final class PDFM7Factory {

    private static volatile PDFFontSet fontSet;

    private PDFM7Factory() {
    }

    /** The configured font set; the system fonts until directories are configured. */
    public static PDFFontSet getPdfFontSet() {
        PDFFontSet set = fontSet;
        if (set == null) {
            synchronized (PDFM7Factory.class) {
                if (fontSet == null) {
                    fontSet = new PDFFontSet(null, null, null);
                }
                set = fontSet;
            }
        }
        return set;
    }

    /** Replaces the font set with one built from these directories and files. */
    public static synchronized void setFonts(List<String> userDirs, List<String> fontFiles, List<String> systemDirs) {
        fontSet = new PDFFontSet(userDirs, fontFiles, systemDirs);
    }
}
