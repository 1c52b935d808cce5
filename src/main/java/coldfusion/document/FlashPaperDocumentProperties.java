package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import java.io.OutputStream;

/**
 * Page setup of cfdocument format="flashpaper". That format cannot be produced here: once the page
 * setup has been checked like that of a PDF, the document is refused with
 * DocumentFormatNotSupportedException, before its body is laid out.
 */
public class FlashPaperDocumentProperties extends DocumentProperties {

    public static final String FORMAT = "flashpaper";

    private final OutputStream out;

    public FlashPaperDocumentProperties(DocumentPageLayout pageLayout, OutputStream out) {
        super(pageLayout);
        this.out = out;
        throw new DocumentFormatNotSupportedException(FORMAT);
    }

    public String getFormat() {
        return FORMAT;
    }

    public DocumentWriter getWriter() {
        return new FlashWriter(out, FORMAT);
    }
}
