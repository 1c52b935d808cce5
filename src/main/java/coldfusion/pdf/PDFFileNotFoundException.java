package coldfusion.pdf;

/**
 * A file or directory named by a tag attribute does not exist (or is not what the attribute needs).
 */
public class PDFFileNotFoundException extends PDFDocException {

    public String attrName;
    public String attrValue;
    public String tagName;

    public PDFFileNotFoundException(String attrName, String attrValue) {
        this(attrName, attrValue, PDFDocUtil.CFPDF);
    }

    public PDFFileNotFoundException(String attrName, String attrValue, String tagName) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.tagName = tagName;
    }
}
