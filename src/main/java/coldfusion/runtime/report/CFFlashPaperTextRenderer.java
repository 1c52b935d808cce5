/*
 * Draws a report text element's attributed text onto the Graphics2D held in grx, one attribute run
 * at a time, and registers clickable link areas for it. For each run, draw calls
 * setFontInformation, which resolves a font and colors from the run's attributes (or from the
 * element, its style and the report's default font), loads a font file when AWT does not know the
 * family, and sets the font on grx. The caller must first assign grx through setGraphics2D and
 * fill hyperlinkInfo and jasperPrint. exportLinks also needs grx to be a FlexGraphics2D.
 */
package coldfusion.runtime.report;

import coldfusion.document.CFFontManager;
import coldfusion.document.DocumentFontException;
import coldfusion.document.FlexGraphics2D;
import coldfusion.log.CFLogs;

import com.lowagie.text.FontFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBaseFont;
import net.sf.jasperreports.engine.export.TextRenderer;
import net.sf.jasperreports.engine.util.JRTextAttribute;

public class CFFlashPaperTextRenderer extends TextRenderer
{

    /**
     * Filled lazily by getDefaultFont and then reused, so the report default is read from
     * jasperPrint at most once per renderer.
     */
    protected JRFont defaultFont = null;
    /**
     * Both offsets are added only to link rectangles in exportLinks; draw places text without
     * them.
     */
    public int offsetX;
    public int offsetY;
    /**
     * The print text element whose hyperlink settings, own colors, font size and style are read;
     * it must be set before draw or exportLinks runs.
     */
    public JRPrintText hyperlinkInfo;
    public JasperPrint jasperPrint;

    /**
     * Set by setFontInformation for the current run; draw reads the foreground color right after
     * that call.
     */
    protected Color currentForeColor;
    protected Color currentBackColor;

    /*
    * (non-Javadoc)
    *
    * @see net.sf.jasperreports.engine.export.TextRenderer#exportLinks(java.awt.font.TextLayout)
    */
    protected void exportLinks(TextLayout layout)
    {
        // An identity transform, so the rectangle is passed in the same coordinates used for
        // drawing.
        AffineTransform trans = new AffineTransform();
        // The top is the baseline minus the scaled ascent and the height is descent plus scaled
        // ascent; for example, baseline 100, ascent 10, factor 1.2 and descent 3 give top 88 and
        // height 15.
        Rectangle hyperlinkRect = new Rectangle(
                (int) (x + drawPosX + this.leftPadding + offsetX),
                (int) (drawPosY + y + this.topPadding + this.verticalOffset + offsetY - this.lineSpacingFactor * layout.getAscent()),
                (int) this.formatWidth,
                (int) (layout.getDescent() + this.lineSpacingFactor * layout.getAscent()));
        // second argument of addLink is the link type: 0 url, 1 anchor name, 2 anchor/page
        switch (hyperlinkInfo.getHyperlinkType())
        {
            // Type 1 links to the element's anchor name, and no link is added when that name is
            // null.
            case 1:
            {
                String anchorName = hyperlinkInfo.getAnchorName();

                if (anchorName != null)
                {
                    ((FlexGraphics2D) grx).addLink(anchorName,
                            1, trans, hyperlinkRect);
                }
                break;
            }
            // Type 2 uses the hyperlink reference as a URL link.
            case 2:
            {
                String hyperlinkReference = hyperlinkInfo.getHyperlinkReference();
                if (hyperlinkReference != null)
                {
                    ((FlexGraphics2D) grx).addLink(hyperlinkReference,
                            0, trans, hyperlinkRect);
                }
                break;
            }

            case 3:
            {
                String hyperlinkAnchor = hyperlinkInfo.getHyperlinkAnchor();
                if (hyperlinkAnchor != null)
                {
                    ((FlexGraphics2D) grx).addLink(hyperlinkAnchor,
                            2, trans, hyperlinkRect);
                }
                break;
            }

            // The page number is appended to a fixed prefix, so page 3 gives "JR_PAGE_ANCHOR_3";
            // this case has no null check.
            case 4:
            {
                ((FlexGraphics2D) grx).addLink("JR_PAGE_ANCHOR_"
                        + hyperlinkInfo.getHyperlinkPage(),
                        2, trans, hyperlinkRect);
                break;
            }

            // Reference and anchor are joined with "#", for example "doc.html#top", and both must
            // be non-null.
            case 5:
            {
                String hyperlinkReference = hyperlinkInfo.getHyperlinkReference();
                String hyperlinkAnchor = hyperlinkInfo.getHyperlinkAnchor();

                if(hyperlinkReference != null && hyperlinkAnchor != null)
                {
                    ((FlexGraphics2D)grx).addLink(hyperlinkReference+"#"+hyperlinkAnchor,
                            0, trans, hyperlinkRect);
                }
                break;
            }

            // Only the reference becomes the link target; the page is merely required to be
            // non-null.
            case 6:
            {
                String hyperlinkReference = hyperlinkInfo.getHyperlinkReference();

                if(hyperlinkReference != null && hyperlinkInfo.getHyperlinkPage() != null)
                {
                    ((FlexGraphics2D)grx).addLink(hyperlinkReference,
                            0, trans, hyperlinkRect);
                }
                break;
            }

            // Any other type adds no link area.
            default:
            {
                break;
            }
        }

    }

    /**
     * The renderer draws through grx, so this must be called before draw, setFontInformation or
     * exportLinks.
     */
    public void setGraphics2D(Graphics2D newGraphics2D)
    {
        this.grx = newGraphics2D;
    }

    /**
     * Falls back to an empty JRBaseFont when the print has no default font, so callers never
     * receive null; jasperPrint must be set before the first call.
     */
    protected JRFont getDefaultFont()
    {
        if (defaultFont == null)
        {
            defaultFont = jasperPrint.getDefaultFont();
            if (defaultFont == null)
            {
                defaultFont = new JRBaseFont();
            }
        }

        return defaultFont;
    }

    /**
     * Resolves family, size, style and colors, sets the resulting AWT font on grx, and stores the
     * colors for draw to use.
     */
    public void setFontInformation(Map manualFontAttributes)
    {
        String familyName = hyperlinkInfo.getPdfFontName();
        int    fontSize = 0;
        int    fontStyle = 0;
        Color  forecolor = hyperlinkInfo.getOwnForecolor();
        Color  backcolor = hyperlinkInfo.getOwnBackcolor();

        // Run attributes, when given, override only the values they contain; without a SIZE key
        // the size stays 0.
        if (manualFontAttributes != null)
        {
            if (manualFontAttributes.containsKey(JRTextAttribute.PDF_FONT_NAME))
            {
                familyName = (String)manualFontAttributes.get(JRTextAttribute.PDF_FONT_NAME);
            }

            if (manualFontAttributes.containsKey(TextAttribute.SIZE))
            {
                fontSize = ((Float)manualFontAttributes.get(TextAttribute.SIZE)).intValue();
            }

            // Identity checks against the TextAttribute constants; italic plus bold sums to 2 + 1
            // = 3, which equals Font.BOLD | Font.ITALIC.
            if (manualFontAttributes.get(TextAttribute.POSTURE) == TextAttribute.POSTURE_OBLIQUE)
            {
                fontStyle += Font.ITALIC;
            }

            if (manualFontAttributes.get(TextAttribute.WEIGHT) == TextAttribute.WEIGHT_BOLD)
            {
                fontStyle += Font.BOLD;
            }

            if (manualFontAttributes.containsKey(TextAttribute.FOREGROUND))
            {
                forecolor = (Color)manualFontAttributes.get(TextAttribute.FOREGROUND);
            }

            if (manualFontAttributes.containsKey(TextAttribute.BACKGROUND))
            {
                backcolor = (Color)manualFontAttributes.get(TextAttribute.BACKGROUND);
            }
        } //* end if (manualFontAttributes)
        else
        {
            JRStyle style = hyperlinkInfo.getStyle();
            net.sf.jasperreports.engine.JRFont font = null;
            Integer fontSizeCheck;

            // The element's own size wins, and the style or default font size is used only if it
            // is absent.
            if (hyperlinkInfo.getOwnFontSize() != null)
            {
                fontSize = hyperlinkInfo.getOwnFontSize().intValue();
            }
            if (style == null)
            {
                font = this.getDefaultFont();
                if (familyName == null)
                {
                    familyName = font.getPdfFontName();
                }
                fontSizeCheck = font.getOwnFontSize();
            }
            else
            {

                // When a style is set, its PDF font name replaces the element's own name; if the
                // style has none, the default font's name is used.
                familyName = style.getPdfFontName();
                if (familyName == null)
                {
                    familyName = this.getDefaultFont().getPdfFontName();
                }
                fontSizeCheck = style.getOwnFontSize();
            }

            // For example, with no own size and a style without a size, the size becomes 10.
            if (fontSize == 0)
            {
                if (fontSizeCheck != null)
                    fontSize = fontSizeCheck.intValue();
                else
                    fontSize = 10;
            }
            try
            {
                //font stays null when a style is set; the plain style is used then
                fontStyle = (font.isBold()?Font.BOLD:0) + (font.isItalic()?Font.ITALIC:0);
            }catch (java.lang.NullPointerException npe) {
                  fontStyle = 0;
            }
        }

        // FontFactory maps the PDF family name and style to a registered font file path, which may
        // be null.
        String path = com.lowagie.text.FontFactory.getFontPath(familyName, fontStyle);
        //the path can be a comma-separated list of filenames, extract out just the first one
        if (path != null) {
          int index = path.indexOf(",");
          // An index above 0 means a comma follows a name; "a.ttf,b.ttf" becomes "a.ttf", while a
          // leading comma leaves the path unchanged.
          if (index > 0) {
            path = path.substring(0, index);
          }
        }
        // Serif is used when the file is not usable; otherwise AWT is asked for the family by
        // name.
        Font awtFont;

        //use fallback font if the font file is not usable
        if (!CFFontManager.isUsableFont(path)) {
            awtFont = new Font("Serif", fontStyle, fontSize);
        } else {
            awtFont = new Font(familyName, fontStyle, fontSize);
        }

        //the family is not known to AWT, so load the font from its file
        if (!familyName.equalsIgnoreCase(awtFont.getFamily()) && path != null) {
            // A file that is not a valid font falls back to Serif; any other failure, such as an
            // I/O error, is logged and rethrown as DocumentFontException. An unreadable file keeps
            // the font chosen above.
            try {
                File file = new File(path);
                if (file.canRead()) {
                    InputStream is = new FileInputStream(file);
                    try {
                        awtFont = Font.createFont(Font.TRUETYPE_FONT, is);
                        // createFont returns a 1-point plain font, so the style and size must be
                        // applied afterwards.
                        awtFont = awtFont.deriveFont(fontStyle, fontSize);
                    } finally {
                        is.close();
                    }
                }
        
            } catch(FontFormatException fe) { 
                awtFont =  new Font("Serif", fontStyle, fontSize);
            }
            catch(Exception e) {
                CFLogs.SERVER_LOG.error(e);
                throw new DocumentFontException(path, e);
            }
        }

        // Only the font goes to grx here; the foreground color is applied by draw before it draws
        // each run.
        grx.setFont(awtFont);
        currentBackColor = backcolor;
        currentForeColor = forecolor;
    }

    /**
     * Draws the text run by run, placing each run directly after the previous one on the same
     * baseline and adding strikethrough and underline lines where those attributes are on.
     */
    public void draw(TextLayout layout, AttributedString currentString)
    {
        //The text to draw
        StringBuffer bufferToDraw = new StringBuffer("");
        char theTextChar;
        AttributedCharacterIterator text = currentString.getIterator();
        // Copies every character so that runs can be cut out by index.
        for (theTextChar = text.first(); theTextChar != AttributedCharacterIterator.DONE; theTextChar = text.next())
        {
            bufferToDraw.append(theTextChar);
        }

        String allTextToDraw = bufferToDraw.toString();

        //get the substrings
        text.first();
        int runLimit =0;
        float localxOffset = 0;

        // Each pass handles one attribute run, for example "ab" in bold and then "cd" in plain
        // gives the ranges 0–2 and 2–4.
        while (runLimit < allTextToDraw.length())
        {
            runLimit = text.getRunLimit();

            if (runLimit <= allTextToDraw.length())
            {
                String subStringToDraw = bufferToDraw.substring(text.getIndex(), runLimit);

                //Draw the text
                setFontInformation(text.getAttributes());
                // The bounds are measured with the run's own font and are used for line placement
                // and the advance.
                Rectangle2D currentStringBounds = grx.getFont().getStringBounds(subStringToDraw, grx.getFontRenderContext());

                grx.setColor(currentForeColor);
                // The y value is the baseline, and x is moved by the widths of the runs already
                // drawn.
                grx.drawString(subStringToDraw, this.drawPosX + this.x + this.leftPadding + localxOffset, this.drawPosY + this.y + this.topPadding + this.verticalOffset);

                Map attributes = text.getAttributes();

                if (attributes.containsKey(TextAttribute.STRIKETHROUGH) && attributes.get(TextAttribute.STRIKETHROUGH) == TextAttribute.STRIKETHROUGH_ON)
                {
                    int strikeX = (int) (this.drawPosX + this.x + this.leftPadding + localxOffset);
                    // The bounds are relative to the baseline, so a negative center y places the
                    // line inside the glyphs; 1 pixel is added.
                    int strikeY = (int) (this.drawPosY + this.y + this.topPadding + this.verticalOffset + currentStringBounds.getCenterY() + 1);
                    grx.drawLine(strikeX, strikeY, (int) (strikeX + currentStringBounds.getMaxX()), strikeY);
                }

                if (attributes.containsKey(TextAttribute.UNDERLINE) && attributes.get(TextAttribute.UNDERLINE) == TextAttribute.UNDERLINE_ON)
                {
                    int strikeX = (int) (this.drawPosX + this.x + this.leftPadding + localxOffset);
                    // maxY is the descent below the baseline, so the underline sits just below the
                    // glyphs.
                    int strikeY = (int) (this.drawPosY + this.y + this.topPadding + this.verticalOffset + currentStringBounds.getMaxY() + 1);
                    grx.drawLine(strikeX, strikeY, (int) (strikeX + currentStringBounds.getMaxX()), strikeY);
                }
                // Advances by the run's width, then moves the iterator to the start of the next
                // run.
                localxOffset += currentStringBounds.getMaxX();
                text.setIndex(runLimit);
            }
        }
    }
    
}
