// Stand-in for the PDF toolkit API (not available from a registry): where and how stamped content goes onto a page: offset, rotation about its centre, and opacity.
package com.adobe.internal.pdftoolkit.services.xobjhandler;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

public class XObjectApplyOptions {

    private double opacity = 1.0;
    private int rotation;
    private double x;
    private double y;
    // stamp pages already copied into the target document as forms
    final Map<COSDictionary, PDFormXObject> imported = new IdentityHashMap<COSDictionary, PDFormXObject>();

    /** 0 (invisible) to 1 (opaque). */
    public void setOpacity(double opacity) {
        this.opacity = Math.max(0, Math.min(1, opacity));
    }

    /** Degrees counter-clockwise, about the centre of the stamp. */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** The offset of the stamp's own coordinates on the page. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Stamps the form (which belongs to the page's document) onto the page. */
    public void applyXObjectForm(PDFPage page, PDFXObjectForm form, XObjectUseOptions use)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PageContentXObject.place(page, form.getPDForm(), this, use);
    }

    double getOpacity() {
        return opacity;
    }

    int getRotation() {
        return rotation;
    }

    double getX() {
        return x;
    }

    double getY() {
        return y;
    }
}
