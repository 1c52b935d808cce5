package coldfusion.document.spi;

import ice.storm.print.StormPageFormat;

/**
 * The page setup of one section: its own page format (the document's, with the section's margins),
 * its name, and the number of pages printed before it.
 */
public class DocumentSectionProperties
{
    private final StormPageFormat pageFormat;
    private String sectionName;
    private int shiftPageCount;

    public DocumentSectionProperties(StormPageFormat pageFormat)
    {
        this.pageFormat = pageFormat;
    }

    public StormPageFormat getPageFormat()
    {
        return pageFormat;
    }

    public String getSectionName()
    {
        return sectionName;
    }

    public void setSectionName(String sectionName)
    {
        this.sectionName = sectionName;
    }

    /** Pages that come before the section, so its first page is shiftPageCount + 1. */
    public int getShiftPageCount()
    {
        return shiftPageCount;
    }

    public void setShiftPageCount(int shiftPageCount)
    {
        this.shiftPageCount = shiftPageCount;
    }
}
