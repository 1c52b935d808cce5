// Stand-in for the PDF toolkit API (not available from a registry): an incremental save (the changes appended to the original bytes).
package com.adobe.internal.pdftoolkit.pdf.document;

public final class PDFSaveIncrementalOptions extends PDFSaveOptions {

    private PDFSaveIncrementalOptions() {
    }

    public static PDFSaveIncrementalOptions newInstance() {
        return new PDFSaveIncrementalOptions();
    }
}
