/*
 * Fills PDF forms with XML data and extracts their data as XML, deciding from the loaded document
 * whether it holds an XFA form or an AcroForm. The fields doc and formType act as a lazily filled
 * cache: determineFormType loads the source (path, bytes, PDFDocWrapper or PDFDocument) once and
 * classifies it, and both populateFields and extractFields start by calling it. populateFields
 * gets XML from an XML object, inline string, URL or file, and either wraps it in root elements or
 * rebuilds it through PDFXMLDataObject. It checks permissions and imports the data, then hands the
 * document to a parent cfdocument tag, saves it as PDF or XDP, or streams it to the response and
 * aborts the request. Both public operations close doc in a finally block, except when a parent
 * cfdocument tag takes the document.
 */
package coldfusion.pdf;

import HTTPClient.HttpURLConnection;

import coldfusion.filter.FusionContext;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.PDFFormTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.xml.XmlProcessor;

import com.adobe.agl.util.ULocale;
import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;
import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFNameDictionary;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFText;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFActionJavaScript;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;
import com.adobe.internal.pdftoolkit.services.ap.AppearanceService;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureManager;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import com.adobe.internal.pdftoolkit.services.xdp.XDPOptionsSet;
import com.adobe.internal.pdftoolkit.services.xdp.XDPService;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class PDFForm
{
    /**
     * Suffix appended to the source's identity hash to build the inline file name sent with a
     * streamed PDF.
     */
    private static final String TEMPPDFNAME = "_temp.pdf";
    
    /**
     * Set by determineFormType through readSource, and also assigned directly inside
     * readPDFfromByteArray; populateFields and extractFields close it when they finish.
     */
    private PDFDocument doc = null;
    
    /**
     * Zero means not yet classified; a null doc or a zero formType makes the public methods load
     * and classify the source again.
     */
    private int formType = 0;

    public static final int NOT_A_FORM = -1;

    public static final int ACROFORM = 1;

    /**
     * Assigned when the document's interactive form carries XFA; otherwise an existing interactive
     * form is ACROFORM.
     */
    public static final int XML_FORM = 2;
    
    /**
     * Output format codes picked from the destination file's extension in saveDocument.
     */
    public static final int XDP_FORMAT = 1;
    
    public static final int PDF_FORMAT = 2;
    
    /**
     * Prefix and suffix parts wrapped around raw XFA data when overwritedata is set and the data
     * has no xfa:datasets element.
     */
    public static final String XFA_DATASET_START_TAG = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">";
    public static final String XFA_DATASET_END_TAG = "</xfa:datasets>";
    public static final String XFA_DATA_START_TAG = "<xfa:data>";
    public static final String XFA_DATA_END_TAG = "</xfa:data>";
    
    /**
     * Set only when the source is a file name, so it stays null for byte, wrapper or document
     * sources; XDPConvertException reports it.
     */
    private String resolvedFilePath = null;
    private PDFFormTag pdfFormtag;
    
    /**
     * The tag supplies the overwritedata flag and the cfdocument-parent link that steer
     * populateFields.
     */
    public PDFForm(PDFFormTag ftag) {
        this.pdfFormtag = ftag;
    }
    /**
     * populate the fields in the form using the specified xml data file (or
     * object)
     *
     * @param src
     * @param destPDF
     * @param pdfDO
     * @param out
     * @param fcontext
     * @throws IOException
     * @throws PDFException
     *
     */
    public void populateFields(Object src, String destPDF, PDFXMLDataObject pdfDO, JspWriter out, FusionContext fcontext, boolean overwriteDest, Object dataFile) throws IOException, PDFException
    {
        // Kept outside the try so the finally block can close whichever stream was built.
        InputStream formDataInputStream = null;
        HttpServletResponse response = fcontext.response;
        PageContext pageContext = fcontext.pageContext;

        try
        {
            // Loads doc and classifies it on first use; later calls reuse the cached type.
            if (doc == null || formType == 0)
                formType = determineFormType(src, fcontext);

            // Flow from data from XML Data object
            if (dataFile == null)
            {
                // Without a data file the XML already built inside pdfDO is imported as is.
                formDataInputStream = new ByteArrayInputStream(pdfDO.getXML());
            }
            // Flow data from data file
            else
            {
                String fileContent = null;
                try{
                // Any failure while resolving the data attribute, including a bad type or
                // unreadable XML, surfaces as XMLDataAttributeValueException.
                fileContent = readXmlData(dataFile, fcontext);
                }catch (Exception ex)
                {
                    throw new PDFForm.XMLDataAttributeValueException(this, ex);
                }
                // A null result is treated as empty data and only logged, so the import still runs
                // with no content.
                if (fileContent == null) {
                    fileContent = "";
                    CFLogs.SERVER_LOG.info("Datafile supplied to <cfpdfform> does not have any content");    
                }

                // With overwritedata the file text is imported directly after its root elements
                // are ensured; otherwise it is parsed into a struct and regenerated as XML by
                // pdfDO.
                if (pdfFormtag.isOverwritedata())
                {
                    if (formType == XML_FORM)
                    {
                        // Example: XFA content "<form1/>" with no "xfa:datasets" becomes the
                        // dataset start tag, "<xfa:data>", "<form1/>", "</xfa:data>" and the end
                        // tag. With a leading XML declaration the prefix goes right after its
                        // "?>".
                        String xfadatapre = XFA_DATASET_START_TAG+XFA_DATA_START_TAG;
                        String xfadatapost = XFA_DATA_END_TAG+XFA_DATASET_END_TAG;
                        fileContent = addXMLNode("xfa:datasets", fileContent, xfadatapre, xfadatapost);
                    }
                    else
                    {
                        String fieldspre = "<fields>";
                        String fieldspost = "</fields>";
                        // Wraps in <fields> first and then in the xfdf root, so the fields element
                        // ends up inside xfdf; each step is skipped when its search string is
                        // already present.
                        fileContent = addXMLNode(fieldspre, fileContent, fieldspre, fieldspost);
                        String xfdfpre = "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">";
                        String xfdfpost = "</xfdf>";
                        fileContent = addXMLNode("<xfdf" , fileContent, xfdfpre , xfdfpost );
                    }
                    // Encoded as UTF-8 to match the encoding readTextFile uses when reading data
                    // files.
                    formDataInputStream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
                }
                else
                {
                    if (formType == XML_FORM)
                    {
                        // The parsed struct is merged into pdfDO, whose createFormXMLData below
                        // produces the XML that is finally imported.
                        Map dataStruct = XFAXMLtoCFStruct.parseXMLtoCF(fileContent);
                        pdfDO.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
                    }
                    else
                    {
                        Map dataStruct = XFDFXMLtoCFStruct.parseXMLtoCF(fileContent);
                        pdfDO.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
                    }
                    try
                    {
                        pdfDO.createFormXMLData(pdfFormtag.isOverwritedata());	
                    }
                    catch (Exception ex )
                    {
                        throw new PDFFormException(ex);
                    }
                    formDataInputStream = new ByteArrayInputStream(pdfDO.getXML());
                }
            }
            // Create PermissionsManager Object
            PermissionsManager mgr = PermissionsManager.newInstance(doc);
            // Either the form-import or the form-fill-in permission is enough to allow the import.
            boolean bAllowed = mgr.isPermitted(ObjectOperations.FORM_IMPORT) || mgr.isPermitted(ObjectOperations.FORM_FILLIN);
            if (!bAllowed)
            {
                throw new PDFForm.FormFillNotAllowedException(this);
            }
            // XFA forms take the data as a dataset. AcroForms take it as XFDF and then have their
            // field appearances regenerated, using the PDFM font set and root locale, so the
            // filled values show when the file is viewed.
            if (formType == XML_FORM)
                XFAService.importDataset(doc, formDataInputStream);
            else
            {
                XFDFService.importFormData(doc, formDataInputStream);
                AppearanceService.generateAppearances(doc, PDFM7Factory.getPdfFontSet(),  ULocale.ROOT);
            }

            // A parent cfdocument tag receives the live document, which is why the finally block
            // leaves it open in that case; otherwise it is saved to destPDF or streamed to the
            // browser.
            if (pdfFormtag.isCFDocumentParent())
            {
                pdfFormtag.getParentDocumentTag().getPdfCFDocumentProcessor().setPdfForm(doc);
            }
            else if (destPDF != null)
                saveDocument(destPDF, doc, overwriteDest, fcontext);
            else
                writeToBrowser(src, response, doc, out, pageContext);
            
        } finally
        {
            // The parent cfdocument processor still uses doc, so it is closed only when no such
            // parent exists.
            if(!pdfFormtag.isCFDocumentParent() && doc!=null)
                doc.close();
            if(formDataInputStream!=null)
                formDataInputStream.close();
        }
    }

    /**
     * This function extracts PDF form data from specified source pdf and returns
     * xml data
     *
     * @param sourcePDF
     * @param fcontext
     * @return
     * @throws PDFInvalidDocumentException
     * @throws PDFIOException
     * @throws PDFSecurityException
     * @throws IOException
     * @throws PDFInvalidXMLException
     * @throws PDFException
     *
     */
    public String extractFields(Object sourcePDF, FusionContext fcontext) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, IOException, PDFInvalidXMLException, PDFException
    {
        OutputStream out = null;

        try
        {
            // Same lazy load and classification as populateFields.
            if (doc == null || formType == 0)
                formType = determineFormType(sourcePDF, fcontext);

            // Export goes to memory so the result can be returned as a string.
            out = new java.io.ByteArrayOutputStream();
            if (formType == XML_FORM)
                XFAService.exportDataset(doc, out);
            else
                XFDFService.exportFormData(doc, out);

        }
        finally
        {
            // The export has finished by this point, so the document can be closed before the
            // bytes are decoded.
            if (doc != null)
                doc.close();
        }
        // Reached only when the try block completed, so out is the ByteArrayOutputStream created
        // above.
        byte[] dataBytes = ((java.io.ByteArrayOutputStream) out).toByteArray();
        String dataXML = null;
        try
        {
            dataXML = new String(dataBytes, "UTF-8");
        } catch (UnsupportedEncodingException unsupportencodingex)
        {
            throw unsupportencodingex;
        } finally
        {
            if (out != null)
                out.close();
        }
        return dataXML;
    }

    private void saveDocument(String fileName, PDFDocument pdfDocument, boolean overwrite, FusionContext fcontext) throws PDFException, IOException
    {
        // Resolves a relative name against the page and validates the path before any file is
        // touched.
        String fullFilePath = Utils.getFileFullPath(fileName, fcontext.pageContext, true/*validatePath*/);
        // Case-insensitive extension choice: "Out.PDF" gives PDF_FORMAT and "out.xdp" gives
        // XDP_FORMAT; any other name, null included, raises InvalidFileNameException.
        int format = PDF_FORMAT;
            if (fileName != null && fileName.toLowerCase().endsWith(".pdf"))
                format = PDF_FORMAT;
        else
            if (fileName != null && fileName.toLowerCase().endsWith(".xdp"))
            format = XDP_FORMAT;
        else
            throw new PDFForm.InvalidFileNameException(this, fullFilePath);   
        
        // Only XFA forms convert to XDP; the error reports the source path, which is null when the
        // source was not a file name.
        if (format == XDP_FORMAT && formType != XML_FORM)
            throw new PDFForm.XDPConvertException(this, resolvedFilePath);
        // When overwrite is allowed this deletes an existing target, so the new content is written
        // into a fresh file and no bytes of a longer old file remain at its end.
        checkFileWritePermission(fullFilePath, overwrite);
                
        RandomAccessFile outputPDFFile = null;

        try
        {
            // Mode "rw" creates the file if needed; a bad directory path shows up as
            // FileNotFoundException.
            outputPDFFile = new RandomAccessFile(fullFilePath, "rw");
        } catch (FileNotFoundException fnfe)
        {
            // Wrong path specified as the 'filename' argument
            throw new PDFForm.FileCouldNotBeFoundException(this, fnfe,fileName);
        }

        ByteWriter outputPDF = new RandomAccessFileByteWriter(outputPDFFile);
        try
        {
            // XDP output includes every package part (kAll); PDF output goes through savePDF's
            // incremental-or-full choice.
            if (format == XDP_FORMAT)
                XDPService.convert(pdfDocument, XDPOptionsSet.kAll, outputPDF);
            else
                savePDF(pdfDocument, outputPDF);
        }
        finally
        {
            if (outputPDFFile != null)
                outputPDFFile.close();
            if (outputPDF != null)
                outputPDF.close();
        }
    }

    
    /**
     * Example: a source whose identity hash is 12345 yields "12345_temp.pdf"; the name only labels
     * the inline response and no file is created.
     */
    private String getTempFileName(Object src)
    {
        return new StringBuffer().append(System.identityHashCode(src)).append(TEMPPDFNAME).toString();
    }

    private void writeToBrowser(Object src,HttpServletResponse response, PDFDocument pdfDocument, JspWriter out, PageContext pageContext) throws PDFInvalidDocumentException, PDFIOException, PDFInvalidParameterException, PDFSecurityException, IOException, PDFException
    {

        // The whole PDF is built in memory so its length is known for the Content-Length header.
        ByteArrayByteWriter outputPDF = new com.adobe.internal.io.ByteArrayByteWriter();
        savePDF(pdfDocument, outputPDF);

        byte[] pdfbytes = outputPDF.toByteArray();
        String tempFileName = getTempFileName(src);
        // Inline disposition with expiry and revalidation headers so the browser displays the PDF
        // and does not serve a cached copy.
        response.setHeader("Content-disposition","inline;filename=\""+tempFileName +"\"");
        response.setHeader("Expires","0");
        response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "public");
        ServletResponse resp = response;
        // Unwraps include-response wrappers to reach the underlying response, whose content type
        // and output stream carry the PDF.
        while (resp instanceof JspWriterIncludeResponse){
            resp = ((JspWriterIncludeResponse)resp).getResponse();
        }
        
        // Drops any page output already buffered so only the PDF bytes reach the client.
        if (out instanceof coldfusion.runtime.CFOutput){
            ((coldfusion.runtime.CFOutput)out).clearAll();
        }
            
        // Stops the page context from flushing its own output after the PDF is written.
        if(pageContext instanceof coldfusion.runtime.NeoPageContext){
            ((coldfusion.runtime.NeoPageContext)pageContext).setFlushOutput(false);
        }
        resp.setContentType("application/pdf");
        
        OutputStream os = resp.getOutputStream();
        response.setContentLength(pdfbytes.length);
        os.write(pdfbytes);
        os.flush();
        if (outputPDF != null)
            outputPDF.close();
        // Ends request processing once the PDF is sent, so this method never returns normally; the
        // caller's finally block still closes the document.
        throw new AbortException();
    }

    private PDFDocument readSource(Object source, FusionContext fcontext) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, IOException, PDFException
    {
        final int BYTEARRAY = 0;
        final int FILENAME = 1;
        int sourceType = -1;
        // A ready PDFDocument is used directly, without the unlock step applied to the other
        // source types.
        if (source instanceof PDFDocument)
            return (PDFDocument) source;

        if (source instanceof byte[])
            sourceType = BYTEARRAY;
        else if (source instanceof String)
            sourceType = FILENAME;
        else if (source instanceof PDFDocWrapper)
        {
            // The wrapper is turned into raw bytes using its own password and then read like any
            // byte source.
            sourceType = BYTEARRAY;
            source = new PDFDocOperation().getSourceAsByte(source, ((PDFDocWrapper)source).getPassword());
        }
        else
            throw new PDFForm.InvalidAttributeValueException(this);

        PDFDocument doc = null;
        if (sourceType == FILENAME)
        {
            resolvedFilePath = Utils.getFileFullPath((String) source, fcontext.pageContext, true);
            doc = readSrcPDF(resolvedFilePath);
        }
        else
        {
            doc = readPDFfromByteArray((byte[]) source);
        }
        // Encrypted documents are opened with the default password key before any form work.
        checkNUnlock(doc);
        return doc;
    }

    private PDFDocument readPDFfromByteArray(byte[] srcPdfBytes) throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException, IOException
    {
        ByteArrayInputStream byteArrayInputStream = null;
        InputStreamByteReader byteReader = null;
        try
        {
            byteArrayInputStream = new ByteArrayInputStream(srcPdfBytes);
            byteReader = new InputStreamByteReader(byteArrayInputStream);
            // Assigns the field doc as well as returning it, so the document is cached on this
            // instance.
            doc = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());
        } finally
        {
            byteArrayInputStream.close();
            byteReader.close();
        }
        return doc;
    }

    private PDFDocument readSrcPDF(final String srcPdfName) throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException, IOException
    {
        PDFDocument doc = null;
        FileInputStream srcPdfFile = null;
        InputStreamByteReader byteReader = null;
        try
        {
            // The file is opened inside a privileged action, so the open is checked against this
            // code's permissions rather than the caller's.
            srcPdfFile = (FileInputStream) AccessController.doPrivileged(
                                new PrivilegedExceptionAction()
                                {
                                    public Object run() throws FileNotFoundException
                                    {
                                        return new FileInputStream(srcPdfName);
                                    }
                                });
            byteReader = new InputStreamByteReader(srcPdfFile);
            doc = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());
        } catch (PrivilegedActionException paex)
        {
            // The action can only throw FileNotFoundException, which becomes the form's
            // file-not-found error naming the path.
            if(paex.getException() instanceof FileNotFoundException)
                throw new PDFForm.FileCouldNotBeFoundException(this, paex.getException(),srcPdfName);
        } finally
        {
            if (srcPdfFile != null)
                srcPdfFile.close();
            if (byteReader != null)
                byteReader.close();
        }
        return doc;
    }

    /**
     * Returns the cached type when both doc and formType are set; otherwise loads the source into
     * doc and classifies it.
     */
    public int determineFormType(Object sourcePDF, FusionContext fcontext) throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException, IOException, PDFException
    {
        if (doc == null || formType == 0)
            doc = readSource(sourcePDF, fcontext);
        else
            return formType;
        return determineFormType(doc);
    }
    
    /**
     * Throws NotAPDFFormException for a null document or one without an interactive form;
     * otherwise returns XML_FORM when XFA is present, else ACROFORM, and never returns 0.
     */
    public static int determineFormType(PDFDocument doc) throws PDFIOException, PDFInvalidDocumentException, PDFSecurityException, IOException, PDFException
    {
        int formType = 0;
         
        if (doc == null)
            throw new NotAPDFFormException();
        PDFInteractiveForm pdfinteractiveform = doc.getInteractiveForm();
        if (pdfinteractiveform == null)
            throw new NotAPDFFormException();       
        else if (pdfinteractiveform.hasXFA())
            formType = XML_FORM;
        else
            formType = ACROFORM;
        
        return formType;
    }

    private String readTextFile(String fileName, FusionContext fcontext) 
    {
        fileName = Utils.getFileFullPath(fileName, fcontext.pageContext, true/*validatePath*/);

        StringBuffer fileContent = new StringBuffer();

        try
        {
            // Reads UTF-8 line by line and appends '\n' after each line, so CRLF endings become LF
            // and the text always ends in a newline when non-empty.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF8"));
            try
            {
                String str;
                while ((str = in.readLine()) != null)
                {
                    fileContent.append(str).append('\n');
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (java.io.FileNotFoundException fnfe)
        {
            // Wrong path specified as the 'filename' argument
            throw new PDFForm.FileCouldNotBeFoundException(this, fnfe, fileName);
        }
        catch (java.io.IOException ioe)
        {
            // Other read failures lose their cause and report only the file name.
            throw new PDFForm.FileIOException(this,fileName);
        }

        return fileContent.toString();
    }

    private String readUrl(String url) throws IOException
    {
        InputStream inStream = null;
        try
        {
            URL httpUrl = new URL(url);
            // Uses the HTTPClient library's connection class, not the JDK's URL connection.
            HttpURLConnection httpCon = new HttpURLConnection(httpUrl);
            inStream = httpCon.getInputStream();

            // No charset is given, so the response is decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuffer strBuf = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null)
                    strBuf.append(line + "\n");

            return strBuf.toString();
        }
        catch (java.io.IOException ioe)
        { throw ioe; }
        catch (Exception e)
        { throw new java.io.IOException(e.getMessage()); }
        finally
        {
            if (inStream != null)
                inStream.close();
        }
    }

    private String readXmlData(Object xmlSource, FusionContext fcontext) throws IOException
    {
        String xmlData = null;

        // XML node lists, DOM documents and elements are turned into text first; only then is the
        // source treated as a String.
        if (xmlSource instanceof coldfusion.xml.XmlNodeList)
            return ((coldfusion.xml.XmlNodeList) xmlSource).toString();

        if (xmlSource instanceof org.w3c.dom.Document)
            return XmlUtils.serialize((org.w3c.dom.Document) xmlSource, XmlUtils.createDefaultFormat(), true);

        if (xmlSource instanceof org.w3c.dom.Element)
            return XmlUtils.serialize((org.w3c.dom.Element) xmlSource, XmlUtils.createDefaultFormat(), true);

        String xmlSourceString = null;
        try
        {
            // A source of any other type fails this cast and is reported as an invalid data
            // attribute.
            xmlSourceString = (String) xmlSource;
        }
        catch (Exception ex)
        {
            throw new PDFForm.XMLDataAttributeValueException(this, ex);
        }

        //now xmlSource is a String
        if (xmlSourceString.indexOf("<") != -1 && xmlSourceString.indexOf(">") != -1)
        { //likely to be xml string
            try
            {
                XmlProcessor.parse(xmlSourceString, true);
                return xmlSourceString;
            }
            catch (Exception ex)
            {
                throw new PDFForm.DataAttributeInvalidXMLException(this, ex);
            }
        }

        //neither xml document or xml string. likely to be a filename or URL
        if (xmlSourceString.trim().toLowerCase().startsWith("http") && xmlSourceString.indexOf("://") != -1)
        {
            try {
                xmlData = readUrl(xmlSourceString);
            } catch(IOException ioe) {
                // try reading from a local file with the name mentioned in URl
                xmlData = readTextFile(xmlSourceString, fcontext);
            }
            return xmlData;
        }

        try
        {
            // Other strings are read as files first; if the file is missing the string is tried as
            // a URL, and if that fails too the original not-found error is rethrown.
            xmlData = readTextFile(xmlSourceString,fcontext);
        }
        catch (FileCouldNotBeFoundException e)
        {
            try
            {
                xmlData = readUrl(xmlSourceString);
            } catch(Exception e1) {
                throw e;
            }
        }
        return xmlData;
    }

    public void writeTextFile(String fileName, String content, boolean overwrite)
    {
        // Applies the same directory, read-only, overwrite and delete rules as saveDocument before
        // writing.
        checkFileWritePermission(fileName, overwrite);

        try
        {
           // Written as UTF-8, the same encoding readTextFile expects.
           BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"));
           try
           {
               out.write(content);
           }
           finally
           {
               out.close();
           }
        }
        catch (java.io.FileNotFoundException fnfe)
        {
            // User has sent in wrong value for filename attribute
            throw new PDFForm.FileCouldNotBeFoundException(this, fnfe, fileName);
        }
        catch (java.io.UnsupportedEncodingException ueex) {
            throw new PDFFormException(ueex);
        }
        catch (java.io.IOException ioex) {
            throw new PDFFormException(ioex);
        }
    }

    /**
     * Each nested exception extends ApplicationException; the public name fields hold the path
     * involved, and outer keeps the form that raised it.
     */
    public static class InvalidAttributeValueException extends ApplicationException {
        private final PDFForm outer;
        public InvalidAttributeValueException(PDFForm form){outer=form;};
    };
    public static class NotAPDFFormException extends ApplicationException {};
    
    public static class FileCouldNotBeFoundException extends ApplicationException {

        public String fileName;
        private final PDFForm outer;
        
        public FileCouldNotBeFoundException(PDFForm form, String file){ outer=form; fileName = file; }
        public FileCouldNotBeFoundException(PDFForm form, Throwable t, String file) {super(t);outer=form; fileName=file;}
    }

    /**
     * Raised by checkFileWritePermission when the target exists, is readable but not writable.
     */
    public static class FileReadOnlyException extends ApplicationException {

        public String destination = null;
        
        public FileReadOnlyException(String destination) {
            this.destination = destination;
        }
    }

    /**
     * Raised when the security service denies write permission on an existing target that
     * overwrite would delete.
     */
    public static class FileAccessException extends ApplicationException {

        public String destination = null;

        public FileAccessException(String destination) {
            this.destination = destination;
        }
    }

    /**
     * Raised when the target exists, is writable, and overwrite was not requested.
     */
    public static class FileOverwriteException extends ApplicationException {

        public String destination = null;

        public FileOverwriteException(String destination) {
            this.destination = destination;
        }
    }

    /**
     * Raised when an existing target is neither writable nor readable.
     */
    public static class FileReadWriteException extends ApplicationException {

        public String destination = null;

        public FileReadWriteException(String destination) {
            this.destination = destination;
        }
    }

    public static class XDPConvertException extends ApplicationException {

        public String sourceFile;
        private final PDFForm outer;
        
        public XDPConvertException(PDFForm outer, String file)
        {
            this.outer=outer;
            this.sourceFile = file;
        }
    }

public static class InvalidFileNameException extends ApplicationException {

        public String destination;
        private final PDFForm outer;
        
        public InvalidFileNameException(PDFForm outer, String file){
            this.outer=outer;
            this.destination = file;
        }
    }
    
    public static class FileIOException extends ApplicationException {

        public String destination;
        private final PDFForm outer;
        
        public FileIOException(PDFForm outer, String file){
            this.outer=outer;
            this.destination = file;
        }
    }
    
    public static class XMLDataAttributeValueException extends ApplicationException {

        private final PDFForm outer;
        public XMLDataAttributeValueException(PDFForm outer, Throwable e) {
            super(e);
            this.outer=outer;
        }
    }
    
    public static class DataAttributeInvalidXMLException extends ApplicationException {

        private final PDFForm outer;
        public DataAttributeInvalidXMLException(PDFForm outer, Throwable e) {
            super(e);
            this.outer=outer;
        }
    }

    public static class TargetFileIsDirectoryException extends ApplicationException {

        public String directory;
        private final PDFForm outer;
        
        public TargetFileIsDirectoryException(PDFForm outer, String file)
        {
            this.outer=outer;
            this.directory = file;
        }
    }
    
    public static class FormFillNotAllowedException extends ApplicationException {
    
        private final PDFForm outer;
        
        public FormFillNotAllowedException(PDFForm outer){
            this.outer=outer;
        }
        
    }

   /**
    * Adds a document-level named JavaScript "nocache" that runs this.nocache=true.
    * Invalid-parameter failures are ignored and others only logged, so a full save always
    * proceeds.
    */
   private static void addNoCacheJavaScript(PDFDocument pdfDocument)
   {
      try
      {
          String jscode = "this.nocache=true;";
          PDFNameDictionary pdfNameDictionary = pdfDocument.requireCatalog().getNameDictionary();
          PDFNamedJavaScripts namedJavaScripts = pdfNameDictionary.getNamedJavaScripts();
          PDFActionJavaScript js = PDFActionJavaScript.newInstance(pdfDocument, PDFText.newInstance(pdfDocument, jscode));
          namedJavaScripts.add(new ASString("nocache"), js);
      }
      catch (PDFInvalidParameterException pdfinvalidex){} 
      catch (Exception ex)
      { 
          CFLogs.SERVER_LOG.info("Javascript entry this.nocache=true could not be added", ex);
      }
   }

   public PDFDocument getDoc()
   {
       return doc;
   }

   public int getFormType() {
       return formType;
   }
        /**
         * Wraps fileContent in pre and post only when searchstring occurs nowhere in it, as a
         * plain substring test. Example: "<fields>" and "<?xml version=\"1.0\"?><field/>" yield
         * "<?xml version=\"1.0\"?><fields><field/></fields>".
         */
        public String addXMLNode(String searchstring, String fileContent, String pre, String post)
    {
        StringBuffer modifiedXMLString = new StringBuffer(fileContent);
        if (fileContent.indexOf(searchstring) == -1) // check if it contains
                                                     // the search string
        {
            int indexOfxml = fileContent.indexOf("<?xml");
            if (indexOfxml==-1) // if no xml declaration add pre at top
            {
                modifiedXMLString.insert(0, pre);
                modifiedXMLString.append(post);
            } else
            // if xml declaration is there insert pre just after it
            {
                // The declaration's "?>" is located and the prefix inserted two characters later,
                // just after it.
                int indexofxmlEnd = fileContent.indexOf("?>");
                modifiedXMLString.insert(indexofxmlEnd + 2, pre);
                modifiedXMLString.append(post);
            }
        }

        return modifiedXMLString.toString();
    }
        /**
         * Throws for a directory target. An existing file that cannot be written gives a read-only
         * or read-write error, and without overwrite an overwrite error. Otherwise write
         * permission is checked and the file deleted; a missing target passes unchanged.
         */
        public void checkFileWritePermission( String  fullFilePath, boolean overwrite)
    {
        File outputFile = new File(fullFilePath);
        if (outputFile.isDirectory())
        {
            throw new PDFForm.TargetFileIsDirectoryException(this, fullFilePath);
        }
        if (outputFile.exists())
        {
            if (!outputFile.canWrite())
            {
                if (outputFile.canRead())
                {
                    throw new PDFForm.FileReadOnlyException(fullFilePath);
                }
                else
                {
                    throw new PDFForm.FileReadWriteException(fullFilePath);
                }
            }
                
            if (!overwrite) 
               throw new PDFForm.FileOverwriteException(fullFilePath);
            else
            {
                try
                {
                   // Asks the server's security service for write permission on the absolute path
                   // before deleting; a denial becomes FileAccessException.
                   ServiceFactory.getSecurityService().checkPermission(new java.io.FilePermission(outputFile.getAbsolutePath(), "write"));
                   outputFile.delete();

                } catch (java.security.AccessControlException e)
                {
                    throw new PDFForm.FileAccessException(fullFilePath);
                }
            }
        }
    }
    /**
     * Documents with usage rights or signed signature fields are saved incrementally, appending
     * changes so the original signed bytes stay intact. All others get the nocache script and a
     * full rewrite.
     */
    static void savePDF(PDFDocument pdfDocument,ByteWriter outputPDF) throws PDFException
    {       
        SignatureManager sigMgr = SignatureManager.newInstance(pdfDocument);
        if (sigMgr.hasUsageRights() || sigMgr.hasSignedSignatureFields())
            pdfDocument.saveIncremental(outputPDF);
        else
        {
            addNoCacheJavaScript(pdfDocument);
            pdfDocument.saveFull(outputPDF);
        }
    }    
    /**
     * Does nothing for documents that are already unlocked. Otherwise it tries the default
     * password key, and a failure becomes a PDFFormException with the "cfpdfform.unlock" resource
     * message.
     */
    private void checkNUnlock(PDFDocument doc)
    {
        if (!doc.isUnlocked())
        {
            try
            {
                SecurityKeyPassword defaultKey = SecurityKeyPassword.newInstance(doc);
                doc.unlock(defaultKey);
            }
            catch (PDFException pdfEx)
            {
                // The exception class used for the message lookup is resolved on first use and
                // cached in the static field.
                throw new PDFFormException(pdfEx, RB.getString(pdfFormExceptionClass == null ? (pdfFormExceptionClass = PDFForm.classForName("coldfusion.pdf.PDFFormException")) : pdfFormExceptionClass, "cfpdfform.unlock"));
            }
         }
    }
    /**
     * Turns a missing class into NoClassDefFoundError so callers need not handle a checked
     * exception.
     */
    static Class classForName(final String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Lazily set cache for the PDFFormException class used by checkNUnlock.
     */
    static Class pdfFormExceptionClass;
}
