/*
 * Feeds iText elements into one Document while recording which section owns each page. It
 * registers itself as the writer's page event, so onEndPage can decorate each page as it finishes.
 * startSection records a Run holding the section, its first page and its decorate flag; it opens
 * the document on the first call and otherwise starts a new page with the new size and margins.
 * endSection stamps the run's last page. onEndPage finds the run of the finishing page, paints the
 * background and watermark beneath the content, and fills the top and bottom margin bands with the
 * section's header and footer HTML.
 */
package coldfusion.document.pdf;

import coldfusion.document.DocumentSection;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes laid-out sections to a PDF. At the end of each page it prints what belongs to the page's
 * section: the body background, the watermark, and the header and footer in the top and bottom
 * margins.
 */
public class PdfDocumentWriter extends PdfPageEventHelper implements DocumentWriter
{
	// space kept between a header or footer and the edges of its band, in points
	private static final float BAND_PADDING = 4f;

	private final PdfWriter pdfWriter;
	private final FontMapper fontMapper;
	private Document document;
	// the sections in the order they were started: each run holds its first page
	private final java.util.List runs = new ArrayList();
	/**
	 * The run being written. runOf treats it as covering every page from its start, whatever its
	 * endPage says.
	 */
	private Run current;
	private Image watermark;
	/**
	 * Set on the first lookup, so the watermark is read and converted at most once, even when
	 * there is none.
	 */
	private boolean watermarkLoaded;

	private static class Run
	{
		final DocumentSection section;
		final int startPage;
		final boolean decorate;
		/**
		 * Stays MAX_VALUE until endSection, so a run that has not ended covers every page from its
		 * start.
		 */
		int endPage = Integer.MAX_VALUE;

		Run(DocumentSection section, int startPage, boolean decorate)
		{
			this.section = section;
			this.startPage = startPage;
			this.decorate = decorate;
		}
	}

	public PdfDocumentWriter(PdfWriter pdfWriter, FontMapper fontMapper)
	{
		this.pdfWriter = pdfWriter;
		this.fontMapper = fontMapper;
		// Without this registration onEndPage would never be called, and no page would get its
		// background, watermark, header or footer.
		pdfWriter.setPageEvent(this);
	}

	public PdfWriter getPdfWriter()
	{
		return pdfWriter;
	}

	public FontMapper getFontMapper()
	{
		return fontMapper;
	}

	public void startSection(Document document, DocumentSection section, boolean decorate) throws DocumentException
	{
		this.document = document;
		// The first section sets the size and margins before open, because those settings shape
		// the first page.
		if (!document.isOpen())
		{
			document.setPageSize(section.getPageSize());
			document.setMargins(section.getMargin(StormPageFormat.LEFT), section.getMargin(StormPageFormat.RIGHT),
					section.getMargin(StormPageFormat.TOP), section.getMargin(StormPageFormat.BOTTOM));
			document.open();
		}
		else if (current != null)
		{
			// the size and margins take effect on the new page
			document.setPageSize(section.getPageSize());
			document.setMargins(section.getMargin(StormPageFormat.LEFT), section.getMargin(StormPageFormat.RIGHT),
					section.getMargin(StormPageFormat.TOP), section.getMargin(StormPageFormat.BOTTOM));
			document.newPage();
		}
		// Read after newPage, so the run starts on the fresh page now being written.
		current = new Run(section, pdfWriter.getPageNumber(), decorate);
		runs.add(current);

		DocumentProperties props = section.getDocumentProperties();
		String name = section.getSectionName();
		if (decorate && props.isBookmarkEnabled() && name != null && name.length() > 0)
		{
			PdfOutline root = pdfWriter.getDirectContent().getRootOutline();
			// A negative left and a zero zoom leave the viewer's position and zoom unchanged; the
			// top at the page height lands on the top of the section's first page.
			PdfDestination dest = new PdfDestination(PdfDestination.XYZ, -1, document.getPageSize().getHeight(), 0);
			new PdfOutline(root, PdfAction.gotoLocalPage(current.startPage, dest, pdfWriter), name);
		}
	}

	public void add(Element element) throws DocumentException
	{
		checkSection();
		document.add(element);
	}

	public void newPage() throws DocumentException
	{
		checkSection();
		document.newPage();
	}

	public int getPageNumber()
	{
		return pdfWriter.getPageNumber();
	}

	/**
	 * Before any section has started, pages count from 1.
	 */
	public int getSectionStartPage()
	{
		return current == null ? 1 : current.startPage;
	}

	public void endSection() throws DocumentException
	{
		checkSection();
		current.endPage = pdfWriter.getPageNumber();
	}

	public void close() throws DocumentException
	{
		if (document == null)
		{
			throw new DocumentException("The document has no pages.");
		}
		document.close();
	}

	private void checkSection()
	{
		if (current == null)
		{
			throw new IllegalStateException("No section has been started");
		}
	}

	private Run runOf(int page)
	{
		// Searched newest first. When one run's endPage equals the next run's startPage (a newPage
		// that produced no new page), both match and the later section wins.
		for (int i = runs.size() - 1; i >= 0; i--)
		{
			Run r = (Run) runs.get(i);
			// The current run still matches pages past a recorded endPage, because content can
			// spill onto pages after endSection.
			if (r.startPage <= page && (page <= r.endPage || r == current))
			{
				return r;
			}
		}
		return null;
	}

	public void onEndPage(PdfWriter writer, Document doc)
	{
		int page = writer.getPageNumber();
		Run run = runOf(page);
		// A page outside every run, or in a section started without decorate, keeps its layout
		// untouched.
		if (run == null || !run.decorate)
		{
			return;
		}
		DocumentSection section = run.section;
		DocumentProperties props = section.getDocumentProperties();
		Rectangle size = doc.getPageSize();
		try
		{
			// The under-content layer is drawn beneath the page's text, so the background and
			// watermark sit behind it.
			PdfContentByte under = writer.getDirectContentUnder();
			Color bg = section.getBackgroundColor();
			if (bg != null && props.isBackGroundVisible())
			{
				under.saveState();
				under.setColorFill(bg);
				under.rectangle(0, 0, size.getWidth(), size.getHeight());
				under.fill();
				under.restoreState();
			}
			Image mark = getWatermark(props);
			if (mark != null)
			{
				Image img = Image.getInstance(mark);
				// Example: on a 612x792 page the image is fitted into 489.6x633.6 with its aspect
				// ratio kept, then centred.
				img.scaleToFit(size.getWidth() * 0.8f, size.getHeight() * 0.8f);
				img.setAbsolutePosition((size.getWidth() - img.getScaledWidth()) / 2, (size.getHeight() - img.getScaledHeight()) / 2);
				under.addImage(img);
			}

			// The page's number within its section, counting from 1: a section that starts on page
			// 4 gives 3 for page 6. hf[0] is drawn in the top band and hf[1] in the bottom band.
			String[] hf = section.getHeaderFooterContent(page - run.startPage + 1);
			float left = section.getMargin(StormPageFormat.LEFT);
			float right = size.getWidth() - section.getMargin(StormPageFormat.RIGHT);
			if (hf[0] != null)
			{
				// The header band runs from the top-margin line up to the page top; the footer
				// band runs from the page bottom up to the bottom-margin line.
				drawBand(writer, section, hf[0], left, size.getHeight() - section.getMargin(StormPageFormat.TOP), right, size.getHeight());
			}
			if (hf[1] != null)
			{
				drawBand(writer, section, hf[1], left, 0, right, section.getMargin(StormPageFormat.BOTTOM));
			}
		}
		catch (RuntimeException e)
		{
			// Runtime exceptions pass through unchanged. Checked ones are wrapped, because the
			// page-event method cannot declare them.
			throw e;
		}
		catch (Exception e)
		{
			throw new ExceptionConverter(e);
		}
	}

	/** Prints HTML in a band of the page; what does not fit in it is cut. */
	private void drawBand(PdfWriter writer, DocumentSection section, String html, float llx, float lly, float urx, float ury) throws DocumentException
	{
		java.util.List elements = section.parseDecoration(html, fontMapper);
		if (elements.isEmpty())
		{
			return;
		}
		ColumnText ct = new ColumnText(writer.getDirectContent());
		// BAND_PADDING shrinks the band at both ends, and the max calls keep the column at least 1
		// point wide and tall when margins are zero or tiny. Example: a bottom margin of 36 gives
		// a column from y=4 to y=32.
		ct.setSimpleColumn(llx, lly + BAND_PADDING, Math.max(urx, llx + 1), Math.max(ury - BAND_PADDING, lly + BAND_PADDING + 1));
		for (Iterator it = elements.iterator(); it.hasNext();)
		{
			Element e = (Element) it.next();
			// These element types are added to the column as they are; any other element is first
			// wrapped in a Paragraph.
			if (e instanceof Paragraph || e instanceof List || e instanceof ListItem || e instanceof PdfPTable || e instanceof Image)
			{
				ct.addElement(e);
			}
			else
			{
				Paragraph p = new Paragraph();
				p.add(e);
				ct.addElement(p);
			}
		}
		ct.go();
	}

	/** The watermark image of the document, made a PDF image once. */
	private Image getWatermark(DocumentProperties props)
	{
		// The flag is set before the conversion, so a missing image or a failed conversion is
		// never retried; after a failure, later pages get null and no watermark.
		if (!watermarkLoaded)
		{
			watermarkLoaded = true;
			java.awt.Image awt = props.getWaterMarkImage();
			if (awt != null)
			{
				try
				{
					watermark = Image.getInstance(awt, null);
				}
				catch (Exception e)
				{
					throw new ExceptionConverter(e);
				}
			}
		}
		return watermark;
	}
}
