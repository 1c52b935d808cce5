// Stand-in for the PDF toolkit API (not available from a registry): a text value of a document.
package com.adobe.internal.pdftoolkit.pdf.document;

public final class PDFText {

    private final String text;

    private PDFText(String text) {
        this.text = text;
    }

    public static PDFText newInstance(PDFDocument document, String text) {
        return new PDFText(text);
    }

    public String toString() {
        return text;
    }
}
