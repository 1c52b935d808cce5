// Stand-in for the PDF toolkit API (not available from a registry): a JavaScript action.
package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFText;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

public final class PDFActionJavaScript {

    private final PDActionJavaScript action;

    private PDFActionJavaScript(PDActionJavaScript action) {
        this.action = action;
    }

    public static PDFActionJavaScript newInstance(PDFDocument doc, PDFText script) {
        return new PDFActionJavaScript(new PDActionJavaScript(script.toString()));
    }

    public PDActionJavaScript getPDAction() {
        return action;
    }
}
