package coldfusion.pdf;

/**
 * A PDF variable whose document has been closed (for instance after it was written out) was used
 * as a source.
 */
public class PDFInvalidDocumentVariableException extends PDFDocException {

    public PDFInvalidDocumentVariableException() {
        super();
    }
}
