/*
 * Renders a form text field as a Java applet inside an enclosing form tag. doStartTag first
 * registers a TextinputTagData snapshot of this handler with the form, then derives fontWeight
 * from bold and italic, then optionally refills the value from the FORM scope. When the form's
 * format is HTML, it writes an object element for user agents containing "MSIE" and an embed
 * element for all others. The setters only store attribute values; the color setters strip
 * everything up to the last '#'.
 */
package coldfusion.tagext.html.form;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** 
 *CFTEXTINPUT tag handler
 */

public class TextinputTag extends FormChildTag
{
	protected int size;
	protected String font;
	protected String fontSize;
	protected String fontWeight;
	protected boolean italic = false;
	protected boolean bold = false;
	protected int vSpace;
	protected int hSpace;
	protected String align;
	protected String bgColor;
	protected String textColor;
	/**
	 * Fallback markup written inside the object element or the noembed element; setNotSupported
	 * replaces it.
	 */
	protected String notSupported = "<B>The text input applet could not be displayed because this browser does not suppport Java2.</B><BR>";

	/**
	 * The superclass receives the form tag class as the required ancestor; it is loaded once by
	 * name and cached in the static formTagClass.
	 */
	public TextinputTag( )
	{
		//form tag class
		super(formTagClass==null ?formTagClass=loadClass("coldfusion.tagext.html.form.FormTag"):formTagClass);
		setType("CFTEXTINPUT");
		// These defaults are emitted as width and height in both markup branches unless the page
		// sets other values.
		setWidth("200");
		setHeight("40");
	}

	public String getType()
	{
		return type;
	}

	public void setName( String name_ )
	{
		// Leading and trailing spaces are dropped, so " city " is stored as "city".
		super.setName(name_.trim( ));
	}

	public String getName()
	{
		// Builds the field name from the parent form's name and this name, for example form "f1"
		// and name "city" give "__CFTEXT__f1__city"; the cf_param_name markup and
		// TextinputTagData.getName build the same string.
		return "__CFTEXT__" + _parentFormTag.name + "__" + name;
	}

	public void setLabel( String label_ )
	{
		super.setLabel(label_);
	}

	public void setMessage( String message_ )
	{
		super.setMessage(message_);
	}

	public void setOnError( String error_ )
	{
		super.setOnError(error_);
	}

	public void setOnValidate( String validate_ )
	{
		super.setOnValidate(validate_);
	}

	public void setPattern( String pattern_ )
	{
		super.setPattern(pattern_);
	}

	public void setRange( String range_ )
	{
		super.setRange(range_);
	}

	public void setRequired( boolean required_ )
	{
		super.setRequired(required_);
	}

	public void setValue( String value_ )
	{
		super.setValue(value_);
	}

	public void setValidate( String validate_ )
	{
		super.setValidate(validate_);
	}

	public void setAlign( String align_ )
	{
		align = align_;
	}

	public void setBgColor( String bgColor_ )
	{
		// Keeps the text after the last '#', so "#FF0000" becomes "FF0000"; a value without '#' is
		// kept whole, because lastIndexOf returns -1 and -1 + 1 is 0.
		bgColor = bgColor_.substring(bgColor_.lastIndexOf("#") + 1);
	}

	public void setBold( boolean bold_ )
	{
		bold = bold_;
	}

	public void setFont( String font_ )
	{
		font = font_;
	}

	public void setFontSize( String fontSize_ )
	{
		fontSize = fontSize_;
	}
	
	public void setHeight( String h )
	{
		super.setHeight(h);
	}

	public void setHSpace( int h )
	{
		hSpace = h;
	}

	public void setItalic( boolean i )
	{
		italic = i;
	}

	public void setMaxLength( int l )
	{
		super.setMaxLength(l);
	}

	public void setNotSupported( String support )
	{
		notSupported = support;
	}

	public void setSize( int s )
	{
		size = s;
	}

	public void setTextColor( String t )
	{
		textColor = t.substring(t.lastIndexOf("#") + 1);
	}

	public void setVSpace( int v )
	{
		vSpace = v;
	}

	public void setWidth( String w )
	{
		super.setWidth(w);
	}

	public int doStartTag( )
		throws JspException
	{
		_parent = findFormParent( );
		// The snapshot is built before fontWeight and the preserved FORM value are set below, so
		// it carries whatever those fields hold at this moment.
		_parent.addChild(new TextinputTagData(this));
		String userAgent = null;
		// When neither bold nor italic is set, fontWeight is cleared. Both set
		// gives "bold,Italic".
		if( bold && italic )
			fontWeight = "bold,Italic";
		else if( bold && !italic )
			fontWeight = "bold";
		else if( !bold && italic )
			fontWeight = "italic";
		else
			fontWeight = null;
		// With preserveData, a FORM scope entry under the unprefixed name (for example "city", not
		// "__CFTEXT__f1__city") replaces the value attribute.
		if( _parentFormTag.preserveData )
		{
			Scope scope = (Scope)(((NeoPageContext)pageContext).SymTab_findBuiltinScope("FORM"));
			if( scope.containsKey(name) )
			{
				String val = scope.get(name).toString( );
				setValue(val);
			}
		}
		// For any form format other than HTML, nothing is written here and the method goes
		// straight to SKIP_BODY.
		if( _parentFormTag.format.equals("HTML") )
		{
			try
			{
				Scope scope = (Scope)(((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI"));
				userAgent = (String)scope.get("HTTP_USER_AGENT");
				// A null user agent, or one without "MSIE", takes the embed branch.
				if( userAgent != null && userAgent.indexOf("MSIE") != -1 )
				{
					// IE
					StringBuffer sb = new StringBuffer( );
					sb.append("<object \n");
					sb.append("    classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"\n");
					sb.append("    codebase=\"" + _parentFormTag.codebase + "\"\n");
					// Null string attributes and zero spacing values are left out of the markup
					// entirely.
					if( width != null )
						sb.append("    width=\"" + width + "\"\n");
					if( height != null )
						sb.append("    height=\"" + height + "\"\n");
					if( align != null )
						sb.append("    align=\"" + align + "\"\n");
					if( vSpace != 0 )
						sb.append("    vspace=\"" + vSpace + "\"\n");
					if( hSpace != 0 )
						sb.append("    hspace=\"" + hSpace + "\"\n");
					sb.append(">\n");
					sb.append("    <param name=\"code\" value=\"coldfusion.applets.CFTextApplet.class\">\n");
					sb.append("    <param name=\"archive\" value=\"" + _parentFormTag.archive + "\">\n");
					sb.append("    <param name=\"mayscript\" value=\"true\">\n");
					sb.append("    <param name=\"cf_form_name\" value=\"" + _parentFormTag.name + "\">\n");
					sb.append("    <param name=\"cf_param_name\" value=\"__CFTEXT__" + _parentFormTag.name + "__" + name + "\">\n");
					// Only the field value is HTML-escaped; the other attribute values are written
					// as given.
					sb.append("    <param name=\"cf_text_param\" value=\"" + CFPage.HTMLEditFormat(value) + "\">\n");
					if( bgColor != null )
						sb.append("    <param name=\"background\" value=\"" + bgColor + "\">\n");
					if( font != null )
						sb.append("    <param name=\"font\" value=\"" + font + "\">\n");
					if( fontSize != null )
						sb.append("    <param name=\"fontSize\" value=\"" + fontSize + "\">\n");
					if( fontWeight != null )
						sb.append("    <param name=\"fontWeight\" value=\"" + fontWeight + "\">\n");
					if( maxLength != 0 )
						sb.append("    <param name=\"maxLength\" value=\"" + maxLength + "\">\n");
					if( textColor != null )
						sb.append("    <param name=\"textColor\" value=\"" + textColor + "\">\n");
					// Extra entries in props become params with lower-cased names; an entry is
					// written only when the string form of its value is non-empty.
					Iterator keys = props.keySet( ).iterator( );
					while( keys.hasNext( ) )
					{
						String thisKey = String.valueOf(keys.next( ));
						String thisValue = String.valueOf(props.get(thisKey));
						if( thisValue.length( ) > 0 )
							sb.append("    <param name=\"" + thisKey.toLowerCase( ) + "\" value=\"" + thisValue + "\">\n");
					}
					sb.append("    " + notSupported + "\n");
					sb.append("</object>\n");
					// The object markup goes through JavascriptHelper.wrapActiveContent with the
					// form's scriptSrc, while the embed branch writes straight to out.
					out.write(JavascriptHelper.wrapActiveContent(sb.toString( ),_parentFormTag.scriptSrc));
				}
				else
				{
					// other browsers
					out.write("<embed ");
					out.write(" type=\"application/x-java-applet;version=1.3\"");
					out.write(" pluginspage=\"http://java.sun.com/j2se/1.3/jre/index.html\"");
					out.write(" code=\"coldfusion.applets.CFTextApplet.class\"");
					out.write(" archive=\"" + _parentFormTag.archive + "\"");
					out.write(" mayscript=\"true\"");
					if( width != null )
						out.write(" width=\"" + width + "\"");
					if( height != null )
						out.write(" height=\"" + height + "\"");
					if( align != null )
						out.write(" align=\"" + align + "\"");
					if( vSpace != 0 )
						out.write(" vspace=\"" + vSpace + "\"");
					if( hSpace != 0 )
						out.write(" hspace=\"" + hSpace + "\"");
					if( bgColor != null )
						out.write(" background=\"" + bgColor + "\"");
					if( font != null )
						out.write(" font=\"" + font + "\"");
					if( fontSize != null )
						out.write(" fontsize=\"" + fontSize + "\"");
					if( fontWeight != null )
						out.write(" fontWeight=\"" + fontWeight + "\"");
					if( maxLength != 0 )
						out.write(" maxlength=\"" + maxLength + "\"");
					if( textColor != null )
						out.write(" textcolor=\"" + textColor + "\"");
					Iterator keys = props.keySet( ).iterator( );
					while( keys.hasNext( ) )
					{
						String thisKey = String.valueOf(keys.next());
						String thisValue = String.valueOf(props.get(thisKey));
						if( thisValue.length( ) > 0 )
							out.write(" " + thisKey.toLowerCase( ) + "=\"" + thisValue + "\"");
					}
					// Here the form name, parameter name and value come after the extra props
					// attributes, whereas the object branch emits them before the props.
					out.write(" cf_form_name=\"" + _parentFormTag.name + "\"");
					out.write(" cf_param_name=\"__CFTEXT__" + _parentFormTag.name + "__" + name + "\"");
					out.write(" cf_text_param=\"" + CFPage.HTMLEditFormat(value) + "\"");
					out.write(">\n");
					out.write("    <noembed>" + notSupported + "</noembed>\n");
					out.write("</embed>\n");
				}
			}
			catch( IOException ex )
			{
				// Write failures surface as a JspException that wraps the IOException.
				throw new JspException(ex);
			}
		}
		return TagSupport.SKIP_BODY;
	}//doStartTag

	public int doEndTag( )
		throws JspException
	{
		// Only message is cleared; every other attribute keeps its value if the handler is reused.
		message = null;
		return TagSupport.EVAL_PAGE;
	}//doEndTag

	public void release()
	{
		super.release();
	}//release

	/**
	 * Filled lazily by the constructor on first use and then shared by all instances.
	 */
	static Class formTagClass;

	static Class loadClass( String className )
	{
		try
		{
			return Class.forName(className);
		}
		catch( ClassNotFoundException e )
		{
			// A missing class becomes an unchecked NoClassDefFoundError, so the constructor fails
			// without a checked exception.
			throw new NoClassDefFoundError(e.getMessage( ));
		}
	}//loadClass
}//TextinputTag
