// Stand-in for the PDF toolkit API (not available from a registry): how a viewer should show the document.
package com.adobe.internal.pdftoolkit.pdf.interactive;

import com.adobe.internal.pdftoolkit.core.types.ASName;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

public final class PDFViewerPreferences {

    private final PDDocumentCatalog catalog;
    private final PDViewerPreferences prefs;

    public PDFViewerPreferences(PDDocumentCatalog catalog, PDViewerPreferences prefs) {
        this.catalog = catalog;
        this.prefs = prefs;
    }

    /** The catalog's page mode: UseNone, UseOutlines, UseThumbs, FullScreen, UseOC or UseAttachments. */
    public ASName getPageMode() {
        COSName mode = catalog.getCOSObject().getCOSName(COSName.PAGE_MODE);
        return ASName.create(mode == null ? "UseNone" : mode.getName());
    }

    public boolean getFitWindow() {
        return prefs.fitWindow();
    }

    public boolean getHideMenubar() {
        return prefs.hideMenubar();
    }

    public boolean getHideToolbar() {
        return prefs.hideToolbar();
    }

    public boolean getHideWindowUI() {
        return prefs.hideWindowUI();
    }

    public boolean getDisplayDocTitle() {
        return prefs.displayDocTitle();
    }

    public boolean getCenterWindow() {
        return prefs.centerWindow();
    }
}
