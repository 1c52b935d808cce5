/*
 * Implements the cfpdf tag handler. Attribute setters check and normalise each value as it is set.
 * doStartTag resolves the source into a page variable value, a full file path or, for MERGE, a
 * list of paths, then applies action-specific rules. doEndTag dispatches on the upper-cased action
 * to a PDFDocOperation method and either lets that operation write to destination or wraps the
 * result in a PDFDocWrapper stored under name; setting destination and name together is rejected.
 * Per-tag state lives in instance fields that release() restores to their declared defaults at the
 * end of doEndTag, and the nested exception classes carry the attribute names and values of each
 * validation failure.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.image.Image;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.File;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

import javax.servlet.jsp.JspException;

public class PDFTag extends GenericTag {

	/**
	 * Created fresh in each doStartTag and handed to every PDFDocWrapper built in doEndTag, so
	 * each stored wrapper keeps the operation object that produced its document.
	 */
	private PDFDocOperation pdfOperation;

	private String destination;

	private String action;

	private String name;

	/**
	 * Holds the raw attribute string until doStartTag. After validateSource and validateAttribute
	 * it can be a byte[], a PDFDocWrapper, a full file path, or a String[] of full paths for a
	 * multi-file MERGE.
	 */
	private Object source;

	private boolean overwrite = false;

	private boolean CFDocumentParent = false;

	private DocumentTag parentDocumentTag;

	private PDFDocument pdfdoc;

	private String pages;

	private String password;

	private Struct info;

	private File directory;

	/**
	 * Sort key for directory merges, stored upper-cased; setOrder lets only NAME or TIME through.
	 */
	private String order = "NAME";

	private boolean ascending;

	private String encrypt;

	private String permissions;

	private String version;

	private String saveOption;

	private String copyfrom;

	/**
	 * Two integers parsed by setPosition; stays null when no position attribute was given.
	 */
	private int position[];

	private int opacity = 3;

	private int rotation = 0;

	private Image image;

	private boolean foreground;

	private boolean keepBookmark;

	private boolean flatten;

    private String newOwnerPassword;

    private String newUserPassword;

    private boolean showOnPrint;

    /**
     * setImage reads this flag, so it only changes how an image string is handled when it is set
     * before image.
     */
    private boolean isBase64=false;

    private Struct inputFiles;

    private Struct outputFiles;

    private String ddxFile;

    private boolean stopOnError=false;

    private String format=null;

    private int scale=25;

    private boolean transparent=false;

    private boolean hires=true;

    private String imagePrefix=null;

    private String richText = null;

    /**
     * Both height and width start at -1. Their setters reject negatives, so -1 can only remain
     * from this default, and the value is passed unchanged to addWatermark.
     */
    private double height = -1;

    private double width  = -1;

    /**
     * One shared permission instance, returned by getPermission for every handler.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfpdf");

    protected Permission getPermission(){
		return tp;
	}

	public void setHeight(double height){

    	if(height<0)
    		throw new EmptyAttributeException(this,"height");

    	this.height=height;
    }

    public void setWidth(double width){

    	if(width<0)
    		throw new EmptyAttributeException(this,"width");

    	this.width=width;
    }

    public void setText(String richText){

    	// Trimming before the check rejects all-blank text as empty and stores the text without
    	// surrounding whitespace.
    	richText = richText.trim();
    	if("".equals(richText))
            throw new EmptyAttributeException(this,"text");
    	this.richText = richText;
    }

	public void setInputFiles(Struct inputFiles){
	    // An empty struct fails when the attribute is set rather than later in doEndTag; the same
	    // rule applies to outputfiles.
	    if(inputFiles.entrySet().isEmpty())
	        throw new PDFEmptyStructException(this,"inputfiles");
		this.inputFiles = inputFiles;
	}

	public void setOutputFiles(Struct outputFiles){
	    if(outputFiles.entrySet().isEmpty())
	        throw new PDFEmptyStructException(this,"outputfiles");
		this.outputFiles = outputFiles;
	}

	public void setDdxFile(String ddxFile){
		ddxFile = ddxFile.trim();
		if("".equals(ddxFile))
		    throw new EmptyAttributeException(this,"ddxfile");
		this.ddxFile = ddxFile;
	}


	public void setIsBase64(boolean base64){
		this.isBase64 = base64;
	}

	public void setShowOnPrint(boolean showOnPrint){
		this.showOnPrint = showOnPrint;
	}

	public File getDirectory(){
		return this.directory;
	}

	public Object getSource()
	{
		return source;
	}

	public boolean isKeepBookmark(){
		return this.keepBookmark;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getName()
	{
		return name;
	}

	public void setInfo(Struct info){
		this.info = info;
	}

	public void setKeepBookmark(boolean keepBookmark){
		this.keepBookmark = keepBookmark;
	}

	public void setStopOnError(boolean stopOnError){
		this.stopOnError = stopOnError;
	}

	public PDFDocument getPdfdoc()  {
		return pdfdoc;
	}

	public void setPdfdoc(PDFDocument pdfdoc)  {
		this.pdfdoc = pdfdoc;
	}

	public void setFlatten(boolean flatten) {
		this.flatten  = flatten;
	}

    public void setNewOwnerPassword(String newOwnerPassword){
        // Only an all-blank value is rejected. Unlike most setters, the password is stored
        // untrimmed, so surrounding spaces stay part of it.
        if ("".equals(newOwnerPassword.trim())) {
            throw new EmptyAttributeException(this, "newOwnerPassword");
        }
        this.newOwnerPassword = newOwnerPassword;
    }

    public void setNewUserPassword(String newUserPassword){
        if ("".equals(newUserPassword.trim())) {
            throw new EmptyAttributeException(this, "newUserPassword");
        }
        this.newUserPassword = newUserPassword;
    }

	public void setPages(String page) {
		page = page.trim();
		if ("".equals(page)) {
			throw new EmptyAttributeException(this, "pages");
		}
		this.pages = page;
	}

	public void setPassword(String password)  {
		// Trimmed but not checked for empty, so a blank attribute is stored as an empty string
		// rather than null.
		this.password = password.trim();
	}

	public void setDirectory(String directory)  {
		directory = directory.trim();
		if("".equals(directory)){
			throw new EmptyAttributeException(this,"directory");
		}

		directory = Utils.getFileFullPath(directory.trim(),pageContext,true);

		File tempFile = new File(directory);

		// The resolved path must exist and must not be a regular file; a missing path and a plain
		// file both raise PDFFileNotFoundException.
		if (!fileExists(directory) || tempFile.isFile()) {
			throw new PDFFileNotFoundException("directory",directory);
		}

		this.directory = tempFile;
	}

	public void setOrder(String order)  {
		order = order.trim();
		// Matching ignores case and the stored value is upper-cased, e.g. " time " becomes "TIME";
		// anything else, blank included, raises InvalidValueException listing NAME,TIME.
		if (!"".equals(order) && ("NAME".equalsIgnoreCase(order) || "TIME".equalsIgnoreCase(order))) {
			this.order = order.toUpperCase();
		}

		else
			throw new InvalidValueException(this, "order", order, "NAME,TIME");
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public void setEncrypt(String encrypt) {
		encrypt = encrypt.trim();
		// Only the check ignores case; the trimmed value is stored as the caller wrote it, e.g.
		// "aes_128" stays lower-case.
		if (!"".equals(encrypt)
				&& ("RC4_40".equalsIgnoreCase(encrypt)
						|| "RC4_128".equalsIgnoreCase(encrypt)
						|| "RC4_128M".equalsIgnoreCase(encrypt)
						|| "AES_128".equalsIgnoreCase(encrypt) || "NONE".equalsIgnoreCase(encrypt))) {
						this.encrypt = encrypt;
			} else {
				throw new InvalidValueException(this, "ENCRYPT", encrypt,
				"RC4_40,RC4_128,RC4_128M,AES_128,NONE");
			}
	}

	public void setPermissions(String permissions) {
		permissions = permissions.trim();
		if ("".equals(permissions)) {
			throw new DocumentInvalidEncryptionPermission(permissions);
		}
		this.permissions = permissions;
	}

	public void setVersion(double version) {
		// Only these four values pass. 1.5 is stored as the string "1.5" produced by
		// Double.toString, while 1.7 throws InvalidVersionException.
		if (version == 1.3 || version == 1.4 || version == 1.5 || version == 1.6) {
			this.version = new Double(version).toString();
		}
		else {
			throw new InvalidVersionException(this, "version", version);
		}
	}

	public void setSaveOption(String saveoptions)  {
		saveoptions = saveoptions.trim();
		// As with encrypt, the check ignores case but the trimmed value keeps the caller's case.
		if (!"".equals(saveoptions)
				&& ("FULL".equalsIgnoreCase(saveoptions)
						|| "LINEAR".equalsIgnoreCase(saveoptions) || "INCREMENTAL"
						.equalsIgnoreCase(saveoptions))) {
			this.saveOption = saveoptions;
		} else {
			throw new InvalidValueException(this, "saveoption", saveoptions,
			"FULL,LINEAR,INCREMENTAL");
		}
	}

	public void setAction(String action) {
		// Upper-cased before trimming, so " merge " becomes "MERGE"; every comparison against the
		// action elsewhere also ignores case.
		this.action = action.toUpperCase().trim();
	}

	public void setCopyfrom(String copyfrom) {
		copyfrom = copyfrom.trim();
		if("".equals(copyfrom)){
			throw new EmptyAttributeException(this,"copyfrom");
		}

		copyfrom = Utils.getFileFullPath(copyfrom.trim(),pageContext,true);

		File tempFile = new File(copyfrom);
		// Unlike directory, copyfrom must name an existing file; a missing path or a directory
		// raises PDFFileNotFoundException.
		if (!fileExists(copyfrom) || tempFile.isDirectory()) {
			throw new PDFFileNotFoundException("copyfrom",copyfrom);
		}

		this.copyfrom = copyfrom;
	}

	public void setPosition(String position)  {
		position = position.trim();
		// A value without a comma fails here, so a single number such as "10" is rejected as
		// empty.
		if ("".equals(position) || position.indexOf(",") == -1) {
			throw new EmptyAttributeException(this, "position");
		}

		// String.split drops trailing empty strings, so "10," yields one element and position
		// becomes {10, 0}, while "1,2,3" yields three elements and is rejected below.
		String[] temp = position.split(",");
		int[] tempInt = new int[2];

		if (temp.length > 2){
			throw new EmptyAttributeException(this, "position");
		}

		try {
			for (int i = 0; i < temp.length; i++) {
				tempInt[i] = Integer.parseInt(temp[i].trim());
			}

		}
		catch (NumberFormatException nfe) {
			throw new EmptyAttributeException(this, "position");
		}
		this.position = tempInt;
	}

	public void setOpacity(int opacity) {
		// Accepts 0 through 10 inclusive; 11 or -1 raise PDFInvalidOpacityException carrying the
		// value as text.
		if (opacity < 0 || 10 < opacity)
			throw new PDFInvalidOpacityException(this, ""+opacity);
		this.opacity = opacity;
	}

	public void setRotation(int rotation){
		this.rotation = rotation;
	}

	public void setImage(Object image){

		// Only an Image, a non-blank String or an array gets past this guard; any other type fails
		// before any conversion.
		if(!(image instanceof Image) && ((!(image instanceof String)) || "".equals(((String)image).trim())) && !image.getClass().isArray() && !(image instanceof byte[])){
			 throw new EmptyAttributeException(this, "IMAGE");
		 }

		if(image instanceof Image)
			this.image = new Image((Image)image);
		else{

			try{
				// Every array is cast to byte[], so an array of another element type throws
				// ClassCastException, which is reported below as an empty IMAGE attribute.
				if(image.getClass().isArray() || image instanceof byte[])
					this.image = new Image((byte[])image);
				else if(image instanceof String) {

					// A string is decoded as base64 only if setIsBase64(true) ran first; otherwise
					// it goes to the Image(String, PageContext) constructor.
					if(isBase64) {
						Image tempImg =new Image();
						tempImg.readBase64((String)image);
						this.image=tempImg;
					}

					else
						this.image = new Image((String)image,this.pageContext);
				}
				else
					 throw new EmptyAttributeException(this, "IMAGE");

			}catch(ClassCastException cex){
				 throw new EmptyAttributeException(this, "IMAGE");
			}
		}
	}

	public void setForeground(boolean foreground){
		this.foreground = foreground;
	}

	public void setDestination(String destination)  {
		destination = destination.trim();
		if("".equals(destination)){
		   throw new EmptyAttributeException(this,"destination");
		}

		// Only resolved here. Whether the file exists, and whether overwrite allows replacing it,
		// is checked in doStartTag.
		destination = Utils.getFileFullPath(destination,pageContext,true);
		this.destination =destination;
	}

	public void setFormat(String format){
		format=format.trim();
		// Aliases collapse to one value: "JPEG" and "jpg" both become "jpg", "TIFF" and "tif" both
		// become "tif", and any other format throws.
		if(format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg"))
			format="jpg";
		else if(format.equalsIgnoreCase("png"))
			format="png";
		else if(format.equalsIgnoreCase("tiff") || format.equalsIgnoreCase("tif"))
			format="tif";
		else{
			throw new PDFInvalidFormatException(this, format);
		}

		this.format= format;
	}

	public void setResolution(String resolution){
		resolution=resolution.trim();
		// Maps high to hires=true and low to hires=false, ignoring case; any other text raises
		// InvalidResolutionException.
		if(resolution.equalsIgnoreCase("high"))
			this.hires=true;
		else if(resolution.equalsIgnoreCase("low"))
			this.hires=false;
		else
			 throw new InvalidResolutionException(this, resolution);

	}

	public void setImageprefix(String imagePrefix){
		imagePrefix = imagePrefix.trim();
		if("".equals(imagePrefix)){
		   throw new EmptyAttributeException(this,"imageprefix");
		}
		this.imagePrefix = imagePrefix;
	}

	public void setScale(int scale){
		// Accepts 1 through 100 inclusive, so 0 and 101 both raise PDFInvalidScaleException.
		if(scale>=1 && scale<=100)
			this.scale=scale;
		else
			throw new PDFInvalidScaleException(this, ""+scale);
	}

	public void setTransparent(boolean transparent){
		this.transparent = transparent;
	}

	public void setName(String name)
	{
		name = name.trim();
		if("".equals(name)){
			throw new EmptyAttributeException(this,"name");
		}
		this.name =name;
	}

	public void setSource(String source)
	{
		// Rejects null, blank and the literal "true" in any case. The value is kept untrimmed
		// until validateSource resolves it.
		if(source == null || "".equals(source.trim()) || "true".equalsIgnoreCase(source)) {
			throw new EmptyAttributeException(this, "source");
		}

		this.source =source;
	}

	// Resolves the source either to a page variable (byte[] or PDF document) or to a full file path.
	private Object validateSource(String source, String password) {
		// findAttribute searches the page, request, session and application scopes in turn, so a
		// variable with the source's name is used in preference to a file path.
		Object value = this.pageContext.findAttribute(source);
		if (value != null) {
			if ((value instanceof byte[])) {
				// A byte[] source with neither name nor destination takes the source variable as
				// name, so doEndTag stores its result back into that variable.
				if ((this.name == null) && (this.destination == null)) {
					this.name = source;
				}
				return value;
			}
			if (!(value instanceof PDFDocWrapper)) {
				throw new EmptyAttributeException(this, "source");
			}
			// When name equals the source variable, the stored wrapper is returned directly rather
			// than copied.
			if ((this.name != null) && (this.name.equalsIgnoreCase(source)))
				return value;
			// With neither name nor destination the stored wrapper is also used directly; only
			// MERGE and PROTECT additionally adopt the source variable as name.
			if ((this.name == null) && (this.destination == null)) {
				if (("MERGE".equalsIgnoreCase(this.action)) || ("PROTECT".equalsIgnoreCase(this.action))) {
					this.name = source;
				}
				return value;
			}
			// In every remaining case the operation receives a copy from PDFDocWrapper.deepCopy,
			// made with the given password, instead of the stored wrapper.
			return PDFDocWrapper.deepCopy((PDFDocWrapper) value, password);
		}
		// A comma marks a MERGE file list, whose entries validateAttribute resolves one by one; a
		// single path is resolved to a full path here.
		if (source.indexOf(",") == -1) {
			source = Utils.getFileFullPath(source.trim(), this.pageContext, true);
		}
		return source;
	}

	public void setOverwrite(boolean overwrite){
		this.overwrite = overwrite;
	}

	public boolean isCFDocumentParent()
	{
		return this.CFDocumentParent;
	}

	public DocumentTag getParentDocumentTag()
	{
		return this.parentDocumentTag;
	}

	String getAction()
	{
		return this.action;
	}


	static boolean fileExists(final String filename)
    {
        // Without a security manager the existence check runs directly. With one, doPrivileged
        // runs it under this class's own permissions rather than those of its callers.
        if (System.getSecurityManager() == null)
            return (new File(filename)).exists();
        Boolean bExists = (Boolean)AccessController.doPrivileged(new PrivilegedAction(){
            public Object run()
            {
                return (new File(filename)).exists();
            }
        });
        return bExists.booleanValue();
    }

	public void release()
	{
		// Each field returns to the value given in its declaration (order NAME, opacity 3, scale
		// 25, hires true, height and width -1), so a reused handler carries nothing over;
		// super.release() runs last.
		this.destination = null;
		this.action = null;
		this.name = null;
		this.source = null;
		this.pdfOperation = null;
		this.overwrite = false;
		this.CFDocumentParent = false;
		this.parentDocumentTag = null;
		this.pages = null;
		this.password = null;
		this.directory = null;
		this.order = "NAME";
		this.ascending = false;
		this.encrypt = null;
		this.permissions = null;
		this.version = null;
		this.saveOption = null;
		this.copyfrom=null;
		this.position=null;
		this.opacity = 3;
		this.rotation = 0;
		this.image = null;
		this.foreground = false;
		this.keepBookmark=false;
        this.newOwnerPassword = null;
        this.newUserPassword = null;
        this.info=null;
        this.isBase64=false;
        this.format=null;
        this.scale= 25;
        this.transparent=false;
        this.hires=true;
        this.imagePrefix=null;
        this.stopOnError=false;
        this.richText = null;
        this.height = -1;
        this.width  = -1;
        this.pdfdoc = null;
		super.release();
	}

	public int doStartTag()
	throws JspException
	{
		this.onTagStart();

        // This check runs before destination may default to the source path below, so writing back
        // onto the source file is not refused. THUMBNAIL is exempt because its destination is a
        // directory handled in validateAttribute.
        if ((this.destination != null) && (!(this.overwrite)) && (!("THUMBNAIL".equalsIgnoreCase(this.action))) &&
            (fileExists(this.destination))) {
            throw new DocumentFileExistsException(this.destination);
        }

        // A result goes either to a file or to a variable; setting both attributes raises
        // PDFDestNameException.
        if((this.destination!=null) && (this.name!=null ))
            throw new PDFDestNameException(this);

		pdfOperation = new PDFDocOperation();

		// Resolution must come before validateAttribute, which checks file existence on full paths
		// and splits MERGE lists.
		if (this.source != null)
	          this.source = validateSource((String)this.source, this.password);
	    validateAttribute();

		// A file source with neither destination nor name is written back over itself, e.g. source
		// /docs/a.pdf gets destination /docs/a.pdf.
		if(!(this.source instanceof PDFDocWrapper) && !(this.source instanceof byte[]))
			if(this.destination==null && this.name==null)
				this.destination=(String)this.source;

		// A page-variable source supplies the password stored in its wrapper when the tag gave
		// none.
		if(this.source instanceof PDFDocWrapper && this.password==null) {
            this.password = ((PDFDocWrapper)this.source).getPassword();
        }

		// Only MERGE returns 1, EVAL_BODY_INCLUDE in the JSP Tag contract, so its body is
		// processed; every other action returns 0, SKIP_BODY.
		if("MERGE".equalsIgnoreCase(this.action)) {
            FeatureRouter.getInstance().allowFeature(
                    EFRConstants.pdf_document_manipulation.intValue(), tagNameFromClass(),
                    null);
            return 1;
        }

        return 0;

	}

	private void validateAttribute(){

		// MERGE is excluded because its source may be a comma list, whose entries are checked one
		// by one further down.
		if((!("MERGE".equalsIgnoreCase(action))) && (source instanceof String)){

			File tempFile = new File((String)source);

			if ((!fileExists((String)source)) || tempFile.isDirectory()) {
					throw new PDFFileNotFoundException("source",(String)source);
			}
		}

		if("PROTECT".equalsIgnoreCase(action)){
			// PROTECT needs at least one new password, and the owner and user passwords must
			// differ, unless encrypt is NONE. For example, owner "a" with no user password passes,
			// while owner "a" with user "a" fails.
			if((newOwnerPassword== null && newUserPassword==null) || (newOwnerPassword!= null && newOwnerPassword.equals(newUserPassword)) ){
				if(!("NONE".equalsIgnoreCase(encrypt)))
				    throw new PDFActionValidateException(this,"newownerpassword and newuserpassword", "PROTECT");
			}

		}

		else if("MERGE".equalsIgnoreCase(action)){

 			if(source != null && (source instanceof String)){

 				String[] sourceFiles = ((String)source).split(",");

 				for(int i = 0;i < sourceFiles.length;i++){
 					// Blank entries, such as the middle one in "a.pdf,,b.pdf", raise
 					// InvalidActionAttributeException for MERGE.
 					if(sourceFiles[i] == null || "".equals(sourceFiles[i].trim())){
						throw new InvalidActionAttributeException(this,"source","MERGE");
					}

					sourceFiles[i] = Utils.getFileFullPath(sourceFiles[i].trim(),pageContext,true);

					File tempFile = new File(sourceFiles[i]);

					if ((!fileExists(sourceFiles[i])) || tempFile.isDirectory()) {
							throw new PDFFileNotFoundException("source",sourceFiles[i]);
					}
 				}

 				// Several files replace source with the String[] of full paths and may not be
 				// combined with pages. A single path without a comma must come with pages,
 				// otherwise NoPageException.
 				if(sourceFiles.length>1){
					if(this.pages!=null)
					    throw new InvalidSourceAttributeException(this,"pages","MERGE");
 					source = sourceFiles;
 				}
 				else if((((String)source).indexOf(",") == -1) && (this.pages==null))
 					throw new NoPageException(this,"MERGE");

 			}
		}

		else if("THUMBNAIL".equalsIgnoreCase(action)){
			if(destination==null){
				// With no destination, thumbnails go to a thumbnails folder under the path
				// resolved for an empty string.
				destination= Utils.getFileFullPath("",pageContext,true)+"thumbnails"+File.separator;
			}
			File destFile = new File(destination);
			// An existing destination is accepted only with overwrite and only if it is a
			// directory. A missing one is created together with its parents, and a failed mkdirs
			// raises PDFDirCreateException.
			if(destFile.exists()){
				if(overwrite){
					if(!destFile.isDirectory())
						throw new PDFDirNotFoundException(this,"destination",destination);
				}
				else
					throw new PDFDirExistsException(this,"destination",destination);
			}
			else{
				if(!destFile.mkdirs())
					throw new PDFDirCreateException(this,"destination",destination);
			}

			if(format==null)
				format="jpg";

			if(imagePrefix==null){

				if(source instanceof String){

					File srcFile = new File((String)source);
					// The prefix is the file name before its last dot: "report.v2.pdf" gives
					// "report.v2", while "readme" and ".hidden" (dot at index 0) keep the whole
					// name. Sources that are not paths use "thumbnail".
					int dotIndex=srcFile.getName().lastIndexOf('.');
					imagePrefix=(dotIndex>0) ? srcFile.getName().substring(0,dotIndex) : srcFile.getName();
				}
				else
					imagePrefix="thumbnail";
			}

		}

	}

	public int doEndTag()
		throws JspException
	{
			// A missing action is treated as PROCESSDDX; its result is stored under name as
			// returned, without a wrapper.
			if(action==null || "PROCESSDDX".equalsIgnoreCase(action)){
                Object obj = pdfOperation.processDDX(this.ddxFile,(Struct)this.inputFiles,(Struct)this.outputFiles,pageContext);
				this.pageContext.setAttribute(this.name, obj);
			}

			else if("READ".equalsIgnoreCase(action)){
                 PDFDocument result = pdfOperation.read(this.password,this.source);
                 // The wrapper keeps the password, which doStartTag reads back when this variable
                 // is later used as a source without one.
                 this.pageContext.setAttribute(this.name,new PDFDocWrapper(result, this.password, this.pdfOperation));
			}

			else if( "DELETEPAGES".equalsIgnoreCase(action)){
                 PDFDocument result = pdfOperation.deletePage(this.destination,this.source,this.pages,this.password);
                 // The document is stored only when name is set; otherwise only the destination
                 // handling inside deletePage applies.
                 if(this.name!= null)
                	 this.pageContext.setAttribute(this.name,new PDFDocWrapper(result, this.password, this.pdfOperation));
			}

			else if("PROTECT".equalsIgnoreCase(action)){
                 PDFDocument result = pdfOperation.protect(this.destination,this.source,this.password,this.permissions,this.newOwnerPassword,this.newUserPassword,this.encrypt);
                 if(this.name!= null && result!=null){

                     // The stored wrapper carries the new owner password when one was set,
                     // otherwise the new user password, instead of the password given on the tag.
                     String newOpenPass=null;
                     if(this.newOwnerPassword!=null)
                         newOpenPass=this.newOwnerPassword;
                     else
                         newOpenPass=this.newUserPassword;

                     this.pageContext.setAttribute(this.name,new PDFDocWrapper(result, newOpenPass, this.pdfOperation));
                 }
			}

			else if("MERGE".equalsIgnoreCase(action)){
	             PDFDocument result;
				 // The non-directory form needs a page document or a source. The directory form
				 // also passes order, ascending and stopOnError.
				 if(this.directory == null){
					 if(this.pdfdoc==null && this.source==null)
					  throw new PDFMergeSourceDiretoryException(this);

					 result = pdfOperation.merge(this.destination,this.pdfdoc,this.source,this.password,this.pages,this.keepBookmark);
				  }
				  else{
					  	result = pdfOperation.merge(this.destination,this.pdfdoc,this.directory,this.order,this.ascending,this.password,this.keepBookmark,this.stopOnError,this.pages);
				  }

				  if(this.name!= null){
					  this.pageContext.setAttribute(this.name,new PDFDocWrapper(result,this.password, this.pdfOperation));
				  }

			}

			else if("WRITE".equalsIgnoreCase(action)){
				 pdfOperation.write(this.destination,this.source,this.password,this.saveOption,this.version,this.flatten);
			}

			else if("GETINFO".equalsIgnoreCase(action)){
				this.pageContext.setAttribute(this.name, pdfOperation.getInfo(this.source,this.password,false));
			}

			else if("SETINFO".equalsIgnoreCase(action)){
                PDFDocument result = pdfOperation.setInfo(this.destination,this.source,this.password,this.info);
                if(this.name!= null && result!=null){
                   this.pageContext.setAttribute(this.name,new PDFDocWrapper(result,this.password, pdfOperation));
                }
           }

			else if("ADDWATERMARK".equalsIgnoreCase(action)){
                PDFDocument result;
				// copyfrom takes precedence: when it is set, image, text, height and width are not
				// passed.
				if(this.copyfrom != null){
					result = pdfOperation.addWatermark(this.destination,this.source,this.password,this.pages,this.copyfrom,this.foreground,this.opacity,this.position,this.rotation,this.showOnPrint);
				}
				else{
					result = pdfOperation.addWatermark(this.destination,this.source,this.password,this.pages,this.image,this.foreground,this.opacity,this.position,this.rotation,this.showOnPrint,this.richText,this.height,this.width);
				}

				if(this.name!= null){
					this.pageContext.setAttribute(this.name,new PDFDocWrapper(result,this.password, pdfOperation));
				}

			}

			else if("REMOVEWATERMARK".equalsIgnoreCase(action)){
                PDFDocument result = pdfOperation.removeWatermark(this.destination,this.source,this.password,this.pages,this.stopOnError);

				if(this.name!= null){
					this.pageContext.setAttribute(this.name,new PDFDocWrapper(result,this.password, pdfOperation));
				}

			}

			else if("THUMBNAIL".equalsIgnoreCase(action)){

				// Writes images into the destination directory prepared by validateAttribute,
				// named with imagePrefix and format; nothing is stored in the page context.
				this.pdfOperation.thumbnail(this.source,this.password,this.destination,this.imagePrefix,this.format,this.pages,this.scale,this.transparent,this.hires,this.pageContext);

			}

			// Fields are reset before onTagEnd. 6 is EVAL_PAGE in the JSP Tag contract, so
			// evaluation of the rest of the page continues.
			this.release();
			this.onTagEnd();
			return 6;
	}

	/**
	 * Raised for blank or unparsable attributes; tagname is set to CFPDF and attrName to the
	 * offending attribute.
	 */
	public static class EmptyAttributeException extends PDFDocException
 	{
		public String attrName;
		public String tagname;
		private final PDFTag tag;

		public EmptyAttributeException(PDFTag tag,String attrName){
			super();
			this.tag = tag;
			this.attrName=null;
			this.tagname = "CFPDF";
			this.attrName=attrName;
		}
	}

	/**
	 * Carries the rejected attribute, its value and the comma-separated list of values that are
	 * accepted.
	 */
	public static class InvalidValueException extends PDFDocException
 	{
		public String attrName;
		public String attrValue;
		public String valueList;
		private final PDFTag tag;

		public InvalidValueException(PDFTag tag,String name,String value,String list){
			super();
			this.tag= tag;
			this.attrName=null;
			this.attrValue=null;
			this.valueList=null;

			this.attrName=name;
			this.attrValue=value;
			this.valueList=list;
		}
	}

	/**
	 * Keeps the rejected version as the double it was set with.
	 */
	public static class InvalidVersionException extends PDFDocException
 	{
		public String attrName;
		public double attrValue;
		private final PDFTag tag;

		public InvalidVersionException(PDFTag tag,String name,double value){
			super();
			this.tag = tag;
			attrName=null;
			this.attrName=name;
			this.attrValue=value;
		}
	}

	/**
	 * Raised when an attribute value cannot be used with the given action, as for a blank entry in
	 * a MERGE source list.
	 */
	public static class InvalidActionAttributeException extends PDFDocException
 	{
		public String attrName;
		public String actionName;
		private final PDFTag tag;

		public InvalidActionAttributeException(PDFTag tag,String attrName, String actionName){
			super();
			this.tag = tag;
			this.attrName=null;
			this.actionName=null;
			this.attrName=attrName;
			this.actionName=actionName;

		}
	}

	/**
	 * Holds only the action name; its constructor is package-private, unlike those of its
	 * siblings.
	 */
	public static class PDFAttributeCombDelException extends PDFDocException {
		private final PDFTag tag;
		public String Action;
		PDFAttributeCombDelException(PDFTag tag, String action) {
			this.tag = tag;
			this.Action = action;
		}
	}

	/**
	 * Raised when pages is combined with a MERGE source that lists more than one file.
	 */
	public static class InvalidSourceAttributeException extends PDFDocException
 	{
		public String attrName;
		public String actionName;
		private final PDFTag tag;

		public InvalidSourceAttributeException(PDFTag tag,String attrName, String actionName){
			super();
			this.tag = tag;
			this.attrName=null;
			this.actionName=null;
			this.attrName=attrName;
			this.actionName=actionName;

		}
	}

	/**
	 * Raised for a single-file MERGE source given without pages.
	 */
	public static class NoPageException extends PDFDocException
 	{
		public String actionName;
		private final PDFTag tag;

		public NoPageException(PDFTag tag,String actionName){
			super();
			this.tag= tag;
			this.actionName=null;
			this.actionName=actionName;

		}
	}

	/**
	 * Raised when the PROTECT password rule in validateAttribute is not met.
	 */
	public static class PDFActionValidateException extends PDFDocException
	{
		public String attrName;
		public String actionName;
		private final PDFTag tag;

		public PDFActionValidateException(PDFTag tag,String attrName, String actionName){
			super();
			this.tag = tag;
			this.attrName=null;
			this.actionName=null;
			this.attrName=attrName;
			this.actionName=actionName;
		}
	}

	/**
	 * srcPdfFile falls back to an empty string when no file is passed.
	 */
	public static class PDFSourceNameException extends PDFDocException
	{
		public String attrsrc;
		public String srcPdfFile;
		private final PDFTag tag;

		public PDFSourceNameException(PDFTag tag,File srcPdfFile){
			super();
			this.tag =tag;
			this.attrsrc="source";
			this.srcPdfFile="";
			if(srcPdfFile!=null)
				this.srcPdfFile=srcPdfFile.getPath();
		}
	}

	 /**
	  * Raised when both destination and name are set.
	  */
	 public static class PDFDestNameException extends PDFDocException
	 {
		private final PDFTag tag;

		public PDFDestNameException(PDFTag tag){
			this.tag = tag;
		}
	 }

	/**
	 * Keeps the out-of-range opacity as text.
	 */
	public static class PDFInvalidOpacityException extends PDFDocException
	{
		public String attrVal;
		private final PDFTag tag;

		public PDFInvalidOpacityException(PDFTag tag,String op){
			super();
			this.tag = tag;
			this.attrVal=null;
			this.attrVal=op;
		}
	}

	/**
	 * Keeps the out-of-range scale as text.
	 */
	public static class PDFInvalidScaleException extends PDFDocException
	{
		public String attrVal;
		private final PDFTag tag;

		public PDFInvalidScaleException(PDFTag tag,String op){
			super();
			this.tag=tag;
			this.attrVal=null;
			this.attrVal=op;
		}
	}

	/**
	 * Keeps the unrecognised format text as given, after trimming.
	 */
	public static class PDFInvalidFormatException extends PDFDocException
	{
		public String attrVal;
		private final PDFTag tag;

		public PDFInvalidFormatException(PDFTag tag,String op){
			super();
			this.tag=tag;
			this.attrVal=null;
			this.attrVal=op;
		}
	}

	/**
	 * Keeps the resolution text that was neither high nor low.
	 */
	public static class InvalidResolutionException extends PDFDocException
	{
		public String attrVal;
		private final PDFTag tag;

		public InvalidResolutionException(PDFTag tag,String op){
			super();
			this.tag = tag;
			this.attrVal=null;
			this.attrVal=op;
		}
	}

	/**
	 * Raised when MERGE has no directory, no pdfdoc and no source.
	 */
	public static class PDFMergeSourceDiretoryException extends PDFDocException
	{
		private final PDFTag tag;

		public PDFMergeSourceDiretoryException(PDFTag tag){
			super();
			this.tag=tag;
		}
	}

	/**
	 * attrdest names the struct attribute that was empty, inputfiles or outputfiles.
	 */
	public static class PDFEmptyStructException extends PDFDocException
	{
		public String attrdest;
		private final PDFTag tag;

		public PDFEmptyStructException(PDFTag tag,String str){
			super();
			this.tag=tag;
			attrdest=null;
			attrdest=str;
		}
	}

	/**
	 * Raised when an existing THUMBNAIL destination with overwrite set is not a directory.
	 */
	public static class PDFDirNotFoundException extends PDFDocException
	{
		public String attrName;
		public String attrValue;
		public String tagName;
		private final PDFTag tag;

		public PDFDirNotFoundException(PDFTag tag,String attr,String value){
			super();
			this.tag=tag;
			this.tagName = "CFPDF";
			this.attrName=attr;
			this.attrValue=value;
		}
	}

	/**
	 * Raised when the THUMBNAIL destination exists and overwrite is false.
	 */
	public static class PDFDirExistsException extends PDFDocException
	{
		public String attrName;
		public String attrValue;
		public String tagName;
		private final PDFTag tag;

		public PDFDirExistsException(PDFTag tag,String attr,String value){
			super();
			this.tag= tag;
			this.tagName = "CFPDF";
			this.attrName=attr;
			this.attrValue=value;
		}
	}

	/**
	 * Raised when mkdirs cannot create the THUMBNAIL destination.
	 */
	public static class PDFDirCreateException extends PDFDocException
	{
		public String attrName;
		public String attrValue;
		public String tagName;
		private final PDFTag tag;

		public PDFDirCreateException(PDFTag tag,String attr,String value){
			super();
			this.tag = tag;
			this.tagName = "CFPDF";
			this.attrName=attr;
			this.attrValue=value;
		}
	}
}
