package coldfusion.tagext.lang;

import coldfusion.tagext.ChildTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * The class wraps the cfpdfsubform tag extension
 */
public class PDFSubformTag extends ChildTag {
    private String name;
    /**
     * Set through setAncestor to the enclosing PDFFormTag.
     */
    Tag parentTag = null;
    /**
     * Defaults to 1 when no index attribute is given.
     */
    private int index = 1;

    public PDFSubformTag() {
        super(PDFFormTag.class);
    }

        /**
         * the subform name.
         * @param name name of the subform
         */
	public void setName(String name) {
        if(name == null || "".equals(name.trim())) {
			// The enclosing form ancestor is used as the owner of the error.
			PDFFormTag parent = (PDFFormTag) parentTag;
			throw new PDFFormTag.EmptyAttributeException(parent, "name");
        }
        this.name = name;
	}
	
        /**
         * the index to be used for repeating of subforms
         * @param index index of the subform
         */
	public void setIndex(int index) {
		this.index = index;
	}
	
        /**
         * @see javax.servlet.jsp.tagext.Tag#doEndTag()
         */
	public int doEndTag() throws JspException {
            ((PDFFormTag)parentTag).getPdfDataObject().popSubform();
            // Pops what doStartTag pushed, so nested subforms unwind as a stack.
            return EVAL_PAGE;
	}
	
        /**
         * @see javax.servlet.jsp.tagext.Tag#doStartTag()
         */
	public int doStartTag() throws JspException {
            ((PDFFormTag)parentTag).getPdfDataObject().pushSubform(name, index);
            // Runs only under populate, since extract skips the form body and the data object is
            // null there.
            return EVAL_BODY_INCLUDE;
	}

    protected void setAncestor(Tag ancestor) {
            this.parentTag = ancestor;
    }
    
    public void release() {
        this.name 				= null;
        this.parentTag 			= null;
        super.release();
    }
}
