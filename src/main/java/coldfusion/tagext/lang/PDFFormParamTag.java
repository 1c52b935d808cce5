/*
 * Implements a child tag of a PDF form tag that adds one named value to the parent's XML data
 * object. The constructor names PDFFormTag as the required ancestor class, setAncestor stores the
 * matching ancestor, and doStartTag reads that ancestor's action and data object. Param tags are
 * refused when the parent action is READ.
 */
package coldfusion.tagext.lang;

import coldfusion.pdf.PDFFormException;
import coldfusion.pdf.PDFXMLDataObject;
import coldfusion.tagext.ChildTag;
import coldfusion.util.RB;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class PDFFormParamTag extends ChildTag
{
    public void setName(final String name) {
        // Null or blank names are rejected with an error naming the parent tag and the name
        // attribute; a valid name is stored untrimmed, so " a " stays " a ".
        if (name == null || "".equals(name.trim())) {
            final PDFFormTag parent = (PDFFormTag)this.getParent();
            throw new PDFFormTag.EmptyAttributeException(parent, "name");
        }
        this.name = name;
    }
    
    public void setValue(final Object value) {
        this.value = value;
    }
    
    public void setIndex(final int index) {
        this.index = index;
    }
    
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
    
    public int doStartTag() throws JspException {
        // The READ check runs first, so a READ parent fails with the localized invalid-use message
        // even when a data object exists; otherwise a missing data object fails with a
        // PDFFormException built without arguments.
        if ("READ".equalsIgnoreCase(this.pdfFormTag.getAction())) {
            throw new PDFFormException(RB.getString((PDFFormParamTag.pdfFormExceptionClass == null) ? (PDFFormParamTag.pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : PDFFormParamTag.pdfFormExceptionClass, "cfpdfform.invalidPDFFormParamTagUse"));
        }
        final PDFXMLDataObject pdfDataObject = this.pdfFormTag.getPdfDataObject();
        if (pdfDataObject != null) {
            pdfDataObject.addChildNode(this.name, this.value, this.index);
            return SKIP_BODY;
        }
        throw new PDFFormException();
    }
    
    public void release() {
        this.name = null;
        this.value = null;
        super.release();
    }
    
    protected void setAncestor(final Tag tag) {
        this.pdfFormTag = (PDFFormTag)tag;
    }
    
    public PDFFormParamTag() {
        super((PDFFormParamTag.pdfFormTagClass == null) ? (PDFFormParamTag.pdfFormTagClass = classForName("coldfusion.tagext.lang.PDFFormTag")) : PDFFormParamTag.pdfFormTagClass);
        this.pdfFormTag = null;
        // Index defaults to 1 and is passed unchanged to addChildNode.
        this.index = 1;
    }
    
    private PDFFormTag pdfFormTag;
    private String name;
    private Object value;
    private int index;
    
    /**
     * Turns a missing class into NoClassDefFoundError; the two static Class fields below cache its
     * results, so later calls reuse the class instead of looking it up again.
     */
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static Class pdfFormTagClass;
    static Class pdfFormExceptionClass;
}
