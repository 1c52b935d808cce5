/*
 * Handles one tree item nested in a TreeTag. The setters record attribute values, plus flags
 * noting which attributes were given. doStartTag sets the tree's load type from whether bind is
 * present, validates the attribute combination against that load type, and hands the tree a
 * TreeItemData copy. doEndTag resets every field to its initial value, so a reused handler starts
 * clean.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeItemTag extends FormChildTag
{

	protected String value = "";
	protected String bind;
	protected String onBindError;
	protected String display;
	protected String parent;
	protected String expand = "true";
	protected String img = "";
	protected String imgOpen = "";
	protected String href = "";
	protected String target = "";
	protected String queryName;
	private String tempQueryName;
	protected QueryTable query;
	protected boolean queryAsRoot = true;
	protected TreeTag _parent;
	protected Vector children;
	protected Struct stChildren;
	/**
	 * These flags separate attributes the page set explicitly from the defaults above;
	 * validateAttributes checks them when the tree is dynamic.
	 */
	private boolean valuePresent = false;
	private boolean expandPresent = false;
	private boolean imgPresent = false;
	private boolean imgOpenPresent = false;
	private boolean hrefPresent = false;
	private boolean targetPresent = false;
	private boolean queryAsRootPresent = false;
	/**
	 * Names listed in the error message when a dynamic item uses a static-only attribute.
	 */
	private static List dynamicTreeNotAllowedAttributes = new ArrayList();
	static
	{
		dynamicTreeNotAllowedAttributes.add( "VALUE" );
		dynamicTreeNotAllowedAttributes.add( "EXPAND" );
		dynamicTreeNotAllowedAttributes.add( "IMG" );
		dynamicTreeNotAllowedAttributes.add( "IMGOPEN" );
		dynamicTreeNotAllowedAttributes.add( "HREF" );
		dynamicTreeNotAllowedAttributes.add( "TARGET" );
		dynamicTreeNotAllowedAttributes.add( "QUERYASROOT" );
		dynamicTreeNotAllowedAttributes.add( "QUERY" );
		dynamicTreeNotAllowedAttributes.add( "DISPLAY" );
		dynamicTreeNotAllowedAttributes.add( "PARENT" );
	}

	public TreeItemTag()
	{
		// TreeTag is the required ancestor class; it is loaded once by name and cached in
		// treeTagClass.
		super(treeTagClass==null?treeTagClass=loadClass("coldfusion.tagext.html.form.TreeTag"):treeTagClass);
	}

	protected void setAncestor( Tag ancestor )
	{
		_parent = (TreeTag)ancestor;
	}

	public void setDisplay( String value_ )
	{
		display = value_;
	}

	public void setExpand( String value_ )
	{
		expand = value_;
		// Case-insensitive replacements of every occurrence, applied in this order, so "Yes"
		// becomes "true" and "NO" becomes "false".
		expand = CFPage.ReplaceNoCase(expand,"yes","true","ALL");
		expand = CFPage.ReplaceNoCase(expand,"1","true","ALL");
		expand = CFPage.ReplaceNoCase(expand,"no","false","ALL");
		expand = CFPage.ReplaceNoCase(expand,"0","false","ALL");
		expandPresent = true;
	}

	public void setHref( String value_ )
	{
		href = value_;
		hrefPresent = true;
	}

	public void setImg( String value_ )
	{
		img = value_;
		imgPresent = true;
	}

	public void setImgOpen( String value_ )
	{
		imgOpen = value_;
		imgOpenPresent = true;
	}

	public void setParent( String value_ )
	{
		parent = value_;
	}

	public void setQuery( String value_ )
	{

		tempQueryName = value_;
		// findAttribute searches the page, request, session and application scopes in turn; a
		// missing name or a value that is not a QueryTable raises InvalidTagAttributeException.
		Object q = pageContext.findAttribute( value_ );
		if ( q instanceof QueryTable )
			query = (QueryTable)q;
		else
			throw new InvalidTagAttributeException( "CFTreeItem", "Query", value_ );
	}

	public void setQueryAsRoot( String text_ )
	{
		queryAsRootPresent = true;
		// Case-insensitive; any text other than the six boolean words keeps queryAsRoot true and
		// is stored as queryName, for example "Regions".
		if ( text_.equalsIgnoreCase( "true" ) || text_.equalsIgnoreCase( "yes" ) || text_.equalsIgnoreCase( "1" ) ) queryAsRoot = true;
		else if ( text_.equalsIgnoreCase( "false" ) || text_.equalsIgnoreCase( "no" ) || text_.equalsIgnoreCase( "0" ) ) queryAsRoot = false;
		else
		{
			queryAsRoot = true;
			queryName = text_;
		}
	}

	public void setTarget( String value_ )
	{
		target = value_;
		targetPresent = true;
	}

	public void setValue( String value_ )
	{
		value = value_;
		valuePresent = true;
		// The value doubles as the display text only while display is unset, so an explicit
		// setDisplay call wins regardless of its order relative to this call.
		if ( display == null ) setDisplay( value_ );
	}

	public void setBind( String bind_ )
	{
		bind = bind_;
	}

	public void setOnBindError( String value_ )
	{
		onBindError = value_;
	}

	public int doStartTag()
			throws JspException
	{
		// The load type must be set first because validateAttributes reads it.
		setLoadTypeOnTree();
		validateAttributes();
		// A name given through queryAsRoot takes precedence over the query attribute's name.
		if ( queryName == null && tempQueryName != null )
			queryName = tempQueryName;
		// Fresh containers are created on each start; TreeItemData copies the new empty Vector.
		children = new Vector();
		stChildren = new Struct();
		_parent.addChild( new TreeItemData( this ) );
		return TagSupport.SKIP_BODY;
	}//doStartTag

	private void setLoadTypeOnTree() {
		if( bind != null )
			_parent.setLoadtype( "dynamic" );
		else
			_parent.setLoadtype( "static" );
	}

	public int doEndTag()
			throws JspException
	{
		// These assignments restore the same values as the field initializers and clear every
		// presence flag.
		value = "";
		bind = null;
		onBindError = null;
		display = null;
		parent = null;
		expand = "true";
		img = "";
		imgOpen = "";
		href = "";
		target = "";
		queryName = null;
		tempQueryName = null;
		query = null;
		queryAsRoot = true;
		_parent = null;
		children = null;
		stChildren = null;
		valuePresent = false;
		expandPresent = false;
		imgPresent = false;
		imgOpenPresent = false;
		hrefPresent = false;
		targetPresent = false;
		queryAsRootPresent = false;
		return TagSupport.EVAL_PAGE;
	}//doEndTag

	public void release()
	{
		super.release();
	}//release

	private void validateAttributes() {
		// bind is accepted only when the tree's format is HTML, compared case-insensitively.
		if( bind != null && !_parent.format.equalsIgnoreCase( "HTML" ) ) throw new BindNotAllowedException( this );
		// A static tree requires value; a dynamic tree rejects value, expand, img, imgOpen, href,
		// target, queryAsRoot, query, display and parent.
		if( _parent.getLoadtype() == "static" ) {
			if( !valuePresent ) throw new RequiredAttributesException( "CFTREEITEM", "VALUE" );
		} else
		if( valuePresent || expandPresent || imgPresent || imgOpenPresent || hrefPresent || targetPresent || queryAsRootPresent || query!=null|| display!=null || parent!=null)
			throw new DynamicTreeNotAllowedAttributesException( this, dynamicTreeNotAllowedAttributes );
	}

	public static class DynamicTreeNotAllowedAttributesException extends TagValidationException {
		public String notAllowed;
		private final TreeItemTag tag;
		public DynamicTreeNotAllowedAttributesException( TreeItemTag tag_, Collection notAllowed_ ) {
			tag = tag_;
			// Joins the names with commas and upper-cases them, for example "VALUE,EXPAND,IMG".
			notAllowed = Array.ArrayToList( new ArrayList( notAllowed_ ),"," ).toUpperCase();
		}
	}

	public static class BindNotAllowedException extends TagValidationException {
		private final TreeItemTag tag;
		public BindNotAllowedException( TreeItemTag tag_ ) {
			tag = tag_;
		}
	}


	static Class treeTagClass;
	static Class loadClass( String className )
	{
		try {
			return Class.forName( className );
		} catch( ClassNotFoundException e ) {
			// A missing class becomes an unchecked NoClassDefFoundError, so the constructor fails
			// without a checked exception.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}//TreeItemTag
