/*
 * Holds a copy of a TextinputTag's applet display settings, taken when the tag registers with its
 * form, so the form keeps them after the tag's fields change. getTag reports "CFTEXTINPUT", and
 * getName builds the same prefixed field name as the tag.
 */
package coldfusion.tagext.html.form;

/**
 *CFTEXTINPUT Data handler
 */

public class TextinputTagData extends FormFieldData
{
	protected String tag = "CFTEXTINPUT";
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
	protected String notSupported = "<B>The text input applet could not be displayed because this browser does not suppport Java2.</B><BR>";
	
	/**
	 * Constructor for TextinputTagData
	 */
	public TextinputTagData(TextinputTag p)
	{
		super(p);
		size = p.size;
		font = p.font;
		fontSize = p.fontSize;
		fontWeight = p.fontWeight;
		italic = p.italic;
		bold = p.bold;
		vSpace = p.vSpace;
		hSpace = p.hSpace;
		align = p.align;
		bgColor = p.bgColor;
		textColor = p.textColor;
		maxLength = p.maxLength;
		notSupported = p.notSupported;
	}

	public String getTag()
	{
		return tag;
	}
	
	public String getName()
	{
		// For form "f1" and field "city" this gives "__CFTEXT__f1__city".
		return "__CFTEXT__" + _parentFormTag.name + "__" + name;
	}
}
