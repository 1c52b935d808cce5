/*
 * Renders a CFTREE tag inside a form according to both the enclosing form's format and the tree's
 * own format. Setters validate attributes, and the *Present flags record which attributes were
 * given explicitly. doStartTag finds the form parent, registers a TreeTagData snapshot with it and
 * prepares an HtmlAssembler. doEndTag then does one of several things: it writes an applet, Flash
 * or HTML tree, publishes a Struct, XML or MXML as a page attribute, or hands cached data to a
 * Flash form. Before returning, doEndTag puts every field back to its initial value.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;

import org.w3c.dom.Element;

public class TreeTag extends FormChildTag
{
	/**
	 * Stored with its original case; doEndTag upper-cases it before most comparisons.
	 */
	String format = "applet";
	String font;
	String fontWeight = "";
	String align = "";


	String lookAndFeel = "windows";
	String delimiter = "\\";
	boolean cache = true;
	boolean completePath = false;
	boolean border = true;
	boolean hScroll = true;
	boolean vScroll = true;
	boolean appendKey = true;
	boolean highlightHref = true;
	boolean italic = false;
	boolean bold = false;
	String notSupported = "<b>Browser must support Java to <br /> view ColdFusion Java Applets!</b>";

	/**
	 * Items collected through addChild; getObject replaces this Vector with the helper's tree.
	 */
	Vector children = new Vector();
	String body;
	TreeTagData tagData;
	String loadtype = "static";

	/**
	 * The *Present flags are set only by their setters and read only by validateInput, which
	 * rejects those attributes for an HTML tree.
	 */
	boolean loadTypeSet = false;
	boolean borderPresent = false;
	boolean vscrollPresent = false;
	boolean hscrollPresent = false;
	boolean highlightHrefPresent = false;
	boolean lookAndFeelPresent = false;
	boolean notSupportedPresent = false;
	/**
	 * Obtained in doStartTag and used by the HTML branch of doEndTag and by addHiddenInputElement.
	 */
	private HtmlAssembler htmlAssembler;


	/* Constants */
	public static final String HTML = "html";
	public static final String STATIC = "static";
	public static final String DYNAMIC = "dynamic";
	public static final String NODE = "NODE";
	public static final String PATH = "PATH";
	public static final String STYLE = " style=";
	public static final String INPUT_TYPE_HIDDEN_START = "<input type='hidden' name=";
	public static final String VALUE_EQUALS = " value=";
	public static final String INPUT_TYPE_HIDDEN_END = "/>";
	public static final String FONTSIZE = "font-size";
	/**
	 * Upper-case entries, because setAlign compares the upper-cased input against this list.
	 */
	public static ArrayList alignValues = new ArrayList(9);
    public static ArrayList lookAndFeelValues;
    private static ArrayList formatTypes;
    private static ArrayList loadtypes;
    private static List htmlAllowedAttributes;
    private static List htmlNotAllowedAttributes;

	static
	{
		alignValues.add("TOP");
		alignValues.add("LEFT");
		alignValues.add("RIGHT");
		alignValues.add("BOTTOM");
		alignValues.add("BASELINE");
		alignValues.add("TEXTTOP");
		alignValues.add("ABSBOTTOM");
		alignValues.add("MIDDLE");
		alignValues.add("ABSMIDDLE");

		lookAndFeelValues = new ArrayList(3);
		lookAndFeelValues.add("MOTIF");
		lookAndFeelValues.add("WINDOWS");
		lookAndFeelValues.add("METAL");

		formatTypes = new ArrayList();
		formatTypes.add("APPLET");
		formatTypes.add("FLASH");
		formatTypes.add("OBJECT");
		formatTypes.add("XML");
		formatTypes.add("HTML");

		loadtypes = new ArrayList();
		loadtypes.add("STATIC");
		loadtypes.add("DYNAMIC");

		// These two lists are used only to build the text of TreeAllowedAttributesException.
		htmlAllowedAttributes = new ArrayList();
		htmlNotAllowedAttributes = new ArrayList();
		htmlNotAllowedAttributes.add("ALIGN");
		htmlNotAllowedAttributes.add("BORDER");
		htmlNotAllowedAttributes.add("ENABLED");
		htmlNotAllowedAttributes.add("HEIGHT");
		htmlNotAllowedAttributes.add("HIGHLIGHTHREF");
		htmlNotAllowedAttributes.add("HSCROLL");
		htmlNotAllowedAttributes.add("HSPACE");
		htmlNotAllowedAttributes.add("LOOKANDFEEL");
		htmlNotAllowedAttributes.add("NOTSUPPORTED");
		htmlNotAllowedAttributes.add("ONBLUR");
		htmlNotAllowedAttributes.add("ONCHANGE");
		htmlNotAllowedAttributes.add("ONFOCUS");
		htmlNotAllowedAttributes.add("TOOLTIP");
		htmlNotAllowedAttributes.add("VISIBLE");
		htmlNotAllowedAttributes.add("VSCROLL");
		htmlNotAllowedAttributes.add("VSPACE");
		htmlNotAllowedAttributes.add("WIDTH");


		htmlAllowedAttributes.add("APPENDKEY");
		htmlAllowedAttributes.add("BOLD");
		htmlAllowedAttributes.add("CACHE");
		htmlAllowedAttributes.add("COMPLETEPATH");
		htmlAllowedAttributes.add("DELIMITER");
		htmlAllowedAttributes.add("FONT");
		htmlAllowedAttributes.add("FONTSIZE");
		htmlAllowedAttributes.add("FORMAT");
		htmlAllowedAttributes.add("ITALIC");
		htmlAllowedAttributes.add("LABEL");
		htmlAllowedAttributes.add("MESSAGE");
		htmlAllowedAttributes.add("NAME");
		htmlAllowedAttributes.add("ONERROR");
		htmlAllowedAttributes.add("ONVALIDATE");
		htmlAllowedAttributes.add("REQUIRED");
		htmlAllowedAttributes.add("STYLE");
		htmlAllowedAttributes.add("VALUE");



	}
	/**
	 * Resolves the FormTag class once into the static formTagClass and passes it to the
	 * superclass.
	 */
	public TreeTag()
	{
		super(formTagClass == null ?
		      (formTagClass = classForName("coldfusion.tagext.html.form.FormTag")) :
		      formTagClass);

		setType("CFTREE");
	}


	public String getType()
	{
		return type;
	}

    /**
     * Trims the name before storing it; a null name throws NullPointerException from trim.
     */
    public void setName( String s )
    {
        super.setName(s.trim());
    }

    /**
     * Qualifies the name by the form, e.g. form "f1" and tree "t" give "__CFTREE__f1__t";
     * _parentFormTag must already be set.
     */
    public String getName()
	{
		return "__CFTREE__" + _parentFormTag.name + "__" + name;
	}

	public void setLabel( String s )
	{
		super.setLabel(s);
	}

	public void setValue( String s )
	{
		super.setValue(s);
	}

	public void setRequired( boolean b )
	{
		super.setRequired(b);
	}

	public void setMessage( String s )
	{
		super.setMessage(s);
	}

	public void setOnValidate( String s )
	{
		super.setOnValidate(s);
	}

	public void setOnError( String s )
	{
		super.setOnError(s);
	}
	
	public void setCompletePath(boolean completePath)
	{
		this.completePath = completePath;
	}
	
	/**
	 * The check uses the trimmed, upper-cased value, so " flash " passes and is stored as "flash";
	 * a null format throws NullPointerException.
	 */
	public void setFormat(String format)
	{
		//Verify the format atribute for valid value
		if(!(formatTypes.indexOf(format.trim().toUpperCase())>-1))
        {
            throw new IllegalSwitchValueException("CFTREE", "Format", format, formatTypes);
        } else {
	        this.format = format.trim();
        }

	}

	public void setCache(boolean cache)
	{
		this.cache = cache;
	}
	
	public void setFont( String font )
	{
		this.font = font;
	}
	
 	/**
 	 * The check upper-cases without trimming, so " top" fails as " TOP", while "top" passes and is
 	 * stored as "TOP".
 	 */
 	public void setAlign( String align )
	{
	        if(!(alignValues.indexOf(align.toUpperCase())>-1))
	        {
		        throw new IllegalSwitchValueException("CFTree", "Align", align, alignValues);
	        }
		this.align = align.trim().toUpperCase();
	}
	
	/**
	 * Validated like align; the presence flag is set only after the value passes.
	 */
	public void setLookAndFeel(String lookAndFeel)
	{

		if(!(lookAndFeelValues.indexOf(lookAndFeel.toUpperCase())>-1))
		{
		    throw new IllegalSwitchValueException("CFTree", "LookAndFeel", lookAndFeel, lookAndFeelValues);
		}
        this.lookAndFeel = lookAndFeel.trim().toUpperCase();

        lookAndFeelPresent = true;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public void setHeight(String height)
	{
		super.setHeight(height);
	}

	public void setWidth(String width)
	{
		super.setWidth(width);
	}
	
	public void setBorder(boolean border)
	{
		this.border = border;
	    borderPresent = true;
	}
	
	public void setHScroll(boolean hScroll)
	{
		this.hScroll = hScroll;
        hscrollPresent  = true;
	}
	
	public void setVScroll(boolean vScroll)
	{
		this.vScroll = vScroll;
        vscrollPresent = true;

	}
	
	public void setAppendKey(boolean appendKey)
	{
		this.appendKey = appendKey;      
	}
	
	public void setHighlightHref(boolean highlightHref)
	{
		this.highlightHref = highlightHref;
        highlightHrefPresent = true;
	}
	   
	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}
	
	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public void setNotSupported(String notSupported)
	{
		this.notSupported = notSupported;
        notSupportedPresent = true;
	}
	
	public String getLoadtype()
	{
	    return loadtype;
	}

	/**
	 * Only the first call takes effect: "dynamic" followed by "static" keeps "dynamic" until
	 * doEndTag clears loadTypeSet.
	 */
	public void setLoadtype(String loadtype)
	{
		if(!loadTypeSet)
		{
			this.loadtype = loadtype;
			loadTypeSet = true;
		}
	}
	
	public void addChild(Object tag)
	{
		children.add(tag);
	}

	public Vector getChildren()
	{
		return children;
	}

	/**
	 * Null fields are left out of the struct. The default font is null, so it appears only when
	 * set; fontWeight defaults to "" and is always put. Width and height are put even when null.
	 * Because children is replaced here, getObject runs at most once per doEndTag branch.
	 */
	protected Struct getObject()
	{
		// The struct starts with an empty "children" Vector that tree2map fills from this tag's
		// children. Booleans are boxed because the struct holds objects. The items are linked to
		// their parents then, so children keeps only the top-level ones for the MXML.
		CFTreeHelper treeHelper = new CFTreeHelper(children);
		Struct st = new Struct();
		st.put("name",name);
        
		if(font != null)
			st.put("font",font);
		if(fontWeight != null)
			st.put("fontWeight",fontWeight);
		if(align != null)
			st.put("align",align);
		if(lookAndFeel != null)
			st.put("lookAndFeel",lookAndFeel);
		if(delimiter != null)
			st.put("delimiter",delimiter);

	    st.put("completePath", new Boolean(completePath));
	    st.put("border",new Boolean(border));
	    st.put("hScroll",new Boolean(hScroll));
	    st.put("vScroll",new Boolean(vScroll));
	    st.put("appendKey",new Boolean(appendKey));
	    st.put("highlightHref",new Boolean(highlightHref));
	    st.put("italic",new Boolean(italic));
	    st.put("bold",new Boolean(bold));
	    st.put("width",width);
	    st.put("height",height);
		
		st.put("children",new Vector());
		st = treeHelper.tree2map(st);
		// The Flash form branch of doEndTag depends on this replacement, since it copies children
		// into tagData after calling getObject.
		children = treeHelper.tree;
		return st;
	}

	/**
	 * The parent must be found before tagData is created and added to it. The
	 * _parentFormTag.format checks that follow also depend on it.
	 */
	public int doStartTag() throws JspException
	{
		// check that this tag is inside cfform
                _parent = findFormParent();

		// TreeTagData copies the tag's fields at this point, before width and height defaults, the
		// body, children and fontWeight are set. Only fields later written on tagData directly
		// (body, object, and a Flash form's top-level items) reach it afterwards.
		tagData = new TreeTagData(this);
		_parent.addChild(tagData);
        // The form format is compared ignoring case here, but doEndTag compares it
        // case-sensitively.
        if (_parentFormTag.format.equalsIgnoreCase("HTML") || _parentFormTag.format.equalsIgnoreCase("XML")) {
            if (width == null){ setWidth("200");}
            if (height == null) { setHeight("320");}
        }

        htmlAssembler = HtmlAssembler.getInstance(pageContext, true);

		// The body is evaluated and included, so tags within it run before doEndTag sees children.
		return EVAL_BODY_INCLUDE;
	}


	/**
	 * Derives fontWeight first. For example, bold and italic together give "bold, italic", and
	 * italic alone gives "italic". Then exactly one branch is chosen by the pair (form format,
	 * tree format).
	 */
	public int doEndTag() throws JspException
	{

		
		if(bold)
		{
			if(italic)
				fontWeight = "bold, italic";
			else
				fontWeight =  "bold";
		}
		else if(italic)
			fontWeight = "italic";
		
		String enc = "UTF-8";
		// Applet in an HTML or XML form. If the CGI user agent contains "MSIE", the object-tag
		// markup is used; otherwise the embed-tag markup is used. Any exception, including a
		// missing user agent scope, is wrapped in JspException.
		if ((_parentFormTag.format.equals("HTML") || _parentFormTag.format.equals("XML"))
		        && format.toUpperCase().equals("APPLET")) {
            	
            	CFTreeHelper treeHelper = new CFTreeHelper(children);
                
                try 
                {
                	Scope scope = ( Scope )((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
                    String userAgent = (String)scope.get("HTTP_USER_AGENT");
                	if(userAgent != null && userAgent.indexOf("MSIE")!= -1)
                	{
        		    	body = treeHelper.getObjectTagString(this, enc);
        		    	tagData.body = body;
        		    	out.write(body);
                	}
                	else
                	{	
               			body = treeHelper.getEmbedTagString(this, enc);
                		tagData.body = body;
               			out.write(body);
                	}	                	
                } catch (Exception ex) {
                    throw new JspException(ex);
        		 }
        } else if ((_parentFormTag.format.equals("HTML") || _parentFormTag.format.equals("XML"))
                && format.toUpperCase().equals("FLASH")) {
                // Flash tree in an HTML or XML form. The cache id goes into the flash vars under
                // "__" + name + "_cacheid", e.g. "__t_cacheid" for tree "t". The MXML text is also
                // stored as a page attribute under the raw name.
                String id = populateFormCache(getObject());
                MxmlObject mxmlObject = new MxmlObject();

                mxmlObject.addTree(this);
                mxmlObject.getFlashVarProps().put("__" + name + "_cacheid",id);
                try {
                    String body = (new MxmlOutput()).compile(pageContext, mxmlObject);
                    tagData.body = body;
                    out.write(body);
                } catch (IOException ex) {
                    throw new JspException(ex);
				}
                pageContext.setAttribute(name, mxmlObject.toString());
        } else if (_parentFormTag.format.equals("HTML") && format.toUpperCase().equals("OBJECT")) {
                pageContext.setAttribute(name, getObject());
        } else if (_parentFormTag.format.equals("HTML") && format.toUpperCase().equals("XML")) {
                CFTreeHelper treeHelper = new CFTreeHelper();
                Element xml =  treeHelper.getXML(getObject());
                tagData.body = treeHelper.toString(xml);
                pageContext.setAttribute(name, treeHelper.toString(xml));
        } else if (_parentFormTag.format.equals("XML") && format.toUpperCase().equals("XML")) {
                tagData.object = getObject();
        } else if (_parentFormTag.format.equals("HTML") && format.equals("MXML")) {
                MxmlObject mxmlObject = new MxmlObject();

                mxmlObject.addTree(this);
                pageContext.setAttribute(name, mxmlObject.toString());
        } else if (_parentFormTag.format.equals("HTML") && format.equalsIgnoreCase(HTML)) {
                String style = null;
                StringBuffer styles = new StringBuffer();
                validateInput();

                String fontsize = null;
                if (!(props.get("FONTSIZE") == null || props.get("FONTSIZE").equals(""))) {
                    fontsize =(String)props.get("FONTSIZE");
                }

                if (props.get("STYLE") != null) {
                    styles.append(props.get("STYLE"));
                    style = styles.toString();
                } 
             
                htmlAssembler.openDivTag(name, null, style);
                htmlAssembler.closeDivTag();
	            CFTreeHelper treeHelper = new CFTreeHelper(children);
	            treeHelper.setUpHTMLTree(name, htmlAssembler, pageContext, tagData, _parentFormTag.name, fontsize);

                try {
                    htmlAssembler.writeHead(out, true);
                    htmlAssembler.writeHtml(out);
                } catch (java.io.IOException ex) {
                    throw new JspException(ex);
                }

        }  else if (_parentFormTag.format.equals("FLASH") || _parentFormTag.format.equals("MXML")) {
                    String id = populateFormCache(getObject());
                    tagData.children.addAll(children);

                    _parentFormTag.mxmlObject.getFlashVarProps().put("__"+name+"_cacheid",id);
        }

		// Restores every field to its initializer value. A new field needs a matching reset here.
		// The reset is skipped when a branch above throws.
		message = null;
		format = "applet";
		font = null;
		fontWeight = "";
		align = "";


		lookAndFeel = "windows";
		delimiter = "\\";
		cache = true;
		completePath = false;
		border = true;
		hScroll = true;
		vScroll = true;
		appendKey = true;
		highlightHref = true;
                italic = false;
		bold = false;
                notSupported = "<b>Browser must support Java to <br /> view ColdFusion Java Applets!</b>";

                children = new Vector();
                body = null;
                tagData = null;
                loadtype = "static";
                loadTypeSet = false;
                borderPresent = false;
                vscrollPresent = false;
                hscrollPresent = false;
                highlightHrefPresent = false;
                lookAndFeelPresent = false;
                notSupportedPresent = false;
                htmlAssembler = null;
		return EVAL_PAGE;
	} 

    /**
     * Checks run in a fixed order, and the first match throws. Explicit attributes are detected
     * through the *Present flags. Align is detected by a non-blank value, so its "" default
     * passes. The rest are detected by their keys in props.
     */
    private void validateInput() {
        
        if (align != null && !align.trim().equals("")) {
            throw new TreeAllowedAttributesException(this,"CFTREE","align","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
            
        }
        if (vscrollPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","vscroll","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (borderPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","border","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (hscrollPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","hscroll","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (highlightHrefPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","highlighthref","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }
        
        if (props.get("ENABLED") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","ENABLED","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("HEIGHT") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","HEIGHT","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("HSPACE") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","HSPACE","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("VSPACE") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","VSPACE","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }
        
        if (lookAndFeelPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","lookAndFeel","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (notSupportedPresent) {
            throw new TreeAllowedAttributesException(this,"CFTREE","notSupported","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("ONBLUR") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","ONBLUR","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("ONCHANGE") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","ONCHANGE","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("ONFOCUS") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","ONFOCUS","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }
        
        if (props.get("TOOLTIP") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","TOOLTIP","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("VISIBLE") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","VISIBLE","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        if (props.get("VSPACE") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","VPACE","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

        
        if (props.get("WIDTH") != null) {
            throw new TreeAllowedAttributesException(this,"CFTREE","WIDTH","HTML",htmlNotAllowedAttributes,
                    htmlAllowedAttributes);
        }

    }

    /**
     * Appends, on a new line, "<input type='hidden' name=" + quoted name + " value=" + quoted
     * value + "/>".
     */
    private void addHiddenInputElement(String name, String value) {
        this.htmlAssembler.newLine();
        this.htmlAssembler.appendContent(INPUT_TYPE_HIDDEN_START).appendContent(HtmlAssembler.singleQuote(name))
                .appendContent(VALUE_EQUALS).appendContent(HtmlAssembler.singleQuote(value))
                .appendContent(INPUT_TYPE_HIDDEN_END);
    }



	/**
	 * Only delegates; this tag's own fields are reset at the end of doEndTag.
	 */
	public void release()
	{
		super.release();
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so the call can sit inside the
	 * constructor's super(...) expression.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
	
    static Class formTagClass;

    /**
     * Upper-cases the tag and attribute names, e.g. "vscroll" becomes "VSCROLL". The allowed and
     * not-allowed collections are joined with commas into upper-case strings for the message.
     */
    public static class TreeAllowedAttributesException extends TagValidationException {
        public String allowed, attribute, notAllowed, format;
        private final TreeTag tree;

        public TreeAllowedAttributesException(TreeTag tree, String tagName, String attribute, String format, Collection notAllowed, Collection allowed) {
            this.tree       = tree;
            this.attribute  = attribute.toUpperCase();
            this.format     = format;
            this.tagName    = tagName.toUpperCase();
            this.notAllowed = Array.ArrayToList(new ArrayList(notAllowed), ",").toUpperCase();
            this.allowed    = Array.ArrayToList(new ArrayList(allowed), ",").toUpperCase();
        }
    }
}
