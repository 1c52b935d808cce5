/*
 * Implements the cfpdfform tag, which either fills a PDF form with data (action populate) or reads
 * its field data back out (any other action value, treated as extract). doStartTag checks where
 * the tag is nested. Directly inside a DocumentTag it may only populate and may not set a
 * destination; anywhere else it must not sit under form, subform, form-param or document
 * section/item tags. It then builds a PDFForm. For populate it also picks an XFA or XFDF data
 * generator, which nested tags such as cfpdfsubform reach through getPdfDataObject while the body
 * runs. doEndTag then writes the populated form, or stores the extracted XML and a parsed Struct
 * in the page variables named by xmldata and result.
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.pdf.PDFForm;
import coldfusion.pdf.PDFFormCFDocProcessor;
import coldfusion.pdf.PDFFormException;
import coldfusion.pdf.PDFXMLDataObject;
import coldfusion.pdf.XFADataXMLGenerator;
import coldfusion.pdf.XFAXMLtoCFStruct;
import coldfusion.pdf.XFDFDataXMLGenerator;
import coldfusion.pdf.XFDFXMLtoCFStruct;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.Struct;
import coldfusion.server.DocumentService;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RB;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * The Class wraps the cfpdfform tag exension
 */
public class PDFFormTag extends GenericTag {
	
	/**
	 * Data generator created in doStartTag only for populate; nested tags fill it while the body
	 * runs, and doEndTag hands it to populateFields. It stays null on extract.
	 */
	private PDFXMLDataObject pdfDataObject;
	private PDFForm pdfform;	
	private String destination;
	private String action;
	private String result;
	/**
	 * On populate this is the form data passed to populateFields; on extract it must be a String
	 * naming the variable that receives the XML.
	 */
	private Object datafile;
	private boolean overwritedata = false;
	private Object source;
	private boolean overwrite = false;
	private Logger logger = CFLogs.APPLICATION_LOG;
	
	/**
	 * True only when the immediate parent is a DocumentTag; parentDocumentTag is set in the same
	 * step.
	 */
	private boolean CFDocumentParent			= false;
	private DocumentTag parentDocumentTag;
	private static final String POPULATE = "POPULATE";
	
	/**
	 * This method parser the value for Action attribute.
	 * Valid values - Populate or Extract.
	 * @param action the Action attribute
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * If True overwrites the original PDF form fields. Default False
	 * @param overwritedata boolean value for overwritedata attribute.
	 */
	public void setOverwritedata(boolean overwritedata) {
		this.overwritedata = overwritedata;
	}

	/**
	 * With action=populate this is the form data; otherwise it names the variable
	 * that receives the extracted XML data.
	 * @param datafile the value for xmldata attribute
	 */
	public void setXmlData(Object datafile) {
		// Only blank String values are rejected; non-String objects are stored without any check.
		if (datafile instanceof String && ( datafile == null || "".equals(((String)datafile).trim()) ) )	// Object validations
        		throw new EmptyAttributeException( this, "xmldata" );
		this.datafile = datafile;
	}

	/**
	 * @param destination The destination to which the modified PDF is to be written to
	 */
	public void setDestination(String destination) {
		if( destination == null || "".equals(destination.trim()) )	{			
			throw new EmptyAttributeException( this, "destination" );
		}
		this.destination = destination;
	}

	/**
	 * This is the structure name of the struct being created by the extract action
	 * @param result value for the result attribute
	 */
	public void setResult(String result) {
		if( result == null || "".equals(result.trim()) )	{			
			throw new EmptyAttributeException( this, "result" );
		}
		this.result = result;
	}

	/**
	 * @param source The location of the Source PDF/Byte
	 */
	public void setSource(Object source) {
		// As with xmldata, only a blank String is rejected here; other object types pass through
		// to PDFForm unchecked.
		if (source instanceof String && (source == null || "".equals(((String)source).trim())))
			throw new EmptyAttributeException( this, "source" );
		this.source = source;
	}

	/**
	 * resets all the attributes for this class
	 */
	public void release() {
		// Every field goes back to its declared default, so a reused tag instance carries nothing
		// from its previous use.
		this.destination=null;
		this.action=null;
		this.result=null;
		this.datafile=null;
		this.source=null;
		this.pdfDataObject=null;		
		this.pdfform = null;
		this.overwrite = false;
		this.overwritedata = false;
		this.CFDocumentParent		= false;
		this.parentDocumentTag 		= null;
		
		super.release();
	}
	
	/**
	 * It is called by pagecompiler when tag starts
	 */
	public int doStartTag() throws JspException {
		this.onTagStart();
		Tag parentTag = null;
		try {
			parentTag = getParent();
			//Check whether the parent is a CFDocument branch.
			if( parentTag instanceof DocumentTag ) {
				DocumentTag documentTag = (DocumentTag)parentTag;
				PDFFormCFDocProcessor pdfCFDocumentProcessor = documentTag.getPdfCFDocumentProcessor();
				documentTag.setChildPDFFormTag(true);
				// Calculate how many items already exists in CFDocument. Needed to calculate the PDF Form item start Page.
				pdfCFDocumentProcessor.calculatePagesInCFDocB4PDFForm(documentTag.getSectionQueue());
				pdfCFDocumentProcessor.addNumPDFTagsInCfDocument();
				
				CFDocumentParent = true;
				this.parentDocumentTag = (DocumentTag)parentTag;
			} else {
				//Tag not allowed within any other Tag.
				while (parentTag != null) {
					if (parentTag instanceof PDFSubformTag || parentTag instanceof PDFFormParamTag 
							||	parentTag instanceof DocumentSectionTag  ||	parentTag instanceof DocumentItemTag
							||	parentTag instanceof PDFFormTag) {
						throw new InvalidUseException ( this );
					}
					parentTag = parentTag.getParent();
				}
			}
			//Checks for incompatiblity
			if (CFDocumentParent) {
				// Inside cfdocument, extract and any destination are rejected, because the filled
				// form feeds the enclosing document rather than a file or variable.
				if (!action.equalsIgnoreCase(POPULATE) || (destination != null) ) {
					throw new InvalidActionAttributeException ( this );
				}
			}
			
			// The FlashPaper output format of the enclosing document cannot hold a PDF form and is
			// rejected before any PDF work is done.
			if (CFDocumentParent && (this.parentDocumentTag.getFormat() == DocumentService.FLASHPAPER_FORMAT)) {
				throw new coldfusion.pdf.PDFFormException (
						RB.getString( PDFFormException.class, "cfpdfform.FlashPaperPDFFormIncompatibleException" ));
			}
			pdfform = new PDFForm(this);
			// Extract returns SKIP_BODY here, so nested tags never run and the feature-router call
			// below is reached only on populate.
			if(! action.equalsIgnoreCase(POPULATE) ) { //Action = EXTRACT
				return SKIP_BODY;
			}
						
			// determineFormType loads the source; 2 selects the XFA generator and any other value
			// selects XFDF.
			int formType = pdfform.determineFormType(source, fContext);
			// 2 = XFA form
			if (formType == 2) {
				pdfDataObject = new XFADataXMLGenerator(pdfform.getDoc());
			} else {
				pdfDataObject = new XFDFDataXMLGenerator(pdfform.getDoc());
			}
		}
		catch(PDFInvalidDocumentException pdfInvaliddocex) {
			// Each toolkit exception is rethrown as a PDFFormException carrying a localized
			// message chosen by its type.
			throw new PDFFormException(pdfInvaliddocex, 
							RB.getString(PDFFormException.class,"cfpdfform.PDFInvalidDocumentException"));
		}
		catch(PDFSecurityException pdfSecurityex) {
			throw new PDFFormException(pdfSecurityex, 
							RB.getString(PDFFormException.class,"cfpdfform.PDFSecurityException"));
		}
		catch(IOException ioex) {
			throw new PDFFormException(ioex, 
							RB.getString(PDFFormException.class,"cfpdfform.IOException"));
		}
		catch(PDFIOException pdfioex) {
			throw new PDFFormException( pdfioex, RB.getString(PDFFormException.class,"cfpdfform.PDFIOException")) ;
		}
		catch(PDFException pdfex) {
			throw new PDFFormException( pdfex, RB.getString(PDFFormException.class,"cfpdfform.generalPDFFormException")) ;
		}
					
		FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_form_processing.intValue(), tagNameFromClass() ,null);
		return EVAL_BODY_INCLUDE;	
	}
	
	/**
	 * Called by the pagecompiler when tag ends
	 */
	public int doEndTag() throws JspException {
		try
		{
			if(action.equalsIgnoreCase(POPULATE)) //Action = POPULATE
			{
				
				try {
					// The generator builds XML from nested-tag data only when xmldata is missing
					// or an empty string; otherwise the supplied data goes to populateFields in
					// its place.
					if (datafile == null || "".equals(datafile))
						pdfDataObject.createFormXMLData(overwritedata);
				}catch(Exception ex) {
					throw new PDFFormException(ex);	
				}
				
				if(logger.isDebugEnabled())
					logger.debug(pdfDataObject.toString());
								
				// Writes the filled form to the destination or to the page output, using the
				// overwrite flag and whichever data source was chosen above.
				pdfform.populateFields(source, destination, pdfDataObject, out, fContext,overwrite, datafile);
				// Inside cfdocument, the form's page count is reported back to the parent document
				// tag.
				if (parentDocumentTag != null && (parentDocumentTag instanceof DocumentTag)) {
					parentDocumentTag.setPdfFormPageCount
						(parentDocumentTag.getPdfCFDocumentProcessor().getNumPagesInPDFForm());
					
				}
			}	
			else {
                                // Extract branch: the field data comes back as one XML string that
                                // is used for both xmldata and result.
                                String dataXML = pdfform.extractFields(source,fContext);
				if(logger.isDebugEnabled())
					logger.debug(dataXML);
					
				// The value is cast to String below; a non-String xmldata fails with
				// InvalidXmlDataAttributeValueException, which wraps the cast error.
				if(datafile != null) {
					boolean validVariable = false;
					
					String datafileStr = null;
					try {
						datafileStr = (String)datafile;
					}
					catch(Exception ex) {
						throw new InvalidXmlDataAttributeValueException( this,ex );
					}
						
					// The name must be a valid variable name before anything is stored under it.
					validVariable = CFVariableLexer.isValidVariableName(datafileStr);
						
						
					if ( !validVariable ) {
						throw new InvalidVariableException(this, "xmldata" );
					}
					
					// 2 = XFA form
					if (pdfform.getFormType() == 2) {
    						// XFA data is wrapped in an xfa:datasets node before it is stored
    						pageContext.setAttribute(datafileStr, 
    									pdfform.addXMLNode("xfa:datasets", dataXML, 
										"<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">","</xfa:datasets>"));
    				}
    				else {
						// Non-XFA data is stored exactly as extracted, without the xfa:datasets
						// wrapper.
						pageContext.setAttribute(datafileStr, dataXML);
					}
				} 
                
                if(result != null) {
                    Map data = null;

					// The form type is determined again from the source; 2 parses the XML as XFA,
					// anything else as XFDF.
					int formType = pdfform.determineFormType(source, fContext);
					if (formType == 2) {
						data = XFAXMLtoCFStruct.parseXMLtoCF(dataXML);
					} else {
						data = XFDFXMLtoCFStruct.parseXMLtoCF(dataXML);
					}
                    
                    // The parsed map is copied into a Struct so the page sees an ordinary
                    // structure.
                    Struct cfstruct = new Struct();
                    cfstruct.putAll(data);
                    if (logger.isDebugEnabled())
                        logger.debug(cfstruct);

                    // The result name is checked only after extraction and parsing have already
                    // run.
                    if (!CFVariableLexer.isValidVariableName(result)) {
                        throw new InvalidVariableException(this, "result" );
                    }
					pageContext.setAttribute( result, cfstruct);
                }
                
			}
			
		}
        catch(PDFInvalidDocumentException pdfInvaliddocex) {
            throw new PDFFormException(pdfInvaliddocex, 
                            RB.getString(PDFFormException.class,"cfpdfform.PDFInvalidDocumentException"));
        }
        catch(PDFSecurityException pdfSecurityex) {
            throw new PDFFormException(pdfSecurityex, 
                            RB.getString(PDFFormException.class,"cfpdfform.PDFSecurityException"));
        }
        catch(IOException ioex) {
            throw new PDFFormException(ioex, 
                            RB.getString(PDFFormException.class,"cfpdfform.IOException"));
        }
        catch(PDFIOException pdfioex) {
            throw new PDFFormException( pdfioex, RB.getString(PDFFormException.class,"cfpdfform.PDFIOException")) ;
        }
        catch(PDFException pdfex) {
            throw new PDFFormException( pdfex, RB.getString(PDFFormException.class,"cfpdfform.generalPDFFormException")) ;
        }
        
        // Reached only when no exception was thrown, so onTagEnd is skipped on failure.
        this.onTagEnd();
		return EVAL_PAGE;
	}
	
	/**
	 * returns the PDF XML Data object
	 */
	public PDFXMLDataObject getPdfDataObject() {
		// Used by nested tags during the body; null on extract or before doStartTag.
		return pdfDataObject;
	}
	
	/**
	 * 
	 * @param overwrite boolean value for overwrite attribute
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	/** 
	 * 
	 * @return CFDocumentParent  
	 * True if the cfpdfform tag is inside cfdocument tag
	 * else False
	 */
	public boolean isCFDocumentParent() {
		return CFDocumentParent;
	}

	/**
	 * returns the parent document tag
	 */
	public DocumentTag getParentDocumentTag() {
		// Null unless the tag sits directly inside a DocumentTag.
		return parentDocumentTag;
	}

	/**
	 * returns the action attribute value
	 */
	String getAction() {
		return this.action;
	}

	/**
	 * if overwritedata flag set, then return true else false
	 */
	public boolean isOverwritedata() {
		return overwritedata;
	}
	
	
/******************************************************************************
		Runtime Exceptions
******************************************************************************/
	public static class InvalidUseException extends ApplicationException {
        /**
         * Each runtime exception keeps the tag that raised it.
         */
        private final PDFFormTag owner;
        
        public InvalidUseException(PDFFormTag owner) {
            this.owner = owner;
        }
    }

	public static class InvalidActionAttributeException extends ApplicationException {
        private final PDFFormTag owner;
        
        public InvalidActionAttributeException(PDFFormTag owner) {
            this.owner = owner;
        }
    }
    
	public static class EmptyAttributeException extends ApplicationException {
        private final PDFFormTag owner;
        /**
         * Names the attribute that was blank, for example "xmldata" or "destination".
         */
        public String attrName = null;
        
        public EmptyAttributeException(PDFFormTag owner, String attrName) {
            this.owner = owner;
            this.attrName = attrName;
        }
    }

	public static class InvalidVariableException extends ApplicationException {
        private final PDFFormTag owner;
        /**
         * Holds "xmldata" or "result", whichever attribute failed the variable-name check.
         */
        public String attribute=null;
        
        public InvalidVariableException(PDFFormTag owner, String attr) {
            this.owner = owner;
            this.attribute = attr;
        }
    }

	public static class InvalidDataFileAttributeException extends ApplicationException {
        private final PDFFormTag owner;
        
        public InvalidDataFileAttributeException(PDFFormTag owner ) {
            this.owner = owner;
        }
    }
	
	/**
	 * Wraps the cause, such as the failed String cast of xmldata on extract.
	 */
	public static class InvalidXmlDataAttributeValueException extends ApplicationException {
        private final PDFFormTag owner;
        
        public InvalidXmlDataAttributeValueException(PDFFormTag owner, Throwable ex) {
            super(ex);
            this.owner = owner;
        }
    }
}
