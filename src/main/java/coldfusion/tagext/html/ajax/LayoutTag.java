/*
 * Turns a layout tag into the HTML container and the JavaScript that builds a tab, border, vbox or
 * hbox layout in the browser. doStartTag checks the attributes, gives the layout a default name if
 * needed, opens its div and flushes the assembled HTML. The tag body then runs, and nested area
 * tags record each area through appendMetaData. doEndTag turns that list into an init function
 * that is registered to run on load, closes the div, writes head and body output, and calls
 * release so a reused tag instance starts clean. A border layout nested in a border area or a
 * window passes its name to that parent, and the enclosing layout later reads the cached layout
 * object back under that name.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * The tag-name constants below pick which extra script set generateImports adds on top of the
 * common imports.
 */
public class LayoutTag extends GenericTag implements AjaxImport {
	public static final String IMPORT_TAG_BORDER = "CFLAYOUT-BORDER";
	public static final String IMPORT_TAG_TAB = "CFLAYOUT-TAB";

	private String align;
	private String name;
	private String type;
	private String tabPosition;
	private String tabheight;
	private String style;
	private String padding;
	/**
	 * -1 means no recognised type was set; validateAttributes rejects it, and release puts it back
	 * to -1.
	 */
	private int typeCode = -1;
	/**
	 * Filled in body order by appendMetaData and read only in doEndTag; release replaces it with a
	 * new list rather than reusing this one.
	 */
	private List metaDataList = new ArrayList();
	/**
	 * Set only by checkIfChild: child and parent when the nearest enclosing layout area has the
	 * border type code, windowchild and windowparent when a WindowTag lies between this tag and
	 * that area.
	 */
	private boolean child = false;
	private LayoutAreaTag parent = null;
	private boolean windowchild = false;
	private WindowTag windowparent = null;
	
	/**
	 * Set in doEndTag to the name of the first recorded tab, which is always selected.
	 */
	private String firstTabName;

	// Hold onto the HtmlAssembler so we can ask it to write code into the body/head.
	HtmlAssembler htmlAssembler;

	// types of containers
	public static final String CONTAINER = "container";
	public static final String LAYOUT = "layout";
	public static final String CHILDLAYOUT = "childlayout";
	public static final String TAB = "tab";
	public static final String BORDER = "border";
	public static final String VBOX = "vbox";
	public static final String HBOX = "hbox";

	/**
	 * setType maps the type text to these codes case-insensitively; any other text leaves typeCode
	 * unchanged.
	 */
	public static final int TAB_CODE = 1;
	public static final int BORDER_CODE = 2;
	public static final int VBOX_CODE = 3;
	public static final int HBOX_CODE = 4;

	//align types
	public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_JUSTIFY = "justify";

	// JS
	private static final String INITTABPANEL = "ColdFusion.Layout.initializeTabLayout(";
	private static final String NEWBORDERLAYOUT_INIT = "new Ext.BorderLayout( ";
	private static final String NEWBORDERLAYOUT_END = ", {hideOnLayout: true ";
	private static final String HIDEONLAYOUT = ", {hideOnLayout: true ";
	private static final String NEWCHILDBORDERLAYOUT = "new Ext.BorderLayout( ";
	/**
	 * Prefix for default layout names: if the assembler id is 7, the name becomes cf_layout7.
	 */
	private static final String LAYOUTNAME_PREFIX = "cf_layout";
	private static final String ADDTAB = "ColdFusion.Layout.addTab(";
	private static final String SELECTTAB = "ColdFusion.Layout.selectTab(";
	private static final String HIDETAB = "ColdFusion.Layout.hideTab(";
    private static final String SPLIT_PROP = "split";
	private static final String AUTOSCROLLTRUE_PROP = "autoScroll: true";
	private static final String AUTOSCROLLFALSE_PROP = "autoScroll: false";
	private static final String HIDEWHENEMPTY_PROP = "hideWhenEmpty: true";

	private static final String INITIALSIZE_PROP = "initialSize";
	private static final String MINSIZE_PROP = "minSize";
	private static final String MAXSIZE_PROP = "maxSize";
	private static final String TITLEBAR_PROP = "titlebar";
	private static final String COLLAPSIBLE_PROP = "collapsible";
	private static final String ANIMATE_PROP = "animate";
	private static final String TITLE_PROP = "title";
	private static final String CLOSABLE_PROP = "closable";
	private static final String BEGIN_UPDATE = ".beginUpdate();";
	private static final String END_UPDATE = ".endUpdate();";
	public static final String ADD = ".add(";
	private static final String NEWCONTENT_PANEL = ", new Ext.ContentPanel(";
	public static final String NEWNESTEDLAYOUT_PANEL = ", new Ext.NestedLayoutPanel(";
	private static final String GETREGION = ".getRegion(";
	private static final String SHOWPANEL = ".showPanel(";
	private static final String HIDE = ".hide();";
	private static final String DISABLETAB = "disableTab(";
	private static final String COLLAPSE = ".collapse(false);";
	private static final String POSITION_RELATIVE = "position:relative;";
	private static final String CENTER = "center";
	private static final String BOTTOM = "bottom";

	/**
	 * Used only to build the message data of InvalidAttributeLayoutException for each layout type.
	 */
	static private List borderAllowedAttributes;
	static private List borderNotAllowedAttributes;
	static private List tabAllowedAttributes;
	static private List tabNotAllowedAttributes;
	static private List boxAllowedAttributes;
	static private List boxNotAllowedAttributes;

	static {
		borderAllowedAttributes = new ArrayList();
		borderNotAllowedAttributes = new ArrayList();
		borderNotAllowedAttributes.add("TABPOSITION");
		borderNotAllowedAttributes.add("PADDING");
		borderAllowedAttributes.add("NAME");
		borderAllowedAttributes.add("STYLE");
		borderAllowedAttributes.add("TYPE");

		tabAllowedAttributes = new ArrayList();
		tabNotAllowedAttributes = new ArrayList();
		tabNotAllowedAttributes.add("PADDING");
		tabAllowedAttributes.add("NAME");
		tabAllowedAttributes.add("STYLE");
		tabAllowedAttributes.add("TYPE");
		tabAllowedAttributes.add("TABPOSITION");

		boxAllowedAttributes = new ArrayList();
		boxNotAllowedAttributes = new ArrayList();
		boxNotAllowedAttributes.add("TABPOSITION");
		boxAllowedAttributes.add("NAME");
		boxAllowedAttributes.add("STYLE");
		boxAllowedAttributes.add("TYPE");
		boxAllowedAttributes.add("PADDING");
		boxAllowedAttributes.add("ALIGN");

	}

	
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * Matching ignores case, so "Border" gives BORDER_CODE (2); an unrecognised value such as
	 * "grid" keeps the previous code, which is -1 on a fresh or released tag.
	 */
	public void setType(String type) {
		this.type = type;
		if (type.equalsIgnoreCase(TAB)) {
			typeCode = TAB_CODE;
		}
		else if (type.equalsIgnoreCase(BORDER)) {
			typeCode = BORDER_CODE;
		}
		else if (type.equalsIgnoreCase(VBOX)) {
			typeCode = VBOX_CODE;
		}
		else if (type.equalsIgnoreCase(HBOX)) {
			typeCode = HBOX_CODE;
		}
	}

	
	public void setAlign(String align) {
		this.align = align;
	}

	
	public void setTabPosition(String tabPosition) {
		this.tabPosition = tabPosition;
	}

	
	public void setTabheight(String tabheight) {
		this.tabheight = tabheight;
	}

	
	public String getTabheight() {
		return tabheight;
	}

	
	public void setStyle(String style) {
		this.style = style;
	}

	
	public void setPadding(String padding) {
		this.padding = padding;
	}

	
	public String getType() {
		return type;
	}

	
	public int getTypeCode() {
		return typeCode;
	}

	
	public String getAlign() {
		return align;
	}

	
	public String getPadding() {
		return padding;
	}

	/**
	 * Climbs the ancestor chain and stops at the first LayoutAreaTag of any type, but marks this
	 * tag as a child only when that area has the border type code. Every WindowTag passed on the
	 * way overwrites windowparent, so the one kept is the last window reached before that area or
	 * the root.
	 */
	private void checkIfChild()
	{
		// Walk up to the nearest layout area, noting any enclosing window on the way
		Tag t = this.getParent();
		while (t != null) {
			if ((t instanceof coldfusion.tagext.html.ajax.LayoutAreaTag) && (!this.child))
			{
				if (((coldfusion.tagext.html.ajax.LayoutAreaTag) t).getTypeCode() == BORDER_CODE) {//check if parent is border
				this.child = true;
				this.parent = (coldfusion.tagext.html.ajax.LayoutAreaTag) t;
				}
				break;

		    }
			else if(!this.child)
			{
				if (t instanceof WindowTag)
				{
					windowchild = true;
					windowparent = (WindowTag)t;
				}
			} 
			t = t.getParent();
		}
		}

	/**
	 * The checks run in order, so a tabheight on a non-tab type fails first: type "grid" with a
	 * tabheight raises InvalidTabHeightUsageException, not InvalidTypeException.
	 */
	private void validateAttributes() {

		if ((typeCode != TAB_CODE) && (tabheight != null))
			throw new InvalidTabHeightUsageException(this);

		switch (typeCode) {
		case -1:
			throw new InvalidTypeException(this);
		case TAB_CODE:
			if (padding != null)
				throw new InvalidAttributeLayoutException(this, type, tabNotAllowedAttributes, tabAllowedAttributes);
			if (tabheight != null) {
				// The value returned by checkValidCSSUnits replaces the attribute, and a null
				// return is treated as invalid.
				tabheight = AjaxUtils.checkValidCSSUnits(tabheight);
				if (tabheight == null)
					throw new InvalidTabHeightAttributeException(this);
			}
			break;
		case BORDER_CODE:
			if ((tabPosition != null) || (padding != null))
				throw new InvalidAttributeLayoutException(this, type, borderNotAllowedAttributes, borderAllowedAttributes);
			break;
		case VBOX_CODE:
		case HBOX_CODE:
			if (tabPosition != null)
				throw new InvalidAttributeLayoutException(this, type, boxNotAllowedAttributes, boxAllowedAttributes);
			if (padding != null) {
				// Padding is validated the same way as tabheight, and the returned value replaces
				// the attribute.
				padding = AjaxUtils.checkValidCSSUnits(padding);
				if (padding == null)
					throw new InvalidBoxPaddingAttributeException(this);
			}
			break;
		}

		// align is checked for every type, and the lowercased value is stored, so "Center" passes
		// and is kept as "center".
		if (align != null) {
			align = align.toLowerCase();
			if (!align.equals(ALIGN_LEFT) && !align.equals(ALIGN_RIGHT) && !align.equals(ALIGN_CENTER) && !align.equals(ALIGN_JUSTIFY))
				throw new InvalidBoxAlignAttributeException(this);
		}
	}

	/**
	 * Every tag name gets the stylesheet and the core scripts, border and tab add their own
	 * packages, and cflayout.js is always imported last; any other tag name gets only the common
	 * set.
	 */
	public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
		htmlAssembler.setAjaxComponent(true);
		htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
		htmlAssembler.importJS("/package/cfajax.js");
		htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
        htmlAssembler.importJS("/yui/animation/animation-min.js");
	    htmlAssembler.importJS("/ext/adapter/yui/ext-yui-adapter.js");
		htmlAssembler.importJS("/ext/ext-core.js");
		
		if (tagName.equals(IMPORT_TAG_BORDER)) {
			htmlAssembler.importJS("/ext/package/util.js");
			htmlAssembler.importJS("/ext/package/dragdrop/dragdrop.js");
			htmlAssembler.importJS("/ext/package/splitbar.js");
			htmlAssembler.importJS("/ext/package/layout/layout.js");
		} else if( tagName.equals(IMPORT_TAG_TAB) ) {
			htmlAssembler.importJS("/ext/package/tabs/tabs.js");
		}
		
		htmlAssembler.importJS("/package/cflayout.js");
	}

	public int doStartTag() throws JspException {
    	onTagStart();
		this.htmlAssembler = HtmlAssembler.getInstance(pageContext, true);

		// Validation runs before anything is assembled or written, so a bad attribute produces no
		// partial output.
		validateAttributes();

		if (name == null) {
			name = LAYOUTNAME_PREFIX + htmlAssembler.getId();
		}

		switch (typeCode) {
		case TAB_CODE:
		case BORDER_CODE:						
			String classname=null;
			// Only tab and border layouts look for an enclosing area or window; the flags then
			// steer the border branch here and the div closing in doEndTag.
			checkIfChild();
			if(typeCode==TAB_CODE)
			{
				AjaxImportTag.generateImports(IMPORT_TAG_TAB, this.htmlAssembler);
				htmlAssembler.openDivTag(name,classname,style);
			}
			else if(typeCode==BORDER_CODE)
			{
				AjaxImportTag.generateImports(IMPORT_TAG_BORDER, this.htmlAssembler);
				classname=CONTAINER;
				
				// Tells the enclosing border area or window the nested layout's name, so the outer
				// layout can fetch the cached layout object under that name later.
				if (child)
				{
					parent.setChildId(name);
					parent.setChildLayout(true);
				}
				else if(windowchild)
				{
					windowparent.setChildLayoutPresent(true);
					windowparent.setChildLayoutId(name);
				}
				// The relative position is put in front of any user style: "height:200px" becomes
				// "position:relative;height:200px".
				if(style!=null)
					style=POSITION_RELATIVE+style;
				else style=POSITION_RELATIVE;
				
				htmlAssembler.openDivTag(name,classname,style);

				// A nested border layout's div is closed at once, so its body is not wrapped in
				// it; doEndTag skips the close for such layouts.
				if(child || windowchild)
					htmlAssembler.closeDivTag();
			}

			break;
		case VBOX_CODE:
		case HBOX_CODE:
			htmlAssembler.openDivTag(name,null,style);
			break;
		}
		
		// Flushes the opening div now so it reaches the page before any body output.
		htmlAssembler.newLine();

		JspWriter out = pageContext.getOut();
		try {
			this.htmlAssembler.writeHtml(out);
		} catch (IOException ioe) {
			throw new OutputException(ioe);
		}
		// The body is included so nested area tags run and call appendMetaData before doEndTag
		// reads the list.
		return EVAL_BODY_INCLUDE;
	}

	
	public int doAfterBody() throws JspException {
		// The body is evaluated only once.
		return Tag.SKIP_BODY;
	}

	
	/**
	 * For tab and border layouts, emits a script block with an init function that builds the
	 * layout in _cf_layout, then closes the div when doStartTag left it open; box layouts only
	 * close their div.
	 */
	public int doEndTag() throws JspException {

		switch (typeCode) {
		case TAB_CODE:
		case BORDER_CODE:
		    this.htmlAssembler.openScriptTag();
			this.htmlAssembler.appendContent("var ");
			// The returned function name is registered as an onload handler below; a null return
			// skips that registration.
			String functionName = this.htmlAssembler.openFunction("layout","init",true,true,null);

			// Write LHS
			this.htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent("layout");

			if(typeCode==TAB_CODE) {
				this.htmlAssembler.appendContent("=").appendContent(INITTABPANEL).appendContent(HtmlAssembler.doubleQuote(this.name));
				
				// Write position. (tabs on bottom)
				if( (tabPosition != null) && (tabPosition.equalsIgnoreCase(BOTTOM)) ) {
					this.htmlAssembler.appendContent(',').appendContent(" ")
					.appendContent("true");
				}

				this.htmlAssembler.appendContent(");");
			
				// handle tabheight
				if(tabheight!=null) {
					this.htmlAssembler
					.appendContent("_cf_")
					.appendContent("layout")
					.appendContent(".tabheight")
					.appendContent("=")
					.appendContent(HtmlAssembler.singleQuote(tabheight));
				}
				
				// handle tabs/metadata
				Iterator it = metaDataList.iterator();
				StringBuffer replaceHTMLBuffer = new StringBuffer();
				
				// Process the first tab first as it needs to also be selected
				if( it.hasNext() ) {
					LayoutAreaTag.LayoutMetaData layoutmetadata = (LayoutAreaTag.LayoutMetaData)it.next();
					this.firstTabName = layoutmetadata.getName();
					handleTabLayoutMetaData(layoutmetadata, true);
				}
				
				while (it.hasNext()) {
					LayoutAreaTag.LayoutMetaData layoutmetadata = (LayoutAreaTag.LayoutMetaData) it.next();
					handleTabLayoutMetaData(layoutmetadata, false);
				}
				
				this.htmlAssembler.appendContent(replaceHTMLBuffer);
			}
			
			else if(typeCode==BORDER_CODE) {
				// Appends the right-hand side of the _cf_layout assignment and every region, panel
				// and collapse call.
				handleBorderLayoutMetaData();
				this.htmlAssembler.newLine();
				// Stores _cf_layout under this layout's name; an enclosing border layout reads it
				// back through getFromObjectCache using the child id set in doStartTag.
				this.htmlAssembler.addToObjectCache(name,"_cf_layout");
			}
			
		    this.htmlAssembler.closeFunction();
		    
		    if (functionName != null) {
		        this.htmlAssembler.setEventOnLoad(functionName);
		    }
		    
		    this.htmlAssembler.closeScriptTag();

			// Tab divs always stay open until here; border divs stay open only for top-level
			// layouts, since nested ones were closed in doStartTag.
			if(typeCode==TAB_CODE || (!child && !windowchild))
				this.htmlAssembler.closeDivTag();
		    break;

		case VBOX_CODE:
		case HBOX_CODE:
			this.htmlAssembler.closeDivTag();
			break;
		}

		JspWriter out = pageContext.getOut();

		try {
			// Head content is written before the body HTML. release runs in finally, so fields are
			// reset even when writing fails, while onTagEnd runs only after a successful write.
			this.htmlAssembler.writeHead(out);
			this.htmlAssembler.writeHtml(out);
		} catch (IOException ioe) {
			throw new OutputException(ioe);
		} finally {
			release();
		}
		onTagEnd();
		return EVAL_PAGE;
	}

	/**
	 * Resets every attribute and every piece of derived state to its initial value so a pooled tag
	 * instance carries nothing into its next use.
	 */
	public void release() {
		this.align = null;
		this.name = null;
		this.type = null;
		this.tabPosition = null;
		this.tabheight = null;
		this.style = null;
		this.padding = null;
		this.typeCode = -1;
		this.metaDataList = new ArrayList();
		this.child = false;
		this.parent = null;
		this.windowchild = false;
		this.windowparent = null;
		this.firstTabName = null;
		this.htmlAssembler = null;
		super.release();
	}

	/**
	 * Called by nested area tags during the body; the order of calls sets tab order and region
	 * order.
	 */
	public void appendMetaData(LayoutAreaTag.LayoutMetaData layoutMetaData) {
		metaDataList.add(layoutMetaData);
	}

	/**
	 * Emits calls for one tab in this order: add, select, hide, bind and disable. Each call
	 * depends on the tab already being added.
	 */
	private void handleTabLayoutMetaData(LayoutAreaTag.LayoutMetaData layoutMetaData, boolean firstTab) throws JspException{		
		String name = layoutMetaData.getName();
		String source = layoutMetaData.getSource();
		String title = layoutMetaData.getTitle();
		boolean selected = layoutMetaData.isSelected();
		boolean hide = layoutMetaData.isHide();
		boolean disable = layoutMetaData.isDisabled();
		
		if( name != null ) {
			// Only named tabs get an addTab call.
			addTab(name, title, layoutMetaData.isClosable(), layoutMetaData.isRefreshOnActivate());
		}

		if( selected || firstTab ) {
			setSelected(name);
		}
		
		if (hide) {
	      	setHide(name);
		}

		if( hide ) {
			setHide(name);
		}
		
		// A source is bound as a URL bind whose target is the tab's name, with the area's bind
		// error handler.
		if( source != null ) {
			BindProcessor bp = new BindProcessor();
			bp.setErrorHandler(layoutMetaData.getOnBindError());
			bp.processBind(name, null, null, source, true, this.htmlAssembler, BindProcessor.TYPE_URL, pageContext);
		}
		
		if( disable ) {
			this.htmlAssembler.newLine();

			this.htmlAssembler
			.appendContent("_cf_")
			.appendContent("layout")
			.appendContent(".")
			.appendContent(DISABLETAB)
			.appendContent(HtmlAssembler.doubleQuote(name))
			.appendContent(");");			
		}
		
	}

	/**
	 * Works in two passes over the areas. The first writes the BorderLayout constructor with one
	 * config object per region, and the second adds each panel inside beginUpdate and endUpdate,
	 * then appends the collapse calls.
	 */
	private void handleBorderLayoutMetaData() throws JspException {
		this.htmlAssembler.appendContent("=");
			
		if (child || windowchild )
		{
			this.htmlAssembler.appendContent(NEWBORDERLAYOUT_INIT).appendContent(HtmlAssembler.singleQuote(name)).appendContent(NEWBORDERLAYOUT_END);
		}
		else
			this.htmlAssembler.appendContent(NEWBORDERLAYOUT_INIT).appendContent(HtmlAssembler.singleQuote(name)).appendContent(HIDEONLAYOUT);
		this.htmlAssembler.newLine();

	    Iterator it = metaDataList.iterator();
	    // Flags indexed by direction code: a second area with a direction code already seen throws
	    // InvalidPositionAttributeException with that position's name.
	    boolean[] directions = new boolean[5];
	    while (it.hasNext()) {
			this.htmlAssembler.newLine();
			this.htmlAssembler.appendContent(", ");
			LayoutAreaTag.LayoutMetaData layoutMetaData = (LayoutAreaTag.LayoutMetaData) it.next();
			int direction = layoutMetaData.getDirectionCode();
			if (directions[direction])
			{
		    	throw new InvalidPositionAttributeException(this, LayoutAreaTag.positions[direction]);
			}
			directions[direction] = true;
			this.htmlAssembler.appendContent(LayoutAreaTag.directions[direction]).appendContent(':').appendContent(" ").appendContent('{');
			this.htmlAssembler.newLine();

			if (layoutMetaData.isSplitter()) {
				this.htmlAssembler.appendContent(" ").appendContent(SPLIT_PROP).appendContent(':').appendContent(" ").appendContent("true");
	 		}
			else {
				this.htmlAssembler.appendContent(" ").appendContent(SPLIT_PROP).appendContent(':').appendContent(" ").appendContent("false");
			}

			// Sizes of zero or less are left out of the config.
			if(layoutMetaData.getSizeNum()>0)
			{
			this.htmlAssembler.newLine();
			this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(INITIALSIZE_PROP).appendContent(':').appendContent(" ").appendContent(new Integer(layoutMetaData.getSizeNum()).toString());
			}
			// A title bar is requested when the area has a title or is closable, since the close
			// control needs one.
			if(layoutMetaData.getTitle()!=null || layoutMetaData.isClosable())
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(TITLEBAR_PROP).appendContent(':').appendContent(" ").appendContent("true");
			}
			if(layoutMetaData.getMinsize()>0)
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(MINSIZE_PROP).appendContent(':').appendContent(" ").appendContent(new Integer(layoutMetaData.getMinsize()).toString());
			}
			if(layoutMetaData.getMaxsize()>0)
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(MAXSIZE_PROP).appendContent(':').appendContent(" ").appendContent(new Integer(layoutMetaData.getMaxsize()).toString());
			}
			if(layoutMetaData.isCollapsible())
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(COLLAPSIBLE_PROP).appendContent(':').appendContent(" ").appendContent("true");
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(ANIMATE_PROP).appendContent(':').appendContent(" ").appendContent("true");
			}
			// Only an overflow of "hidden", in any case, turns autoScroll off; every other value
			// turns it on.
			if(layoutMetaData.getOverflow().equalsIgnoreCase("hidden"))
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(AUTOSCROLLFALSE_PROP);
			}
			else
			{
				this.htmlAssembler.newLine();
				this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(AUTOSCROLLTRUE_PROP);

			}
			this.htmlAssembler.newLine();
			this.htmlAssembler.appendContent(',').appendContent(" ").appendContent(HIDEWHENEMPTY_PROP);
			this.htmlAssembler.newLine();
			this.htmlAssembler.appendContent('}');
	    }
		
	    // Add an empty (i.e. yet-to-be filled) center panel if we havent been given one.
	    if( !directions[LayoutAreaTag.CENTER_DIRECTION_CODE] ) {
			this.htmlAssembler.appendContent(", ");
			this.htmlAssembler.appendContent(CENTER).appendContent(':').appendContent(" ").appendContent('{').appendContent(" ").appendContent(AUTOSCROLLTRUE_PROP).appendContent('}');
	    } 

		this.htmlAssembler.newLine();
		this.htmlAssembler.appendContent("});");
		this.htmlAssembler.newLine();

		Iterator it2 = metaDataList.iterator();
		// beginUpdate and endUpdate wrap the panel additions for every layout except one nested in
		// a border area; a layout nested in a window still gets them.
		if (!child)
		this.htmlAssembler.appendContent("_cf_").appendContent("layout").appendContent(BEGIN_UPDATE);
		// Collapse calls are gathered here and appended after endUpdate, so regions are collapsed
		// only after all panels exist.
		StringBuffer initcollapsedBuffer=new StringBuffer();
		while (it2.hasNext()) {
			initcollapsedBuffer.append(addBorderLayoutArea((LayoutAreaTag.LayoutMetaData) it2.next()));
		}
		if (!child)
		this.htmlAssembler.appendContent("_cf_").appendContent("layout").appendContent(END_UPDATE);

		//Append the show collapsed toward the end
		this.htmlAssembler.appendContent(initcollapsedBuffer);
		
	}

	/**
	 * Appends the bind, add, show and hide calls for one region and returns that region's collapse
	 * call, or an empty string if it does not start collapsed.
	 */
	private String addBorderLayoutArea(LayoutAreaTag.LayoutMetaData layoutMetaData) throws JspException {
		String title = layoutMetaData.getTitle();
		boolean closable = layoutMetaData.isClosable();

		String direction = LayoutAreaTag.directions[layoutMetaData.getDirectionCode()];
		String name = layoutMetaData.getName();
		
		this.htmlAssembler.newLine();
		String source = layoutMetaData.getSource();
		
		if (source != null) {
			BindProcessor bp = new BindProcessor();
			bp.setErrorHandler(layoutMetaData.getOnBindError());
			bp.processBind(name, null, null, source, true, this.htmlAssembler, BindProcessor.TYPE_URL, pageContext);
		}
		this.htmlAssembler.newLine();

		// A region holding a nested layout reads that layout from the object cache into a variable
		// named "_cf_childlayout" plus the region's position name, then adds it as a nested panel.
		// Duplicate positions were already rejected, so these variable names do not collide.
		if(layoutMetaData.isChildLayout())
		{
				this.htmlAssembler.getFromObjectCache(layoutMetaData.getChildId(),"_cf_childlayout"+ LayoutAreaTag.positions[layoutMetaData.getDirectionCode()]);
				this.htmlAssembler.newLine();

			 this.htmlAssembler.appendContent("_cf_").appendContent("layout").appendContent(ADD)
				.appendContent(HtmlAssembler.singleQuote(direction));
			 
				this.htmlAssembler.appendContent(NEWNESTEDLAYOUT_PANEL).appendContent("_cf_childlayout"+
							LayoutAreaTag.positions[layoutMetaData.getDirectionCode()]);
			}
		else
		{
		this.htmlAssembler.newLine();

		this.htmlAssembler
		.appendContent("_cf_")
		.appendContent("layout")
		.appendContent(ADD)
		.appendContent(HtmlAssembler.singleQuote(direction));
		this.htmlAssembler.appendContent(NEWCONTENT_PANEL).appendContent(HtmlAssembler.singleQuote(name));
		}
		// The options object is written only when there is a title or the region is closable; a
		// closable region without a title gets an empty title.
		if (title != null) {
			this.htmlAssembler.appendContent(',').appendContent(" ");

			this.htmlAssembler
			.appendContent('{');

			this.htmlAssembler
			.appendContent(TITLE_PROP).appendContent(':').appendContent(" ");

			this.htmlAssembler
			.appendContent(HtmlAssembler.singleQuote(title));

				if (closable) {
					this.htmlAssembler.appendContent(", ");
					this.htmlAssembler
					.appendContent(CLOSABLE_PROP).appendContent(':').appendContent(" ");

					this.htmlAssembler.appendContent("true");
				}
				this.htmlAssembler.appendContent("}");
		//note, if closable, and no title then empty string is title.
		} else if (closable) {
				this.htmlAssembler.appendContent(',').appendContent(" ");
	
				this.htmlAssembler
				.appendContent('{');
	
				this.htmlAssembler
				.appendContent(TITLE_PROP).appendContent(':').appendContent(" ");
	
				this.htmlAssembler
				.appendContent(HtmlAssembler.singleQuote(""));
	
				this.htmlAssembler.appendContent(", ");
				this.htmlAssembler
				.appendContent(CLOSABLE_PROP).appendContent(':').appendContent(" ");
				this.htmlAssembler.appendContent("true");
					this.htmlAssembler.appendContent("}");
			}

		// Closes both the panel constructor and the add call.
		this.htmlAssembler.appendContent("));");
		
		//show
			if(layoutMetaData.isShow()) {
				this.htmlAssembler.newLine();

				this.htmlAssembler
				.appendContent("_cf_")
				.appendContent("layout")
				.appendContent(GETREGION)
				.appendContent(HtmlAssembler.singleQuote(direction))
				.appendContent(")")
				.appendContent(SHOWPANEL)
				.appendContent(HtmlAssembler.singleQuote(name))
				.appendContent(");");				
			}
			
			//hide
			if(layoutMetaData.isHide()) {
				this.htmlAssembler.newLine();

				this.htmlAssembler
				.appendContent("_cf_")
				.appendContent("layout")
				.appendContent(GETREGION)
				.appendContent(HtmlAssembler.singleQuote(direction))
				.appendContent(")")
				.appendContent(HIDE);				
			}
			
			//initcollapsed, store
		StringBuffer initcollapsedBuffer=new StringBuffer();
			// Collapse is not written here; it is returned so the caller can place it after
			// endUpdate.
			if(layoutMetaData.isInitcollapsed()) {
				initcollapsedBuffer
				.append("\n")
				.append("_cf_")
				.append("layout")
				.append(GETREGION)
				.append(HtmlAssembler.singleQuote(direction))
				.append(")")
				.append(COLLAPSE);				
			}
			return initcollapsedBuffer.toString();
	}

	/**
	 * Emits an addTab call with the layout variable, the tab name, its display text and the
	 * closable and refreshOnActivate flags as JavaScript booleans.
	 */
	private void addTab(String name,String displaytext,boolean closable,boolean refreshOnActivate) {
		this.htmlAssembler.newLine();

			this.htmlAssembler
			.appendContent(ADDTAB)
			.appendContent("_cf_")
			.appendContent("layout")
			.appendContent(',')
			.appendContent(HtmlAssembler.doubleQuote(name))
			.appendContent(',')
			.appendContent(HtmlAssembler.doubleQuote(displaytext))
			.appendContent(',')
			.appendContent(closable ? "true" : "false")
			.appendContent(',')
			.appendContent(refreshOnActivate ? "true" : "false")
			.appendContent(");");	
	}

	/**
	 * this.name is the layout's name and the parameter name is the tab's, so the call selects the
	 * tab within this layout.
	 */
	private void setSelected(String name) {
		this.htmlAssembler.newLine();

		this.htmlAssembler
		.appendContent(SELECTTAB)
		.appendContent(HtmlAssembler.singleQuote(this.name))
		.appendContent(',')
		.appendContent(HtmlAssembler.singleQuote(name))
		.appendContent(");");	
	}

	/**
	 * Uses the same layout-name and tab-name pairing as setSelected.
	 */
	private void setHide(String name) {
		this.htmlAssembler.newLine();

		this.htmlAssembler
		.appendContent(HIDETAB)
		.appendContent(HtmlAssembler.singleQuote(this.name))
		.appendContent(',')
		.appendContent(HtmlAssembler.singleQuote(name))
		.appendContent(");");
	}


	/**
	 * The fields carry the duplicated position name and the tag so an error message can be built.
	 */
	public static class InvalidPositionAttributeException extends NeoException {
	    public String value;
	    private final LayoutTag layoutTag;

	    InvalidPositionAttributeException(LayoutTag layoutTag, String value) {
			this.layoutTag = layoutTag;
			this.value = value;
	    }
	}

	public static class InvalidParentTagException extends NeoException {
		public String child;
		public String parent;

	    InvalidParentTagException(String child, String parent) {
			this.child = child;
			this.parent = parent;
	    }
	}


	public static class InvalidLayoutNestingException extends NeoException {
		private final LayoutTag layoutTag;
		public InvalidLayoutNestingException(LayoutTag layoutTag) {
			this.layoutTag = layoutTag;
		}
	}

	public static class InvalidTypeException extends TagValidationException {
		private final LayoutTag layoutTag;

		public InvalidTypeException(LayoutTag layoutTag) {
			this.layoutTag = layoutTag;
		}
	}

	/**
	 * The lists are joined with commas and upper-cased, so a tab layout with padding reports
	 * notAllowed "PADDING" and allowed "NAME,STYLE,TYPE,TABPOSITION".
	 */
	public static class InvalidAttributeLayoutException extends TagValidationException {
		public String layoutType;
		public String allowed;
		public String notAllowed;
		private final LayoutTag layoutTag;

		public InvalidAttributeLayoutException(LayoutTag layoutTag,String layoutType, List notAllowed, List allowed) {
			this.layoutTag = layoutTag;
			this.layoutType = layoutType;
			this.notAllowed = Array.ArrayToList(notAllowed, ",").toUpperCase();
			this.allowed = Array.ArrayToList(allowed, ",").toUpperCase();
		}
	}

	/**
	 * Thrown when padding on a vbox or hbox fails the CSS unit check.
	 */
	public static class InvalidBoxPaddingAttributeException extends TagValidationException {
	    private final LayoutTag layoutTag;

		public InvalidBoxPaddingAttributeException(LayoutTag layoutTag){
			this.layoutTag = layoutTag;
		}
	}

	public static class InvalidBoxAlignAttributeException extends TagValidationException {
	    private final LayoutTag layoutTag;

		public InvalidBoxAlignAttributeException(LayoutTag layoutTag){
			this.layoutTag = layoutTag;
		}
	}

	/**
	 * Thrown when tabheight is given for any type other than tab.
	 */
	public static class InvalidTabHeightUsageException extends TagValidationException {
	    private final LayoutTag layoutTag;

		public InvalidTabHeightUsageException(LayoutTag layoutTag){
			this.layoutTag = layoutTag;
		}
	}

	/**
	 * Thrown when a tab layout's tabheight fails the CSS unit check.
	 */
	public static class InvalidTabHeightAttributeException extends TagValidationException {
	    private final LayoutTag layoutTag;

		public InvalidTabHeightAttributeException(LayoutTag layoutTag){
			this.layoutTag = layoutTag;
		}
	}

}
