package coldfusion.print;

import coldfusion.document.JPedalFontRegistry;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;

import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.servlet.jsp.PageContext;

import org.jpedal.PdfDecoder;
import org.jpedal.constants.PDFflags;
import org.jpedal.exception.PdfException;

/**
 * Prints PDF documents.
 */
public class PrintPDF extends PrintBase {
    private PrintPDFAttributes pdfAttributes;
    private String media = null;
   
    /**
     * @param pageContext the page context
     * @param source the PDF source (byte array, file path or PDF document)
     * @param password the PDF password, may be null
     */
    public PrintPDF(PageContext pageContext, Object source, String password) {
        super(pageContext, "pdf", source, password);
    }
    
    /**
     * runs the print, privileged when a security manager is installed
     * @throws CFPrintException
     */
    final public void print(final String printer, final PrintRequestAttributeSet attributeSet, final String media, final PrintPDFAttributes pdfAttributes) throws CFPrintException {
     	if (System.getSecurityManager() == null) {
    		_print(printer, attributeSet, media, pdfAttributes);
    	} else {
        	try {
        		AccessController.doPrivileged(new PrivilegedExceptionAction() {
        			public Object run() throws CFPrintException {
        				_print(printer, attributeSet, media, pdfAttributes);
        				return null;    			
        			}
        		});
        	} catch (PrivilegedActionException e) {
        		// run declares only CFPrintException, so the wrapped checked exception is always
        		// one of those. Unchecked exceptions leave doPrivileged unwrapped.
        		throw (CFPrintException)e.getException();
        	}
     	}
     }
    
    /**
    * runs the print
    * @throws CFPrintException
    */
    private void _print(String printer, PrintRequestAttributeSet attributeSet, String media, PrintPDFAttributes pdfAttributes) throws CFPrintException {
        // These are kept in fields because printPdf, setPageFormat and getPageRange read media,
        // attributeSet and pdfAttributes from the instance rather than from parameters.
        this.printer = printer;
        this.attributeSet = attributeSet;
        this.media = media;
        this.pdfAttributes = pdfAttributes;
        setFidelity();
        
        PdfDecoder decode_pdf = null;
        
        try {
            // Create a PDF object
            decode_pdf = new PdfDecoder(true);
            JPedalFontRegistry.init(decode_pdf);
            // Toolkit documents are written out to bytes first so that the byte-array branch below
            // opens them, so this step must come before the type checks.
            if (source instanceof PDFDocWrapper || source instanceof PDFCore) {
            	PDFDocHandler docHandler = new PDFDocOperation().getPdfDocHandler();
				PDFDocument pdfDocument = docHandler.readInternal(password, source, false, false);
				source = docHandler.writeDocument(pdfDocument, null);
            }
            if (source instanceof byte[]) {
            	decode_pdf.openPdfArray((byte[]) source);
            } else if (source instanceof String) {
            	decode_pdf.openPdfFile((String) source);
            } else {
            	// Any other source type prints nothing and returns without error, and the finally
            	// block still closes the decoder.
            	return;
            }
			if (password != null) {
				decode_pdf.setEncryptionPassword(password);
			}
			// This is checked after the password is applied, so the permission flags reflect it.
			if (!isAllowPrintHigh(decode_pdf)) {
				throw new CFPrintSecurityAuthorizationException(this, "AllowPrintHigh");
			}
            printPdf(decode_pdf);
        } catch (CFPrintException e) {
            throw e;
        } catch (Exception e) {
            throw new CFPrintPDFException(this, e);
        } finally {
            // Closed on every exit, including the early return and failures.
            if (decode_pdf != null) {
                decode_pdf.closePdfFile();
            }
        }
    }
    
	/**
	 * Unencrypted documents always pass. For encrypted ones, a flag of 2 passes outright. A flag
	 * of 1 passes only when the permission mask is not -1 and has bit 2048 set. Any other flag is
	 * refused.
	 */
	private boolean isAllowPrintHigh(PdfDecoder decode_pdf) {
		if (!decode_pdf.isEncrypted()) {
			return true;
		}
		// see if password is valid
		int pdfFlag = decode_pdf.getPDFflag(PDFflags.VALID_PASSWORD_SUPPLIED);
		// password is valid if owner password, return as permitted
		if (pdfFlag == 2) {
			return true;
		}
		if (pdfFlag == 1) {
			int pdfPermissionFlag = decode_pdf.getPDFflag(PDFflags.USER_ACCESS_PERMISSIONS);
			if (pdfPermissionFlag != -1 && (pdfPermissionFlag & 2048) == 2048) {
				return true;
			}
		}	
		return false;
	}
    
    
    /**
     * runs the print
     * @param decode_pdf the opened PDF
     * @throws PrinterException
     */
    private void printPdf(PdfDecoder decode_pdf) throws PrinterException, PrintException , PdfException, coldfusion.print.PrintBase.CFPrintRequestAttributeException {
        
        PrintService printService = getPrintService();
        setMedia(printService, media);
        checkAttributesForFidelity(printService);
        
        String jobName = setJobNameAttribute(printService);
        
        DocPrintJob docPrintJob = printService.createPrintJob();
        // The decoder itself is the Pageable, so the settings made on it below still apply when
        // print is called.
        Doc doc = new SimpleDoc(decode_pdf, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
        decode_pdf.showAnnotations=false;
        
        //Page Orientation
        PageFormat myPageFormat = setPageFormat(printService);
        decode_pdf.setPageFormat(myPageFormat);
        
      //Page Range
        PageRanges pageRange = getPageRange(decode_pdf.getPageCount(), pdfAttributes);
        decode_pdf.setPagePrintRange(pageRange);
        
        decode_pdf.setPrintAutoRotateAndCenter(pdfAttributes.isAutoRotateAndCenter());
        decode_pdf.setPrintPageScalingMode(pdfAttributes.getPageScaling());
        decode_pdf.setPrintPageMode(pdfAttributes.getPageMode());
        decode_pdf.setUsePDFPaperSize(pdfAttributes.isUsePdfPageSize());
        
        if(isDebug){
            PdfDecoder.setDebugPrint(true);
            decode_pdf.showImageableArea();
        }
        
        // Built before print so it is in place when the job starts. waitForDone then blocks this
        // request until the watcher reports the job done.
        PrintJobWatcher pjDone = new PrintJobWatcher(this, docPrintJob, jobName, decode_pdf.getNumberOfPages());
        docPrintJob.print(doc, attributeSet);
        pjDone.waitForDone();   
    }
    
    
    /**
     * Builds the page format from the printer paper. A portrait orientation is applied;
     * landscape orientations are rejected unless auto rotate and center is on.
     */
	private PageFormat setPageFormat(PrintService printService) throws PrinterException {
		// Page size
		Paper myPaper = getPaper(printService);
		PageFormat myPageFormat = new PageFormat();
		myPageFormat.setPaper(myPaper);
		
		//Page Orientation
		OrientationRequested orientation = (OrientationRequested) attributeSet.get(orientationRequestedClass == null ? (orientationRequestedClass = loadClass("javax.print.attribute.standard.OrientationRequested")) : orientationRequestedClass);
		// With auto rotate and center on, the requested orientation is ignored entirely. Otherwise
		// any value not listed keeps the PageFormat default.
		if (orientation != null && !pdfAttributes.isAutoRotateAndCenter()) {
			if (orientation == OrientationRequested.PORTRAIT) 
				myPageFormat.setOrientation(PageFormat.PORTRAIT);
			else if (orientation == OrientationRequested.LANDSCAPE || orientation == OrientationRequested.REVERSE_LANDSCAPE || orientation == OrientationRequested.REVERSE_LANDSCAPE) 
				throw new CFPrintPDFLandscapeException(this, orientation.toString());
		}
		return myPageFormat;
	}
	


	/**
	 * Builds the page range to print, applying the even or odd page subset
	 * and dropping pages beyond the end of the document.
	 * 
	 * @param totalPages : total pages in the document
	 */
	private PageRanges getPageRange(int totalPages, PrintPDFAttributes pdfAttributes) {
		boolean evenOnly = pdfAttributes.isEvenPagesOnly();
		boolean oddOnly = pdfAttributes.isOddPagesOnly();
		// The class objects are loaded on first use and cached in the static fields.
		PageRanges pageRange = (PageRanges) attributeSet.get(pageRangesClass == null ? (pageRangesClass = loadClass("javax.print.attribute.standard.PageRanges")) : pageRangesClass);
		if (pageRange == null) {
			// if no pageRange is given, print all pages, or only the even or odd ones
			pageRange = new PageRanges(1, totalPages);
			if (!evenOnly && !oddOnly) {
				return pageRange;
			}
		}
		// The even and odd flags were read above, and the subset is now carried by the explicit
		// page list built below, so the subset is reset to all.
		pdfAttributes.setPageSubset("all");
		//as PageRanges does not get the actual Even/Odd set of pages. Build with what we get
		StringBuffer pages = new StringBuffer("");
		int i = -1;
		// next(-1) yields the first page of the range, and stopping past totalPages drops pages
		// beyond the end. For example, range 3-8 on a 5-page document with odd pages only gives
		// "3,5".
		while ((i = pageRange.next(i)) != -1 && i <= totalPages) {
			if (pageRange.contains(i)) {
				boolean addPage = true;
				if (evenOnly && ((i % 2) != 0)) {
					addPage = false;
				} else if (oddOnly && ((i % 2) == 0)) {
					addPage = false;
				}
				if (addPage) { 
					if (pages.length() > 0) {
						pages.append(',');
					}
					pages.append(i);
				} 
			}
		}
		try {
			// An empty list, such as even pages only on a one-page document, makes the PageRanges
			// constructor throw, which is reported as an invalid page number.
			pageRange = new PageRanges(pages.toString());
		} catch(Exception e) {
		    // no page of the requested range lies within the document
		    throw new CFPrintInvalidPageNumberException(this, pageRange.toString(), String.valueOf(totalPages));
		}
		// The range now goes to the decoder through setPagePrintRange, so it is taken out of the
		// attribute set sent with the job. This also changes the caller's set.
		attributeSet.remove(pageRangesClass == null ? (pageRangesClass = loadClass("javax.print.attribute.standard.PageRanges")) : pageRangesClass);
		return pageRange;
	}
    
    /**
     * Loads a class by name without throwing a checked exception.
     */
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turned into an unchecked error so that callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
     }

    static Class orientationRequestedClass;
    static Class pageRangesClass;
    
    /**
     * Exception
     */
    public static class CFPrintPDFException extends CFPrintException {
        private final PrintPDF outer;
        public String detail;
        
        public CFPrintPDFException(final PrintPDF outer, Exception e) {
            super(e);
            this.outer = outer;
            this.detail = "";
            // detail is never null, because it stays empty when the cause has no message.
            if (e.getMessage() != null) detail = e.getMessage();
        }
    }
    
    public static class CFPrintPDFLandscapeException extends CFPrintException {
        private final PrintPDF outer;
        public String orientation;
        
        CFPrintPDFLandscapeException(final PrintPDF outer, String orientation) {
            this.outer = outer;
            this.orientation = orientation;
        }
    }
}
