// Stand-in for the PDF toolkit API (not available from a registry): the document catalog.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.types.ASName;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;

public final class PDFCatalog {

    private final PDDocumentCatalog catalog;

    PDFCatalog(PDDocumentCatalog catalog) {
        this.catalog = catalog;
    }

    /** The natural language of the document, or null. */
    public String getLang() {
        return catalog.getLanguage();
    }

    /** The page layout the document asks for, or null when it sets none. */
    public PDFPageLayout getPageLayout() {
        COSName layout = catalog.getCOSObject().getCOSName(COSName.PAGE_LAYOUT);
        return layout == null ? null : new PDFPageLayout(ASName.create(layout.getName()));
    }

    /** The name dictionary, created when the document has none. */
    public PDFNameDictionary getNameDictionary() {
        PDDocumentNameDictionary names = catalog.getNames();
        if (names == null) {
            names = new PDDocumentNameDictionary(catalog);
            catalog.setNames(names);
        }
        return new PDFNameDictionary(names);
    }
}
