// Stand-in for the PDF toolkit API (not available from a registry): one page of a document.
package com.adobe.internal.pdftoolkit.pdf.page;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;

import org.apache.pdfbox.pdmodel.PDPage;

public final class PDFPage {

    private final PDFDocument doc;
    private final PDPage page;

    public PDFPage(PDFDocument doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    /** A new page of the given size, not yet in the document's page tree. */
    public static PDFPage newInstance(PDFDocument doc, PDFRectangle mediaBox) {
        return new PDFPage(doc, new PDPage(mediaBox.toPDRectangle()));
    }

    public PDFDocument getDocument() {
        return doc;
    }

    public PDPage getPDPage() {
        return page;
    }

    /** The visible region; the media box when the page sets no crop box. */
    public PDFRectangle getCropBox() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        return new PDFRectangle(page.getCropBox());
    }

    /** Takes the page out of its document. */
    public void remove() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        doc.getPDDocument().removePage(page);
    }

    public boolean equals(Object o) {
        return o instanceof PDFPage && ((PDFPage) o).page.getCOSObject() == page.getCOSObject();
    }

    public int hashCode() {
        return System.identityHashCode(page.getCOSObject());
    }
}
