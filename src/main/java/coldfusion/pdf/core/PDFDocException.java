package coldfusion.pdf.core;

/**
 * The PDF error base as the document-service code of the search tags names it; it is the cfpdf
 * error base.
 */
public class PDFDocException extends coldfusion.pdf.PDFDocException {

    public PDFDocException() {
        super();
    }
}
