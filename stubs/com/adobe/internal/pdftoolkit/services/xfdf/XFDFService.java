// Stand-in for the PDF toolkit API (not available from a registry): imports and exports the values of a document's AcroForm fields as XFDF.
package com.adobe.internal.pdftoolkit.services.xfdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public final class XFDFService {

    private static final List<String> OFF = Arrays.asList("", "off", "0", "false", "no", "n");

    private XFDFService() {
    }

    /**
     * Sets the fields named in the XFDF to its values; fields it does not name keep theirs. A
     * check box or radio value that is none of its states checks it when it is yes/true/on/1 and
     * clears it when it is off/no/false/0 or empty.
     */
    public static void importFormData(PDFDocument doc, InputStream in)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidXMLException, PDFInvalidParameterException {
        PDAcroForm form = form(doc);
        FDFDocument fdf;
        try {
            fdf = FDFDocument.loadXFDF(in);
        } catch (IOException e) {
            throw new PDFInvalidXMLException("The form data is not valid XFDF: " + e.getMessage(), e);
        }
        try {
            List<FDFField> fields = fdf.getCatalog().getFDF().getFields();
            if (fields != null) {
                for (FDFField f : fields) {
                    importField(form, null, f);
                }
            }
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be set: " + e.getMessage(), e);
        } finally {
            try {
                fdf.close();
            } catch (IOException e) {
                // an in-memory document
            }
        }
    }

    private static void importField(PDAcroForm form, String prefix, FDFField f) throws IOException, PDFInvalidParameterException {
        String name = prefix == null ? f.getPartialFieldName() : prefix + "." + f.getPartialFieldName();
        if (f.getKids() != null) {
            for (FDFField kid : f.getKids()) {
                importField(form, name, kid);
            }
        }
        Object value = f.getValue();
        PDField field = name == null ? null : form.getField(name);
        if (value == null || field == null || field instanceof PDNonTerminalField
                || field instanceof PDPushButton || field instanceof PDSignatureField) {
            return;
        }
        List<String> values = new ArrayList<String>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                values.add(text(o));
            }
        } else {
            values.add(text(value));
        }
        try {
            if (field instanceof PDButton) {
                PDButton button = (PDButton) field;
                String v = values.isEmpty() ? "" : values.get(0);
                if (button.getOnValues().contains(v)) {
                    button.setValue(v);
                } else if (OFF.contains(v.toLowerCase())) {
                    button.setValue(COSName.Off.getName());
                } else if (button instanceof PDCheckBox) {
                    ((PDCheckBox) button).check();
                } else {
                    throw new PDFInvalidParameterException("'" + v + "' is not a state of field " + name);
                }
            } else if (field instanceof PDChoice && values.size() > 1) {
                ((PDChoice) field).setValue(values);
            } else {
                field.setValue(values.isEmpty() ? "" : values.get(0));
            }
        } catch (IllegalArgumentException e) {
            throw new PDFInvalidParameterException("Field " + name + ": " + e.getMessage(), e);
        }
    }

    private static String text(Object o) {
        if (o instanceof COSString) {
            return ((COSString) o).getString();
        }
        if (o instanceof COSName) {
            return ((COSName) o).getName();
        }
        return String.valueOf(o);
    }

    /** Writes every field with its value (a check box as its state name) as XFDF. */
    public static void exportFormData(PDFDocument doc, OutputStream out)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDAcroForm form = form(doc);
        try {
            FDFDocument fdf = form.exportFDF();
            try {
                Writer w = new OutputStreamWriter(out, "UTF-8");
                fdf.writeXML(w);
                w.flush();
            } finally {
                fdf.close();
            }
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be written: " + e.getMessage(), e);
        }
    }

    private static PDAcroForm form(PDFDocument doc) throws PDFInvalidDocumentException, PDFSecurityException {
        PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            throw new PDFInvalidDocumentException("The document has no form");
        }
        return form;
    }
}
