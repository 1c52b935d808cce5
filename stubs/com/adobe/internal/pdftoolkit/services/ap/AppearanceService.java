// Stand-in for the PDF toolkit API (not available from a registry): rebuilds the appearances of form fields from their values.
package com.adobe.internal.pdftoolkit.services.ap;

import com.adobe.agl.util.ULocale;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public final class AppearanceService {

    private AppearanceService() {
    }

    /** The fields draw with the fonts of the form's own resources. */
    public static void generateAppearances(PDFDocument doc, PDFFontSet fontSet, ULocale locale)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            return;
        }
        try {
            form.refreshAppearances();
        } catch (IOException e) {
            throw new PDFIOException("The field appearances could not be built: " + e.getMessage(), e);
        }
    }
}
