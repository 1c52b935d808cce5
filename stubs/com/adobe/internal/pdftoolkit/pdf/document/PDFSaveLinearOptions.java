// Stand-in for the PDF toolkit API (not available from a registry): a linearized save, which PDFBox cannot write (PDFDocument.saveLinear says so).
package com.adobe.internal.pdftoolkit.pdf.document;

public final class PDFSaveLinearOptions extends PDFSaveOptions {

    private PDFSaveLinearOptions() {
    }

    public static PDFSaveLinearOptions newInstance() {
        return new PDFSaveLinearOptions();
    }
}
