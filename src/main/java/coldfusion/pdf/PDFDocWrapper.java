package coldfusion.pdf;

import coldfusion.util.CFDumpable;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/**
 * Class to store a pdfDocument.
 * 
 * 
 */
public class PDFDocWrapper implements CFDumpable {

    private PDFDocument mDoc;

    /**
     * Kept with the document so metadata reads and deep copies can reopen it.
     */
    private String mPassword;
    
    private PDFDocOperation pdfOperation;

    public PDFDocWrapper(PDFDocument doc, String password, PDFDocOperation operation) {
	super();
	this.mDoc = doc;
	this.mPassword = password;
	this.pdfOperation = operation;
    }

    /**
     * @return the pdfDocument
     */
    public PDFDocument getDoc() {
	return mDoc;
    }

    /**
     * @param mDoc
     *            the pdfDocument to set
     */
    public void setDoc(PDFDocument mDoc) {
	this.mDoc = mDoc;
    }

    /**
     * @return the password
     */
    public String getPassword() {
	return mPassword;
    }

    /**
     * @param mPassword
     *            the password to set
     */
    public void setPassword(String mPassword) {
	this.mPassword = mPassword;
    }

    public String getLabel() {
	return "PDFDocument";
    }

    public Object getMetadata() {
	return pdfOperation.getInfo(mDoc, mPassword, true);
    }
    
    /**
     * Makes a deep copy of the pdfDocWrapper.
     * 
     * @param source
     *            the source object.
     * @param passwd
     *            password. If null password is taken from source object.
     * @return deep copied PDFDocWrapper.
     * @throws PDFInvalidSourceException
     *             if the copy fails
     */

    public static PDFDocWrapper deepCopy(PDFDocWrapper source, String passwd) {
	
	// A null passwd falls back to the source's stored password.
	if (passwd == null) {
	    passwd = source.getPassword();
	}
	try {
	    // The source is turned into bytes and read twice. The copy is opened with passwd, and the
	    // source's own document is replaced by a fresh read with its stored password. Both end up
	    // as separate instances.
	    byte[] newByte = (byte[]) source.pdfOperation.getSourceAsByte(source, passwd);
	    PDFDocument newDoc = source.pdfOperation.getPdfDocHandler().readInternal(passwd, newByte, false, false);
	    PDFDocWrapper newDocWrap = new PDFDocWrapper(newDoc, passwd, source.pdfOperation);
	    source.setDoc(source.pdfOperation.getPdfDocHandler().readInternal(source.getPassword(), newByte, false, false));
	    return newDocWrap;
	} catch (Exception ex) {
	    // Only the message is kept. The original exception is not attached as the cause.
	    throw new PDFInvalidSourceException(ex.getLocalizedMessage());
	}

    }

    public boolean equals(Object obj) {
	if (!(obj instanceof PDFDocWrapper))
	    return false;
	PDFDocument objPDFDoc = ((PDFDocWrapper) obj).getDoc();

	// Return false if either of the documents is null.
	if (objPDFDoc == null || mDoc == null)
	    return false;

	// Otherwise equality is delegated to the two PDFDocument objects.
	return this == obj ? true : ( ( objPDFDoc ).equals(mDoc));
    }

    public static class PDFInvalidSourceException extends PDFDocException {

	public String cause;

	public PDFInvalidSourceException(String root) {
	    this.cause = root;
	}
    }
}
