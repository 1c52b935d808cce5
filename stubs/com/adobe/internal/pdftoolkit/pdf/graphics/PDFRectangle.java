// Stand-in for the PDF toolkit API (not available from a registry): a rectangle [llx lly urx ury].
package com.adobe.internal.pdftoolkit.pdf.graphics;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class PDFRectangle {

    private final double[] values;

    public PDFRectangle(PDRectangle r) {
        values = new double[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
    }

    private PDFRectangle(double llx, double lly, double urx, double ury) {
        values = new double[] {llx, lly, urx, ury};
    }

    public static PDFRectangle newInstance(PDFDocument doc, double llx, double lly, double urx, double ury) {
        return new PDFRectangle(llx, lly, urx, ury);
    }

    /** llx, lly, urx, ury. */
    public double[] getValues() {
        return values.clone();
    }

    public PDRectangle toPDRectangle() {
        return new PDRectangle((float) values[0], (float) values[1], (float) (values[2] - values[0]), (float) (values[3] - values[1]));
    }
}
