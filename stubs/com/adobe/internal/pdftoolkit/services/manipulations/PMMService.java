// Stand-in for the PDF toolkit API (not available from a registry): page manipulations on a target document: append, insert and extract pages (PDFBox's merger copies the pages with their resources, forms and bookmarks).
package com.adobe.internal.pdftoolkit.services.manipulations;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;

public final class PMMService {

    private final PDFDocument target;

    public PMMService(PDFDocument target) {
        this.target = target;
    }

    /** Appends every page of source at the end of the target. */
    public void appendPages(PDFDocument source, String sourceName, PMMOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnsupportedFeatureException {
        PDDocument dest = target.getPDDocument();
        merge(dest, source.getPDDocument(), options);
    }

    /** Inserts every page of source after the given target page, or before the first page when it is null. */
    public void insertPages(PDFDocument source, PDFPage insertAfter, String sourceName, PMMOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnsupportedFeatureException {
        PDDocument dest = target.getPDDocument();
        int before = dest.getNumberOfPages();
        merge(dest, source.getPDDocument(), options);
        move(dest, before, insertAfter);
    }

    /**
     * Inserts numPages pages of the document of firstSourcePage, starting with that page, after
     * the given target page, or before the first page when it is null.
     */
    public void insertPages(PDFPage insertAfter, PDFPage firstSourcePage, int numPages, String sourceName, PMMOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnsupportedFeatureException {
        if (numPages <= 0) {
            return;
        }
        PDFDocument source = firstSourcePage.getDocument();
        int first = source.getPDDocument().getPages().indexOf(firstSourcePage.getPDPage());
        Set<Integer> keep = new HashSet<Integer>();
        for (int i = first; i < first + numPages; i++) {
            keep.add(i);
        }
        PDDocument part = copy(source.getPDDocument(), keep);
        try {
            PDDocument dest = target.getPDDocument();
            int before = dest.getNumberOfPages();
            merge(dest, part, options);
            move(dest, before, insertAfter);
        } finally {
            close(part);
        }
    }

    /** A new document holding copies of the given pages of the target. */
    public PDFDocument extractPages(PDFPage[] pages, PMMOptions options, PDFOpenOptions openOptions)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnsupportedFeatureException {
        PDDocument src = target.getPDDocument();
        Set<Integer> keep = new HashSet<Integer>();
        for (PDFPage p : pages) {
            if (p != null) {
                keep.add(src.getPages().indexOf(p.getPDPage()));
            }
        }
        PDDocument part = copy(src, keep);
        if (!options.keepBookmarks()) {
            part.getDocumentCatalog().getCOSObject().removeItem(COSName.OUTLINES);
        }
        PDFDocument result = PDFDocument.newInstance(openOptions);
        try {
            merge(result.getPDDocument(), part, options);
        } finally {
            close(part);
        }
        return result;
    }

    // A stand-alone copy of src that keeps only the pages at the given indexes.
    private static PDDocument copy(PDDocument src, Set<Integer> keep) throws PDFIOException {
        COSDictionary trailer = src.getDocument().getTrailer();
        COSBase encrypt = trailer.getItem(COSName.ENCRYPT);
        boolean removeSecurity = src.isAllSecurityToBeRemoved();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            src.setAllSecurityToBeRemoved(true);
            src.save(bytes);
            PDDocument copy = PDDocument.load(bytes.toByteArray());
            for (int i = copy.getNumberOfPages() - 1; i >= 0; i--) {
                if (!keep.contains(i)) {
                    copy.removePage(i);
                }
            }
            return copy;
        } catch (IOException e) {
            throw new PDFIOException("The pages could not be copied: " + e.getMessage(), e);
        } finally {
            // saving without security takes the encryption entry out of the source; put it back
            src.setAllSecurityToBeRemoved(removeSecurity);
            if (encrypt != null) {
                trailer.setItem(COSName.ENCRYPT, encrypt);
            }
        }
    }

    private static void merge(PDDocument dest, PDDocument src, PMMOptions options) throws PDFIOException, PDFUnsupportedFeatureException {
        COSDictionary catalog = src.getDocumentCatalog().getCOSObject();
        COSBase outlines = catalog.getItem(COSName.OUTLINES);
        try {
            if (!options.keepBookmarks()) {
                catalog.removeItem(COSName.OUTLINES);
            }
            new PDFMergerUtility().appendDocument(dest, src);
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("XFA")) {
                throw new PDFUnsupportedFeatureException("Documents with dynamic XFA forms cannot be merged", e);
            }
            throw new PDFIOException("The pages could not be merged: " + e.getMessage(), e);
        } finally {
            if (outlines != null) {
                catalog.setItem(COSName.OUTLINES, outlines);
            }
        }
    }

    // Moves the pages appended from index 'from' on after insertAfter, or to the front.
    private static void move(PDDocument dest, int from, PDFPage insertAfter) {
        PDPageTree tree = dest.getPages();
        List<PDPage> added = new ArrayList<PDPage>();
        for (int i = from; i < tree.getCount(); i++) {
            added.add(tree.get(i));
        }
        if (insertAfter != null && tree.indexOf(insertAfter.getPDPage()) == from - 1) {
            return; // already in place
        }
        for (PDPage p : added) {
            tree.remove(p);
        }
        if (insertAfter == null) {
            if (tree.getCount() == 0) {
                for (PDPage p : added) {
                    tree.add(p);
                }
                return;
            }
            PDPage first = tree.get(0);
            for (PDPage p : added) {
                tree.insertBefore(p, first);
            }
        } else {
            PDPage prev = insertAfter.getPDPage();
            for (PDPage p : added) {
                tree.insertAfter(p, prev);
                prev = p;
            }
        }
    }

    private static void close(PDDocument d) {
        try {
            d.close();
        } catch (IOException e) {
            // an in-memory copy; nothing is left to release
        }
    }
}
