/*
 * Implements cfpdfparam, which adds one PDF source to the merge of its enclosing cfpdf tag.
 * setSource resolves the source to a byte array or PDFDocWrapper held in a page variable, or else
 * to the full path of an existing file; the other setters reject blank values. doStartTag requires
 * the parent to use action merge with no source or directory of its own and with a name or
 * destination. It then merges this source into the parent's accumulated document and stores the
 * result back, so each param builds on the one before it.
 */
package coldfusion.tagext.lang;

import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.tagext.ChildTag;
import coldfusion.util.Utils;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.File;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * The class wraps the cfpdfparam tag extension
 */
public class PDFParamTag extends ChildTag {

	private Object source;
	private String pages;
	private String password;
	/**
	 * The PDFTag ancestor passed to setAncestor; the constructor names PDFTag as the required
	 * ancestor class.
	 */
	private PDFTag pdfTag;

	public PDFParamTag() {
		super(PDFTag.class);
	}

	public void setAncestor(Tag ancestor) {
		pdfTag = (PDFTag) ancestor;
	}	
	
	/**
	 * @param source  the source of the PDF files
	 */
	public void setSource(String source) {
		// The literal "true", in any case, is rejected the same way as a blank value.
		if (source == null || "".equals(source.trim()) 
				|| "true".equalsIgnoreCase(source)	) { //Empty value check
			throw new EmptyAttributeException( this, "source" , "CFPDFPARAM");
		}
		else
			this.source = validateSource(source);
	}

	/**
	 * Looks the name up as a page attribute first. A byte array or PDFDocWrapper is returned as
	 * is, and any other type is rejected. If nothing is found, the name is treated as a path:
	 * "a.pdf" is expanded to a full path that must be an existing regular file, else
	 * PDFFileNotFoundException.
	 */
	private Object validateSource(String source) {
		Object value = pageContext.findAttribute(source);
		if(value != null) {
			if(value instanceof byte[])
				return value;
			else if (value instanceof PDFDocWrapper)
				return value;
			else
				throw new EmptyAttributeException( this, "source" , "CFPDFPARAM");
		}
		else {
			source = Utils.getFileFullPath(source.trim(), pageContext, true);
			File tempFile = new File(source);
			if (!tempFile.exists() || tempFile.isDirectory())
				throw new PDFFileNotFoundException("source",source, "CFPDFPARAM");
		}	
		return source;
	}
	/**
	 * @param pages the page numbers that needs to be merged in source document
	 */
	public void setPages(String value ) {
		// The trimmed value is stored, so " 1-3 " is kept as "1-3".
		value = value.trim();
		if ("".equals(value))
			throw new EmptyAttributeException( this, "pages" , "CFPDFPARAM");
		this.pages = value;
	}
	
	/**
	 * @param password the password for the PDF file
	 */
	public void setPassword(String password) {
		// Blank passwords are rejected, but the stored value is not trimmed.
		if (password == null || "".equals(password.trim())) 		//Empty value check
			throw new EmptyAttributeException( this, "password" , "CFPDFPARAM");
		this.password = password;
	}


	/**
	 * All work happens in doStartTag, so the end tag has nothing left to do.
	 */
	public int doEndTag() throws JspException {
		
		return EVAL_PAGE;
	}
		
    public int doStartTag() throws JspException {
    	// The checks run in order (merge action, no parent source, no parent directory), so the
    	// first violation decides which exception is thrown.
    	if(!("MERGE".equalsIgnoreCase(pdfTag.getAction())))
    		throw new PDFMissingParentTagException(this);
    	
    	if(pdfTag.getSource() != null)
    		throw new PDFNoSourceException(this,"source","MERGE");
    	
		if(pdfTag.getDirectory()!= null)
    		throw new PDFNoDirectoryException(this,"directory","MERGE");
		
		if(pdfTag.getName() != null || pdfTag.getDestination() != null){
			// Merges this source, its password and page selection into the parent's current
			// document, keeping bookmarks when the parent asks for that; the result replaces the
			// parent's document so the next param merges into it.
			PDFDocument pdfDocument = (new PDFDocOperation()).merge(pdfTag.getPdfdoc(), source, password, pages, pdfTag.isKeepBookmark(), true);
			pdfTag.setPdfdoc(pdfDocument);
    	}
    	else
    		throw new PDFNameDestinationException(this, "NAME", "destination","MERGE");   	
		
    	// SKIP_BODY: anything inside the tag is not evaluated.
    	return SKIP_BODY;
	}

    public void release() {
        this.source = null;
        this.pages = null;
        this.password = null;
        this.pdfTag = null;
        super.release();
    }
    
/******************************************************************************
		Runtime Exceptions
******************************************************************************/
	public static class PDFMissingParentTagException extends PDFDocException {
        private final PDFParamTag owner;
        public String action = null;
        
        public PDFMissingParentTagException(PDFParamTag owner) {
            this.owner = owner;
            // The action is fixed to "merge", the only action this tag accepts.
            action="merge";
        }
    }
	
    
	public static class EmptyAttributeException extends PDFDocException {
        private final PDFParamTag owner;
        public String attrName = null;
        /**
         * The "CFPDF" default is always replaced by the constructor argument; every call in this
         * class passes "CFPDFPARAM".
         */
        public String tagname = "CFPDF";
        
        public EmptyAttributeException(PDFParamTag owner, String attrName, String tagname ) {
            this.owner = owner;
            this.attrName = attrName;
            this.tagname = tagname;
        }
    }
	
	public static class PDFNoSourceException extends PDFDocException {
        private final PDFParamTag owner;
        public String attrName=null;
        public String actionName=null;
        
        public PDFNoSourceException(PDFParamTag owner, String attrName,String actionName) {
            this.owner = owner;
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }
	
	public static class PDFNoDirectoryException extends PDFDocException {
        private final PDFParamTag owner;
        public String attrName=null;
        public String actionName=null;
        
        public PDFNoDirectoryException(PDFParamTag owner, String attrName,String actionName) {
            this.owner = owner;
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }
	
	public static class PDFNameDestinationException extends PDFDocException {
        private final PDFParamTag owner;
        public String attrName1=null;
        public String attrName2=null;
        public String actionName=null;
        
        public PDFNameDestinationException(PDFParamTag owner, String attrName1, String attrName2,String actionName) {
            this.owner = owner;
            this.attrName1 = attrName1;
            this.attrName2 = attrName2;
            this.actionName = actionName;
        }
    }
}
