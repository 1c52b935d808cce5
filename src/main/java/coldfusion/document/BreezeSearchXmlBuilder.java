/*
 * Builds a new search-metadata XML document from scratch and writes it to the given file. The
 * constructor creates the document-metadata root. setDocumentInfo appends a document-info block
 * and each addSlide appends a section, both in call order, and save writes the result.
 */
package coldfusion.document;

import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BreezeSearchXmlBuilder {
	
	private Document document;
	private Element root;
	
	private static final String DOCUMENT_METADATA = "document-metadata";
	private static final String DOCUMENT_INFO = "document-info";
	private static final String SECTION = "section";
	
	/**
	 * Holds the last slide position handed out. It is pre-incremented, so the first slide gets
	 * position 1 and the second gets 2.
	 */
	private int count = 0;
	
	private File file;
	
	public BreezeSearchXmlBuilder(File file)  throws ParserConfigurationException
	{
		this.file = file;
		this.document = XmlUtils.createNewDocument();

		this.root = document.createElement(DOCUMENT_METADATA);
		document.appendChild(root);
		this.root.setAttribute("version", "1.0");
    }
	
	public void setDocumentInfo(String title, String summary, String keywords)
	{
		Element docInfo = XmlUtils.addNode(this.root, DOCUMENT_INFO);
		XmlUtils.addTextNode(docInfo, "title", title);		

		// A null summary or keywords becomes empty text, while the title is passed through
		// unchanged.
		summary = summary == null ? "" : summary;
		XmlUtils.addTextNode(docInfo, "summary", summary);

		keywords = keywords == null ? "" : keywords;
		XmlUtils.addTextNode(docInfo, "keywords", keywords);
		
		Element vLink = XmlUtils.addNode(docInfo, "view-link");
		// The {position} text is written literally; this builder does not fill it in.
		vLink.setAttribute("href", "/Viewer.swf?slide={position}");
	}
	
	public void addSlide(SlideData slideData)
	{
    	Element section = XmlUtils.addNode(this.root, SECTION);
    	section.setAttribute("type", "slide");
    	section.setAttribute("position", "" + (++count));
    	XmlUtils.addTextNode(section, "title", slideData.getTitle());
    	XmlUtils.addTextNode(section, "content", slideData.getTextContent());
    	XmlUtils.addTextNode(section, "related-content", slideData.getNotes());	
	}
	
	public void save() throws IOException
    {
    	XmlUtils.saveDocument(document, file);
    	
    }
}
