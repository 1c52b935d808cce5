package coldfusion.document;

import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a presentation document from scratch. The speakers, backgrounds and slides containers are
 * created on first use, so none is written when nothing was added. Child order follows call order.
 */
public class BreezeXmlBuilder implements BreezeXmlTags {
	
	private Document document;
	private Element root;
	private Element speakers;
	private Element backgrounds;
	private int counter = 0;

	private Element slides;
	private File file;

	public BreezeXmlBuilder(File file)  throws ParserConfigurationException
	{
		this.file = file;
		this.document = XmlUtils.createNewDocument();
		document.appendChild(document.createElement(PRESENTATION));
		this.root = document.getDocumentElement();
		
		
    }

	/**
     * Sets the width of the swf file.
     */
	public void setWidth(int width)
	{
		// setAttribute replaces any earlier value, so repeated calls keep the last one.
		root.setAttribute(WIDTH, "" + width);
	}

	/**
     * Sets the height of the swf file.
     */
	public void setHeight(int height)
	{
		root.setAttribute(HEIGHT, "" + height);
	}
	
	/**
	 * Sets how the viewer starts when it is first opened.
	 */
	public void setStartMode(String mode)
	{
		root.setAttribute(START, mode);
	}
	
	/**
     * Determines whether the presentation loops.
     */
	public void setLoop(boolean loop)
	{
		root.setAttribute(LOOP, String.valueOf(loop));
	}
	
	/**
     * Sets the presentation title.
     */
	public void setPresentationTitle(String title)
	{
		// Each call appends another title element rather than replacing one.
		XmlUtils.addTextNode(root, PRESENTATION_TITLE, title);
	}
	
	/**
     * Sets the presentation description.
     */
	public void setPresentationDesc(String desc)
	{
		XmlUtils.addTextNode(root, DESCRIPTION, desc);
	}
	
    /**
     * Adds a speaker to the document.
     * @param name Name of the speaker.
     * @param title Title of the speaker.
     * @param email E-mail address of the speaker.
     * @param image Location to the speaker's picture.
     * @param biography Biography of the speaker.
     * @param logo Location to speaker's logo picture.
     */
    public void addSpeaker(String name, String title, String email, String image, String biography, String logo) 
    {
    	if (speakers == null) {
    		speakers = XmlUtils.addNode(root, SPEAKERS);
    	}
    	   	
    	Element speaker = XmlUtils.addNode(speakers, SPEAKER);
    	// Name is always written. Each other field is skipped when null.
    	XmlUtils.addTextNode(speaker, NAME, name);
    	
    	if (title != null) {
    		XmlUtils.addTextNode(speaker, SPEAKER_TITLE, title);
    	}
    	
    	if (image != null) {
    		XmlUtils.addTextNode(speaker, IMAGE, image);
    	}
    	
    	if (email != null) {
    		XmlUtils.addTextNode(speaker, EMAIL, email);
    	}
    	
    	if (biography != null) {
    		XmlUtils.addTextNode(speaker, BIOGRAPHY, biography);
    	}
    	
    	if (logo != null) {
    		XmlUtils.addTextNode(speaker, LOGO, logo);
    	}
    }
    
    
    /**
     * Adds a background to the document.
     * @param url The relative path to the swf or jpg background.
     */
    public void addBackGround(String url) 
    {
    	if (backgrounds == null) {
    		backgrounds = XmlUtils.addNode(root, BACKGROUNDS);
    	}
    	
    	Element background = XmlUtils.addNode(backgrounds, BACKGROUND);
    	background.setAttribute(URL, url);
    }
    
    
    /**
     * Adds a search.xml to the Breeze document.
     * @param url The relative path to document-metadata xml file.
     */
    public void setSearchXml(String url) 
    {
    	// Each call appends another search element.
    	Element searchEl = XmlUtils.addNode(root, SEARCH);
    	searchEl.setAttribute(URL, url);
    }
    
    /**
     * Adds a slideData object to this document.
     * @param slideData The data of the slide.
     */
    public void addSlide(SlideData slideData) 
    {
    	if (slides == null) {
    		slides = XmlUtils.addNode(root, SLIDES);
    	}
    	
    	Element slide = XmlUtils.addNode(slides, SLIDE);
    	// Ids are 1-based in call order. BreezeSearchXmlBuilder numbers its positions the same
    	// way, so adding the same slides to both keeps ids and positions aligned.
    	slide.setAttribute(ID, "" + (++counter));
    	slide.setAttribute(TYPE, "normal");
    	slide.setAttribute(FRAME_RATE, "30");
    	// Frame count is duration times the 30 fps set above, plus one. For example, a duration of
    	// 5 gives 151. Change both if the frame rate changes.
    	slide.setAttribute(TOTAL_FRAMES, "" + (slideData.getDuration()*30 + 1));
    	if (slideData.getAdvance() != null) {
    		slide.setAttribute(ADVANCE, slideData.getAdvance());
    	}
    	XmlUtils.addTextNode(slide, SLIDE_TITLE, slideData.getTitle());
    	
    	Element content = XmlUtils.addNode(slide, CONTENT);
    	content.setAttribute(URL, slideData.getUrl());
    	
    	if (slideData.getAudioUrl() != null) {
    		Element audio = XmlUtils.addNode(slide, AUDIO);
    		audio.setAttribute(URL, slideData.getAudioUrl());
    	}
    	
    	if (slideData.getVideoUrl() != null) {
    		Element video = XmlUtils.addNode(slide, VIDEO);
    		video.setAttribute(URL, slideData.getVideoUrl());
    	}    	
    	
    	if (slideData.getNotes() != null) {
    		XmlUtils.addTextNode(slide, NOTES, slideData.getNotes());
    	}
    	
    	// -1 means the slide has no speaker, and the slideSpeaker element is left out.
    	if (slideData.getSpeakerIndex() != -1) {
    		Element speaker = XmlUtils.addNode(slide, SLIDE_SPEAKER);
    		speaker.setAttribute(INDEX, "" + slideData.getSpeakerIndex());
    	}
    	
    	// slideBackground is always written. Its index is not checked against the backgrounds
    	// added.
    	Element background = XmlUtils.addNode(slide, SLIDE_BACKGROUND);
    	background.setAttribute(INDEX, "" + slideData.getBackgroundIndex());
    	background.setAttribute(FRAME_TO_PLAY, "1");
    	background.setAttribute(DURATION, "2");
    }
    
    
    public void save() throws IOException
    {
    	XmlUtils.saveDocument(document, file);
    	
    }
	
}
