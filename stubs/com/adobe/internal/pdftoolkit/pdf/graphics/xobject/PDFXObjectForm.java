// Stand-in for the PDF toolkit API (not available from a registry): a form XObject (reusable content).
package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

public final class PDFXObjectForm {

    private final PDFormXObject form;

    public PDFXObjectForm(PDFormXObject form) {
        this.form = form;
    }

    public PDFormXObject getPDForm() {
        return form;
    }

    /** The bounding box, or null. */
    public PDFRectangle getBBox() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDRectangle box = form.getBBox();
        return box == null ? null : new PDFRectangle(box);
    }
}
