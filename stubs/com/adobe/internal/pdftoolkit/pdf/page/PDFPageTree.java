// Stand-in for the PDF toolkit API (not available from a registry): the pages of a document.
package com.adobe.internal.pdftoolkit.pdf.page;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.util.Iterator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public final class PDFPageTree implements Iterable<PDFPage> {

    private final PDFDocument doc;
    private final PDDocument pd;

    public PDFPageTree(PDFDocument doc) throws PDFInvalidDocumentException, PDFSecurityException {
        this.doc = doc;
        this.pd = doc.getPDDocument();
    }

    /** Gives a new document its page tree, holding the one page. */
    public static PDFPageTree newInstance(PDFDocument doc, PDFPage page) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFPageTree tree = new PDFPageTree(doc);
        tree.pd.addPage(page.getPDPage());
        return tree;
    }

    public int getNumPages() {
        return pd.getNumberOfPages();
    }

    /** The page at the 0-based index. */
    public PDFPage getPage(int index) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        return new PDFPage(doc, pd.getPage(index));
    }

    public Iterator<PDFPage> iterator() {
        final Iterator<PDPage> pages = pd.getPages().iterator();
        return new Iterator<PDFPage>() {
            public boolean hasNext() {
                return pages.hasNext();
            }

            public PDFPage next() {
                return new PDFPage(doc, pages.next());
            }

            public void remove() {
                throw new UnsupportedOperationException("use PDFPage.remove");
            }
        };
    }
}
