/*
 * Runs the cfprint tag, which prints a PDF given as a file path, a PDFDocWrapper or a byte array.
 * Attribute setters check each value and turn it into either a javax.print attribute in prSet, a
 * PrintPDFAttributes option, or the plain media, printer and password fields. doStartTag checks
 * the server-side printing feature and calls validateAttributes. That method applies the
 * attributeStruct entries, then merges the Java attribute set, then requires a source. doEndTag
 * passes everything to PrintPDF.print and then calls release, which resets all state through init
 * so the handler can be reused.
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.print.CFPrintAttribute;
import coldfusion.print.CFPrintException;
import coldfusion.print.PrintPDF;
import coldfusion.print.PrintPDFAttributes;
import coldfusion.print.PrintUtil;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.security.Permission;
import java.util.Date;
import java.util.Enumeration;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.JobHoldUntil;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobPriority;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.servlet.jsp.JspException;

/**
 * Implements cfprint 
 *
 */

public class PrintTag extends GenericTag {

	public static final String CFPRINT_TAG = "cfprint";

	public static final String TYPE_PDF = "pdf";

	public static final String TYPE_DEFAULT = TYPE_PDF;

	public static final String ATTR_SOURCE = "source";

	public static final String ATTR_TYPE = "type";
	
	public static final String ATTR_DEBUG = "debug";
	
	private final static String ATTR_ATTRIBUTE_STRUCT = "attributeStruct" ;
	
	private final static String ATTR_PRINT_REQUEST_ATTRIBUTE_SET = "printRequestAttributeSet" ;

	/**
	 * Holds the attributeStruct value; its entries are applied only in validateAttributes, not
	 * when the attribute is set.
	 */
	private Struct attributeStruct ;

	private String password ;

	private String printer ;

	/**
	 * Java-side attribute set from the printRequestAttributeSet attribute; it is merged into prSet
	 * last, so it only fills categories still empty.
	 */
	private HashPrintRequestAttributeSet printRequestAttributeSet ;

	/**
	 * Holds either a file path String, a PDFDocWrapper or a byte array, as chosen in setSource.
	 */
	private Object source ;

	private String type ;
	
	private PrintPDFAttributes pdfAttributes;
	
	/**
	 * Media name kept as text and passed to print separately, because setMedia never adds it to
	 * prSet.
	 */
	private String media;
	
	/**
	 * The print request attributes actually sent to the printer; addAttr keeps at most one
	 * attribute per category.
	 */
	private HashPrintRequestAttributeSet prSet;

	public PrintTag() {
		init() ;
	}
	
	/**
	 * Called by the constructor and by release, so a reused handler starts with defaults, a new
	 * empty prSet and new PDF options.
	 */
	private void init() {
		attributeStruct = null ;
		password = null ;
		printer = null ;
		printRequestAttributeSet = null ;
		source = null ;
		type = TYPE_DEFAULT ;
		pdfAttributes = new PrintPDFAttributes();
		media = null;
		prSet = new HashPrintRequestAttributeSet();
	}
	
	public void release() {
		init() ;
		super.release() ;
	}

	/**
	 * Non-struct values are rejected with the empty-attribute error rather than a type error.
	 */
	public void setAttributestruct( Object cfStruct ) {
    	if ( Struct.IsStruct( cfStruct ) )
    		attributeStruct = (Struct) cfStruct ;
    	else
			throw new PrintTag.CFPrintEmptyAttributeException( this, ATTR_ATTRIBUTE_STRUCT ) ;
	}

	public void setColor( boolean isColor ) {
		// The cast to Attribute lets both branches of the conditional share one type for addAttr.
		addAttr(isColor ? (Attribute)Chromaticity.COLOR : (Attribute)Chromaticity.MONOCHROME);
	}

	public void setCopies( int copies ) {
		try {
			// Copies rejects values below 1 with IllegalArgumentException, so copies=0 becomes an
			// invalid-value error that reports "0" and the library's message.
			addAttr( new Copies( copies ));
		}
		catch ( IllegalArgumentException iae ) {
			throw new PrintTag.CFPrintInvalidValueException( this, "copies", String.valueOf( copies ), iae.getLocalizedMessage() ) ;
		}
	}

	public void setFidelity( boolean isExact ) {
		addAttr( isExact ? (Attribute)Fidelity.FIDELITY_TRUE : (Attribute)Fidelity.FIDELITY_FALSE );
	}

	public void setPages( String pages ) {
		if ( pages.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "pages" ) ;
		else {
			try {
				// PageRanges parses text such as "1-3,7" into pages 1 to 3 and page 7; malformed
				// text throws IllegalArgumentException, which is reported as an invalid pages
				// value.
				addAttr( new PageRanges( pages ) );
			}
			catch ( IllegalArgumentException iae ) {
				throw new CFPrintInvalidValueException( this, "pages", pages, iae.getLocalizedMessage() ) ;
			}
		}
	}

	public void setPaper( String paper ) {
		// Passes "paper" as the attribute name so that error messages show the name the user
		// wrote.
		setMedia( "paper", paper );
	}

	public void setPassword( String password ) {
		this.password = password ;
	}

	public void setPrinter( String printer ) {
		// Whitespace-only names are rejected; otherwise the trimmed name is stored, and a later
		// call, such as the printer key in attributeStruct, replaces it.
		if ( printer.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "printer" ) ;
		else
			this.printer = printer.trim() ;
	}
	
	/**
	 * Accepts only a JavaProxy that wraps a HashPrintRequestAttributeSet; any other value reports
	 * the attribute as empty.
	 */
	public void setPrintrequestattributeset( Object javaObject ) {
		if ( javaObject instanceof JavaProxy ) {
			Object obj = ( (JavaProxy ) javaObject ).getObject() ;
			if ( obj instanceof HashPrintRequestAttributeSet )
				printRequestAttributeSet = (HashPrintRequestAttributeSet) obj ;
			else	
				throw new CFPrintEmptyAttributeException( this, ATTR_PRINT_REQUEST_ATTRIBUTE_SET ) ;
		}
		else
			throw new CFPrintEmptyAttributeException( this, ATTR_PRINT_REQUEST_ATTRIBUTE_SET ) ;
	}

	public void setSource( String sourceStr ) {
		// findAttribute searches the page, request, session and application scopes, so the value
		// may name a variable instead of a file.
		Object obj = pageContext.findAttribute( sourceStr );

		if ( obj != null ) {
			if ( obj instanceof String ) {
				// we let it pass as we need to handle the file case as well, like cfdocument
				sourceStr = (String) obj ;
			} else if ( obj instanceof PDFDocWrapper || obj instanceof byte[]) {
				// Document objects and raw bytes are used as they are, and the file checks below
				// are skipped.
				source = obj ;
				return ;
			}
			else
				throw new CFPrintEmptyAttributeException( this, ATTR_SOURCE ) ;
		}

		// if the source is a file, validate it and set it.
		if ( "".equals( sourceStr.trim() ) )
			throw new CFPrintEmptyAttributeException( this, ATTR_SOURCE ) ;

		// Only text without a comma is expanded to a full path; text with a comma is checked as
		// given.
		if ( sourceStr.indexOf( "," ) == -1 )
			sourceStr = Utils.getFileFullPath( sourceStr.trim(), pageContext, true ) ;
		// The path must exist and must not be a directory, otherwise a file-not-found error is
		// thrown.
		if ( PDFTag.fileExists( sourceStr ) && !(new File( sourceStr ).isDirectory()) )
			source = sourceStr ;
		else
			throw new FileUtils.FileNotFoundException( sourceStr ) ;
	}
	
	public void setType( String type ) {
		if ( type.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, ATTR_TYPE ) ;
		else {
			// Assigns to the parameter, not the field; the lowercased value is stored below, so "
			// PDF " becomes "pdf" and matches TYPE_PDF in doEndTag.
			type = type.trim().toLowerCase() ;
			if (! ( type.equalsIgnoreCase( "pdf" )  )  )
				throw new CFPrintInvalidValueException( this, ATTR_TYPE, type, TYPE_PDF );
			else
				this.type = type ;
		}
	}

	/**
	 * Stored in the PDF options instead of prSet, so addAttr's first-wins rule does not apply.
	 */
	public void setAutoRotateAndCenter(boolean isAutoRotateAndCenter) {
		pdfAttributes.setAutoRotateAndCenter(isAutoRotateAndCenter);
	}

	/**
	 * This and the other private setters are reached only through attributeStruct keys in
	 * validateAttributes.
	 */
	private void setCollate( boolean isCollate ) {
		addAttr(isCollate ? (Attribute)SheetCollate.COLLATED : (Attribute)SheetCollate.UNCOLLATED);
	}

	private void setCoverpage( boolean isCoverPage ) {
		addAttr(isCoverPage?(Attribute)JobSheets.STANDARD:(Attribute)JobSheets.NONE);
	}

	private void setFinishings( String finish ) {
		if ( finish.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "finishings" );
		else {
			// PrintUtil maps the name to a finishing attribute and returns null for unknown names,
			// which leads to an error listing the accepted values.
			PrintRequestAttribute finishings = PrintUtil.getFinishings(finish.trim());

			if ( finishings != null ) {
				addAttr( finishings );
			}
			else
				throw new CFPrintInvalidValueException( this, "finishings", finish, PrintUtil.getFinishingsValues() );
		}
	}

	private void setJobHoldUntil( Date dateTime ) {
		try {
			addAttr(new JobHoldUntil( dateTime ));
		}
		catch ( IllegalArgumentException iae ) {
			throw new PrintTag.CFPrintInvalidValueException( this, "jobholduntil", dateTime.toString(), iae.getLocalizedMessage() ) ;
		}
	}

	private void setJobname( String jobName ) {
		if ( jobName.trim().length() == 0 )
			throw new PrintTag.CFPrintEmptyAttributeException( this, "jobname" );
		else {
			// A null locale makes JobName use the default locale.
			addAttr( new JobName( jobName, null ) );
		}
	}

	private void setJobPriority( int priority ) {
		try {
			addAttr( new JobPriority( priority ));
		}
		catch ( IllegalArgumentException iae ) {
			throw new PrintTag.CFPrintInvalidValueException( this, "jobpriority", String.valueOf( priority ), iae.getLocalizedMessage() ) ;
		}
	}

	private void setMedia( String tagname, String name ) {
		name = name.trim();
		if ( name.length() == 0 )
			throw new PrintTag.CFPrintEmptyAttributeException( this, tagname ) ;
		else {
			// A cfdocument paper size name is turned into its media attribute text; any other name
			// is kept as given, so unknown names still reach the printer.
			PrintRequestAttribute media = PrintUtil.getMediaFromCFDocumentPapersize( name );
			if ( media != null )
				this.media = media.toString();
			else
				this.media = name;
		}
	}

	private void setNumberUp( int num ) {
		try {
			addAttr( new NumberUp( num ));
		}
		catch ( IllegalArgumentException iae ) {
			throw new PrintTag.CFPrintInvalidValueException( this, "numberup", String.valueOf( num ), iae.getLocalizedMessage() ) ;
		}
	}

	private void setOrientation( String orientation ) {
		if ( orientation.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "orientation" );
		else {
			PrintRequestAttribute pra = PrintUtil.getOrientation( orientation.trim() );

			if ( pra != null ) {
				addAttr( pra );
			}
			else
				throw new CFPrintInvalidValueException( this, "orientation", orientation, PrintUtil.getOrientationValues() );
		}
	}

	private void setPageScaling( String pageScaling ) {
		// The PDF options check the value themselves and return false when it is not one of their
		// accepted values.
		if ( pdfAttributes.setPageScaling( pageScaling ) == false )
			throw new CFPrintInvalidValueException( this, "pagescaling", pageScaling, pdfAttributes.getPageScalingValues() );
	}

	private void setPageSubset( String pageSubset ) {
		if ( pdfAttributes.setPageSubset( pageSubset ) == false )
			throw new CFPrintInvalidValueException( this, "pagesubset", pageSubset, pdfAttributes.getPageSubsetValues() );
	}

	private void setPresentationDirection( String dir ) {
		// Unlike the other text setters, this one also treats null as empty.
		if ( dir == null || dir.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "presentationdirection" );
		else {
			PrintRequestAttribute pra = PrintUtil.getPresentationDirection( dir.trim() );

			if ( pra != null ) {
				addAttr( pra );
			}
			else
				throw new CFPrintInvalidValueException( this, "presentationdirection", dir, PrintUtil.getPresentationDirectionValues() );
		}
	}

	private void setQuality( String quality ) {
		if ( quality.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "quality" );
		else {
			PrintRequestAttribute prq = PrintUtil.getPrintQuality( quality.trim() );

			if ( prq != null ) {
				addAttr( prq );
			}
			else
				throw new CFPrintInvalidValueException( this, "quality", quality, PrintUtil.getPrintQualityValues() );
		}
	}

	private void setRequestingUsername( String name ) {
		// Only null is rejected; an empty name is accepted.
		if ( name != null )
			addAttr( new RequestingUserName( name, null ) );
		else
			throw new CFPrintEmptyAttributeException( this, "requestingusername" );
	}

	private void setReversePages( boolean isReversePages ) {
		pdfAttributes.setReversePages( isReversePages );
	}

	private void setSides( String sides ) {
		if ( sides.trim().length() == 0 )
			throw new CFPrintEmptyAttributeException( this, "sides" );
		else {
			PrintRequestAttribute sd = PrintUtil.getSides( sides.trim() );

			if ( sd != null ) {
				addAttr( sd );
			}
			else
				throw new CFPrintInvalidValueException( this, "sides", sides, PrintUtil.getSidesValues() );
		}
	}

	private void setUsePdfPageSize( boolean isUsePdfPageSize ) {
		pdfAttributes.setUsePdfPageSize( isUsePdfPageSize );
	}

	/**
	 * Adds only when the category is still empty, so the first value wins. Example: a color
	 * attribute on the tag adds COLOR; a later color=false in attributeStruct finds the
	 * Chromaticity category taken and is dropped, returning false, which callers ignore.
	 */
	private boolean addAttr( Attribute a ) {
		boolean ret = false;
		if(prSet.containsKey(a.getCategory()) == false) {
			ret = prSet.add(a);
		}
		return ret;
	}
	
	/**
	 * Tag Handler
	 */
	
	public int doStartTag() throws JspException {
		super.onTagStart();
		// Checks the server-side printing feature before any attribute work is done.
		FeatureRouter.getInstance().allowFeature( EFRConstants.server_side_printing.intValue(), tagNameFromClass(), null );
		// Setters have already run by this point, so validation here sees every tag attribute.
		validateAttributes() ;
		// Any tag body is skipped.
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		// Only the pdf type prints; setType accepts no other value.
		if (type.equals(TYPE_PDF)) {
			PrintPDF pdf = new PrintPDF(pageContext, source, password);
			pdf.print(printer, prSet, media, pdfAttributes);
		}
		
		// Resets every field through init; it must come after print because print reads the
		// fields.
		release();
		onTagEnd();
		
		return EVAL_PAGE;
	}

	private void validateAttributes() {
		if ( attributeStruct != null ) {

			Enumeration keyEnum = attributeStruct.keys() ;
			while ( keyEnum.hasMoreElements() ) {

				// Keys are lowercased, so attributeStruct keys match in any case.
				String key = ((String) keyEnum.nextElement()).toLowerCase() ;

				// Unknown keys stop processing with an error that lists the allowed struct keys.
				if (  !CFPrintAttribute.isCFStructAttribute( key )  )
					throw new PrintTag.CFPrintInvalidAttributeException( this, key, ATTR_ATTRIBUTE_STRUCT, CFPrintAttribute.getCFStructAttributes() ) ;

				Object object = attributeStruct.get( key ) ;
				if ( object == null ) {
					// A null value is reported as an empty attribute, not as a type error.
					throw new PrintTag.CFPrintEmptyAttributeException( this, key ) ;
				}

				try {

					if ( key.equals( "autorotateandcenter" ) ) {
						boolean val = Cast._boolean( object );
						setAutoRotateAndCenter( val );
					}
					else if ( key.equals( "collate" ) || key.equals( "sheetcollate" ) ) {
						boolean val = Cast._boolean( object );
						setCollate( val );
					}
					else if ( key.equals( "color" ) || key.equals( "chromaticity" ) ) {
						boolean val = Cast._boolean( object );
						setColor( val );
					}
					else if ( key.equals( "copies" ) ) {
						int val = Cast._int( object );
						setCopies( val );
					}
					else if ( key.equals( "coverpage" ) || key.equals( "jobsheets" ) ) {
						boolean val = Cast._boolean( object );
						setCoverpage( val );
					}
					else if ( key.equals( "fidelity" ) ) {
						boolean val = Cast._boolean( object );
						setFidelity( val );
					}
					else if ( key.equals( "finishings" ) ) {
						String val = Cast._String( object );
						setFinishings( val );
					}
					else if ( key.equals( "jobholduntil" ) ) {
						Date val = Cast._Date( object );
						setJobHoldUntil( val );
					}
					else if ( key.equals( "jobname" ) ) {
						String val = Cast._String( object );
						setJobname( val );
					}
					else if ( key.equals( "jobpriority" ) ) {
						int val = Cast._int( object );
						setJobPriority( val );
					}
					else if ( key.equals( "media" ) ) {
						String val = Cast._String( object );
						setMedia( key, val );
					}
					else if ( key.equals( "orientation" ) || key.equals( "orientationrequested" ) ) {
						String val = Cast._String( object );
						setOrientation( val );
					}
					else if ( key.equals( "pages" ) ) {
						String val = Cast._String( object );
						setPages( val );
					}
					else if ( key.equals( "paper" ) ) {
						String val = Cast._String( object );
						setPaper( val );
					}
					else if ( key.equals( "pagescaling" ) ) {
						String val = Cast._String( object );
						setPageScaling( val );
					}
					else if ( key.equals( "pagesubset" ) ) {
						String val = Cast._String( object );
						setPageSubset( val );
					}
					else if ( key.equals( "numberup" ) ) {
						int val = Cast._int( object );
						setNumberUp( val );
					}
					if ( key.equals( "usepdfpagesize" ) ) {
						boolean val = Cast._boolean( object );
						setUsePdfPageSize( val );
					}
					else if ( key.equals( "presentationdirection" ) ) {
						String val = Cast._String( object );
						setPresentationDirection( val );
					}
					else if ( key.equals( "printer" ) ) {
						String val = Cast._String( object );
						setPrinter( val );
					}
					else if ( key.equals( "requestingusername" ) ) {
						String val = Cast._String( object );
						setRequestingUsername( val );
					}
					else if ( key.equals( "reversepages" ) ) {
						boolean val = Cast._boolean( object );
						setReversePages( val );
					}
					else if ( key.equals( "quality" ) ) {
						String val = Cast._String( object );
						setQuality( val );
					}
					else if ( key.equals( "sides" ) ) {
						String val = Cast._String( object );
						setSides( val );
					}

				}
				catch ( Cast.BooleanStringConversionException ex ) {
					// Conversion failures from Cast are reported as invalid values of the struct
					// key, with the accepted forms spelled out.
					throw new PrintTag.CFPrintInvalidValueException( this, key, ex.value, "yes | no | true | false" ) ;
				}
				catch ( Cast.NumberConversionException ex ) {
					throw new PrintTag.CFPrintInvalidValueException( this, key, ex.source, "numbers" ) ;
				}
				
			}
		}

		if ( printRequestAttributeSet != null ) {
			// Merged after the struct entries, so these attributes only fill categories that the
			// tag and the struct left empty.
			Attribute[] javaAttributeList = printRequestAttributeSet.toArray() ;

			for ( int i = 0 ; i < javaAttributeList.length ; i++ ) {
				addAttr( javaAttributeList[i]);
			}
		}

		// The source check runs last because the source can only come from the source attribute.
		if ( type.equals( TYPE_PDF ) && source == null )
			throw new CFPrintEmptyAttributeException( this, "source" ) ;
	}

	/** 
	 * This is the standard error message produced when attempting
	 * to execute a cfprint tag and an attribute has an empty value.
	 */ 	
	public static class CFPrintEmptyAttributeException extends CFPrintException {
		
		/**
		 * The name of the attribute
		 */
		public String attrName = null;
		/**
		 * Reference to the tag that raised the error.
		 */
		private final PrintTag outerTag;
		
	    /**
	     * Return the message occurred by the exception.
	     * @param  outerTag		the <code>PrintTag</code> that invoked this exception.
	     * @param  attribute	attribute name
	     */
		public CFPrintEmptyAttributeException(PrintTag outerTag, String attribute) {
			this.outerTag = outerTag;
			this.attrName = attribute;
		}
	}
	
	/** 
	 * This is the standard error message produced when attempting
	 * to execute a cfprint tag and an attribute has an invalid
	 * value conversion.
	 */ 	
	public static class CFPrintTypeConversionException extends CFPrintException {
		
		/**
		 * The name of the attribute
		 */
		public String attrName = null;
		private final PrintTag outerTag;
		
	    /**
	     * Return the message occurred by the exception.
	     * @param  outerTag		the <code>PrintTag</code> that invoked this exception.
	     * @param  attribute	attribute name
	     */
		public CFPrintTypeConversionException(PrintTag outerTag, String attribute, Exception e) {
			// Keeps the original conversion exception as the cause.
			super( e );
			this.outerTag = outerTag;
			this.attrName = attribute;
		}
	}
	
	/** 
	 * This is the standard error message produced when attempting
	 * to execute a cfprint tag and an attribute with an invalid value
	 * is used.
	 */ 	
	public static class CFPrintInvalidValueException extends CFPrintException {
		
		/**
		 * The name of the attribute
		 */
		public String attrName = null;
		public String attrValue = null;
		public String valueList = null;
		private final PrintTag outerTag;

	    /**
	     * Return the message occurred by the exception.
	     * @param  outerTag		the <code>PrintTag</code> that invoked this exception.
	     * @param  attribute	attribute name
	     * @param  value		invalid attribute value specified
	     * @param  valueListStr	List of valid values for this attribute 
	     */
		public CFPrintInvalidValueException(PrintTag outerTag, String attribute, String value, String valueListStr) {
			this.outerTag = outerTag;
			this.attrName = attribute;
			// A null value is shown as "<unspecified>" so the message always has text.
			this.attrValue = (value != null) ? value : "<unspecified>" ;
			this.valueList = valueListStr;
		}
	}
	
	/**
	 * This is the standard error message produced when attempting
	 * to execute a cfprint tag and an attribute with an invalid value
	 * is used.
	 */
	public static class CFPrintInvalidAttributeException extends CFPrintException
	{
		
		/**
		 * The name of the attribute
		 */
		public String attrName = null;
		public String attrValue = null;
		public String valueList = null;
		private final PrintTag outerTag;

		/**
		 * Return the message occurred by the exception.
		 * @param  outerTag		the <code>PrintTag</code> that invoked this exception.
		 * @param  attribute	attribute name
		 * @param  value		invalid attribute value specified
		 * @param  valueListStr	List of valid values for this attribute 
		 */
		public CFPrintInvalidAttributeException(PrintTag outerTag, String attribute, String value, String valueListStr) {
			this.outerTag = outerTag;
			this.attrName = attribute;
			// In validateAttributes this field holds the struct attribute name and valueList holds
			// the allowed keys, not a value.
			this.attrValue = value;
			this.valueList = valueListStr;
		}
	}

	/**
	 * One shared permission named for cfprint, returned for every instance by getPermission.
	 */
	private static final GenericTagPermission genericTagPermission = new GenericTagPermission(CFPRINT_TAG);

	protected Permission getPermission()
	{
		return genericTagPermission;
	}

}
