// Stand-in for the PDF toolkit API (not available from a registry): options for opening a document; documents are always read whole into memory.
package com.adobe.internal.pdftoolkit.pdf.document;

public final class PDFOpenOptions {

    private PDFOpenOptions() {
    }

    public static PDFOpenOptions newInstance() {
        return new PDFOpenOptions();
    }
}
