/*
 * Renders a tag body, a URL or a local file into a PDF or FlashPaper document held in memory, then
 * writes it to a file, stores it as a page attribute, or streams it as the HTTP response.
 * Attribute setters check and normalize their values. doStartTag checks nesting, encryption
 * attributes and the target file, builds the page layout and DocumentProperties through
 * setupDocument, and prepares connection settings. doAfterBody applies encryption and either
 * renders the content through DocumentProcessor or prints the queued DocumentSection objects; on
 * standard licenses a static one-permit semaphore lets only one rendering run at a time. doEndTag
 * delivers the bytes from byteOut, and release or doFinally reset the per-use state.
 */
package coldfusion.tagext.lang;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.CFDocument;
import coldfusion.document.DefaultPageNoCallbackHandler;
import coldfusion.document.DocumentExporter;
import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentFontMapper;
import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.document.DocumentInvalidEncryptionStrength;
import coldfusion.document.DocumentInvalidFontembedOption;
import coldfusion.document.DocumentInvalidHeaderFooterSizeException;
import coldfusion.document.DocumentInvalidMarginSizeException;
import coldfusion.document.DocumentInvalidMimeTypeException;
import coldfusion.document.DocumentInvalidOrientationException;
import coldfusion.document.DocumentInvalidPageSizeException;
import coldfusion.document.DocumentInvalidParentTagException;
import coldfusion.document.DocumentInvalidSrcException;
import coldfusion.document.DocumentInvalidUnitException;
import coldfusion.document.DocumentInvalidWaterMarkFileException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentMissingEncryptionAttribute;
import coldfusion.document.DocumentMissingPageSizeException;
import coldfusion.document.DocumentNotAllowedEncryptionPermission;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentRenderException;
import coldfusion.document.DocumentScope;
import coldfusion.document.DocumentSection;
import coldfusion.document.DocumentUnknownFormatException;
import coldfusion.document.FlashPaperDocumentProperties;
import coldfusion.document.pdf.InvalidEncryptionPermission;
import coldfusion.document.pdf.PdfDocumentProperties;
import coldfusion.document.pdf.PdfPermissions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.pdf.PDFFormCFDocProcessor;
import coldfusion.pdf.PDFFormException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.DocumentService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.RB;
import coldfusion.util.Semaphore;
import coldfusion.util.Utils;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class DocumentTag extends GenericTag implements BodyTag
{
    /**
     * One shared permission object for the "cfdocument" tag, handed out by getPermission.
     */
    private static final GenericTagPermission tp=new GenericTagPermission( "cfdocument" );

    private String filename = null;
    private boolean overwrite = false;
    private String name = null;
    /**
     * Starts as UNKNOWN_FORMAT; setupDocument builds properties only for PDF_FORMAT or
     * FLASHPAPER_FORMAT, so the format attribute decides whether docProperties gets created.
     */
    private Integer format = DocumentService.UNKNOWN_FORMAT;
    private String pagetype = "LETTER";
    private double pagewidth;
    private double pageheight;
    private String orientation = "portrait";
    /**
     * A value of -1 means the attribute was not given; setupDocument then leaves that side of the
     * shared DocumentMargin as it is.
     */
    private double margintop = -1;
    private double marginbottom = -1;
    private double marginleft = -1;
    private double marginright = -1;
    private String unit = "in";
    private String content = null;

    /**
     * Receives the rendered document bytes. setupDocument creates it, and doEndTag treats a
     * non-null value as the sign that there is output to deliver.
     */
    private ByteArrayOutputStream byteOut = null;
    private DocumentProperties  docProperties;
    private CFDocument document = null;
    private boolean bHaveSectionTag = false;
    private String charset = null;
    private URL baseurl = null;
    private DocumentMargin margin  = new DocumentMargin();
    private DocumentPageLayout pagelayout =  new DocumentPageLayout();

    private String http_agent = "";
    /**
     * Queue of DocumentSection objects to print, created by the first setHaveSectionTag call;
     * doAfterBody removes each section after printing it.
     */
    private List docSections = null;
    private boolean backgroundvisible = true;
    private String fontembed = "yes";
    private double scale = 0.0;
    private String encryption = "none";
    private String ownerpassword = null;
    private String userpassword = null;
    private String permissions = null;
    private String src;
    private URL    srcUrl;
    private File   sourceFile;
    private String srcfile;
    private String mimetype;
    private boolean bookmark;
    private boolean printAllFrames;
    private String saveAsName;
    private boolean localUrl = false;
    private String proxyHost;
    private int proxyPort =80;
    private String proxyUser;
    private String proxyPassword;
    private String authUser;
    private String authPassword;
    private String userAgent;
    private boolean childPDFFormTag = false;
    private PDFFormCFDocProcessor pdfCFDocumentProcessor;
    private int pdfFormPageCount = 0;
    /**
     * True only while this instance holds the taskwaiter permit, so the finally block in
     * doAfterBody releases the permit exactly once.
     */
    private boolean bSingleThreadInUse = false;
    /**
     * Static, so one permit is shared by every DocumentTag in the JVM.
     */
    private static Semaphore taskwaiter = new Semaphore(1);
    private PdfPermissions  pdfPermissions;
    private PageNoCallbackHandler pageNoCallbackHandler;
    private Exporter exporter;
    private URLConnectionSettings urlConnSettings;

    private HeaderFooterContentProvider   header;
    private HeaderFooterContentProvider   footer;
    private boolean scaleToFit;

    public Integer getFormat(){
         return format;
    }

    protected Permission getPermission() {
         return tp;
    }

    /**
     * Case-insensitive: "PDF" maps to PDF_FORMAT and "FlashPaper" to FLASHPAPER_FORMAT; any other
     * string throws DocumentUnknownFormatException.
     */
    public void setFormat(String format_str){
        if(format_str.equalsIgnoreCase("pdf")){
            format = DocumentService.PDF_FORMAT;
        }else if(format_str.equalsIgnoreCase("flashpaper")){
            format = DocumentService.FLASHPAPER_FORMAT;
        }else{
            throw new DocumentUnknownFormatException(format_str);
        }
    }

    public String getFilename(){
        return    filename;
    }

    public void setFilename(String filename){
        // Stores the path resolved against the current page, so pageContext must already be set
        // when this setter runs.
        this.filename = Utils.getFileFullPath(filename, pageContext, true);
    }

    public boolean isOverwrite(){
        return    overwrite;
    }

    public void setOverwrite(boolean overwrite){
        this.overwrite = overwrite;
    }

    public String getName(){
        return    name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getPagetype(){
        return    pagetype;
    }

    public void setPagetype(String pagetype){
        // The raw name is kept before the layout checks it; an IllegalArgumentException from the
        // layout becomes DocumentInvalidPageTypeException.
        this.pagetype = pagetype;
        try {
            pagelayout.setPagetype(pagetype);
        }catch(IllegalArgumentException e){
            throw new DocumentInvalidPageTypeException(pagetype);
        }
    }

    public double getPagewidth(){
        return    pagewidth;
    }

    public void setPagewidth(double pw){
        pagewidth = pw;
    }

    public double getPageheight(){
        return    pageheight;
    }

    public void setPageheight(double ph){
        pageheight = ph;
    }

    public String getOrientation(){
        return     orientation;
    }

    public void setOrientation(String orientation){
        // Normalizes case, so "LANDSCAPE" is stored as "landscape" before it is passed on to the
        // page layout.
        if(orientation.equalsIgnoreCase("landscape")){
            this.orientation = "landscape";
        }else if(orientation.equalsIgnoreCase("portrait")){
            this.orientation = "portrait";
        }else{
            throw new DocumentInvalidOrientationException(orientation);
        }
        pagelayout.setOrientation(this.orientation);
    }

    public double getMargintop(){
        return margintop ;
    }

    public void setMargintop(double m){
        margintop = m;
    }

    public double getMarginbottom(){
         return marginbottom;
    }

    public void setMarginbottom(double m){
        marginbottom = m;
    }

     public double getMarginleft(){
         return marginleft;
    }

    public void setMarginleft(double m){
        marginleft  = m;
    }

    public double getMarginright(){
         return marginright;
    }

    public void setMarginright(double m){
         marginright = m;
   }

    public String getUnit(){
         return unit;
    }

    public void setUnit(String unit){
        // Only "in" or "cm" is accepted, kept in the case given; setupDocument compares it
        // ignoring case.
        if((unit.equalsIgnoreCase("in"))||
           (unit.equalsIgnoreCase("cm"))){
            this.unit = unit;
        }else{
            throw new DocumentInvalidUnitException(unit);
        }
    }

    public boolean isBackgroundvisible(){
        return backgroundvisible;
    }

    public void setBackgroundvisible(boolean backgroundvisible){
        this.backgroundvisible = backgroundvisible;
    }

    public String getFontembed(){
        return fontembed;
    }

    public void setFontembed(String fontembed){
        // Allowed values are "selective" or any string Cast._boolean accepts. setupDocument parses
        // the value again without a try block and relies on this check having passed.
        this.fontembed = fontembed.trim();

        if (!this.fontembed.equalsIgnoreCase("selective")){
            try{
                Cast._boolean(this.fontembed);
            }catch(Cast.BooleanStringConversionException e){
                throw new DocumentInvalidFontembedOption(fontembed);
            }
        }
    }

    public String getEncryption(){
        return encryption;
    }

    public void setEncryption(String encryption){
        encryption = encryption.trim();
        // Accepts "128-bit", "40-bit" or "none" in any case, after trimming.
        if((!encryption.equalsIgnoreCase("128-bit")) && (!encryption.equalsIgnoreCase("40-bit")) && (!encryption.equalsIgnoreCase("none"))){
            throw new DocumentInvalidEncryptionStrength(encryption);
        }   else {
             this.encryption = encryption.trim();
        }
    }

    public void setOwnerpassword(String ownerpassword){
        this.ownerpassword = ownerpassword;
    }

    public void setUserpassword(String userpassword){
        this.userpassword = userpassword;
    }

    public String getPermissions(){
        return permissions;
    }

    public void setPermissions(String permissions){
        // Assigned before validation, so even a rejected value is visible to the encryption check
        // in doStartTag.
        this.permissions = permissions;
        if ((permissions == null) || (permissions.trim().length() == 0)){
            throw new DocumentInvalidEncryptionPermission(permissions);
        }

        // A fresh PdfPermissions is built on every call, so only the permissions named in the
        // latest value are granted.
        pdfPermissions  =  new PdfPermissions();

        // Comma-separated list matched case-insensitively. For "AllowCopy, AllowPrinting" both are
        // granted; "AllowCopy,,AllowPrinting" also works because empty items are skipped.
        String[] permArr = permissions.split(",");
        for (int i=0; i<permArr.length ; i++){
            String perm = permArr[i].trim();
            if (perm.equalsIgnoreCase("AllowPrinting")){
                pdfPermissions.allowPrinting();
            }else if (perm.equalsIgnoreCase("AllowModifyContents")){
                pdfPermissions.allowModifyContents();
            }else if (perm.equalsIgnoreCase("AllowCopy")){
                pdfPermissions.allowCopy();
            }else if (perm.equalsIgnoreCase("AllowModifyAnnotations")){
                pdfPermissions.allowModifyAnnotations();
            }else if (perm.equalsIgnoreCase("AllowFillIn")){
                pdfPermissions.allowFillIn();
            }else if (perm.equalsIgnoreCase("AllowAssembly")){
                pdfPermissions.allowAssembly();
            }else if (perm.equalsIgnoreCase("AllowScreenReaders")){
                pdfPermissions.allowScreenReaders();
            }else if (perm.equalsIgnoreCase("AllowDegradedPrinting")){
                pdfPermissions.allowDegradePrinting();
            }else if (perm.length() > 0 ) {
                throw new DocumentInvalidEncryptionPermission(permissions);
            }
        }

    }

    public double getScale(){
         return scale;
    }

    public void setScale(double scale){
        this.scale = scale;
    }

    public void setScaleToFit( boolean scaleToFit ) {
        this.scaleToFit = scaleToFit;
    }

    public boolean getScaleToFit() {
        return scaleToFit;
    }

    public boolean isBookmark(){
        return bookmark;
    }

    public void setBookmark(boolean bookmark){
        this.bookmark = bookmark;
    }

    public boolean isPrintAllFrames(){
        return printAllFrames;
    }

    public void setPrintAllFrames(boolean printAllFrames){
        this.printAllFrames = printAllFrames;
    }

    public String getSaveAsName(){
        return saveAsName;
    }

    public void setSaveAsName(String saveAsName){
        this.saveAsName = saveAsName;
    }

    /**
     * An absolute path that exists on disk becomes sourceFile. Anything else is resolved against
     * the page's base URL into srcUrl, so "report.cfm" becomes a URL relative to the requesting
     * page.
     */
    public void setSrc(String src){
        if((src== null) || (src.trim().length() == 0)){
            throw new DocumentInvalidSrcException(src);
        }
        src = src.trim();

        //if source is an local system full path file;
        //  it will not be treated as URL;
        File f = new File(src);
        if(f.isAbsolute() && f.exists()){
            this.sourceFile = f;
        }else{
            try{
                // resolveURL calls getBaseURL, which caches its result; the localUrl value in
                // effect on that first call decides the base for the rest of this use.
                this.srcUrl = new URL(resolveURL(src));
            }catch(MalformedURLException e){
                throw new DocumentInvalidSrcException(src);
            }
        }
        this.src = src;
    }

    public String getSrc(){
        return src;
    }

    /**
     * Unlike setSrc there is no URL fallback: the value must be an absolute path to an existing
     * file.
     */
    public void setSrcfile(String file){
        if((file == null) || (file.trim().length() == 0)){
            throw new DocumentInvalidSrcException(file);
        }
        file = file.trim();

        File f = new File(file);
        if(f.isAbsolute() && f.exists()){
            this.sourceFile = f;
        }else{
            throw new DocumentInvalidSrcException(file);
        }

        this.srcfile = file;
    }

    public String getSrcfile(){
        return  srcfile;
    }

    public void setMimetype(String mimeType){
        // Needs a '/': "text/html" passes, "html" is rejected.
        if((mimeType == null) || (mimeType.trim().length() == 0) || (mimeType.indexOf("/") == -1)){
            throw new DocumentInvalidMimeTypeException(mimeType);
        }
        this.mimetype = mimeType.trim();
    }

    public String getMimetype(){
        return  mimetype;
    }


    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isLocalUrl(){
        return localUrl;
    }

    public void setLocalUrl(boolean localUrl){
        this.localUrl = localUrl;
    }

    /**
     * Synchronized, and only the first call creates the queue, so sections added by earlier
     * callers are kept.
     */
    public synchronized void setHaveSectionTag(){
        if (!bHaveSectionTag) {
            bHaveSectionTag = true;
            setSectionQueue(new ArrayList());
        }
    }

    public synchronized boolean isHaveSectionTag(){
        return bHaveSectionTag;
    }

    /**
     * Computed once and cached until cleanup. With localUrl it is the base template path as a file
     * URL; for a DummyHttpServletRequest it is the translated path as a file URL; otherwise it is
     * the request URL rebuilt by HttpUtils, without the query string.
     */
    public URL getBaseURL() throws MalformedURLException {
        if (baseurl == null) {

            if (localUrl){
                 String basePath = Utils.getBaseTemplatePath(pageContext);
                 baseurl = new File(basePath).toURL();
            }else{
                if(request instanceof DummyHttpServletRequest){
                    String url = request.getPathTranslated();
                    baseurl = new File(url).toURL();
                }else{
                    String url = HttpUtils.getRequestURL(request).toString();
                    baseurl = new URL(url);
                }
            }
        }//end if
        return baseurl;
    }

    public String getCharset(){
        return charset;
    }

    /**
     * Replaces the queue reference; doAfterBody and cleanup work on whatever list is set here.
     */
    public void setSectionQueue(List sections){
        docSections = sections;
    }

    public List getSectionQueue(){
        return docSections;
    }

    public DocumentProperties getDocumentProperties(){
        return docProperties;
    }

    public PageNoCallbackHandler getPageNoCallbackHandler(){
        return pageNoCallbackHandler;
    }

    public DocumentMargin getMargin(){
        return margin;
    }

    public Exporter getExporter(){
        return exporter;
    }

    /**
     * Builds the parent URL and the context URL (base URL plus the servlet context path) for
     * ResolvePage. If the base URL cannot be built, null is passed on, and when ResolvePage
     * returns null the original src is returned unchanged.
     */
    private String resolveURL(String src){
        ResolvePage rp = new ResolvePage();
        String baseUrlStr = null;
        try{
            baseUrlStr = getBaseURL().toString();
        }catch(MalformedURLException e){}

        String parentUrl =  rp.prepareUrl(baseUrlStr);
        String  actualBaseUrl = rp.baseUrl(baseUrlStr);
        String  contextUrl = new StringBuffer().append(actualBaseUrl).append(request.getContextPath()).toString();

        String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
        return (resolvedUrl == null)? src : resolvedUrl;
    }

    /**
     * Runs before the body. It validates the setup, builds the document properties, and returns
     * EVAL_BODY_BUFFERED so the body is captured for doAfterBody.
     */
    public int doStartTag()throws DocumentTagException{
        onTagStart();

        // A request whose User-Agent is exactly "contype" (case-insensitive) only gets the content
        // type matching the format, and the page is then aborted without rendering anything.
        String conttype = request.getHeader("User-Agent");
        if( (conttype!= null) && conttype.equalsIgnoreCase("contype")){
          if(format == DocumentService.PDF_FORMAT){
               response.setContentType("application/pdf");
          } else {
               response.setContentType("application/x-shockwave-flash");
          }

          throw new AbortException();
      }

        boolean bHasDocParent = false;
        //check parent ancestors
        Tag parentTag = getParent();
        while(parentTag != null){
            if ((parentTag instanceof DocumentSectionTag) ||(parentTag instanceof DocumentTag)
              || (parentTag instanceof DocumentItemTag)){
                bHasDocParent = true;
                break;
            }
            parentTag = parentTag.getParent();
        }

        if(bHasDocParent){
            throw new DocumentInvalidParentTagException(parentTag.getClass().getName());
        }

        if (encryption.equalsIgnoreCase("none")){
            // Passwords or permissions without an encryption strength are rejected rather than
            // ignored.
            if ((userpassword != null) || (ownerpassword != null) || (permissions != null)){
                throw new DocumentMissingEncryptionAttribute();
            }
        }

        // Saves the JVM-wide http.agent property so doEndTag can restore it after rendering.
        http_agent = System.getProperty("http.agent");
        // The existence check runs only when writing to a file without overwrite, so a file that
        // appears later is still overwritten at the end.
        if((filename != null) && (!isOverwrite()) && (fileExists(filename))){
            throw new DocumentFileExistsException(filename);
        }

        charset = request.getCharacterEncoding();
        // Falls back to the runtime default charset; processContent uses this charset for body
        // text.
        if (charset == null) {
            charset = RuntimeServiceImpl.getDefaultCharset();
        }

        // One DocumentScope per page context, kept in the hidden scope under "CFDOCUMENT" and
        // created on first use; the page-number callback handler receives it.
        DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get("CFDOCUMENT");
        if( docScope == null ){
            docScope = new DocumentScope();
             fContext.hiddenScope.put( "CFDOCUMENT", docScope );
        }

        pageNoCallbackHandler = new DefaultPageNoCallbackHandler(docScope);

        exporter = new DocumentExporter();

        // setupDocument must run first because it creates docProperties, which supplies the
        // document. ApplicationExceptions pass through unchanged and anything else is wrapped in
        // DocumentTagException.
        try{
             setupDocument();
             document = docProperties.getDocument();
             docProperties.setBookmarkEnabled(bookmark);
             docProperties.setPrintAllFrames(printAllFrames);
             docProperties.setBackgroundVisible(backgroundvisible);
             docProperties.setScale(scale);
             docProperties.setScaleToFit( scaleToFit );
        }catch(ApplicationException ae){
             throw ae;
        }catch(Exception e) {
             throw new DocumentTagException(e);
        }

        // Runs after setup, so a document that cannot be built fails before the proxy is probed.
        initURLConnectionSettings();

        return EVAL_BODY_BUFFERED;
    }

    private void initURLConnectionSettings(){
        // An unreachable proxy is detected up front by opening and closing a plain socket to
        // proxyHost:proxyPort (port 80 unless set), and reported as ProxyConnectionException.
        if (proxyHost != null){
            try {
                Socket sock = new Socket(proxyHost,proxyPort);
                sock.close();
            }catch(IOException e){
                throw new ProxyConnectionException(proxyHost, proxyPort, e);
            }
        }

        // Collects the proxy, authentication and user-agent values that processContent passes to
        // DocumentProcessor.
        urlConnSettings = new URLConnectionSettings();
        urlConnSettings.setProxyHost(proxyHost);
        urlConnSettings.setProxyPort(proxyPort);
        urlConnSettings.setProxyUser(proxyUser);
        urlConnSettings.setProxyPassword(proxyPassword);
        urlConnSettings.setAuthUserName(authUser);
        urlConnSettings.setAuthPassword(authPassword);
        urlConnSettings.setUserAgent(userAgent);
   }

   public URLConnectionSettings getURLConnectionSettings(){
        return urlConnSettings;
   }

    /**
     * Under a security manager the check runs inside doPrivileged, so this code's own permissions
     * apply instead of those of the calling page.
     */
    private boolean fileExists(final String filename){
        if( System.getSecurityManager() == null ) {
            return new File(filename).exists();
        }else{
            Boolean bExists = (Boolean)AccessController.doPrivileged( new PrivilegedAction(){
                    public Object run()
                    {
                        return new File(filename).exists();
                    }
            });
            return bExists.booleanValue();
        }
    }

    /**
     * Same privileged pattern as fileExists, used to read the watermark image held by the document
     * service.
     */
    private Image getWaterMarkImage(){
        if( System.getSecurityManager() == null ) {
            return ServiceFactory.getDocumentService().getWmimage();
        }else{
            return (Image)AccessController.doPrivileged( new PrivilegedAction(){
                    public Object run()
                    {
                        return ServiceFactory.getDocumentService().getWmimage();
                    }
            });
        }
    }

    /**
     * Runs once after the buffered body: it takes the trimmed body text, applies encryption
     * settings, then either renders the content directly or prints the queued sections.
     */
    public int doAfterBody() throws DocumentTagException {
        content = bodyContent.getString().trim();
        // Clears the buffer so the body text is not also written into the page output.
        bodyContent.clearBody();
        boolean hasContent = (content != null) && (content.length() > 0);

        // A PDF form child tag is supported only when sections are in use.
        if (!isHaveSectionTag() && childPDFFormTag){
            throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.NoDocumentSectionWithPDFForm"));
        }

        try{
            // Encryption is set on the properties before rendering starts, so the writer created
            // during rendering sees it.
            setupEncrytion();
        }catch(ApplicationException ae){
             throw ae;
        }catch(Exception e) {
             throw new DocumentTagException(e);
        }

        try{

            // On a standard license only one rendering runs at a time across all requests; the
            // permit is taken here and released in the finally block below.
            if (ServiceFactory.getLicenseService().isStandard() && !bSingleThreadInUse){
                taskwaiter.acquire();
                bSingleThreadInUse = true;
            }

            // With neither sections nor a form child, the body, src or srcfile is rendered
            // directly; otherwise the queued sections are printed. If sections were flagged but
            // the queue is empty, nothing is rendered here.
            if(!isHaveSectionTag() && !childPDFFormTag){
                // Rendering needs at least one source: non-empty body text, a srcUrl, or a
                // sourceFile.
                if(!hasContent && (srcUrl == null) && (sourceFile == null)){
                    throw new EmptyBodyException();
                }else{
                    try{
                        // Each processor failure is mapped to its own ApplicationException type,
                        // and any other failure is wrapped in DocumentTagException.
                        _processContent();
                    }catch(DocumentProcessor.TimeOutException te){
                        throw new DocumentProcessTimeOutException(te.getTimeout());
                    }catch(DocumentProcessor.RenderException ex){
                        throw new DocumentRenderException(ex.getMessage());
                    }catch(DocumentProcessor.AuthenticationFailedException ex){
                        throw new  AuthenticationFailedException (ex.getURL());
                    }catch(ApplicationException ae){
                         throw ae;
                    }catch(Throwable e){
                        //check if invlaid header and footer size is thrown.
                        Throwable cause = e.getCause();
                        if ((cause != null) && (cause instanceof HeaderFooterDecoration.InvalidHeaderFooterSizeException)){
                            HeaderFooterDecoration.InvalidHeaderFooterSizeException hfEx = (HeaderFooterDecoration.InvalidHeaderFooterSizeException)cause;
                            throw new DocumentInvalidHeaderFooterSizeException(hfEx.getType(), hfEx.getSize());
                        }

                        throw new DocumentTagException(e);
                    }
                }
            } else if (docSections != null && !docSections.isEmpty()){

                try {
                    // The total page count is known before printing. For example, sections of 3
                    // and 2 pages plus a 4-page PDF form give 9, which is set on the document so
                    // page numbering can show totals.
                    int totalPageNumber = 0;
                    Iterator it = docSections.iterator();
                    while (it.hasNext()) {
                        DocumentSection section = (DocumentSection) it.next();
                        totalPageNumber += section.getSectiontotalpagecount();
                    }

                    if(childPDFFormTag){
                        totalPageNumber += getPdfCFDocumentProcessor().getNumPagesInPDFForm();
                    }

                    document.setTotalPageCount(totalPageNumber);

                    // Second pass over the queue. Each section's resources are released and the
                    // section is removed in finally, even when printing fails, so cleanup later
                    // sees only sections that were never printed.
                    it = docSections.iterator();
                    while( it.hasNext() ) {
                         final DocumentSection section = (DocumentSection)it.next();
                         try{
                             printSection(section);
                         }finally {
                             section.releaseStormBase();
                             it.remove();
                         }
                    }

                    // Closing the writer completes the document into byteOut, which doEndTag then
                    // delivers.
                    docProperties.getWriter().close();

                }
                catch(ApplicationException ae)
                {
                    throw ae;
                }
                catch(Throwable e) {
                        throw new DocumentTagException(e);
                }
            }
        }finally{
            // Releases the permit on every exit path, including exceptions, so other requests are
            // not blocked.
            if(bSingleThreadInUse){
                taskwaiter.release();
                bSingleThreadInUse = false;
            }
        }

        return SKIP_BODY;
    }

    /**
     * Under a security manager processContent runs privileged; the PrivilegedActionException is
     * unwrapped so doAfterBody can still map the original exception type.
     */
    private void _processContent() throws Exception{
        if(System.getSecurityManager() == null) {
            processContent();
        }else {
            try{
                AccessController.doPrivileged(new PrivilegedExceptionAction(){
                    public Object run() throws Exception{
                        processContent();
                        return null;
                    }
                });
            }catch(PrivilegedActionException e){
                throw e.getException();
            }
        }
    }

    /**
     * PrivilegedAction cannot throw checked exceptions, so under a security manager a print
     * failure reaches doAfterBody as DocumentTagException rather than as its original type.
     */
    private void printSection(final DocumentSection section) throws Exception{
        if(System.getSecurityManager() == null) {
            section.print();
        }else {
            AccessController.doPrivileged(new PrivilegedAction(){
                public Object run(){
                    try{
                        section.print();
                    }catch(Exception e){
                        throw new DocumentTagException(e);
                    }
                    return null;
                }
            });
        }
    }


    public void setHeaderContentProvider(HeaderFooterContentProvider header){
        this.header = header;
    }

    public void setFooterContentProvider(HeaderFooterContentProvider footer){
        this.footer = footer;
    }

    public HeaderFooterContentProvider getHeaderProvider(){
        return header;
    }

    public HeaderFooterContentProvider getFooterProvider(){
        return footer;
    }

    /**
     * A new DocumentProcessor is built for each call with this tag's settings. Body text takes
     * precedence over srcUrl, and srcUrl over sourceFile.
     */
    private void processContent() throws Exception{
        DocumentProcessor dr = new DocumentProcessor(urlConnSettings);
        if (ServiceFactory.getRuntimeService().timeoutRequests()){
            // The request timeout is in seconds and is converted to milliseconds in long
            // arithmetic, so 60 becomes 60000.
            long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L;
            dr.setRequestTimeOut(requestTimeOut);
        }
        dr.setDocumentProperties(docProperties);
        dr.setPageNoCallbackHandler(pageNoCallbackHandler);
        dr.setExporter(exporter);
        dr.setHeaderContentProvider(header);
        dr.setFooterContentProvider(footer);
        URL baseUrl = null;
        try{
            baseUrl = getBaseURL();
        }catch(Exception e){
            throw new DocumentTagException(e);
        }

        // The body is rendered as text in the request charset; URL and file sources pass the
        // declared mimetype instead.
        if((content != null) && (content.length() > 0)){
             dr.processContent(content, baseUrl, charset, docSections);
        }else{
             if (srcUrl != null){
                 dr.processContent(srcUrl,null, mimetype, baseUrl, docSections);
             }else{
                 dr.processContent(sourceFile, null, mimetype, baseUrl, docSections);
             }
        }
    }

    /**
     * Delivers the rendered bytes. With filename it writes the file and optionally stores the
     * bytes under name; with only name it stores the bytes; with neither it streams the document
     * and aborts the rest of the page.
     */
    public int doEndTag() throws DocumentTagException {
      runGcIfRequired();

        OutputStream os = null;
        // Restores the http.agent value saved in doStartTag. A null becomes an empty string
        // because System.setProperty does not accept null values.
        if (http_agent == null) {
            System.setProperty("http.agent", "");
        }
        else {
            System.setProperty("http.agent", http_agent);
        }

        // byteOut is null only if setupDocument never created it, in which case there is nothing
        // to deliver.
        if (byteOut !=null) {
              // Writing to a file does not stop the page; if name is also given, the bytes are
              // stored as a page attribute as well.
              if(filename != null){
                try {
                    os = getFileOutputStream(filename);
                    createDoc(os,byteOut);
                }catch (Throwable e) {
                    throw new DocumentTagException(e);
                }finally{
                    if (os != null) {
                        close(os);
                    }
                }
                if(name != null) {
                    // createDoc has closed byteOut, but closing a ByteArrayOutputStream has no
                    // effect, so toByteArray still returns the full content.
                    pageContext.setAttribute(name, byteOut.toByteArray());
                }
            }else {
                        try {
                            if (name == null) {
                                    // The no-cache headers are set on the response given by the
                                    // page context, before the wrappers are peeled off.
                                    HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
                                    res.setHeader("Expires", "0");
                                    res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                                    res.setHeader("Pragma", "public");
                                    ServletResponse resp = res;
                                    // Unwraps nested include responses so the document goes to the
                                    // real response stream rather than an include buffer.
                                    while (resp instanceof JspWriterIncludeResponse)
                                        resp = ((JspWriterIncludeResponse)resp).getResponse();

                                    // Discards page output buffered so far and turns off flushing,
                                    // so no page text is sent ahead of or after the document
                                    // bytes.
                                    if(out instanceof CFOutput){
                                        ((CFOutput)out).clearAll();
                                    }

                                    if(pageContext instanceof NeoPageContext){
                                        ((NeoPageContext)pageContext).setFlushOutput(false);
                                    }

                                    if(saveAsName != null){
                                        // For example, saveAsName "report.pdf" gives "inline;
                                        // filename=report.pdf".
                                        res.setHeader("Content-disposition", new StringBuffer().append("inline; filename=").append(saveAsName).toString());
                                    }

                                    if(format == DocumentService.PDF_FORMAT){
                                        resp.setContentType("application/pdf");
                                    }else if(format == DocumentService.FLASHPAPER_FORMAT) {
                                        resp.setContentType("application/x-shockwave-flash");
                                    }

                                    os = resp.getOutputStream();
                                    createDoc(os,byteOut);
                                    os.flush();
                   // onTagEnd is called here because the AbortException below skips the normal
                   // onTagEnd at the end of this method.
                   onTagEnd();
                                    throw new AbortException();
                            }
                            else
                            {
                                // With name and no filename the document is stored as a byte array
                                // and nothing is sent to the client.
                                pageContext.setAttribute(name, byteOut.toByteArray());
                            }
                        }
                        catch (IOException e) {}

            }// end of filename ==

        }// enf if byteOut != null

   onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * Under a security manager the stream is opened privileged, and FileNotFoundException comes
     * out wrapped in DocumentTagException because PrivilegedAction cannot throw it.
     */
    private OutputStream getFileOutputStream(final String filename) throws FileNotFoundException{
        if( System.getSecurityManager() == null ) {
            return new FileOutputStream(filename);
        }else{
            return (FileOutputStream)AccessController.doPrivileged( new PrivilegedAction(){
                    public Object run()
                    {
                        try{
                            return new FileOutputStream(filename);
                        }catch(FileNotFoundException e){
                            throw new DocumentTagException(e);
                        }
                    }
            });
        }
    }

    private void runGcIfRequired()
    {
      // Runs only when the system property coldfusion.forcegc is exactly "true"; any other value
      // or an unset property does nothing.
      String rungc = System.getProperty("coldfusion.forcegc", "false");
      if(rungc.equals("true")){
          new Thread(new Runnable(){
            public void run(){
              Runtime runtime = Runtime.getRuntime();
              // The check runs on a separate thread so the request does not wait. totalMemory is
              // the current heap size, so gc is requested once the heap has grown past 200 MiB
              // (209,715,200 bytes), whatever is actually in use.
              if (runtime.totalMemory() > 200*1024*1024){
                runtime.gc();
              }
            }
          }).start();
      }
             
    }     

   /**
    * With a PDF form child, the rendered bytes are merged with the form and encrypted at that
    * point, which is why setupEncrytion skips that case. Content-Length is set only when streaming
    * to the response, using the merged size when there is one.
    */
   private void createDoc(OutputStream os, ByteArrayOutputStream result) throws IOException
   {
      try{
          int size  = result.size();
          byte[] mergedPDF = null;

          if (childPDFFormTag){
              mergedPDF =  getPdfCFDocumentProcessor().mergePDF(result.toByteArray(), encryption, ownerpassword, userpassword, pdfPermissions);
              size = mergedPDF.length;
          }

          if (filename == null){
              response.setContentLength(size);
          }

          if (childPDFFormTag){
              os.write(mergedPDF);
          }else{
              result.writeTo(os);
          }

      }finally {
          // Closes the buffer passed in through the field, whatever the outcome of the write.
          close(byteOut);
      }
  }

   /**
    * Failures while closing are logged as warnings and never thrown, so they cannot hide an
    * earlier exception.
    */
   private void close(OutputStream os)
   {
    try
    {
            if(os != null) {
                os.close();
            }
        }
        catch (Throwable e){
                warning(e.getMessage());
        }
   }

   private void setupDocument() throws Exception{
        // All sizes are stored in inches; centimeter values are divided by 2.54, so a 21 cm width
        // becomes about 8.27 in.
        boolean bInch = unit.equalsIgnoreCase(("in"));

        if(pagetype.equalsIgnoreCase("CUSTOM")){
             // A custom page needs both dimensions nonzero and each at least 2 inches after
             // conversion: 5 cm becomes about 1.97 in and is rejected, and the message shows the
             // value as the user gave it.
             if( pageheight == 0 || pagewidth == 0 ){
                  throw new DocumentMissingPageSizeException();
             }

             double height = (bInch)? this.pageheight : this.pageheight/2.54;
             double width = (bInch)? this.pagewidth : this.pagewidth/2.54;

             if(height < 2 ){
                 throw new DocumentInvalidPageSizeException( "" + pageheight );
             }

             if(width < 2 ){
                 throw new DocumentInvalidPageSizeException( "" + pagewidth );
             }

            //  set propties as per unit.
             pagelayout.setPageheight(height);
             pagelayout.setPagewidth(width);
        }

        // Only margins that were given are converted and set; for example, 2.54 cm becomes 1 in.
        if(margintop != -1){
           margin.setTop((bInch)? margintop : margintop/2.54);
        }

        if(marginbottom != -1){
           margin.setBottom((bInch)? marginbottom : marginbottom /2.54);
        }

        if(marginleft != -1){
           margin.setLeft((bInch)? marginleft : marginleft/2.54);
        }

        if(marginright != -1){
           margin.setRight((bInch)? marginright : marginright/2.54);
        }

        // The margin is attached to the layout before the properties object is built from it.
        pagelayout.setMargin(margin);

        try{
             // A new buffer on every setup, shared by the properties object as its output target.
             byteOut = new ByteArrayOutputStream();
             if(format == DocumentService.PDF_FORMAT){
                  docProperties = new PdfDocumentProperties(pagelayout, byteOut);
                  Properties awtFontMapper = ServiceFactory.getDocumentService().getAwtFontMapper();
                  Properties backupFontMapper = ServiceFactory.getDocumentService().getAwtFontMapperBak();

                  DocumentFontMapper fontMapper = null;

                  // embedding mode: 2 selective, 0 embed, 1 no embedding
                  if (fontembed.equalsIgnoreCase("selective")){
                      fontMapper = new DocumentFontMapper(2, awtFontMapper, backupFontMapper);
                  }else{
                      // Cannot fail here, because setFontembed accepts only values this conversion
                      // parses; the default "yes" selects full embedding.
                      boolean embed = Cast._boolean(fontembed);
                      if(embed){
                          fontMapper  = new DocumentFontMapper(0, awtFontMapper, backupFontMapper);
                      }else{
                          fontMapper  = new DocumentFontMapper(1, awtFontMapper, backupFontMapper);
                      }
                  }
                  ((PdfDocumentProperties)docProperties).setFontMapper(fontMapper);
             }else if(format == DocumentService.FLASHPAPER_FORMAT){
                  docProperties = new FlashPaperDocumentProperties(pagelayout, byteOut);
             }

             LicenseService licenseService = ServiceFactory.getLicenseService();

             // On a developer license every document gets the service's watermark image, and a
             // missing image stops the tag.
             if( licenseService.isDeveloper()){
                 Image waterMarkImage = getWaterMarkImage();
                 if(waterMarkImage == null ){
                      throw new DocumentInvalidWaterMarkFileException();
                 }
                 docProperties.setWatermarkImage(waterMarkImage);
             }

        }catch(DocumentMargin.InvalidMarginException e){
             throw new DocumentInvalidMarginSizeException(e);
        }catch(DocumentPageLayout.MissingPageSizeException dme){
             throw new DocumentMissingPageSizeException();
        }
    }

    /**
     * Both release and doFinally call cleanup, so it can run twice; the second run finds
     * docSections already null.
     */
    public void release(){
        cleanup();
        super.release();
    }

    private void cleanup(){
        // Sections still queued, for example after a failure before printing, release their
        // resources here.
        if(docSections != null && docSections.size() != 0) {
            for(int i = 0; i < docSections.size(); i++) {
                DocumentSection section = (DocumentSection)docSections.get(i);
                section.releaseStormBase();
            }

            docSections = null;
        }
        sourceFile =  null;
        mimetype = null;
        proxyHost = null;
        proxyPort = 80;
        proxyUser = null;
        proxyPassword = null;
        authUser = null;
        authPassword = null;
        filename = null;
        overwrite = false;
        name = null;
        format = DocumentService.PDF_FORMAT;
        baseurl = null;
        charset = null;
        pagetype = "LETTER";
        pagewidth = -1;
        pageheight = -1;
        orientation = "portrait";
        margintop = -1;
        marginbottom = -1;
        marginleft = -1;
        marginright = -1;
        unit = "in";
        content = null;
        byteOut = null;
        document  = null;
        bHaveSectionTag = false;
        docSections = null;
        backgroundvisible = true;
        fontembed = "yes";
        encryption = "none";
        ownerpassword = null;
        userpassword = null;
        permissions = null;
        bSingleThreadInUse = false;
        src = null;
        srcUrl = null;
        srcfile = null;
        bookmark = false;
        printAllFrames = false;
        saveAsName = null;
        footer = null;
        header = null;
        childPDFFormTag = false;
        pdfCFDocumentProcessor  = null;
        pdfFormPageCount = 0;
        pageNoCallbackHandler = null;
    }

    public void doFinally(){
        cleanup();
    }

    public boolean hasChildPDFFormTag(){
        return childPDFFormTag ;
    }

    public void setChildPDFFormTag(boolean childPDFFormTag){
        this.childPDFFormTag = childPDFFormTag;
    }

    /**
     * Created on first call around whatever document holds at that moment, and reused until
     * cleanup clears it; before doStartTag that document is still null.
     */
    public PDFFormCFDocProcessor getPdfCFDocumentProcessor(){
         if (pdfCFDocumentProcessor == null){
              pdfCFDocumentProcessor = new PDFFormCFDocProcessor(document);
         }
         return pdfCFDocumentProcessor;
    }

    public int getPdfFormPageCount(){
         return pdfFormPageCount;
    }

    public void setPdfFormPageCount(int pdfFormPageCount){
         this.pdfFormPageCount = pdfFormPageCount;
    }

    /**
     * Applies only to PDF output without a form child and with a strength other than "none"; with
     * a form child, encryption is passed to mergePDF in createDoc instead.
     */
    private void setupEncrytion() throws Exception{
         if(!childPDFFormTag && format == DocumentService.PDF_FORMAT && !encryption.equalsIgnoreCase("none") ){
            PdfDocumentProperties pdfDocProperties  = (PdfDocumentProperties)docProperties;
            pdfDocProperties.setPdfPermission(pdfPermissions);
            pdfDocProperties.setUserPassword(userpassword);
            pdfDocProperties.setOwnerPassword(ownerpassword);
            try{
               pdfDocProperties.setEncryption(encryption);
            }catch(InvalidEncryptionPermission invalidEncryptionPermission){
                // A permission the chosen strength does not support is reported as
                // DocumentNotAllowedEncryptionPermission.
                throw new DocumentNotAllowedEncryptionPermission();
            }
         }
    }

    /**
     * Thrown by initURLConnectionSettings when the test socket to the proxy fails; keeps the host
     * and port it tried.
     */
    public static class ProxyConnectionException extends ApplicationException{
        public String host;
        public int port;
        public ProxyConnectionException(String host, int port,  Throwable e) {
             super(e);
             this.host   = host;
             this.port = port;
        }
    }

    /**
     * Raised by setPagetype when the page layout rejects the name; keeps the rejected value.
     */
    public static class DocumentInvalidPageTypeException extends ApplicationException{
        public String pagetype;

        public DocumentInvalidPageTypeException(String pagetype) {
             this.pagetype = pagetype;
        }

    }

    /**
     * Thrown by doAfterBody when there are no sections and no body text, src or srcfile.
     */
    public static class EmptyBodyException extends ApplicationException{}
}
