/*
 * Merges a generated PDF from a CFDocument into a separately supplied PDF form and returns the
 * combined bytes, optionally RC4-encrypted. The caller hands over the form with setPdfForm, which
 * records its page count. calculatePagesInCFDocB4PDFForm sums section page counts to find how many
 * generated pages precede the form. mergePDF then inserts the generated pages before and after the
 * form's pages inside the form document and saves that document. State is shared through instance
 * fields, so the form and the preceding-page count must be set before mergePDF runs, and
 * addNumPDFTagsInCfDocument rejects a second form tag.
 */
package coldfusion.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentNotAllowedEncryptionPermission;
import coldfusion.document.DocumentSection;
import coldfusion.document.pdf.PdfPermissions;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMOptions;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMService;
import com.adobe.internal.pdftoolkit.services.security.SecurityLockPassword;
import com.adobe.internal.pdftoolkit.services.security.StandardEncryptionPermissions;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

public class PDFFormCFDocProcessor {
	
	public static final String PDFFORM_PAGE_COUNT = "PDFFORM_PAGE_COUNT";

	private PDFDocument pdfForm;
	
	/**
	 * Generated pages placed ahead of the form; stays 0 unless calculatePagesInCFDocB4PDFForm
	 * receives a non-empty section list.
	 */
	private int numPagesB4PDFFormTag;
	
	private CFDocument cfDocument;
		
	private int numPagesInPDFForm = 0;
	
	private int numPDFTagsInCfDocument  = 0;
	
	/**
	 * encryptNSave reads this field, so it only changes from "none" when mergePDF is given another
	 * encryption value.
	 */
	private String encryption = "none"; // default value for PDFFORM TAG
	
	private String ownerpassword;
	
	private String userpassword;
	
	/**
	 * Only reassigned when mergePDF gets non-null permissions; otherwise it keeps its earlier
	 * value, initially 0.
	 */
	private int permissionsbits;

    /**
     * Filled lazily the first time an error message is built, then reused as the class key for
     * RB.getString lookups.
     */
    static Class pdfFormExceptionClass;

    public PDFFormCFDocProcessor(CFDocument cfDocument) {
		
		this.cfDocument = cfDocument;
	
	}
	
	public void setPdfForm(final PDFDocument pdfForm) {
	
		this.pdfForm = pdfForm;
		
		 try {
		
			// Each toolkit failure becomes a PDFFormException whose localized message key names
			// the original exception type.
			numPagesInPDFForm = pdfForm.requirePages().getNumPages();
			
		 } catch (PDFInvalidDocumentException e) {
		
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.PDFInvalidDocumentException"));
			
         } catch (PDFSecurityException e) {
		
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.PDFSecurityException"));
		
        } catch (PDFIOException e) {
		
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.PDFIOException"));
		
        } 
	
	}

	public int getNumPagesInPDFForm() {
	
		return numPagesInPDFForm;
	
	}
	
	public void calculatePagesInCFDocB4PDFForm(final List docSections) {
		
		// A null or empty list leaves the previous count untouched; for sections of 2 and 3 pages
		// the count becomes 5.
		if ((docSections != null) && (!docSections.isEmpty())) {
			
		 int totalPageNumber = 0;
			
		  DocumentSection ds = null;
			
		 for (final Iterator it = docSections.iterator(); it.hasNext();) {
			
		  ds = (DocumentSection) it.next();
	  		
		  totalPageNumber += ds.getSectiontotalpagecount();
	
		 }
		    
		    this.numPagesB4PDFFormTag = totalPageNumber;
			
	    }
		
	}
	
	/**
	 * The returned bytes are the form document with generated pages spliced around it, not the
	 * generated document with the form added.
	 */
	public byte[] mergePDF(final byte[] cfDocumentPDFbytes, final String encryption, final String ownerpassword, final String userpassword, final PdfPermissions pdfPermissions) {
		
		if (pdfPermissions != null) {
			permissionsbits = pdfPermissions.getPermissionBits();
		}
		
		// A null value or any case of "none" disables encryption; passwords are stored only when
		// encryption is on.
		if (encryption != null && !"none".equalsIgnoreCase(encryption)) {
			this.encryption = encryption;
			this.ownerpassword = ownerpassword;
			this.userpassword = userpassword;
			// With encryption the high permission bits must be set and the two lowest bits cleared
			permissionsbits |= 0xfffff0c0;
			// For input bits 0x7 the OR gives 0xfffff0c7 and clearing the low two bits leaves
			// 0xfffff0c4.
			permissionsbits &= ~3;
		}
		
		PDFDocument cfDocumentPDF = null;
	
		ByteArrayByteWriter outByteWriter = null;
	
		try {
	
			final InputStreamByteReader byteReader = new InputStreamByteReader(new ByteArrayInputStream(cfDocumentPDFbytes));
	
			cfDocumentPDF = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());
	
			final PMMOptions options = PMMOptions.newInstanceAll();
	
			// The service is bound to pdfForm, so every insertion modifies the form document,
			// which is what gets saved.
			final PMMService pmmService = new PMMService(pdfForm);
	
			final PDFPageTree pageTree = cfDocumentPDF.requirePages();
	
			// If the generated document has no first page, nothing is inserted and the form is
			// saved alone.
			PDFPage pg = pageTree.getPage(0);
	
			if (pg != null) { 
		
				// A null target page inserts at the front. For 2 preceding pages out of 5 total,
				// generated pages 0 and 1 go before the form.
				pmmService.insertPages(null, pg, (numPagesB4PDFFormTag), null, options);
	
				// The remaining pages, starting at index numPagesB4PDFFormTag, go after the form's
				// current last page; continuing the example, pages 2 to 4 are appended.
				pmmService.insertPages(pdfForm.requirePages().getPage(pdfForm.requirePages().getNumPages() - 1), pageTree.getPage(numPagesB4PDFFormTag), (this.cfDocument.getTotalPageCount()- numPagesB4PDFFormTag), null, options);
	
			}
							
			outByteWriter = new ByteArrayByteWriter();
			
			// This repeats the check at the top using the parameter, so it agrees with whether the
			// fields were set.
			if(encryption != null && !"none".equalsIgnoreCase(encryption)) {
				encryptNSave(pdfForm, outByteWriter);
			} else {
				PDFForm.savePDF(pdfForm, outByteWriter);
			}
			
			return outByteWriter.toByteArray();
	
	    } catch (PDFException e) {
		
			 // Every failure type maps to the same merge message, with the cause kept.
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.MergeException"));
	
       } catch (UnsupportedEncodingException e) {
		
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.MergeException"));
	
       } catch (IOException e) {
		
			 throw new PDFFormException(e, RB.getString((pdfFormExceptionClass == null) ? (pdfFormExceptionClass = classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.MergeException"));
	
       } finally {
		
			// Close errors are swallowed so they cannot replace the returned bytes or the
			// exception already thrown. Because pdfForm is closed here, a new form must be
			// supplied before merging again.
			try {
	
				if (cfDocumentPDF != null) {
	
					cfDocumentPDF.close();
	
				}
	
				if (pdfForm != null) {
			
					pdfForm.close();
			
				}
	
				if (outByteWriter != null) {
			
					outByteWriter.close();
			
				}
	
			} catch (final Exception e) { }
	
		}
	}
	
	/**
	 * The counter is incremented before the check, so the second and every later call throws.
	 */
	public void addNumPDFTagsInCfDocument() {
	
		this.numPDFTagsInCfDocument++;
		
		if(this.numPDFTagsInCfDocument>1) {
			
			throw new PDFFormCFDocProcessor.MoreThanOnePDFFormException(this);
			
		}
		
	}

    /**
     * Writes the pdfForm field using the encryption mode, passwords and permission bits stored by
     * mergePDF.
     */
    private void encryptNSave(final PDFDocument pdfDocument, ByteWriter output) throws PDFSecurityException, UnsupportedEncodingException, PDFIOException, PDFInvalidDocumentException, PDFInvalidParameterException
    {
    	
    	// Provider registration is JVM-wide, so the lookup keeps repeated saves from adding it
    	// twice.
    	if(Security.getProvider("JsafeJCE") == null) {
    		Security.addProvider(new JsafeJCE()); // add provider for encryption
    	}
    	
        // Initialize the StandardEncryptionPermissions with the permissions known by the application
    	StandardEncryptionPermissions encryptPerms = StandardEncryptionPermissions.newInstance(permissionsbits);
    	
        // Get a permissionProvider object capable of checking
        //  against the specified permission bits written by the application
        PermissionProvider permsProvider = encryptPerms.getPermissionProvider();
        SecurityLock securityLock = null;
        
        // The mode string is matched case-insensitively. For example, bits containing 0x4 without
        // 0x800 fail the last test because (bits & 0x804) is 0x4, while 0x804 passes.
        if(encryption.equalsIgnoreCase("40-bit")) {
        
        	// Reject permission combinations that 40-bit RC4 encryption cannot express
        	if((permissionsbits & 0x100) == 0x100 || 
        	   (permissionsbits & 0x200) == 0x200 || 
        	   (permissionsbits & 0x400) == 0x400 ||
        	   ((permissionsbits & 4) == 4 &&
        	    (permissionsbits & 0x804) != 0x804))
        	{
        		throw new DocumentNotAllowedEncryptionPermission();
        	}
        	
            // Initialize the SecurityLock with the owner and user passwords and 40 bit RC4 encryption.
            securityLock = SecurityLockPassword.newRC4_40bit((ownerpassword == null ? null : ownerpassword.getBytes("US-ASCII")), (userpassword == null ? null : userpassword.getBytes("US-ASCII")), permsProvider);
         
        
        } else if(encryption.equalsIgnoreCase("128-bit")) {
        	
            // Initialize the SecurityLock with a user password and owner password and 128 bit RC4 encryption.
            securityLock = SecurityLockPassword.newRC4_128bit((ownerpassword==null ? null : ownerpassword.getBytes("US-ASCII")), (userpassword == null ? null : userpassword.getBytes("US-ASCII")), permsProvider);

        } else {
        	
        	// Any other mode string saves without a lock, so the output is not encrypted.
        	securityLock = null;
        
        }
        
        PDFSaveFullOptions saveFullOptions = (securityLock != null ? PDFSaveFullOptions.newInstance(securityLock) : PDFSaveFullOptions.newInstance());
        
        pdfForm.saveFull(output, saveFullOptions);
    
    }

   /**
    * Thrown by addNumPDFTagsInCfDocument, and carries the processor that counted the extra form
    * tag.
    */
   public static class MoreThanOnePDFFormException extends ApplicationException
   {
        private final PDFFormCFDocProcessor owner;

        public MoreThanOnePDFFormException(final PDFFormCFDocProcessor owner)
        {
            this.owner = owner;
        }
    }
   
   /**
    * Turns a missing class into NoClassDefFoundError, so the error-message code paths never deal
    * with a checked exception.
    */
   static Class classForName(final String className) {
   	
       try {
       	
           return Class.forName(className);
       
       } catch (ClassNotFoundException ex) {
       	
           throw new NoClassDefFoundError(ex.getMessage());
       
       }
   }
	
}
