/*
 * Holds a snapshot of a CFTREE tag's settings that the enclosing form keeps and later asks to
 * produce MXML or XForm output. TreeTag creates it in doStartTag, then writes body, object or a
 * Flash form's top-level items directly onto it as doEndTag proceeds.
 */
package coldfusion.tagext.html.form;

import coldfusion.runtime.Struct;

import java.util.Vector;

import org.w3c.dom.Element;

public class TreeTagData extends FormFieldData implements MxmlElement, XFormElement
{
	Element xml;
    String tag = "CFTREE";
	String format = "applet";
	String type;
    public String font;
	String fontWeight = "";
	String align = "";


	String lookAndFeel = "windows";
	public String delimiter = "\\";
	public boolean cache = true;
	public boolean completePath = false;
	boolean border = true;
	boolean hScroll = true;
	boolean vScroll = true;
	public boolean appendKey = true;
	boolean highlightHref = true;
	public boolean italic = false;
	public boolean bold = false;
	/**
	 * The constructor always overwrites this with the tag's own message.
	 */
	String notSupported = "<B>Browser must support Java to <BR> view ColdFusion Java Applets!</B>";


	/**
	 * Starts as a copy of the tag's items; a Flash form's tree appends its top-level items when
	 * the tag ends.
	 */
	Vector children = new Vector();
	String body;
	Struct object;

	/**
	 * Values are copied once, when the tag starts. The items come later: a tree of a Flash form
	 * adds its top-level items when it ends.
	 */
	public TreeTagData(TreeTag tag)
	{
		super(tag);
		body = tag.body;
		format = tag.format;
		type = tag.type;
		font = tag.font;
		fontWeight = tag.fontWeight;
		align = tag.align;
		lookAndFeel = tag.lookAndFeel;
		delimiter = tag.delimiter;
		cache = tag.cache;
		completePath = tag.completePath;
		border = tag.border;
		hScroll = tag.hScroll;
		vScroll = tag.vScroll;
		appendKey = tag.appendKey;
		highlightHref = tag.highlightHref;
                italic = tag.italic;
		bold = tag.bold;
                notSupported = tag.notSupported;
		children.addAll(tag.children);
	}

	/**
	 * Both generators pass this snapshot and the parent element to the builder's addTree.
	 */
	public void generateMxml(MxmlObject xml, Element parent)
	{
		xml.addTree(this, parent);
	}
	
	public void generateXForm(XFormObject xml, Element parent)
	{
		xml.addTree(this, parent);
	}


	public String getTag()
	{
		return  tag;
	}

	/**
	 * Uses the same form-qualified format as TreeTag.getName, e.g. "__CFTREE__f1__t".
	 */
	public String getName()
	{
		return "__CFTREE__" + _parentFormTag.name + "__" + name;
	}
}
