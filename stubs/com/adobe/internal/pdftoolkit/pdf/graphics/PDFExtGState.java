// Stand-in for the PDF toolkit API (not available from a registry): a graphics state parameter dictionary.
package com.adobe.internal.pdftoolkit.pdf.graphics;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

public final class PDFExtGState {

    private final PDExtendedGraphicsState state = new PDExtendedGraphicsState();

    private PDFExtGState() {
    }

    public static PDFExtGState newInstance(PDFDocument doc) {
        return new PDFExtGState();
    }

    public PDExtendedGraphicsState getPDExtGState() {
        return state;
    }
}
