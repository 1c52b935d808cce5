/*
 * A minimal string-based XML tree node. A node holding raw xmlStr prints that text unchanged and
 * nothing else. Otherwise it prints its start-tag text, its value or a newline, each child
 * followed by a newline, and then the end tag. Tags and values are stored as ready-made text and
 * are never escaped or checked here. A child joins its parent's list but keeps no link back to the
 * parent.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Iterator;

public class XMLElement {
	
	private String elementStart = null;
	
	private String elementEnd = null;

	private String value = null;

	private String xmlStr = null;
	
	protected final static String newLine = "\n";

	private ArrayList childElements = new ArrayList();

	public XMLElement() {

	}

	public XMLElement(String xmlContent, XMLElement parent) {
		xmlStr = xmlContent;
		if (parent != null) {
			parent.addChildElement(this);
		}
	}

	public XMLElement(String startElement, String endElement, String value) {
		this.elementStart = startElement;
		this.elementEnd = endElement;
		this.value = value;
	}

	public XMLElement(String startElement, String endElement, String value,
			XMLElement parent) {
		this.elementStart = startElement;
		this.elementEnd = endElement;
		this.value = value;
		if (parent != null) {
			parent.addChildElement(this);
		}
	}

	/**
	 * Each call appends again, so calling it after a constructor that already took this parent
	 * adds a duplicate entry that prints twice.
	 */
	public void setParent(XMLElement parentElm) {
		if (parentElm != null) {
			parentElm.addChildElement(this);
		}
	}

	public ArrayList getChildElements() {
		return childElements;
	}

	public void setChildElements(ArrayList childElements) {
		this.childElements = childElements;
	}

	public String getElementEnd() {
		return elementEnd;
	}

	public void setElementEnd(String elementEnd) {
		this.elementEnd = elementEnd;
	}

	public String getElementStart() {
		return elementStart;
	}

	public void setElementStart(String elementStart) {
		this.elementStart = elementStart;
	}

	/**
	 * Example: ("<a>","</a>","x") with no children gives <a>x</a> with no trailing newline.
	 * ("<b>","</b>",null) holding that child gives <b>, newline, <a>x</a>, newline, </b>, newline.
	 */
	public String toString() {
		if (xmlStr != null) {
			return xmlStr;
		}
		StringBuffer buf = new StringBuffer(elementStart);
		if (value != null) {
			buf.append(this.value);
		} else {
			buf.append("\n");
		}
		Iterator it = childElements.iterator();
		while (it.hasNext()) {
			buf.append(((XMLElement) it.next()).toString());
			buf.append("\n");
		}
		if (elementEnd != null) {
			buf.append(elementEnd);

			// avoid an extra new line if the tag has a value
			if (value == null) {
				buf.append("\n");
			}
		}
		return buf.toString();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChildElement(XMLElement element) {
		childElements.add(element);
	}

	/**
	 * Returns null for an index at or past the end; a negative index reaches ArrayList.get and
	 * throws.
	 */
	public XMLElement getChildElement(int index) {
		if (childElements != null && childElements.size() > index) {
			return (XMLElement) childElements.get(index);
		} else {
			return null;
		}
	}

	public int getChildrenCount(){
		return childElements.size();
	}
	public String getXML() {
		return xmlStr;
	}

	public void setXML(String xmlStr) {
		this.xmlStr = xmlStr;
	}
}
