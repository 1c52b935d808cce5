// Stand-in for the PDF toolkit API (not available from a registry): turns form fields into page content. A dynamic XFA form has no AcroForm to flatten, and PDFBox cannot render XFA, so it is refused.
package com.adobe.internal.pdftoolkit.services.formflattener;

import com.adobe.agl.util.ULocale;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public final class FormFlattener {

    private FormFlattener() {
    }

    /** Flattens every field; the XFA of a static XFA form is dropped with them. */
    public static void flattenDocument(PDFDocument doc, PDFFontSet fontSet, ULocale locale)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnsupportedFeatureException {
        PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            return;
        }
        if (form.xfaIsDynamic()) {
            throw new PDFUnsupportedFeatureException("Dynamic XFA forms cannot be flattened: their pages exist only as XFA, which is not rendered");
        }
        try {
            form.setXFA(null);
            List<PDField> fields = new ArrayList<PDField>();
            for (PDField f : form.getFieldTree()) {
                fields.add(f);
            }
            form.flatten(fields, form.getNeedAppearances());
        } catch (IOException e) {
            throw new PDFIOException("The form could not be flattened: " + e.getMessage(), e);
        }
    }
}
