package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/**
 * Base of the cfpdf errors. The document the failed operation was working on is kept with it.
 */
public class PDFDocException extends ApplicationException {

    private transient PDFDocument pdfDocument;

    public PDFDocException() {
        super();
    }

    public PDFDocException(Throwable cause) {
        super(cause);
    }

    public PDFDocException(PDFDocument pdfDocument) {
        super();
        this.pdfDocument = pdfDocument;
    }

    public PDFDocException(Throwable cause, PDFDocument pdfDocument) {
        super(cause);
        this.pdfDocument = pdfDocument;
    }

    /** The document the operation was working on, or null. */
    public PDFDocument getPdfDocument() {
        return pdfDocument;
    }
}
