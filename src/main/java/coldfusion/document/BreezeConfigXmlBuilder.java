/*
 * Edits an existing viewer configuration XML file in place. The constructor parses the file into a
 * DOM. Each public setter finds one existing element under the first layout or colors element,
 * matching by tag and by its name attribute, and overwrites that element's value attribute.
 * Nothing is created, so the file must already hold every element a setter targets. Changes stay
 * in memory until save writes the whole document back to the same file.
 */
package coldfusion.document;

import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BreezeConfigXmlBuilder {
	
	/**
	 * Kept so that save writes back to the file that was parsed.
	 */
	private File configFile;
	private Document document;
	private Element root;
	
	private static final String LAYOUT = "layout";
	private static final String UI_SHOW = "uishow";
	
	public BreezeConfigXmlBuilder(File configFile) throws ParserConfigurationException, IOException, SAXException
	{
		this.configFile = configFile;
		this.document = XmlUtils.getDocument(configFile);
		this.root = this.document.getDocumentElement();
    }
    
    /**
     * Set whether the outline pane is visible.
     */
    public void setOutlineVisible(boolean visible) {
    	setUIShowElement("outline", visible);
    }

    /**
     * Set whether the search pane is visible.
     */
    public void setSearchVisible(boolean visible) {
    	setUIShowElement("search", visible);
    }

    
    /**
     * Set whether the notes pane is visible.
     */
    public void setNotesVisible(boolean visible) {
    	setUIShowElement("notes", visible);
    }
    
    /**
     * Set whether the initial display mode is normal.
     */
    public void setControl(String type) {
    	// The match is case-sensitive: "normal" gives true, while "Normal" or any other value
    	// gives false. A null type throws NullPointerException.
    	setUIShowElement("initialdisplaymodeisnormal", type.equals("normal"));
    }
    
    /**
     * Set whether the sidebar is on the right.
     */
    public void setControlLocation(String location) {
    	// Case is ignored, so "RIGHT" gives true; any other value, such as "left", gives false.
    	setUIShowElement("sidebaronright", location.equalsIgnoreCase("right"));
    }
    
    /**
     * Set the initial tab.
     */
    public void setInitialTab(String initialTab) {
        // Unlike the visibility setters, this targets a uireplace element and stores the string as
        // given.
        Element layoutElem = (Element) root.getElementsByTagName(LAYOUT).item(0);
    	Element element = getElementWithAttribute(layoutElem, "uireplace", "name", "initialtab");
    	element.setAttribute("value", initialTab); 
    }
    
    public void setPrimaryColor(String hexColor) {
    	setColor("primary", hexColor);
    }

    public void setBackgroundColor(String hexColor) {
    	setColor("background", hexColor);
    }

    public void setTextColor(String hexColor) {
    	setColor("text", hexColor);
    }

    public void setLightColor(String hexColor) {
    	setColor("light", hexColor);
    }

    public void setShadowColor(String hexColor) {
    	setColor("shadow", hexColor);
    }

    public void setGlowColor(String hexColor) {
    	setColor("glow", hexColor);
    }

    /**
     * All six color setters use this. The color string is stored unchanged, with no check of its
     * format.
     */
    private void setColor(String type, String color) {
    	Element colorsElem = (Element) root.getElementsByTagName("colors").item(0);
    	Element element = getElementWithAttribute(colorsElem, "uicolor", "name", type);
    	element.setAttribute("value", color);
    }
    
    private void setUIShowElement(String attrName, boolean visible) {
        Element layoutElem = (Element) root.getElementsByTagName(LAYOUT).item(0);
    	Element element = getElementWithAttribute(layoutElem, UI_SHOW, "name", attrName);
    	// String concatenation turns the boolean into "true" or "false".
    	element.setAttribute("value", "" + visible); 
    }
    
    /**
     * getElementsByTagName searches all descendants, not only direct children, in document order.
     * The first element whose attribute equals the value exactly wins, elements without the
     * attribute are skipped, and null is returned when none match.
     */
    private Element getElementWithAttribute(Element parent, String tagName, String attributeName, String value) 
    {
    	NodeList nodeList = parent.getElementsByTagName(tagName);
    	int length = nodeList.getLength();
    	
    	for (int i = 0; i < length; i++) {
    	    Element node = (Element) nodeList.item(i);
    	    Attr attr = node.getAttributeNode(attributeName);
    	    if (attr != null && attr.getValue().equals(value)) {
    	    	return node;
    	    }
    	}
    	return null;
    }
    
    public void save() throws IOException
    {
    	XmlUtils.saveDocument(document, configFile);
    	
    }
}
