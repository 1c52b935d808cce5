/*
 * Shared base for document output formats. It turns a DocumentPageLayout into a page format with
 * size, orientation and margins, then builds the CFDocument from that page size. It also carries
 * rendering switches such as scale, watermark, background, bookmarks and links. Loading the class
 * first sets JVM-wide system properties for the ice HTML renderer, including an OS-dependent font
 * provider order. Subclasses supply the format name and a writer, and createDocumentSection
 * derives per-section page formats with their own margins.
 */
package coldfusion.document.spi;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import ice.storm.print.StormPageFormat;
import ice.util.unit.InchUnit;

import java.awt.Image;

public abstract class DocumentProperties
{

	protected boolean printAllFrames;
	protected DocumentPageLayout pageLayout;
	protected StormPageFormat pageFormat;
	/**
	 * Defaults to 0.0 until setScale is called, and nothing here checks its range.
	 */
	protected double scale;
	protected CFDocument document;

	// indicates whether writer should set bookmarks
	protected boolean bookmarkEnabled;
	protected Image waterMarkImage;
	/**
	 * Background drawing and external links default to on; bookmarks and scale-to-fit default to
	 * off.
	 */
	protected boolean bgVisible = true;
	protected boolean externalLinksOn = true;
	private boolean scaleToFit; 

	// static initialization occurs only once, when the class is first loaded.
	static
	{
		// System properties are global, so these settings apply to the whole JVM rather than to
		// any one instance.
		System.setProperty("ice.browser.verbose", "false");

		// encode image URLs
		System.setProperty("ice.pilots.html4.encodeImageURL", "true");

		System.setProperty("ice.pilots.html4.traceFonts","false");
		
		// resize tables when printing
		System.setProperty("ice.pilots.html4.print.resizeTables", "true"); 
 		
   	System.setProperty("ice.pilots.html4.GraphicExtension", "ice.pilots.html4.MacromediaCSSExtension"); 

		System.setProperty("macromedia.fractionalMetrics", "true");
		System.setProperty("ice.pilots.html4.fractionalMetrics", "VALUE_FRACTIONALMETRICS_ON");

		System.setProperty("ice.storm.use14", "true");
		
		// An exact, case-sensitive match on the reported OS name; any other value takes the else
		// branch.
		boolean isMac= System.getProperty("os.name").equals("Mac OS X");
		
		//In Mac OS X BrowserFontProvider comes first so a font found there gets used,
		//otherwise we fall back to fractional and then HeadlessJava.
		//For other OS BrowserFontProvider is the last fallback.
		if (isMac)
		{
                        System.setProperty("ice.pilots.html4.addonFontProviders", "coldfusion.document.BrowserFontProvider,ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider");
                        System.setProperty("ice.pilots.html4.printerFontProviders", "coldfusion.document.BrowserFontProvider,ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider");
		}
		else
		{
                System.setProperty("ice.pilots.html4.addonFontProviders","ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider,coldfusion.document.BrowserFontProvider");
                System.setProperty("ice.pilots.html4.printerFontProviders","ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider,coldfusion.document.BrowserFontProvider");

		}
	}

	public DocumentProperties(DocumentPageLayout pageLayout)
	{
		// Must be assigned before setupPageFormat, which reads the page type, size, orientation
		// and margins from it.
		this.pageLayout = pageLayout;

		setupPageFormat();

		Rectangle rect = new Rectangle((float)pageFormat.getPageWidth(), (float)pageFormat.getPageHeight());
		// The document itself gets zero margins, so page margins exist only in the page format.
		document = new CFDocument(rect, 0, 0, 0, 0);
	}

	protected void setupPageFormat()
	{
		// A CUSTOM type, in any case, needs both width and height non-zero; otherwise
		// MissingPageSizeException is thrown before any format is built.
		if (pageLayout.getPagetype().equalsIgnoreCase("CUSTOM") && (pageLayout.getPagewidth() == 0 || pageLayout.getPageheight() == 0))
		{
			throw new DocumentPageLayout.MissingPageSizeException();
		}

		pageFormat = new StormPageFormat();
		// Only exact uppercase LETTER and LEGAL pick predefined sizes. Every other type, including
		// CUSTOM, uses the layout's width and height in inches.
		if (pageLayout.getPagetype().equals("LETTER"))
		{
			pageFormat.setPageSize(StormPageFormat.LETTER);
		}
		else if (pageLayout.getPagetype().equals("LEGAL"))
		{
			pageFormat.setPageSize(StormPageFormat.LEGAL);
		}
		else
		{
			pageFormat.setPageSize(new InchUnit(pageLayout.getPagewidth()), new InchUnit(pageLayout.getPageheight()));
		}
		// Only the exact lowercase string landscape turns the page; any other orientation string
		// gives portrait.
		if (pageLayout.getOrientation().equals("landscape"))
		{
			pageFormat.setOrientation(StormPageFormat.LANDSCAPE);
		}
		else
		{
			pageFormat.setOrientation(StormPageFormat.PORTRAIT);
		}

		// Runs after size and orientation are set, because validateMargins reads the format's
		// current margins for any side left unspecified.
		setupMargins(pageFormat, pageLayout.getMargin());

	}

	public CFDocument getDocument()
	{
		return document;
	}

	abstract public DocumentWriter getWriter() throws DocumentException;

	abstract public String getFormat();

	public DocumentPageLayout getPageLayout()
	{
		return pageLayout;
	}

	public StormPageFormat getStormPageFormat()
	{
		return pageFormat;
	}

	public boolean isPrintAllFrames()
	{
		return false;	// printing of all frames is disabled
	}

	public void setPrintAllFrames(boolean printAllFrames)
	{
		this.printAllFrames = printAllFrames;
	}

	public void setWatermarkImage(Image image)
	{
		this.waterMarkImage = image;
	}

	public Image getWaterMarkImage()
	{
		return this.waterMarkImage;
	}

	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public double getScale()
	{
		return scale;
	}

	public void setBackgroundVisible(boolean visible)
	{
		this.bgVisible = visible;
	}

	public boolean isBackGroundVisible()
	{
		return bgVisible;
	}

	public boolean isBookmarkEnabled()
	{
		return bookmarkEnabled;
	}

	public void setBookmarkEnabled(boolean bookmarkEnabled)
	{
		this.bookmarkEnabled = bookmarkEnabled;
	}

	public DocumentSectionProperties createDocumentSection(DocumentMargin margin, String sectionName, int pageShift)
	{
		// Works on a clone so section margins do not change the document's own format. Sides the
		// section leaves unspecified inherit the document's margins from the clone.
		StormPageFormat sectionPageFormat = (StormPageFormat)pageFormat.clone();
		setupMargins(sectionPageFormat, margin);
		DocumentSectionProperties docSection = new DocumentSectionProperties(sectionPageFormat);

		docSection.setSectionName(sectionName);
		docSection.setShiftPageCount(pageShift);

		return docSection;
	}

	private void setupMargins(StormPageFormat pageFormat, DocumentMargin margin)
	{
		// Validation runs before any margin is applied, so a rejected margin set leaves the format
		// unchanged.
		validateMargins(pageFormat, margin);

		// -1 means the margin was not specified
		if (margin.getTop() != -1.0)
		{
			pageFormat.setMargin(new InchUnit(margin.getTop()), StormPageFormat.TOP);
		}
		if (margin.getBottom() != -1.0)
		{
			pageFormat.setMargin(new InchUnit(margin.getBottom()), StormPageFormat.BOTTOM);
		}
		if (margin.getLeft() != -1.0)
		{
			pageFormat.setMargin(new InchUnit(margin.getLeft()), StormPageFormat.LEFT);
		}
		if (margin.getRight() != -1.0)
		{
			pageFormat.setMargin(new InchUnit(margin.getRight()), StormPageFormat.RIGHT);
		}
	}

	private void validateMargins(StormPageFormat pageFormat, DocumentMargin margin)
	{
		double height = pageLayout.getPageheight();
		double width = pageLayout.getPagewidth();

		// An unspecified side (-1) falls back to the format's current margin scaled by 0.014
		// before the sums are compared.
		double dTop = margin.getTop() == -1.0 ? pageFormat.getMargin(StormPageFormat.TOP) * 0.014  
							    : margin.getTop();
		double dBottom = margin.getBottom() == -1.0 ? pageFormat.getMargin(StormPageFormat.BOTTOM) * 0.014 
							    : margin.getBottom();
		double dLeft = margin.getLeft() == -1.0 ? pageFormat.getMargin(StormPageFormat.LEFT) * 0.014 
							   : margin.getLeft();
		double dRight = margin.getRight() == -1.0 ? pageFormat.getMargin(StormPageFormat.RIGHT) * 0.014 
							   : margin.getRight();

		// Sums are checked against the layout's pageheight and pagewidth, and equality passes. For
		// example, top 1.5 plus bottom 1.5 on a height of 3 is accepted, but on a height of 2.5 it
		// throws InvalidMarginException.
		if ((dTop + dBottom) > height)
		{
			throw new DocumentMargin.InvalidMarginException("margintop=" + dTop + ", marginbottom=" + dBottom, "pageheight=" + height);
		}

		if ((dLeft + dRight) > width)
		{
			throw new DocumentMargin.InvalidMarginException("marginleft=" + dLeft + ", marginright=" + dRight, "pagewidth=" + width);
		}
	}

	public void setExternalLinksOn(boolean isOn)
	{
		this.externalLinksOn = isOn;
	}

	public boolean isExternalLinksOn()
	{
		return externalLinksOn;
	}

	public void setScaleToFit(boolean scaleToFit)
	{
		this.scaleToFit = scaleToFit;
	}

	public boolean isScaleToFit()
	{
		return scaleToFit;
	}

}
