// Stand-in for the PDF toolkit API (not available from a registry): a document's interactive form (AcroForm, possibly carrying XFA).
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public final class PDFInteractiveForm {

    private final PDAcroForm form;

    public PDFInteractiveForm(PDAcroForm form) {
        this.form = form;
    }

    public PDAcroForm getPDAcroForm() {
        return form;
    }

    public boolean hasXFA() {
        return form.hasXFA();
    }

    /** Asks viewers to rebuild the field appearances from the values. */
    public void setNeedAppearances(boolean need) {
        form.setNeedAppearances(need);
    }
}
