// Stand-in for the PDF toolkit API (not available from a registry): a page layout of the catalog (SinglePage, OneColumn, ...).
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.types.ASName;

public final class PDFPageLayout {

    private final ASName name;

    PDFPageLayout(ASName name) {
        this.name = name;
    }

    public ASName getName() {
        return name;
    }
}
