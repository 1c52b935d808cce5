/*
 * Opens, saves and edits PDF documents with the PDF toolkit: it reads a document from a wrapper, a
 * path or bytes, writes it to a file or a byte array, deletes or collects pages, adds and removes
 * watermarks, and renders pages to image files through the JPedal decoder. Page selections in
 * every editing method go through getPages, which turns a range string such as "1-3,5" or "4-*"
 * into an array of 1-based page numbers that callers check against the page count. Both write
 * methods close the document they save, so a caller can't use it afterwards. Failures surface as
 * the nested PDFDocException subclasses at the end, which carry the attribute name, value or file
 * involved.
 */
package coldfusion.pdf;

import coldfusion.document.JPedalFontRegistry;
import coldfusion.image.Image;
import coldfusion.tagext.io.DirFileUtils;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;
import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFConfigurationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFFontException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.core.types.ASMatrix;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveLinearOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveOptions;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.imageconversion.ImageManager;
import com.adobe.internal.pdftoolkit.services.rcg.RCGAlignment;
import com.adobe.internal.pdftoolkit.services.rcg.RCGOptions;
import com.adobe.internal.pdftoolkit.services.rcg.RCGOverflowMode;
import com.adobe.internal.pdftoolkit.services.rcg.RCGWrapOption;
import com.adobe.internal.pdftoolkit.services.rcg.RichTextContentGenerator;
import com.adobe.internal.pdftoolkit.services.xobjhandler.PageContentXObject;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectApplyOptions;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectContentType;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;

public class PDFDocHandler {

	
	/**
	 * Created on first use by getPdfDocSecurityHandler and then shared by every read on this
	 * handler.
	 */
	private PDFDocSecurityHandler secHandler = null;
	/**
	 * A regex character class, so replaceAll in getPages matches a literal asterisk rather than
	 * treating it as a quantifier.
	 */
	private String PAGE_END_REPLACE = "[*]";
	private String PAGE_END_CHECK = "*";
	
	public PDFDocSecurityHandler getPdfDocSecurityHandler(){
		if (secHandler == null)
			secHandler = new PDFDocSecurityHandler();
		return secHandler;
	}
	
	
	/**
	 * Resolves any accepted source to an open PDFDocument: a wrapper is unwrapped and decrypted, a
	 * String is read as a path, a byte array is parsed, and a PDFDocument is only checked to still
	 * have its COS document. A null obj passes through every branch and comes back as null.
	 */
	public PDFDocument readInternal(String password, Object obj, boolean isEncryptionPasswordPersisted, boolean useFileRAF) throws PDFException, IOException {
		if (obj instanceof PDFDocWrapper) {
			PDFDocWrapper cmpdf = (PDFDocWrapper) obj;
			if (cmpdf.getDoc().getCosDocument() == null)
				throw new PDFInvalidDocumentVariableException();
			// The wrapped document may be encrypted, so it is checked and decrypted with the given
			// password before being handed back.
			getPdfDocSecurityHandler().checkNDecrypt(cmpdf.getDoc(), password, isEncryptionPasswordPersisted);
			return cmpdf.getDoc();
		} else if (obj instanceof String) {
			return readInternal(password, (String) obj, isEncryptionPasswordPersisted, useFileRAF);
		} else if (obj instanceof byte[]) {
			return readInternal(password, (byte[]) obj, isEncryptionPasswordPersisted);
		} else if (obj instanceof PDFDocument) {
			if(((PDFDocument)obj).getCosDocument() == null)
				throw new PDFInvalidDocumentVariableException();
		}
		return (PDFDocument)obj;
	}
	
	/**
	 * Parses the bytes in memory; decryption runs right after opening, so a wrong password fails
	 * here instead of at the first page access.
	 */
	private PDFDocument readInternal(String password, byte[] bytearray, boolean isEncryptionPasswordPersisted) throws PDFException, IOException {
		PDFDocument document = null;
		try {
			InputStreamByteReader istr = new InputStreamByteReader(new ByteArrayInputStream(bytearray) );
			document = PDFDocument.newInstance(istr, PDFOpenOptions.newInstance());
			getPdfDocSecurityHandler().checkNDecrypt(document, password, isEncryptionPasswordPersisted);
		} catch (Exception ex) {
			try {
				if(document != null)
					document.close();
			} catch(Exception e) {}
			if (ex instanceof PDFUnsupportedFeatureException)
				throw (PDFUnsupportedFeatureException)ex ;
			else if (ex instanceof PDFException)
				throw (PDFException)ex;
			else if (ex instanceof PDFInvalidDocumentVariableException)
				throw (PDFInvalidDocumentVariableException)ex;
			else if (ex instanceof IOException)
				throw (IOException)ex ;
			else 
				throw new IOException(ex.getMessage());
			
		}
			
		return document;
	}


	/**
	 * Same flow as the byte-array reader, but the bytes come from a random-access reader or a
	 * stream reader depending on useFileRAF.
	 */
	private PDFDocument readInternal(String password, String path, boolean isEncryptionPasswordPersisted, boolean useFileRAF) throws PDFException, IOException {
		PDFDocument document = null;
		ByteReader inputFile=null;
		try {
			if(useFileRAF)
				inputFile = PDFDocUtil.getRAFByteReader(path);
			else
				inputFile = PDFDocUtil.getInputStreamByteReader(path);
			document = PDFDocument.newInstance(inputFile, PDFOpenOptions.newInstance());
			getPdfDocSecurityHandler().checkNDecrypt(document, password, isEncryptionPasswordPersisted);
		} catch (Exception ex) {
			// Both the document and the reader are closed on failure; on success the reader stays
			// open because the returned document still reads from it.
			try {
				if(document != null)
					document.close();
				if(inputFile != null)
					inputFile.close();
			} catch(Exception e) {}
			if (ex instanceof PDFUnsupportedFeatureException)
				throw (PDFUnsupportedFeatureException)ex ;
			else if (ex instanceof PDFException)
				throw (PDFException)ex;
			else if (ex instanceof PDFInvalidDocumentVariableException)
				throw (PDFInvalidDocumentVariableException)ex;
			else if (ex instanceof IOException)
				throw (IOException)ex ;
			else 
				throw new IOException(ex.getMessage());
		
		}
		
		return document;
	}
	
	/**
	 * Reports whether the path can be opened as a PDF: any exception while opening gives false,
	 * and the document and reader are closed in both cases.
	 */
	public static boolean readFile(String path){
		PDFDocument document = null;
		ByteReader inputFile= null;
		
		boolean isPdf = true;
		
		try {
			inputFile = PDFDocUtil.getInputStreamByteReader(path);
			document = PDFDocument.newInstance(inputFile, PDFOpenOptions.newInstance());
		} catch (Exception ex) {
			isPdf = false;			
		}finally {
			try {
				if(document != null)
					document.close();
				if(inputFile != null)
					inputFile.close();
			} catch(Exception e) {}
		}
		
		return isPdf;	

	}
	

	/**
	 * Saves into a temporary file in the target's directory and then replaces the target with it.
	 * The parent must exist and be a directory, otherwise the document is closed and
	 * PDFNoDirectoryException is thrown; a bare file name has no parent and ends there too.
	 */
	public void writeDocument(String outputPDFFileName, PDFDocument pdfDocument, PDFSaveOptions saveOption) 
		throws IOException,
			   PDFInvalidDocumentException,
			   PDFIOException,
			   PDFSecurityException,
			   PDFInvalidParameterException
	{
		 File outputFile = new File(outputPDFFileName);
		 File parentDir = outputFile.getParentFile();
		 if(parentDir != null && parentDir.exists() && (!parentDir.isFile()) )
         {
			 File tempFile;
			 // A read-only target is refused before anything is written, and the document is
			 // closed first so the caller doesn't have to.
			 if ( DirFileUtils.isReadOnly(outputFile) ){
				 pdfDocument.close();
				 throw new DirFileIsReadOnlyException(this, outputFile.getAbsolutePath(), "delete", "source");
			 }
			 // write to a temporary file in the target directory, then move it into place
			 tempFile = writeDocument(parentDir, pdfDocument, saveOption);
			 
			 // An existing target must be deleted before the rename; if deleting or renaming
			 // fails, the temporary file is removed so no stray file is left in the directory.
			 if(outputFile.exists() && !outputFile.delete()){
				tempFile.delete();
				throw new CouldNotDeleteFileException(this, outputPDFFileName);
			 } else if(!tempFile.renameTo(outputFile)){
				tempFile.delete();
				throw new CouldNotDeleteFileException(this, outputPDFFileName);
			 }
         } else {
        	 pdfDocument.close();
        	 throw new PDFNoDirectoryException(this, outputPDFFileName);
         }
	
	}


	/**
	 * Writes the document to a new file named "cfm…tmp" in the directory and returns that file.
	 * The saved flag tells the finally block whether the partial file must be deleted; the
	 * document is closed whatever happens.
	 */
	private File writeDocument(File directory, PDFDocument pdfDocument, PDFSaveOptions saveOption)
		throws IOException,
				PDFInvalidDocumentException,
				PDFIOException,
				PDFSecurityException,
				PDFInvalidParameterException
	{
	File outputFile = null;	
	ByteWriter outputPDF = null;
	boolean saved = false;
	try
	    {
		outputFile  = File.createTempFile( "cfm", ".tmp", directory);
		if ( DirFileUtils.isReadOnly(outputFile) ){
			pdfDocument.close();
			throw new DirFileIsReadOnlyException(this, outputFile.getAbsolutePath(), "delete", "source");
		}
        RandomAccessFile outputPDFFile = new RandomAccessFile(outputFile , "rw");
        outputPDF  = new RandomAccessFileByteWriter(outputPDFFile ); 
        // The save mode follows the runtime type of the options: full, linear or incremental, with
        // a full save when no options are given.
        if (saveOption == null)
        	pdfDocument.saveFull(outputPDF, PDFSaveFullOptions.newInstance());
        else {
	        if (saveOption instanceof PDFSaveFullOptions)
	        	pdfDocument.saveFull(outputPDF, (PDFSaveFullOptions)saveOption);
	        if (saveOption instanceof PDFSaveLinearOptions)
	        	pdfDocument.saveLinear(outputPDF, (PDFSaveLinearOptions)saveOption);
	        if (saveOption instanceof PDFSaveIncrementalOptions)
	        	pdfDocument.saveIncremental(outputPDF, (PDFSaveIncrementalOptions)saveOption);
        }
        saved = true;
        
    }
    finally {
		if (outputPDF != null) {
		    outputPDF.close();
		}
		if (!saved && outputFile != null)
			outputFile.delete();
		if (pdfDocument != null)
			pdfDocument.close();
    }
    return outputFile;
	}


	/**
	 * In-memory variant of the save: the same choice of save mode by options type, returning the
	 * bytes of a ByteArrayByteWriter. The document is closed in the finally block, after the bytes
	 * are taken.
	 */
	public byte[] writeDocument(PDFDocument pdfDocument, PDFSaveOptions saveOption)
		throws IOException,
				PDFInvalidDocumentException,
				PDFIOException,
				PDFSecurityException,
				PDFInvalidParameterException
	{
	
	ByteWriter outputPDF = null;
	try
	    {
		outputPDF = new ByteArrayByteWriter();
		if (saveOption == null)
			saveOption = PDFSaveFullOptions.newInstance();
        if (saveOption instanceof PDFSaveFullOptions)
        	pdfDocument.saveFull(outputPDF, (PDFSaveFullOptions)saveOption);
        if (saveOption instanceof PDFSaveLinearOptions)
        	pdfDocument.saveLinear(outputPDF, (PDFSaveLinearOptions)saveOption);
        if (saveOption instanceof PDFSaveIncrementalOptions)
        	pdfDocument.saveIncremental(outputPDF, (PDFSaveIncrementalOptions)saveOption);
        return ((ByteArrayByteWriter)outputPDF).toByteArray();
    }
    finally {
		if (outputPDF != null) {
		    outputPDF.close();
		}
		if (pdfDocument != null)
			pdfDocument.close();
    }
	}

	
	/**
	 * Removes the pages named by the range string and returns the same document. All PDFPage
	 * objects are collected before any is removed, because removing a page would shift the 0-based
	 * indices that getPage uses.
	 */
	public PDFDocument deletePagesInternal(PDFDocument pdfDocument, String page) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
	int pageDelCount = 0;
	PDFPageTree tempPages = pdfDocument.requirePages();
	int totalPagenumber = tempPages.getNumPages();
	
	// One slot per page bounds how many numbers getPages may store.
	int pages[] = new int[tempPages.getNumPages()];
    int pagecount = getPages(page, pages);
    PDFPage curPdfPage[] = new PDFPage[pagecount];
    for (int i = 0; i < pagecount; i++) {
       	if (pages[i] != 0)  {
	       	// A page number past the end of the document fails the whole call before any page has
	       	// been removed.
	       	if (pages[i] > totalPagenumber) {
	        	throw new PDFDeleteInvalidPageException(this, "DELETEPAGES", page, pdfDocument);
	        }
       		curPdfPage[pageDelCount++] = tempPages.getPage(pages[i] - 1);
       	}
    }
    // Deleting every page is refused; for example, "1-3" on a three-page document collects 3 pages
    // and throws.
    if (pageDelCount >= totalPagenumber) {
		throw new PDFDeleteInvalidPageException(this, "DELETEPAGES", page, pdfDocument);
    }	
    
    for (int j = 0; j < pageDelCount; j++) {
		curPdfPage[j].remove();
    }
	return pdfDocument;
	}
	
	/**
	 * Returns the selected pages, in the order getPages lists them, as an array trimmed to exactly
	 * the number found. Errors are raised with the action "MERGE".
	 */
	public PDFPage [] getPagesInternal(PDFDocument pdfDocument, String page) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
		int pageDelCount = 0;
		PDFPageTree tempPages = pdfDocument.requirePages();
		int totalPagenumber = tempPages.getNumPages();
		
		int pages[] = new int[tempPages.getNumPages()];
	    int pagecount = getPages(page, pages);
	    PDFPage curPdfPage[] = new PDFPage[pagecount];
	    for (int i = 0; i < pagecount; i++) {
	       	if (pages[i] != 0)  {
		       	if (pages[i] > totalPagenumber) {
		        	throw new PDFDeleteInvalidPageException(this, "MERGE", page, pdfDocument);
		        }
	       		curPdfPage[pageDelCount++] = tempPages.getPage(pages[i] - 1);
	       	}
	    }
	    if (pageDelCount > totalPagenumber) {
			throw new PDFDeleteInvalidPageException(this, "MERGE", page, pdfDocument);
	    }	
	    
	    // curPdfPage was sized by pagecount, so the pages are copied into an array of the exact
	    // count.
	    PDFPage result[] = new PDFPage[pageDelCount];
	    for (int j = 0; j < pageDelCount; j++) {
			result[j] = curPdfPage[j];
	    }
		return result;
		}
	
	/**
	 * Fills pages with 1-based page numbers and returns how many were stored; the array length is
	 * taken as the document's page count. Null or "*" selects every page. A trailing asterisk is
	 * replaced by the page count, so with 10 pages "4-*" becomes "4-10". The string is then parsed
	 * by PageRanges, whose members come back as sorted, merged ranges; with 5 pages, "2-3,5" gives
	 * [2,3,5,0,0] and returns 3. Storing stops once the array is full, and numbers beyond the page
	 * count are kept for callers to reject. Any parse error becomes PDFInvalidPageException naming
	 * the "pages" attribute.
	 */
	private int getPages(String pageAttr, int pages[]) throws PDFInvalidPageException {
		String page = pageAttr;
		if (page == null || page.equals(PAGE_END_CHECK) ) {
			for (int i = 0; i < pages.length; i++) {
			    pages[i] = i + 1;
			}
			return pages.length;
		}
		if (page.endsWith(PAGE_END_CHECK) )
			page = page.replaceAll(PAGE_END_REPLACE, "" + pages.length);
		try {
			PageRanges pageRanges = new PageRanges(page);
			int[][] ranges = pageRanges.getMembers();
			int size = 0;
			for (int i = 0; i < ranges.length; i++) {
				int min = ranges[i][0];
				int max = ranges[i][1];
				for (int j = min; j <= max; j++) {
					if (size == pages.length)
						break;
					pages[size ++] = j;
				}
			}
			return size;
		} catch (Exception e) {
			throw new PDFInvalidPageException(this, "pages", pageAttr);
		}
	}


	/**
	 * Stamps rich text on the selected pages. The text is laid out once into a form XObject, and
	 * that same form is applied to each page; a null page selects all pages through the page
	 * iterator. Opacity is given on a 0 to 10 scale, so 5 becomes 0.5.
	 */
	public void addWatermark(PDFDocument pdfDocument,
			String page,
			String richText,
			boolean foreground,
			int opacity,
			int[] position,
			int rotation,
			boolean showOnPrint,
			double maxHeight,
			double maxWidth) throws PDFFontException, PDFInvalidParameterException, PDFConfigurationException, PDFInvalidDocumentException, PDFSecurityException, PDFIOException {
		PDFPageTree tempPages = pdfDocument.requirePages();
		// Stays null here; the image stamp document only applies to image watermarks.
		PDFDocument imageStampDocument = null;
		
		XObjectUseOptions applyWatermarkOpt = getUseOptions(showOnPrint, foreground);
		XObjectApplyOptions applyOptions = new XObjectApplyOptions();
		applyOptions.setOpacity(opacity / 10.0);
		applyOptions.setRotation(rotation);
	
		PDFXObjectForm xobject = getXObjectToWatermark(richText, pdfDocument, applyWatermarkOpt, maxHeight, maxWidth);
		if(page == null){
			Iterator iter = tempPages.iterator();
		    while(iter.hasNext() ){
		    	PDFPage sourcePage = (PDFPage)iter.next();
		    	applyWatermark(position, sourcePage, xobject, applyOptions, applyWatermarkOpt, imageStampDocument);
		    }
		}
		else {
			int pages[] = new int[tempPages.getNumPages()];
	        int pagecount = getPages(page, pages);
			int totalPagenumber = tempPages.getNumPages();
	        for (int i = 0; i < pagecount; i++) {
	        	if (pages[i] != 0)  {
	        		if (pages[i] > totalPagenumber) {
    	        		throw new PDFDeleteInvalidPageException(this,"ADDWATERMARK",page,pdfDocument);
	        		}
			        PDFPage sourcePage = tempPages.getPage(pages[i]- 1);
			        applyWatermark(position, sourcePage, xobject, applyOptions, applyWatermarkOpt, imageStampDocument);
	        	}
	    	}
		}
	
	}
	
	
	/**
	 * Lays out rich text as a form XObject sized by maxWidth by maxHeight, in Courier 10pt by
	 * default, shrunk to fit, centred vertically, with emergency wrapping.
	 */
	private PDFXObjectForm getXObjectToWatermark(String richText, PDFDocument pdfDocument,
			XObjectUseOptions applyWatermarkOpt, double maxHeight, double maxWidth) throws PDFInvalidDocumentException, PDFIOException, PDFConfigurationException, PDFFontException, PDFSecurityException, PDFInvalidParameterException {
		
		PDFFontSet pdfFontSet = PDFM7Factory.getPdfFontSet();
		
		// Only the first page's crop box is read, so every page gets a box sized from page one.
		PDFRectangle cropbox = pdfDocument.requirePages().getPage(0).getCropBox();
		// A value of -1 means unlimited: the width and the height then come from the first page's
		// crop box. For example, a crop box of 0,0,612,792 gives 612 by 792. With no crop box, 300
		// by 150 is used.
		double width = maxWidth;
		if (width == -1)
			width = (cropbox != null) ? (cropbox.getValues()[2] - cropbox.getValues()[0]) : 300.0;
		double height = maxHeight;
		if (height == -1)
			height = (cropbox != null) ? (cropbox.getValues()[3] - cropbox.getValues()[1]) : 150.0;
		
		RCGOptions rcgOptions = new RCGOptions(width, height);
		String defaultStyle = "font: 'Courier' 10pt";
		rcgOptions.setDefaultStyle(defaultStyle);
		rcgOptions.setOverflow(RCGOverflowMode.ShrinkToFit);
		rcgOptions.setVerticalAlignment(RCGAlignment.Middle);
		rcgOptions.setWrap(RCGWrapOption.Emergency);
		
		// The text is wrapped in body and paragraph tags so that it parses as one rich-text
		// paragraph; getBytes uses the platform default charset.
		richText = new StringBuffer("<body><p>").append(richText).append("</p></body>").toString();
		ByteArrayInputStream richTextStream = new ByteArrayInputStream(richText.getBytes());
		
		return RichTextContentGenerator.generateXObject(pdfDocument, richTextStream, pdfFontSet, rcgOptions, applyWatermarkOpt);
	}	
	
	
	
	/**
	 * Stamps a PDF page or an Image on the selected pages. An Image is first turned into a
	 * one-page PDF by getWatermarkImage, so image and page stamps follow the same apply path; a
	 * null page selects all pages.
	 */
	public void addWatermark(PDFDocument pdfDocument,
							String page,
							Object stampPage,
							boolean foreground,
							int opacity,
							int[] position,
							int rotation,
							boolean showOnPrint) throws IOException, PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
		
		PDFPageTree tempPages = pdfDocument.requirePages();
		PDFDocument imageStampDocument = null;
		XObjectApplyOptions applyOptions = new XObjectApplyOptions();
		applyOptions.setOpacity(opacity / 10.0);
		applyOptions.setRotation(rotation);
		
		XObjectUseOptions applyWatermarkOpt = getUseOptions(showOnPrint, foreground);
		
		if (stampPage instanceof Image) {
			imageStampDocument = getWatermarkImage(stampPage);
		}
		if(page == null){
			Iterator iter = tempPages.iterator();
		    while(iter.hasNext() ){
		    	PDFPage sourcePage = (PDFPage)iter.next();
		    	applyWatermark(position, sourcePage, stampPage, applyOptions, applyWatermarkOpt, imageStampDocument);
		    }
		}
		else {
			int pages[] = new int[tempPages.getNumPages()];
	        int pagecount = getPages(page, pages);
			int totalPagenumber = tempPages.getNumPages();
	        for (int i = 0; i < pagecount; i++) {
	        	if (pages[i] != 0)  {
	        		if (pages[i] > totalPagenumber) {
    	        		throw new PDFDeleteInvalidPageException(this,"ADDWATERMARK",page,pdfDocument);
	        		}
			        PDFPage sourcePage = tempPages.getPage(pages[i]- 1);
			        applyWatermark(position, sourcePage, stampPage, applyOptions, applyWatermarkOpt, imageStampDocument);
	        	}
	    	}
		}

	}
	
	/**
	 * Marks the stamp as Watermark content, which is what removeWatermark later searches for. It
	 * is always visible on screen, printed only when showOnPrint is set, and placed above or below
	 * the page content according to foreground.
	 */
	private XObjectUseOptions getUseOptions(boolean showOnPrint, boolean foreground){
		XObjectUseOptions applyWatermarkOpt = new XObjectUseOptions();
		applyWatermarkOpt.setContentType(XObjectContentType.Watermark);
		applyWatermarkOpt.setPrintOn(showOnPrint);
		applyWatermarkOpt.setViewOn(true);
		if (foreground)
			applyWatermarkOpt.makeForeground();
		else
			applyWatermarkOpt.makeBackground();
		return applyWatermarkOpt;
	}
	
	/**
	 * Builds a one-page document whose page is exactly the image size, one unit per pixel; a 200
	 * by 100 image gives a page box of 0,0,200,100.
	 */
	private PDFDocument getWatermarkImage(Object stampPage) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
		PDFDocument imageStampDocument = PDFDocument.newInstance(PDFOpenOptions.newInstance());
		BufferedImage bimage = ((Image)stampPage).getCurrentImage();
		PDFPage newPage = PDFPage.newInstance(imageStampDocument, 
				PDFRectangle.newInstance(imageStampDocument, 0.0, 0.0, bimage.getWidth(), bimage.getHeight()));
		PDFPageTree.newInstance(imageStampDocument, newPage);
		PDFXObjectImage objectImage = ImageManager.getPDFImage(bimage, imageStampDocument);
		// The image XObject spans the unit square, so this matrix scales it to the full width and
		// height with its corner at the origin.
		ImageManager.insertImageInPDF(objectImage, newPage, PDFExtGState.newInstance(imageStampDocument), 
				new ASMatrix(bimage.getWidth(),0,0,bimage.getHeight(),0,0));
		return imageStampDocument;
	}
	
	/**
	 * Positions the stamp on one page and applies it by its type: a PDF page, an Image through its
	 * one-page document, or a form XObject; any other type is positioned but not applied. The
	 * shared applyOptions is changed on each call, so its position must be set before every apply.
	 */
	private void applyWatermark(int[] position, PDFPage sourcePage,
			Object stampPage,
			XObjectApplyOptions applyOptions,
			XObjectUseOptions applyWatermarkOpt,
			PDFDocument imageStampDocument) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
		double llx,lly;

		// An explicit position is used as the stamp's lower-left corner; otherwise the stamp is
		// centred on the page.
		if (position != null) {
			llx = position[0];
			lly = position[1];
		} else{
			double [] centerPosition = getCenterPosition(sourcePage, stampPage);
			llx = centerPosition[0];
			lly = centerPosition[1];
		}
		applyOptions.setPosition(llx,lly);
		if(stampPage instanceof PDFPage){
			PageContentXObject.applyPageContent(sourcePage, (PDFPage)stampPage,  applyOptions, applyWatermarkOpt);
		}
		else if(stampPage instanceof Image){
			if(imageStampDocument != null)
				PageContentXObject.applyPageContent(sourcePage, imageStampDocument.requirePages().getPage(0),  applyOptions, applyWatermarkOpt);
		}
		else if(stampPage instanceof PDFXObjectForm){
				applyOptions.applyXObjectForm(sourcePage, (PDFXObjectForm)stampPage, applyWatermarkOpt);
		}
	}
	
	/**
	 * Computes the lower-left corner that centres the stamp: half the crop box's width and height,
	 * minus half of the stamp's size. For a 612 by 792 crop box and a 200 by 100 image this gives
	 * 306 - 100 = 206 and 396 - 50 = 346. With no crop box the centre starts at 0,0.
	 */
	private double [] getCenterPosition(PDFPage sourcePage, Object stampPage) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException{
		double [] llxy = {0,0};
		PDFRectangle cropbox = sourcePage.getCropBox();
		if(cropbox != null) {
			llxy[0] = (cropbox.getValues()[2] - cropbox.getValues()[0])/2;
			llxy[1] = (cropbox.getValues()[3] -cropbox.getValues()[1])/2;
		}
		if(stampPage instanceof Image){
			// Integer division, so an odd image width loses half a unit.
			llxy[0] -= ((Image)stampPage).getCurrentImage().getWidth() / 2;
			llxy[1] -= ((Image)stampPage).getCurrentImage().getHeight() / 2;
		}
		else if(stampPage instanceof PDFPage){
			PDFRectangle copyFromCropbox =  ((PDFPage)stampPage).getCropBox();
			if(copyFromCropbox != null) {
				// The midpoint of the stamp page's crop box is subtracted, so a stamp box of
				// 0,0,200,100 moves the corner by 100 and 50.
				llxy[0] -= (copyFromCropbox.getValues()[0] + copyFromCropbox.getValues()[2]) / 2;
				llxy[1] -= (copyFromCropbox.getValues()[1] + copyFromCropbox.getValues()[3] ) / 2;
			}
		}
		else if(stampPage instanceof PDFXObjectForm){
			PDFRectangle stampBBox = ((PDFXObjectForm)stampPage).getBBox();
			if(stampBBox != null) {
					llxy[0] -= (stampBBox.getValues()[0] + stampBBox.getValues()[2]) / 2;
					llxy[1] -= (stampBBox.getValues()[1] + stampBBox.getValues()[3]) / 2;
				
			} else{
				// A form without a bounding box is placed at the crop box's lower-left corner
				// instead of being centred.
				llxy[0] = (cropbox != null) ? cropbox.getValues()[0] : 0;
				llxy[1] = (cropbox != null) ? cropbox.getValues()[1] : 0;
			}
		}
		return llxy;
	}
	
	
	/**
	 * Removes applied Watermark content from the selected pages, or from all pages when page is
	 * null. A false result from removal is an error only when stopOnError is set; the exception
	 * then carries the 1-based page number.
	 */
	public void removeWatermark(PDFDocument pdfDocument,
								String page,
								boolean stopOnError) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
		PDFPageTree tempPages = pdfDocument.requirePages();
		int totalPagenumber = tempPages.getNumPages();
		
		if(page == null){
	        for (int i = 0; i < totalPagenumber; i++) {
		        if (!PageContentXObject.removeAppliedContent(tempPages.getPage(i), XObjectContentType.Watermark) &&
		        			stopOnError){
		        	pdfDocument.close();
		        	throw new RemoveInvalidPageException(this, ""+(i + 1) , pdfDocument);
		        }
	    	}
		}
		else{
			int pages[] = new int[tempPages.getNumPages()];
	        int pagecount = getPages(page, pages);
	        for (int i = 0; i < pagecount; i++) {
	        	if (pages[i] != 0)  {
	        		if (pages[i] > totalPagenumber) {
    	        		throw new PDFDeleteInvalidPageException(this,"REMOVEWATERMARK",page,pdfDocument);
	        		}
			        if (!PageContentXObject.removeAppliedContent(tempPages.getPage(pages[i]- 1), 
			        										 XObjectContentType.Watermark) &&
		        			stopOnError){
			        	throw new RemoveInvalidPageException(this, ""+(pages[i]), pdfDocument);
			        }
	        	}
	    	}
		}
	}
	
	/**
	 * Renders the selected pages to image files. Under a security manager the work runs inside
	 * doPrivileged, and the checked PDFDocException is unwrapped from the
	 * PrivilegedActionException; the cast holds because run declares no other checked exception.
	 */
	public final void extractImages(final Object source, String password, String destination,
								final String imagePrefix, final String format, String pages,
								final int scale, final boolean transparent, final boolean isHighResolution )
	throws PDFDocException {	
		
				if (System.getSecurityManager() == null)
				{
					_extractImages(source, password, destination, imagePrefix, format, pages, scale, transparent ,isHighResolution);
				
				} else
				{
					try
					{
						AccessController.doPrivileged(new PrivilegedExceptionAction(){
							public Object run() throws PDFDocException{
								_extractImages(source, password, destination, imagePrefix, format, pages, scale, transparent,isHighResolution);
								return null;
					
						}});
					}catch(PrivilegedActionException e){
						throw (PDFDocException)e.getException();} 

				}
					

		
	}
		
	/**
	 * Opens the source with JPedal, from a byte array or a file path, checks extraction rights,
	 * and writes one image per selected page as prefix_page_N.format in the destination directory.
	 * The decoder is closed in the finally block, and JPedal errors are wrapped in
	 * PDFDocException.
	 */
	private void _extractImages(final Object source, String password, String destination,
								String imagePrefix, String format, String pages, int scale, final boolean transparent,
								final boolean isHighResolution)throws PDFDocException {	
		File outputDirFile = new File(destination);		
		File srcPdfFile = null;
		
		PdfDecoder decode_pdf = new PdfDecoder(true);
		try{
			decode_pdf.showAnnotations = false;

			decode_pdf.useHiResScreenDisplay(isHighResolution);
			
			decode_pdf.setExtractionMode(0); 
			
			JPedalFontRegistry.init(decode_pdf);

			//open the file
			
			if (source instanceof byte[]) {
				decode_pdf.openPdfArray((byte[])source);
			} else if (source instanceof String) {
				srcPdfFile = new File((String)source);
				decode_pdf.openPdfFile(srcPdfFile.getPath());
			} else {
				throw new PDFDocException();
			}
		
			// Set the password to open the file if provided
			if ( password != null )
				decode_pdf.setEncryptionPassword( password );
			

			// An encrypted document must be both viewable and allow extraction, otherwise the
			// operation is refused.
			if (decode_pdf.isEncrypted()) {
				if(!decode_pdf.isFileViewable() || !decode_pdf.isExtractionAllowed())
					throw new PDFDocOperation.PDFUnAuthorisedOperationException("THUMBNAIL");
			}
			// create a list of the pages in range
			int pageCount=decode_pdf.getPageCount();
		
			int[] docPageArray = new int[pageCount];
			int pageCountToThumbnail = getPages(pages, docPageArray);
			
			for(int idx = 0 ; idx < pageCountToThumbnail ; idx++){
				int page = docPageArray[idx];
					int pageNumber=page;
					
					// Zero slots and numbers past the page count are skipped silently here, unlike
					// the editing methods, which throw.
					if(pageNumber!=0 && pageNumber<=pageCount){
							//render the page
							
							File imageFile = new File(outputDirFile,imagePrefix+"_page_" + page+"." + format);
							
							// Converts the rendered page to an image
							
							BufferedImage imageToSave;
							
							if(transparent)
								imageToSave= decode_pdf.getPageAsTransparentImage(page);
							else
								imageToSave= decode_pdf.getPageAsImage(page);
								
							
							
							boolean failed=false;
							if(imageToSave!=null){
								// Scaling sets only the width as a percentage and passes -1 for
								// the height so AWT keeps the aspect ratio; 1000 pixels wide at
								// scale 50 gives 500.
								if(scale!=100){

									int newWidth = (imageToSave.getWidth()*scale/100);
									java.awt.Image scaledImage = imageToSave.getScaledInstance(newWidth, -1,java.awt.Image.SCALE_SMOOTH);
									
									// JPEG-type formats get an RGB buffer with no alpha; other
									// formats keep transparency in ARGB.
									if(format.toLowerCase().startsWith("jp"))
										imageToSave = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
									else
										imageToSave = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null),BufferedImage.TYPE_INT_ARGB);
									
									Graphics2D g2 = imageToSave.createGraphics();
									g2.drawImage(scaledImage, 0, 0, null);
								}
								
								// The return value is treated as a failure flag, not as success.
								failed = decode_pdf.getObjectStore().saveStoredImage(imageFile.getAbsolutePath(),imageToSave,true,false,format);
							}

							
							// Cached object values are flushed after each page, whether or not its
							// image was saved.
							decode_pdf.flushObjectValues(true);
									
							
							// A missing image or failed save is reported as read-only, as an
							// unwritable file, or otherwise as a general export failure for the
							// source file.
							if(imageToSave==null||failed){
								
								if(failed){
									if ( DirFileUtils.isReadOnly(imageFile) )
										throw new DirFileIsReadOnlyException(this, imageFile.getAbsolutePath(), "THUMBNAIL", "image name");
									if(imageFile != null && !imageFile.canWrite())
										throw new PDFNoDirectoryException(this,imageFile.getAbsolutePath());
								}
								
								throw new PDFExportImageException(this,srcPdfFile);

							}


						
					} //end of if
				} // end of for loop
				
				
			} catch(PdfException jpedalEx) { 
				throw new PDFDocException(jpedalEx);
			} finally{
				if(null!=decode_pdf)
					decode_pdf.closePdfFile(); 
			}
			
	}			

	
	/**
	 * Raised by getPages when the page string can't be parsed; it carries the attribute name and
	 * the raw value.
	 */
	public static class PDFInvalidPageException extends PDFDocException{
		private final PDFDocHandler handler;
		public String attrName;
		public String attrValue;
		PDFInvalidPageException(PDFDocHandler h,String attr, String value){ handler=h; attrName = attr; attrValue = value;}
	}
	
	/**
	 * Raised when a selected page is past the end of the document or when every page would be
	 * deleted; Action names the calling operation.
	 */
	public static class PDFDeleteInvalidPageException extends PDFDocException{
		
		private final PDFDocHandler handler;
		public String Action;
		public String Page;
		PDFDeleteInvalidPageException(PDFDocHandler h,String action, String page, PDFDocument pdfDocument){ 
			super(pdfDocument);
			handler=h; Action = action; Page = page;}
	}
	
	public static class PDFInvalidPageNumberException extends PDFDocException{
		private final PDFDocHandler handler;
		public String attr;
		public String Page;
		PDFInvalidPageNumberException(PDFDocHandler h,String page){ handler=h; attr = "page"; Page = page;}
	}
	
	public static class PDFInvalidPageFromToException extends PDFDocException{
		private final PDFDocHandler handler;
		public String attrName;
		public String attrValue;
		PDFInvalidPageFromToException(PDFDocHandler h,String attr, String value){ handler=h; attrName = attr; attrValue = value;}
	}
	
	public static class PDFInvalidPageDuplicatesException extends PDFDocException{
		private final PDFDocHandler handler;
		public String attrName;
		public String attrValue;
		public  int intA;
		PDFInvalidPageDuplicatesException(PDFDocHandler h,String attr, String value, int intValue){ handler=h; attrName = attr; attrValue = value; this.intA = intValue;}
	}
	
	/**
	 * Raised by removeWatermark under stopOnError; page holds the 1-based number as text.
	 */
	public static class RemoveInvalidPageException extends PDFDocException{
		private final PDFDocHandler handler;
		public String page = null;
		public RemoveInvalidPageException(PDFDocHandler h, String page, PDFDocument pdfDocument ){
			super(pdfDocument);
			handler=h; this.page = page;
		} 
	}
	
	/**
	 * Carries the file path plus two strings that describe the operation that met the read-only
	 * file.
	 */
	public static class DirFileIsReadOnlyException extends PDFDocException{
		private final PDFDocHandler handler;
		public String file;
		public String action;
		public String method;
		public DirFileIsReadOnlyException(PDFDocHandler h, String file, String action, String method){
			handler = h;
			this.file= file;
			this.action = action;
			this.method = method;
		}
	}
	
	/**
	 * Raised when an existing output file can't be deleted, or the temporary file can't be renamed
	 * onto it.
	 */
	public static class CouldNotDeleteFileException extends PDFDocException{
		private final PDFDocHandler handler;
		public String file;
		public CouldNotDeleteFileException(PDFDocHandler h, String file){handler = h; this.file = file;}
	}
	
	/**
	 * Names the "pages" attribute by default and records the page value given.
	 */
	public static class PDFPageZeroException extends PDFDocException{
		private final PDFDocHandler handler;
		public String attrdest = "pages",attrVal=null;
		public  PDFPageZeroException(PDFDocHandler h,String pageName) { handler=h; attrVal = pageName; }

	}
	
	/**
	 * Raised when the output's parent directory is missing or is not a directory, and when a
	 * failed image save finds the file not writable.
	 */
	public static class PDFNoDirectoryException extends PDFDocException{
		private final PDFDocHandler handler;
		public String file;
		public PDFNoDirectoryException(PDFDocHandler h, String file){handler = h; this.file = file;}
	}
	
	/**
	 * src is the source PDF file; it is null when the source was a byte array.
	 */
	public static class PDFExportImageException extends PDFDocException{
		private final PDFDocHandler handler;
		public File src;
		public PDFExportImageException(PDFDocHandler h,File src) {handler=h; this.src=src;}
	}
}
