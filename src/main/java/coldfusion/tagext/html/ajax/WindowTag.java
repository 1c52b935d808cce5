/*
 * Renders a popup window as a JSP body tag. doStartTag checks that the tag is not nested in a form
 * or layout, validates the size and refresh attributes, registers the window scripts and styles,
 * and writes an outer div, a header div and an open body div. The tag body is written straight
 * into that body div. doEndTag then closes both divs and emits an init script that calls
 * ColdFusion.Window.create with an options object built from the attributes, run on page load.
 * Both phases share the per-page HtmlAssembler and instance fields, so doStartTag must run before
 * doEndTag, and release afterwards restores every field to its default.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.form.FormTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * @see coldfusion.tagext.GenericTag
 */

public class WindowTag extends GenericTag implements BodyTag, AjaxContainer, AjaxImport  {

	/**
	 * Tag name used both to request this tag's imports and as the tag reported in invalid-parent
	 * errors.
	 */
	public static final String IMPORT_TAGNAME = "CFWINDOW";
	
	/******************************* variables *******************************/
	
	/** 
     *  name attribute.
     */
    private String name;
    
    /** 
     *  height attribute.
     */  
	private int height = 300;
	
    /** 
     *  width attribute.
     */
	private int width = 500;
    
    /** 
     *  initshow attribute.
     */
	private boolean initshow = false;
	
    /** 
     *  minheight attribute.
     */
	private int minheight = 0;
	
    /** 
     *  minwidth attribute.
     */
	private int minwidth = 0;
	
    /** 
     *  source attribute.
     */
	private String source;
	
	/**
	 * Error handler handed to the BindProcessor; it is used only when source is set.
	 */
	private String onBindError;
    
    /** 
     *  bodystyle attribute.
     */	
	private String bodystyle;

    /** 
     *  headerstyle attribute.
     */
	private String headerstyle;
    
    /** 
     *  title attribute.
     */
	private String title;
	
    /** 
     *  modal attribute.
     */
	private boolean modal = false;
    
    /** 
     *  closable attribute.
     */
	private boolean closable = true;
    
    /** 
     *  draggable attribute.
     */
	private boolean draggable = true;
	
    /** 
     *  resizable attribute.
     */
	private boolean resizable = true;
	
	/** 
     *  center attribute.
     */
	private boolean center = false;

	/** 
     *  x attribute.
     */
	private int x = -1;
	
	/** 
     *  y attribute.
     */
	private int y = -1;
	
    /** 
     *  refreshOnShow attribute
     */
	private boolean refreshOnShow = false;
	
    /** 
     *  windowId
     */
	private String windowId;
	
	/**
	 * Set only by setMinwidth, so validation can tell an explicit minwidth, even 0, from the
	 * default.
	 */
	private boolean minwidthpresent = false;
	
	/**
	 * Set only by setMinheight, for the same reason as minwidthpresent.
	 */
	private boolean minheightpresent = false;
		
	/**
	 * Id of the body div, built as name plus "_body"; null until doStartTag and again after
	 * release.
	 */
	private String bodyname;
	
	/**
	 * Set from outside through setChildLayoutPresent; doEndTag clears it when source is set, so a
	 * window with a URL source never gets a child layout.
	 */
	private boolean childLayoutPresent = false;
	
	private String childLayoutId;
	
	/**
	 * Per-page assembler fetched in doStartTag and used again in doEndTag; release nulls it, so
	 * doEndTag without a preceding doStartTag fails.
	 */
	HtmlAssembler htmlAssembler;
	
	public static final String CFYUIDLGCLASS  		= "yuiextdlg";
	public static final String CFYUIDLGHEADER  	= "x-dlg-hd";
	public static final String CFYUIDLGBODY  		= "x-dlg-bd";
    public static final String WINDOW             = "window";
	public static final String TITLE_SUFFIX       = "_title";
	public static final String BODY_SUFFIX        = "_body";

	/**
	 * Script call that the generated init function makes to build the window on the client.
	 */
	private static final String WINDOWCREATEFUNC   = "ColdFusion.Window.create(";
	/**
	 * Prefix of the generated window div id; the assembler's id is appended to it.
	 */
	private static final String WINDOWNAME_PREFIX  ="cf_window";
	/**
	 * Appended as is, with its own leading comma, when a child layout is present.
	 */
	private static final String CENTERLAYOUTDLG    = ", center:{ autoscroll:true }";
	/**
	 * Options key that requests a reload of the source each time the window is shown.
	 */
	private static final String REFRESHONSHOW 	   = "_cf_refreshOnShow";
	
	/******************************* mutators, setters *******************************/
	
	/**
	 *  Sets the name attribute.
	 *  
	 *  @param _name.
	 */
	public void setName(final String _name) {
		name = _name;
	}
	
	/**
	 *  Sets the height attribute.
	 *  
	 *  @param _height.
	 */
	public void setHeight(final int _height) {
		height = _height;
	}
	
	/**
	 *  Sets the initshow attribute.
	 *  
	 *  @param _initshow.
	 */
	public void setInitshow(final boolean _initshow) {
		initshow = _initshow;
	}
	
	/**
	 *  Sets the minheight attribute.
	 *  
	 *  @param _minheight.
	 */
	public void setMinheight(final int _minheight) {
		minheight = _minheight;
		// Records that minheight was supplied, which turns on the checks in validateAttributes.
		minheightpresent = true;
	}
	
	/**
	 *  Sets the minwidth attribute.
	 *  
	 *  @param _minwidth.
	 */
	public void setMinwidth(final int _minwidth) {
		minwidth = _minwidth;
		// Records that minwidth was supplied, which turns on the checks in validateAttributes.
		minwidthpresent = true;
	}
	
	/**
	 *  Sets the source attribute.
	 *  
	 *  @param _source.
	 */
	public void setSource(final String _source) {
		source = _source;
	}
	
	public void setOnBindError(String oBE) {
		onBindError = oBE;
	}
	
	/**
	 *  Sets the title attribute.
	 *  
	 *  @param _title.
	 */
	public void setTitle(final String _title) {
		title = _title;
	}
	
	/**
	 *  Sets the width attribute.
	 *  
	 *  @param _width.
	 */
	public void setWidth(final int _width) {
		width = _width;
	}
	
	/**
	 *  Sets the center attribute.
	 *  
	 *  @param _center.
	 */
	public void setCenter(final boolean _center) {
		center = _center;
	}
	
	/**
	 *  Sets the closable attribute.
	 *  
	 *  @param _closable.
	 */
	public void setClosable(final boolean _closable) {
		closable = _closable;
	}
	
	/**
	 *  Sets the draggable attribute.
	 *  
	 *  @param _draggable.
	 */
	public void setDraggable(final boolean _draggable) {
		draggable = _draggable;
	}
	
	/**
	 *  Sets the modal attribute.
	 *  
	 *  @param _modal.
	 */
	public void setModal(final boolean _modal) {
		modal = _modal;
	}
	
	/**
	 *  Sets the resizable attribute.
	 *  
	 *  @param _resizable.
	 */
	public void setResizable(final boolean _resizable) {
		resizable = _resizable;
	}
	
	/**
	 *  Sets the x attribute.
	 *  
	 *  @param _x.
	 */
	public void setX(final int _x) {
		x = _x;
	}
	
	/**
	 *  Sets the y attribute.
	 *  
	 *  @param _y.
	 */
	public void setY(final int _y) {
		y = _y;
	}
	
	public void setBodystyle(final String _bodystyle) {
		bodystyle = _bodystyle;
	}
	
	public void setHeaderstyle(final String _headerstyle) {
		headerstyle = _headerstyle;
	}
	
	public void setRefreshOnShow(final boolean _refreshOnShow) {
		refreshOnShow = _refreshOnShow;
	}

	public void setChildLayoutId(final String _layoutid) {
		childLayoutId = _layoutid;
	}

	public void setChildLayoutPresent(final boolean _childLayoutPresent) {
		childLayoutPresent = _childLayoutPresent;
	}
	
	/**
	 * Walks every ancestor up to the root, not just the direct parent, and throws on the first
	 * form, layout area or layout tag found, so a window at any depth inside one is rejected.
	 */
	private void checkIfChild(){
		Tag p = getParent();
		while( null != p ) {
			if (p instanceof FormTag) {
				throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME, "CFFORM");
			}
			if( p instanceof LayoutAreaTag ) {
				throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME, "CFLAYOUTAREA");
			}
			if( p instanceof LayoutTag ) {
				throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME, "CFLAYOUT");
			}
			p = p.getParent();
		}
	}
	
	/**
	 * Enforces the attribute rules. A non-resizable window may not set minwidth or minheight at
	 * all, even with valid values. A supplied minimum may not exceed the size, so height 300 with
	 * minheight 400 throws the height exception. refreshOnShow needs a source.
	 */
	private void validateAttributes() {
		if(!resizable && (minheightpresent || minwidthpresent)) {
			throw new WindowTagInvalidAttributesException(this);
		}else{
			if(minheightpresent) {
				if(minheight>height) {
					throw new WindowTagInvalidHeightException(this);
				}
			}
			if(minwidthpresent) {
				if(minwidth>width) {
					throw new WindowTagInvalidWidthException(this);
				}
			}
		}		
	
		if(refreshOnShow && (source==null)) {
			throw new WindowTagInvalidRefreshOnShowException(this);
		}
	}
	
	/**
	 * Marks the page as using ajax and registers the stylesheets and scripts on the given
	 * assembler in a fixed order.
	 */
	public void generateImports(String url, HtmlAssembler htmlAssem) {
		htmlAssem.setAjaxComponent(true);
		htmlAssem.importStylesheet("/resources/ext/css/ext-all.css");
		htmlAssem.importStylesheet("/resources/cf/cf.css");
		htmlAssem.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
		htmlAssem.importJS("/package/cfajax.js");
		htmlAssem.importJS("/yui/animation/animation-min.js");
		htmlAssem.importJS("/ext/adapter/yui/ext-yui-adapter.js");
		htmlAssem.importJS("/ext/ext-core.js");
		htmlAssem.importJS("/ext/package/resizable.js");
		htmlAssem.importJS("/ext/package/dragdrop/dragdrop.js");
		htmlAssem.importJS("/ext/package/util.js");
		htmlAssem.importJS("/ext/build/state/State-min.js");
		htmlAssem.importJS("/ext/package/widget-core.js");
		htmlAssem.importJS("/ext/package/dialog/dialogs.js");
		htmlAssem.importJS("/package/cfwindow.js");
	}
	
	/******************************* public methods *******************************/

	/**
	 * Called when the start tag is encountered. We should store any properties of the tag
	 * at this time.
	 *
	 *  @return    whether we should skip the body or not.
	 *  @exception  javax.servlet.jsp.JspException if an error occurs while processing this
	 */
	public int doStartTag() throws JspException {
		// Base-class start hook; it runs before anything is written.
		onTagStart();

		htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
		// The window div id is the prefix followed by the assembler's id. A window with no name
		// attribute takes this id as its name, which also prefixes the title and body div ids.
		windowId = new StringBuffer().append(WINDOWNAME_PREFIX).append(htmlAssembler.getId()).toString();
		
		if(this.name == null) {
			this.name = windowId;
		}			
		// Makes the body div the container for content nested in this tag; the finally block in
		// doEndTag resets it.
		htmlAssembler.setContainerId( new StringBuffer().append(this.name).append(BODY_SUFFIX).toString() );
		
		AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
		// The nesting and attribute checks run after imports are registered and the container is
		// set, but before any markup is added, so a failure leaves no open divs.
		checkIfChild();
		validateAttributes();
		
		String classname = null;
		classname = CFYUIDLGCLASS;
		// Opens the outer window div; the header and body divs are nested inside it.
		htmlAssembler.openDivTag(windowId, classname, null);
		htmlAssembler.newLine();
		classname = CFYUIDLGHEADER;
		htmlAssembler.openDivTag( new StringBuffer().append(this.name).append(TITLE_SUFFIX).toString(), classname, headerstyle);
		if( null != title ) {
			htmlAssembler.appendContent(title);
		} else {
			// A non-breaking space keeps the header div from being empty when there is no title.
			htmlAssembler.appendContent("&nbsp;");
		}
		htmlAssembler.closeDivTag();
		bodyname = new StringBuffer().append(this.name).append(BODY_SUFFIX).toString();
		htmlAssembler.newLine();
		classname = CFYUIDLGBODY;
		// The body div is left open here so that the tag body lands inside it; doEndTag closes it.
		htmlAssembler.openDivTag( bodyname, classname, null);
		htmlAssembler.newLine();
		JspWriter out = pageContext.getOut();
		try {
			// The opening markup is flushed now, before the body is evaluated, so the body's
			// output follows it in the page.
			htmlAssembler.writeHtml(out);
		}
        catch (IOException e) {
            throw new OutputException(e);
        }
		
		// The body is written straight to the page output without buffering; doAfterBody returns
		// SKIP_BODY, so it is evaluated only once.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Called after the body has been evaluated.
	 *
	 *  @return    whether the body should be evaluated again.
	 *  @exception  javax.servlet.jsp.JspException if an error occurs while processing this
	 */
	public int doAfterBody() throws JspException {
				
		return SKIP_BODY;
	}
	
	/**
     * Called when the body is completed.
     *
     */
	public int doEndTag() throws JspException
	{
		// The first call closes the body div and the second the outer window div, matching the
		// opening order.
		htmlAssembler.closeDivTag();
		htmlAssembler.closeDivTag();
		
		htmlAssembler.openScriptTag();
		String objName = WINDOW;
        htmlAssembler.appendContent("var ");
		// Starts a named init function; the returned name, when not null, is registered below as
		// an onload event so the window is created after the page loads.
		String functionName = htmlAssembler.openFunction(objName, "init", true, true, null);
		
		// A window with a source does not use a child layout.
		if( childLayoutPresent ) {
			// A URL source takes precedence over a child layout, so the layout options are left
			// out below.
			if( source != null ) {
				childLayoutPresent = false;
			}
		}
		
		if(source != null) {
			BindProcessor bp = new BindProcessor();
			bp.setErrorHandler(onBindError);
			// Binds the source URL to the body div id so that its content is loaded into the
			// window body, with onBindError as the error handler.
			bp.processBind(bodyname, null, null, source, false, htmlAssembler, BindProcessor.TYPE_URL, pageContext);
		}
		
		// Variable declaration and assignment.
		htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(objName);
		// The create call takes name, title and source, then the options object.
		htmlAssembler.appendContent("=");
		htmlAssembler.appendContent(WINDOWCREATEFUNC).appendContent(HtmlAssembler.singleQuote(name));
		htmlAssembler.appendContent(',').appendContent(HtmlAssembler.singleQuote(title));
		htmlAssembler.appendContent(',').appendContent(HtmlAssembler.singleQuote(source));
		htmlAssembler.appendContent(',');
		
		// The options object takes its keys from the attributes; with defaults it holds
		// modal:false, closable:true, draggable:true, resizable:true, fixedcenter:false,
		// width:500, height:300, shadow:true, callfromtag:true, minwidth:0, minheight:0 and
		// initshow:false, plus the divid.
		htmlAssembler.appendContent('{');
		htmlAssembler.appendContent(" ").appendContent("modal").appendContent(":").appendContent(new Boolean(modal).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("closable").appendContent(":").appendContent(new Boolean(closable).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("divid").appendContent(":").appendContent(HtmlAssembler.singleQuote(windowId));
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("draggable").appendContent(":").appendContent(new Boolean(draggable).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("resizable").appendContent(":").appendContent(new Boolean(resizable).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("fixedcenter").appendContent(":").appendContent(new Boolean(center).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("width").appendContent(":").appendContent(new Integer(width).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("height").appendContent(":").appendContent(new Integer(height).toString());
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("shadow").appendContent(":").appendContent("true");
		if(bodystyle!=null) {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("bodystyle").appendContent(":").appendContent(HtmlAssembler.singleQuote(bodystyle));
		}
		if(headerstyle!=null) {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("headerstyle").appendContent(":").appendContent(HtmlAssembler.singleQuote(headerstyle));
		}
		htmlAssembler.appendContent(',').appendContent(" ").appendContent("callfromtag").appendContent(":").appendContent(true);
		// Minimum sizes are sent only for resizable windows; validateAttributes already rejects
		// them for a fixed-size window.
		if( resizable == true ) {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("minwidth").appendContent(":").appendContent(new Integer(minwidth).toString());
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("minheight").appendContent(":").appendContent(new Integer(minheight).toString());
		}
		if(initshow) {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("initshow").appendContent(":").appendContent(true);
		} else {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("initshow").appendContent(":").appendContent(false);
		}
		// A position is sent only when the window is not centred and both coordinates are zero or
		// more; the default -1 means unset, so x=10 with y=-1 sends neither.
		if (center == false) {
			if( x>=0	&&	y>=0) {
				htmlAssembler.appendContent(',').appendContent(" ").appendContent("x").appendContent(":").appendContent(new Integer(x).toString());
				htmlAssembler.appendContent(',').appendContent(" ").appendContent("y").appendContent(":").appendContent(new Integer(y).toString());
			}
		}
		if (childLayoutPresent == true) {
			htmlAssembler.appendContent(CENTERLAYOUTDLG);
			htmlAssembler.appendContent(',').appendContent(" ").appendContent("childlayoutid").appendContent(":").appendContent(HtmlAssembler.singleQuote(childLayoutId));
		}
		if( refreshOnShow == true ) {
			htmlAssembler.appendContent(',').appendContent(" ").appendContent(REFRESHONSHOW).appendContent(':').appendContent(true);
		}
		htmlAssembler.appendContent('}');
		htmlAssembler.appendContent(");");
	
		// Closes the init function; registering it with setEventOnLoad defers window creation to
		// page load.
		htmlAssembler.closeFunction();
		if(functionName != null) {
			htmlAssembler.setEventOnLoad(functionName);
		}
		
		htmlAssembler.closeScriptTag();
		JspWriter out = pageContext.getOut();
		try {
			// Head content, such as the registered imports, is written before the remaining HTML.
			htmlAssembler.writeHead(out);
			htmlAssembler.writeHtml(out);
		}
        catch (IOException e) {
            throw new OutputException(e);
		}
		finally
		{
			// The finally block runs even on an IOException, so the container id is always reset
			// and the fields cleared; onTagEnd below runs after release has already cleared them.
			htmlAssembler.resetContainerId();
			release();
		}	
		
		onTagEnd();
        return EVAL_PAGE;
    }
	
	/**
	 * Restores each attribute to the default it was declared with and clears the derived state, so
	 * a reused instance does not carry values from one window to the next.
	 */
	public void release() {
		name 			= null;
		height 			= 300;
		width			= 500;
		initshow		= false;
		minheight		= 0;
		minwidth	 	= 0;
		source			= null;
		onBindError 	= null;
		bodystyle		= null;			
		headerstyle		= null;
		title			= null;
		modal			= false;
		closable		= true;
		draggable		= true;
		resizable		= true;
		center			= false;
		x				= -1;
		y				= -1; 
	    refreshOnShow	 = false;
		windowId 		= null;
		minwidthpresent	= false;
		minheightpresent = false;		
		bodyname		= null;
		childLayoutPresent	 =false;
		childLayoutId 	= null;
		htmlAssembler 	= null;

		super.release();
	}
	
    /**
	 * Returns the id of the window's body element.
	 *
	 * @return  The body element id.
	 */	
	public String getBodyId() {
		// Body div id, for callers that need to target the window content; null outside a
		// start/end pair.
		return bodyname;
	}
	
	/**
	 * Thrown when a non-resizable window sets minwidth or minheight; it keeps the tag that failed
	 * validation.
	 */
	public static class WindowTagInvalidAttributesException extends TagValidationException
	{
		private final WindowTag owner;

			WindowTagInvalidAttributesException(final WindowTag owner)
			{
				this.owner = owner;
			}
	}
		
	/**
	 * Thrown when the supplied minwidth exceeds width.
	 */
	public static class WindowTagInvalidWidthException extends TagValidationException
	{
		private final WindowTag owner;

			WindowTagInvalidWidthException(final WindowTag owner)
			{
				this.owner = owner;
			}
	}

	/**
	 * Thrown when the supplied minheight exceeds height.
	 */
	public static class WindowTagInvalidHeightException extends TagValidationException
	{
		private final WindowTag owner;

			WindowTagInvalidHeightException(final WindowTag owner)
			{
				this.owner = owner;
			}
	}
	
	/**
	 * Thrown when refreshOnShow is true and no source is set.
	 */
	public static class WindowTagInvalidRefreshOnShowException extends TagValidationException
	{
		private final WindowTag owner;

			WindowTagInvalidRefreshOnShowException(final WindowTag owner)
			{
				this.owner = owner;
			}
	}
}
