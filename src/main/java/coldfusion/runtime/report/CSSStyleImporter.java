/*
 * Turns a map of CSS property names to SAC lexical units into settings on one named JasperReports
 * design style. replaceStyle is the entry point: it finds or creates the style in the
 * JasperDesign, then runs a fixed sequence of setters. Each setter reads its properties through
 * small typed getters that return null when a unit is absent or of another type. The border
 * shorthand and longhand setters share the borderBox and borderColorBox fields, so each call
 * overwrites only the sides it sets, and the call order decides which property wins. The Box
 * helper classes hold four side values and expand one to three values to all four sides the way
 * CSS shorthands do.
 */
package coldfusion.runtime.report;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import com.lowagie.text.FontFactory;

import java.awt.Color;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlConstants;

import org.w3c.css.sac.LexicalUnit;

/**
 * Converts CSS SAC properties into a Jasper Report style. Each import starts by replacing the Jasper style that has
 * the given style name, or by creating it when there is none.
 */
class CSSStyleImporter {

    /**
     * When this ident is true, replaceStyle also makes the style the design's default style.
     */
    private static final String CSS_default_style = "default-style";
    /**
     * Only the idents opaque and transparent are recognized; setTransparencyMode maps them to mode
     * bytes 1 and 2.
     */
    private static final String CCS_transparency_mode = "transparency-mode"; // TRANSPARENT OPAQUE
    // HTML SUPPORTED elements
    private static final String CSS_color = "color";
    private static final String CSS_background_color = "background-color";
    // EXTENDED elements
    private static final String CSS_style = "parent-style"; // a parent style
    /**
     * Mapped to the style pen in setLineSize, separately from the border boxes.
     */
    private static final String CSS_line_size = "line-size"; // equivalent to "pen"
    private static final String CSS_corner_radius = "corner-radius"; // border rectangle corner  radius
    /**
     * Only auto, stretch and ratio are recognized; setClip maps them to scale bytes 1, 2 and 3.
     */
    private static final String CSS_clip = "clip"; // image scale
    private static final String CSS_text_align = "text-align";
    private static final String CSS_vertical_align = "vertical-align";
    // BORDER STYLES
    private static final String CSS_border = "border"; // border shorthand: width, style, color
    private static final String CSS_border_style = "border-style";
    private static final String CSS_border_color = "border-color";
    /**
     * Width values are limited to thin, medium, thick, 1px, 2px and 4px; see getBorderWidth for
     * the bytes they give.
     */
    private static final String CSS_border_width = "border-width";
    private static final String CSS_border_top_style = "border-top-style";
    private static final String CSS_border_top_color = "border-top-color";
    private static final String CSS_border_top_width = "border-top-width";
    private static final String CSS_border_left_style = "border-left-style";
    private static final String CSS_border_left_color = "border-left-color";
    private static final String CSS_border_left_width = "border-left-width";
    private static final String CSS_border_bottom_style = "border-bottom-style";
    private static final String CSS_border_bottom_color = "border-bottom-color";
    private static final String CSS_border_bottom_width = "border-bottom-width";
    private static final String CSS_border_right_style = "border-right-style";
    private static final String CSS_border_right_color = "border-right-color";
    private static final String CSS_border_right_width = "border-right-width";
    /**
     * Margin values must be plain integers, and they set the style padding.
     */
    public static final String CSS_margin = "margin"; // style padding,equivalent
    private static final String CSS_margin_top = "margin-top";
    private static final String CSS_margin_left = "margin-left";
    private static final String CSS_margin_bottom = "margin-bottom";
    private static final String CSS_margin_right = "margin-right";
    public static final String CSS_font = "font";
    public static final String CSS_font_style = "font-style"; // italic
    private static final String CSS_font_weight = "font-weight"; // bold
    /**
     * Only px and pt units are read; see setFontSize.
     */
    private static final String CSS_font_size = "font-size"; // fontSize equivalent
    private static final String CSS_font_family = "font-family"; // pdfFontname equivalent
    private static final String CSS_text_rotation = "text-rotation";
    public static final String CSS_text_decoration = "text-decoration"; // underline,strikethrough
    private static final String CSS_line_height = "line-height";
    /**
     * This and xhtml-formatted-text take a true or false ident through getBoolean.
     */
    private static final String CSS_embed_pdf = "embed-pdf-font";
    private static final String CSS_xhtml_formatted_text = "xhtml-formatted-text";
    private static final String CSS_empty_cells = "empty-cells";// Custom property mapped to Jasper Report
                                                                // "blankWhenNull"

    private static final String[] defaultFontList = { "Arial", "Helvetcia", "sansserif", };
    private static final Logger logger = CFLogs.APPLICATION_LOG;
    private JasperDesign jasperDesign;
    private Map propertiesMap; // SAC properties to import
    /**
     * The style being filled, null until replaceStyle runs with a non-empty name; every setter
     * writes to it.
     */
    private JRDesignStyle style = null;
    String fontList[] = null;
    /**
     * Pen byte per side, built up across setBorder, setBorderStyle and setBorderWidth. It lives on
     * the instance, so a side keeps its value until a later call sets that side again.
     */
    private ByteBox borderBox = new ByteBox();
    /**
     * Color per side, built up by setBorderColor across the shorthand and longhand calls, in the
     * same way as borderBox.
     */
    private ColorBox borderColorBox = new ColorBox();

    /**
     * The class only calls get on the map, and every value it looks up is cast to LexicalUnit.
     */
    protected CSSStyleImporter(Map propertiesMap, JasperDesign jasperDesign) {
        this.propertiesMap = propertiesMap;
        this.jasperDesign = jasperDesign;
    }

    protected void replaceStyle(String styleName) {
	// A null or empty name returns before any style is looked up or created, so style keeps its
	// previous value.
	if (styleName == null || styleName.length() == 0)
	    return;

	// getBoolean gives true only for the ident true, in any case; a missing or quoted value means
	// the style is not the default.
	Boolean isDefault = getBoolean(CSS_default_style);
	if (isDefault == null)
	    isDefault = new Boolean(false);

	// is there already a style with this name ?
	JRDesignStyle oldStyle = (JRDesignStyle) jasperDesign.getStylesMap().get(styleName);
	// A new style is registered in the design before it is filled. A JRException from addStyle is
	// caught, and filling goes on with the new object.
	if (oldStyle == null) {
	    style = new JRDesignStyle();
	    style.setName(styleName);
	    try {
		jasperDesign.addStyle(style);
	    }
	    catch (JRException e2) {
	    }
	}
	else {
	    // An existing style is reused as the same object, so anything in the design that already
	    // refers to it sees the new settings. It goes through CSSDocumentHandler.clearStyle first,
	    // and its name is set again afterwards.
	    style = oldStyle;
	    CSSDocumentHandler.clearStyle(style);
	    style.setName(styleName);
	}
	// is it the default style ?
	style.setDefault(isDefault);
	if (isDefault.booleanValue())
	    jasperDesign.setDefaultStyle(style);
	// The parent is looked up only among styles already in the design, so a parent must be
	// imported before any style that names it.
	setParentStyle();

	setTransparencyMode();

	// BORDER SETTINGS
	setBorder();
	// The shorthand runs before these longhands, and all of them write into the shared borderBox,
	// so a longhand replaces the shorthand only on the sides it gives. Width runs after style so
	// that a dashed or none style keeps its pen over a width.
	setBorderStyle();
	setBorderWidth();
	setBorderColor();

	// This runs after setBorderColor, which also sets the foreground to the top border color, so
	// an explicit color property wins.
	Color forecolor = getColor(CSS_color);
	if (forecolor != null)
	    style.setForecolor(forecolor);
	Color backcolor = getColor(CSS_background_color);
	if (backcolor != null)
	    style.setBackcolor(backcolor);

	// JASPER EXTENDED STYLES
	setLineSize();
	// Only a plain integer counts; for example 5 sets radius 5, while 5px is ignored.
	Integer radius = getInteger(CSS_corner_radius);
	if (radius != null)
	    style.setRadius(radius);

	setClip();
	setMargin();

	// TEXT ATTRIBUTES:
	// FONT SHORTHAND first, then the individual font properties
	setFont();
	// The longhands run after setFont, so font-style, font-weight and font-size override the
	// shorthand when they are recognized.
	setFontStyle();
	setFontWeight();
	// Font size is applied before line height. An integer line-height is used as a multiplier, so
	// line-height 2 gives spacing 2.
	setFontSize();
	setLineHeight();
	// This also runs after setFont, but it changes the font only when a listed font is registered,
	// so an unregistered list keeps the shorthand's font.
	setFontFamily();
	setTextDecoration(); // text-decoration:none|[underline|line-through]
	setTextRotation(); //text-rotation:none|left|right
	setTextAlign(); // text-align: left | center | right | justify
	setVerticalAlign(); // Jasper custom style element
	Boolean isEmbedded = getBoolean(CSS_embed_pdf);
	if (isEmbedded != null)
	    style.setPdfEmbedded(isEmbedded);

	// XHTML-CSS-PDF
	Boolean isStyled = getBoolean(CSS_xhtml_formatted_text);
	if (isStyled != null)
	    style.setStyledText(isStyled);

	setEmptyCells();
	// Produces output only when debug logging is enabled.
	dumpStyle();
    }

    // Debugging only
    private void dumpStyle() {

	// Reads only the style's own values and changes nothing on it.
	if (logger.isDebugEnabled()) {

	    logger.debug("++++" + style.getName() + "++++");

	    // HTML
	    logger.debug(CSS_color + ":" + style.getOwnForecolor());
	    logger.debug(CSS_background_color + ":" + style.getOwnBackcolor());

	    // Byte settings are looked up in the JRXmlConstants maps, so they appear by name rather
	    // than as raw bytes.
	    logger.debug(CCS_transparency_mode + ":" + JRXmlConstants.getModeMap().get(style.getOwnMode()));

	    // EXTENDED STYLES
	    logger.debug(CSS_line_size + ":" + JRXmlConstants.getPenMap().get(style.getOwnPen()));
	    logger.debug(CSS_corner_radius + ":" + style.getOwnRadius());
	    logger.debug(CSS_clip + ":" + JRXmlConstants.getScaleImageMap().get(style.getOwnScaleImage()));

	    if (style.getOwnBorder() != null)
		logger.debug(CSS_border + ":" + JRXmlConstants.getPenMap().get(style.getOwnBorder()));
	    if (style.getOwnTopBorder() != null)
		System.out.print("top:" + JRXmlConstants.getPenMap().get(style.getOwnTopBorder()) + " ");

	    if (style.getOwnRightBorder() != null)
		System.out.print("right:" + JRXmlConstants.getPenMap().get(style.getOwnRightBorder()) + " ");
	    if (style.getOwnBottomBorder() != null)
		System.out.print("bottom:" + JRXmlConstants.getPenMap().get(style.getOwnBottomBorder()) + " ");
	    if (style.getOwnLeftBorder() != null)
		logger.debug("left:" + JRXmlConstants.getPenMap().get(style.getOwnLeftBorder()));

	    logger.debug(CSS_border_color + ":" + style.getOwnBorderColor());
	    logger.debug(CSS_border_top_color + ":" + style.getOwnTopBorderColor());
	    logger.debug(CSS_border_right_color + ":" + style.getOwnRightBorderColor());
	    logger.debug(CSS_border_bottom_color + ":" + style.getOwnBottomBorderColor());
	    logger.debug(CSS_border_left_color + ":" + style.getOwnLeftBorderColor());

	    logger.debug("margin: " + style.getOwnPadding());
	    logger.debug("border-top-margin: " + style.getOwnTopPadding());
	    logger.debug("border-right-margin: " + style.getOwnRightPadding());
	    logger.debug("border-bottom-margin: " + style.getOwnBottomPadding());
	    logger.debug("border-left-margin: " + style.getOwnLeftPadding());

	    logger.debug(CSS_font_style + ": " + style.isOwnItalic());
	    logger.debug(CSS_font_weight + ": " + style.isOwnBold());
	    logger.debug(CSS_font_size + ": " + style.getOwnFontSize());
	    logger.debug(CSS_line_height + ": " + JRXmlConstants.getLineSpacingMap().get(style.getOwnLineSpacing()));

	    logger.debug(CSS_font_family + ": " + style.getOwnPdfFontName());
	    logger.debug("embed-pdf: " + style.isOwnPdfEmbedded());

	    logger.debug(CSS_text_align + ": " + JRXmlConstants.getHorizontalAlignMap().get(style.getOwnHorizontalAlignment()));
	    logger.debug(CSS_vertical_align + ": " + JRXmlConstants.getVerticalAlignMap().get(style.getOwnVerticalAlignment()));
	    logger.debug(CSS_text_rotation + ": " + JRXmlConstants.getRotationMap().get(style.getOwnRotation()));
	    logger.debug(CSS_text_decoration + ": " + "underline: " + style.isOwnUnderline() + " strike: " + style.isOwnStrikeThrough());
	    logger.debug(CSS_text_decoration + ": " + "underline: " + style.isOwnUnderline() + " strike: " + style.isOwnStrikeThrough());

	    logger.debug("xhtm-formatted-text: " + style.isOwnStyledText());
	    logger.debug(CSS_empty_cells + ": " + style.isOwnBlankWhenNull());

	    logger.debug("++++" + style.getName() + "++++");

	}

    }

    /**
     * Any ident other than true, such as yes, gives false. A quoted string or a missing property
     * gives null, and callers then leave the setting unset.
     */
    private Boolean getBoolean(String cssProperty) {
	String value = getIdent(cssProperty);
	if (value != null) {
	    return new Boolean(value);
	}
	return null;
    }

    /**
     * Only a bare ident is read. dashed and dotted give 4; solid, double, hidden, groove, inset,
     * outset and ridge give 1; none gives 0. Any other ident, or a unit that is not an ident,
     * gives null.
     */
    private Byte getBorderStyle(LexicalUnit lu) {
	Byte borderStyle = null;
	String value = getIdent(lu);
	if (value != null) {
	    if (value.equalsIgnoreCase("dashed") || value.equalsIgnoreCase("dotted")) {
		borderStyle = new Byte((byte) 4);
	    }
	    else {
		if (value.equalsIgnoreCase("solid") || value.equalsIgnoreCase("double") || value.equalsIgnoreCase("hidden")
			|| value.equalsIgnoreCase("groove") || value.equalsIgnoreCase("inset") || value.equalsIgnoreCase("outset")
			|| value.equalsIgnoreCase("ridge") || value.equalsIgnoreCase("hidden")) {
		    borderStyle = new Byte((byte) 1);
		}
		else {
		    if (value.equalsIgnoreCase("none")) {
			borderStyle = new Byte((byte) 0);
		    }
		}
	    }
	}
	return borderStyle;
    }

    /**
     * Gets the value of the border size as a Jasper pen byte. If no property value is recognized, null will be
     * returned.
     * 
     * @param lu
     * @return byte or null
     */
    private Byte getBorderWidth(LexicalUnit lu) {
	// Keywords thin, medium and thick give 5, 2 and 3. Pixel values 1px, 2px and 4px give 1, 2 and
	// 3. Any other pixel value such as 3px, any other unit such as 2pt, and unknown idents give
	// null.
	Byte width = null;
	if (lu != null) {
	    String value = getIdent(lu);
	    if (value != null) {
		if (value.equalsIgnoreCase("thin")) {
		    width = new Byte((byte) 5);
		}
		else {
		    if (value.equalsIgnoreCase("medium")) {
			width = new Byte((byte) 2);
		    }
		    else {
			if (value.equalsIgnoreCase("thick")) {
			    width = new Byte((byte) 3);
			}
		    }
		}

	    }
	    else {
		Float floatValue = getPixel(lu);
		if (floatValue != null) {
		    if (floatValue.doubleValue() == 1) {
			width = new Byte((byte) 1);
		    }
		    else {
			if (floatValue.doubleValue() == 2) {
			    width = new Byte((byte) 2);
			}
		    }
		    // This check stands apart from the if/else above, but 4 cannot match those tests, so
		    // 4px always ends as 3.
		    if (floatValue.doubleValue() == 4) {
			width = new Byte((byte) 3);
		    }
		}
	    }
	}
	return width;
    }

    private Color getColor(String cssColorProperty) {
	return getColor(cssColorProperty, null);
    }

    /**
     * Falls back to defaultColor when the property is missing or its unit cannot be read as a
     * color.
     */
    private Color getColor(String cssColorProperty, Color defaultColor) {
	Color color = getColor(getLexicalUnit(cssColorProperty));
	if (color == null)
	    color = defaultColor;
	return color;
    }

    /**
     * Gets a AWT Color object from a SAC LexicalUnit representing a color
     * 
     * @param lu
     * @return Java Color
     */
    private Color getColor(LexicalUnit lu) {
	Color color = null;
	if (lu != null) {
	    switch (lu.getLexicalUnitType()) {
	    // Each of the three parameters may be an integer or a percentage. For example, rgb(50%, 0,
	    // 255) gives red (int)(0.5*255)=127, green 0 and blue 255. skipComma returns null when the
	    // next unit is not a comma, so parameters without commas leave the later components at -1.
	    case LexicalUnit.SAC_RGBCOLOR: {
		int red = -1;
		int green = -1;
		int blue = -1;
		lu = lu.getParameters();
		if (lu != null) {
		    if (lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
			red = lu.getIntegerValue();
		    }
		    else {
			if (lu.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
			    red = (int) ((lu.getFloatValue() / 100) * 255);
			}
		    }
		    lu = lu.getNextLexicalUnit();
		    lu = skipComma(lu);
		}
		if (lu != null) {
		    if (lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
			green = lu.getIntegerValue();
		    }
		    else {
			if (lu.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
			    green = (int) ((lu.getFloatValue() / 100) * 255);
			}
		    }
		    lu = lu.getNextLexicalUnit();
		    lu = skipComma(lu);
		}
		if (lu != null) {
		    if (lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
			blue = lu.getIntegerValue();
		    }
		    else {
			if (lu.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
			    blue = (int) ((lu.getFloatValue() / 100) * 255);
			}
		    }
		}
		// A component left at -1, or an integer outside 0 to 255, makes the Color constructor
		// throw. The exception is logged at debug level and the result stays null.
		try {
		    color = new Color(red, green, blue);
		}
		catch (IllegalArgumentException e) {
		    logger.debug("Style property color: " + e.getMessage());
		    // invalid color value, color will be null
		}
		break;
	    }
	    // Names, quoted or bare, are looked up through X11Color.getColorByName.
	    case LexicalUnit.SAC_IDENT:
	    case LexicalUnit.SAC_STRING_VALUE:
		color = X11Color.getColorByName(lu.getStringValue());
		break;
	    }

	}
	return color;
    }

    /**
     * oblique and italic give true, and normal gives false. Anything else gives null, so italic
     * stays unset, and in the font shorthand the unit is not consumed.
     */
    private Boolean getFontStyle(String fontStyle) {
	Boolean isItalic = null;
	if (fontStyle != null) {
	    if (fontStyle.equalsIgnoreCase("oblique") || fontStyle.equalsIgnoreCase("italic")) {
		isItalic = new Boolean(true);
	    }
	    else {
		if (fontStyle.equalsIgnoreCase("normal")) {
		    isItalic = new Boolean(false);
		}
	    }
	}
	return isItalic;
    }

    /**
     * normal and lighter give false, and bold and bolder give true. Other idents and units that
     * are neither idents nor integers give null.
     */
    private Boolean getFontWeight(LexicalUnit lu) {
	Boolean isBold = null;
	if (lu != null) {
	    String valueStr = getIdent(lu);
	    if (valueStr != null) {
		if (valueStr.equalsIgnoreCase("normal") || valueStr.equalsIgnoreCase("lighter")) {
		    isBold = new Boolean(false);
		}
		else {
		    if (valueStr.equalsIgnoreCase("bold") || valueStr.equalsIgnoreCase("bolder")) {
			isBold = new Boolean(true);
		    }
		}
	    }
	    else {
		Integer intVal = getInteger(lu);
		if (intVal != null) {
		    int value = intVal.intValue();
		    // Multiples of 100 from 600 to 900 map to bold and 100 to 500 to not bold. Other
		    // integers, such as 450 or 1000, leave the weight unset.
		    if (value >= 100 && value <= 900 && value % 100 == 0) {
			isBold = new Boolean(value >= 600);
		    }
		}
	    }
	}
	return isBold;
    }

    private String getIdent(String cssProperty) {
	return getIdent(getLexicalUnit(cssProperty));
    }

    /**
     * Returns text only for a bare identifier; a quoted string gives null, which is why most
     * setters ignore quoted values.
     */
    private String getIdent(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
	    return lu.getStringValue();
	}
	return null;
    }

    /**
     * A length such as 5px is not SAC_INTEGER, so it gives null here.
     */
    private Integer getInteger(String cssProperty) {
	LexicalUnit lu = getLexicalUnit(cssProperty);
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
	    return new Integer(lu.getIntegerValue());
	}
	return null;
    }

    private Integer getInteger(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
	    return new Integer(lu.getIntegerValue());
	}
	return null;
    }

    /**
     * Returns null when the property is absent from the map.
     */
    private LexicalUnit getLexicalUnit(String cssProperty) {
	return (LexicalUnit) propertiesMap.get(cssProperty);
    }

    /**
     * Returns the raw number, so 50% gives 50.0; callers divide by 100 themselves.
     */
    private Float getPercentage(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
	    return new Float(lu.getFloatValue());
	}
	return null;
    }

    /**
     * Returns the number without converting it; setFontSize and setLineHeight convert pixels to
     * points.
     */
    private Float getPixel(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_PIXEL) {
	    return new Float(lu.getFloatValue());
	}
	return null;
    }

    private Float getPoint(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_POINT) {
	    return new Float(lu.getFloatValue());
	}
	return null;
    }

    /**
     * Only a quoted string is returned; a bare ident gives null.
     */
    private String getString(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
	    return lu.getStringValue();
	}
	return null;
    }

    // pen 4 is the dashed pen, pen 0 is no border
    private boolean isDashedOrNoneBorder(Byte value) {
	// setBorderWidth uses this so that a width never overwrites a side whose style already set one
	// of these two pens.
	return (value != null && (value.byteValue() == 4 || value.byteValue() == 0));
    }

    /* ---------- Computed styles --------- */
    private void setBorder() {
	// Reads the shorthand in the order width, style, color, and each part is optional. A part is
	// consumed only when its setter recognized it; otherwise the same unit is tried as the next
	// part. In shorthand mode each setter reads one unit and spreads it to all four sides.
	LexicalUnit lu;
	lu = getLexicalUnit(CSS_border);
	if (lu == null) {
	    return;
	}
	if (setBorderWidth(lu, true)) {
	    lu = lu.getNextLexicalUnit();
	}
	if (setBorderStyle(lu, true)) {
	    lu = lu.getNextLexicalUnit();
	    // setBorderStyle has just written the style pen over the width, so the width is applied
	    // again from the first unit. For '2px solid red' the sides go 2, then 1, then back to 2.
	    // For '2px dashed' the sides keep 4. Only a width in first position counts: for 'solid
	    // 2px' this call reads 'solid', changes nothing, and 2px is then tried as a color.
	    setBorderWidth(getLexicalUnit(CSS_border), true);
	}
	// Only one color unit is read in shorthand mode.
	setBorderColor(lu, true);
    }

    private boolean setBorderColor() {
	return setBorderColor(null, false);
    }

    /**
     * With isShorthand false, lu is replaced by border-color, which takes one to four colors
     * expanded by initSides, and the four side properties then override single sides. Only sides
     * that produced a color are merged into borderColorBox.
     */
    private boolean setBorderColor(LexicalUnit lu, boolean isShorthand) {
	if (!isShorthand) {
	    lu = getLexicalUnit(CSS_border_color);
	}
	ColorBox colorBox = new ColorBox();
	if (lu != null) {
	    colorBox.setTop(getColor(lu));
	    lu = lu.getNextLexicalUnit();
	    if (!isShorthand) {
		if (lu != null) {
		    colorBox.setRight(getColor(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    colorBox.setBottom(getColor(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    colorBox.setLeft(getColor(lu));
		}
	    }
	    // One color fills all sides, two fill bottom from top and left from right, and three fill
	    // left from right. For example, 'red blue' gives top red, right blue, bottom red and left
	    // blue.
	    colorBox.initSides();
	}
	if (!isShorthand) {

	    Color color = getColor(getLexicalUnit(CSS_border_top_color));
	    if (color != null) {
		colorBox.setTop(color);
	    }
	    color = getColor(getLexicalUnit(CSS_border_right_color));
	    if (color != null) {
		colorBox.setRight(color);
	    }
	    color = getColor(getLexicalUnit(CSS_border_bottom_color));
	    if (color != null) {
		colorBox.setBottom(color);
	    }
	    color = getColor(getLexicalUnit(CSS_border_left_color));
	    if (color != null) {
		colorBox.setLeft(color);
	    }
	}
	// When no color could be read at all, the method returns false and leaves the style untouched.
	if (colorBox.isOneSet()) {
	    if (colorBox.getTop() != null) {
		borderColorBox.setTop(colorBox.getTop());
	    }
	    if (colorBox.getRight() != null) {
		borderColorBox.setRight(colorBox.getRight());
	    }
	    if (colorBox.getBottom() != null) {
		borderColorBox.setBottom(colorBox.getBottom());
	    }
	    if (colorBox.getLeft() != null) {
		borderColorBox.setLeft(colorBox.getLeft());
	    }

	    // One color on all four sides goes into the single border color. Otherwise the single
	    // color is cleared and each known side is set on its own.
	    if (borderColorBox.isSameSides()) {
		style.setBorderColor(borderColorBox.getTop());
	    }
	    else {
		style.setBorderColor(null);
		if (borderColorBox.getTop() != null) {
		    style.setTopBorderColor(borderColorBox.getTop());
		}
		if (borderColorBox.getRight() != null) {
		    style.setRightBorderColor(borderColorBox.getRight());
		}
		if (borderColorBox.getBottom() != null) {
		    style.setBottomBorderColor(borderColorBox.getBottom());
		}
		if (borderColorBox.getLeft() != null) {
		    style.setLeftBorderColor(borderColorBox.getLeft());
		}
	    }
	    // The foreground also takes the top border color; replaceStyle reads the color property
	    // later, so an explicit color overrides this.
	    if (borderColorBox.getTop() != null) {
		style.setForecolor(borderColorBox.getTop());
	    }
	    return true; // something was set
	}
	return false;
    }

    private void setBorderStyle() {
	setBorderStyle(null, false);
    }

    /**
     * Follows the same pattern as setBorderColor, for style idents. border-style's one to four
     * values are expanded, side longhands override them, and known sides are merged into borderBox
     * before the Jasper border fields are rewritten.
     */
    private boolean setBorderStyle(LexicalUnit lu, boolean isShorthand) {
	// any number of styles up to 4
	ByteBox styleBox = new ByteBox();
	if (!isShorthand) {
	    lu = getLexicalUnit(CSS_border_style);
	}
	if (lu != null) {
	    styleBox.setTop(getBorderStyle(lu));
	    if (!isShorthand) {
		lu = lu.getNextLexicalUnit();
		if (lu != null) {
		    styleBox.setRight(getBorderStyle(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    styleBox.setBottom(getBorderStyle(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    styleBox.setLeft(getBorderStyle(lu));
		}
	    }
	    styleBox.initSides(); // set right, bottom, left if only top was set
				  // etc.

	}
	if (!isShorthand) {

	    Byte borderStyle = getBorderStyle(getLexicalUnit(CSS_border_top_style));

	    if (borderStyle != null) {
		styleBox.setTop(borderStyle);
	    }

	    borderStyle = getBorderStyle(getLexicalUnit(CSS_border_right_style));
	    if (borderStyle != null) {
		styleBox.setRight(borderStyle);

	    }
	    borderStyle = getBorderStyle(getLexicalUnit(CSS_border_bottom_style));

	    if (borderStyle != null) {
		styleBox.setBottom(borderStyle);
	    }
	    borderStyle = getBorderStyle(getLexicalUnit(CSS_border_left_style));
	    if (borderStyle != null) {
		styleBox.setLeft(borderStyle);
	    }

	}
	// Merging replaces any width already in borderBox for these sides, because each side holds one
	// pen byte for both style and width.
	if (styleBox.isOneSet()) {
	    if (styleBox.getTop() != null) {
		borderBox.setTop(styleBox.getTop());
	    }
	    if (styleBox.getRight() != null) {
		borderBox.setRight(styleBox.getRight());
	    }
	    if (styleBox.getBottom() != null) {
		borderBox.setBottom(styleBox.getBottom());
	    }
	    if (styleBox.getLeft() != null) {
		borderBox.setLeft(styleBox.getLeft());
	    }
	    setBorderStyleFromBorderBox();
	    return true;
	}
	return false;
    }

    /**
     * Writes borderBox to the style. Four equal sides become a single border, and the side fields
     * are cleared. Otherwise the single border is cleared and each non-null side is written; for
     * example, sides 1, 4, 1, 4 set top 1, right 4, bottom 1 and left 4.
     */
    private void setBorderStyleFromBorderBox() {
	if (borderBox.isSameSides()) {
	    style.setBorder(borderBox.getTop());
	    style.setTopBorder(null);
	    style.setRightBorder(null);
	    style.setBottomBorder(null);
	    style.setLeftBorder(null);
	}
	else {
	    style.setBorder(null);
	    if (borderBox.getTop() != null) {
		style.setTopBorder(borderBox.getTop());
	    }
	    if (borderBox.getRight() != null) {
		style.setRightBorder(borderBox.getRight());
	    }
	    if (borderBox.getBottom() != null) {
		style.setBottomBorder(borderBox.getBottom());
	    }
	    if (borderBox.getLeft() != null) {
		style.setLeftBorder(borderBox.getLeft());
	    }
	}
	// if the top side is specified then sets the Pen
	if (borderBox.getTop() != null) {
	    style.setPen(borderBox.getTop());
	}
    }

    private boolean setBorderWidth() {
	return setBorderWidth(null, false);
    }

    /**
     * Sets the border size properties of all sides.
     * 
     * @param lu
     *            - used only when isShorthand is true
     * @param isShorthand
     *            - if true uses lu to set, if false reads "border-width" and the individual side properties.
     * @return true if a width was set
     */
    private boolean setBorderWidth(LexicalUnit lu, boolean isShorthand) {
	// Widths go through the same expansion and side overrides as styles; for example,
	// 'border-width: thin thick' gives top 5, right 3, bottom 5 and left 3.
	ByteBox widthBox = new ByteBox();
	if (!isShorthand) {
	    lu = getLexicalUnit(CSS_border_width);
	}
	if (lu != null) {
	    widthBox.setTop(getBorderWidth(lu));
	    lu = lu.getNextLexicalUnit();
	    if (!isShorthand) {
		if (lu != null) {
		    widthBox.setRight(getBorderWidth(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    widthBox.setBottom(getBorderWidth(lu));
		    lu = lu.getNextLexicalUnit();
		}
		if (lu != null) {
		    widthBox.setLeft(getBorderWidth(lu));
		}
	    }
	    widthBox.initSides(); // set right, bottom, left if only top was set
				  // etc.
	}
	if (!isShorthand) {
	    Object borderWidth = getBorderWidth(getLexicalUnit(CSS_border_top_width));
	    if (borderWidth != null) {
		widthBox.setTop(borderWidth);
	    }
	    borderWidth = getBorderWidth(getLexicalUnit(CSS_border_right_width));
	    if (borderWidth != null) {
		widthBox.setRight(borderWidth);
	    }
	    borderWidth = getBorderWidth(getLexicalUnit(CSS_border_bottom_width));
	    if (borderWidth != null) {
		widthBox.setBottom(borderWidth);
	    }
	    borderWidth = getBorderWidth(getLexicalUnit(CSS_border_left_width));
	    if (borderWidth != null) {
		widthBox.setLeft(borderWidth);
	    }
	}
	if (widthBox.isOneSet()) {
	    // A dashed or none border-style
	    // has priority over the border-width setting
	    if (widthBox.getTop() != null && !isDashedOrNoneBorder(borderBox.getTop())) {
		borderBox.setTop(widthBox.getTop());
	    }
	    if (widthBox.getRight() != null && !isDashedOrNoneBorder(borderBox.getRight())) {
		borderBox.setRight(widthBox.getRight());
	    }
	    if (widthBox.getBottom() != null && !isDashedOrNoneBorder(borderBox.getBottom())) {
		borderBox.setBottom(widthBox.getBottom());
	    }
	    if (widthBox.getLeft() != null && !isDashedOrNoneBorder(borderBox.getLeft())) {
		borderBox.setLeft(widthBox.getLeft());
	    }
	    // The border fields are rewritten from the merged box even when every width was skipped
	    // because of a dashed or none style.
	    setBorderStyleFromBorderBox();
	    return true;
	}
	return false;
    }

    private boolean setLineHeight() {
	LexicalUnit lu = getLexicalUnit(CSS_line_height);
	return setLineHeight(lu);
    }

    /**
     * Reduces the value to a multiplier and then to one of three spacing bytes. normal is 1, an
     * integer is used as is, pixels are multiplied by 0.75, points are used as is, and a
     * percentage is divided by 100. For example, 150% gives 1.5 and spacing 1, and 20px gives 15
     * and spacing 2. An unknown ident or another unit leaves result at -1, so nothing is set and
     * false is returned.
     */
    private boolean setLineHeight(LexicalUnit lu) {
	if (lu == null) {
	    return false;
	}
	String value = getIdent(lu);
	double result = -1;
	if (value != null) {
	    if (value.equalsIgnoreCase("normal")) {
		result = 1;
	    }
	}
	else {
	    Integer line_height = getInteger(lu);
	    if (line_height != null) {
		result = line_height.doubleValue();
	    }
	    else {
		Float length = getPixel(lu);
		if (length != null) {
		    // pixels to points
		    result = length.doubleValue() * .75;
		}
		else {
		    length = getPoint(lu);
		    if (length != null) {
			result = length.doubleValue();
		    }
		    else {
			length = getPercentage(lu);
			if (length != null) {
			    result = length.doubleValue() / 100;
			}
		    }
		}
	    }
	}
	if (result >= 0) {
	    // 0 single, 1 one and a half, 2 double spacing
	    byte spacing;
	    // 1.25 itself still counts as single spacing, and 1.75 still counts as one and a half.
	    if (result <= 1.25) {
		spacing = 0;
	    }
	    else {
		if (result <= 1.75) {
		    spacing = 1;
		}
		else {
		    spacing = 2;
		}
	    }
	    style.setLineSpacing(spacing);
	    return true;
	}
	return false;
    }

    /**
     * Uses the border-width values except that none gives 0, dashed and dotted give 4, and medium
     * and thick are not accepted. Because it runs after the border setters, a recognized line-size
     * replaces the pen they set from the top side.
     */
    private void setLineSize() {
	LexicalUnit lu;
	lu = getLexicalUnit(CSS_line_size);
	if (lu != null) {
	    Byte pen = null;
	    String value = getIdent(lu);
	    if (value != null) {
		if (value.equalsIgnoreCase("none")) {
		    pen = new Byte((byte) 0);
		}
		else {
		    if (value.equalsIgnoreCase("thin")) {
			pen = new Byte((byte) 5);
		    }
		    else {
			if (value.equalsIgnoreCase("dashed") || value.equalsIgnoreCase("dotted")) {
			    pen = new Byte((byte) 4);
			}
		    }
		}

	    }
	    else {
		Float floatValue = getPixel(lu);
		if (floatValue != null) {
		    if (floatValue.doubleValue() == 1) {
			pen = new Byte((byte) 1);
		    }
		    else {
			if (floatValue.doubleValue() == 2) {
			    pen = new Byte((byte) 2);
			}
		    }
		    if (floatValue.doubleValue() == 4) {
			pen = new Byte((byte) 3);
		    }
		}
	    }
	    if (pen != null) {
		style.setPen(pen);
	    }
	}

    }

    /**
     * Only integer units are read, so 'margin: 5px' sets no side. For example, 'margin: 2 4'
     * expands to 2, 4, 2, 4; the sides differ, so each is set on its own. 'margin: 3' sets a
     * single padding of 3. The side properties override the expanded values.
     */
    private void setMargin() {
	// Any number of integer values up to 4, mapped to the style padding

	IntegerBox box = new IntegerBox();
	Integer side;
	LexicalUnit lu = getLexicalUnit(CSS_margin);
	if (lu != null) {
	    side = getInteger(lu);
	    box.setTop(side);
	    lu = lu.getNextLexicalUnit();
	}
	if (lu != null) {
	    side = getInteger(lu);
	    box.setRight(side);
	    lu = lu.getNextLexicalUnit();
	}
	if (lu != null) {
	    side = getInteger(lu);
	    box.setBottom(side);
	    lu = lu.getNextLexicalUnit();
	}
	if (lu != null) {
	    side = getInteger(lu);
	    box.setLeft(side);
	}
	box.initSides(); // set right, bottom, left if only top was set etc.

	side = getInteger(CSS_margin_top);
	if (side != null) {
	    box.setTop(side);
	}
	side = getInteger(CSS_margin_right);
	if (side != null) {
	    box.setRight(side);
	}
	side = getInteger(CSS_margin_bottom);
	if (side != null) {
	    box.setBottom(side);
	}
	side = getInteger(CSS_margin_left);
	if (side != null) {
	    box.setLeft(side);
	}

	// With no margin properties at all, the box is empty and isSameSides is false, so the single
	// padding is set to null and no side is written.
	if (box.isSameSides()) {
	    style.setPadding(box.getTop());
	}
	else {
	    style.setPadding(null);
	    if (box.getTop() != null) {
		style.setTopPadding(box.getTop());
	    }
	    if (box.getRight() != null) {
		style.setRightPadding(box.getRight());
	    }
	    if (box.getBottom() != null) {
		style.setBottomPadding(box.getBottom());
	    }
	    if (box.getLeft() != null) {
		style.setLeftPadding(box.getLeft());
	    }
	}

    }

    private void setClip() {

	String value = getIdent(CSS_clip);
	if (value != null) {
	    Byte scaleImage = null;
	    if (value.equalsIgnoreCase("auto")) {
		scaleImage = new Byte((byte) 1);
	    }
	    else {
		if (value.equalsIgnoreCase("stretch")) {
		    scaleImage = new Byte((byte) 2);
		}
		else {
		    if (value.equalsIgnoreCase("ratio")) {
			scaleImage = new Byte((byte) 3);
		    }
		}
	    }
	    if (scaleImage != null) {
		style.setScaleImage(scaleImage);
	    }
	}

    }

    /**
     * show turns blank-when-null off and hide turns it on; any other ident leaves it unset.
     */
    private void setEmptyCells() {

	String value = getIdent(CSS_empty_cells);
	if (value != null) {
	    if (value.equalsIgnoreCase("show")) {
		style.setBlankWhenNull(false);
	    }
	    else {
		if (value.equalsIgnoreCase("hide")) {
		    style.setBlankWhenNull(true);
		}
	    }
	}
    }

    /**
     * Imports the font shorthand property and imports the style subproperties
     */
    private void setFont() {
	// Each part is consumed only when its setter recognized it, and a part that does not match is
	// tried as the next part. For example, 'italic bold 12pt/150% Arial' sets italic, bold, size
	// 12 and spacing 1, then tries Arial. A lone 'normal' is taken as the font style because style
	// is tried first.
	LexicalUnit lu;

	// FONT [ font-style || font-variant || font-weight ]?
	// font-size[ /line-height ]? font-family';
	lu = getLexicalUnit(CSS_font);
	if (lu == null)
	    return;

	if (setFontStyle(lu)) {
	    lu = lu.getNextLexicalUnit();

	}

	if (setFontWeight(lu)) {
	    lu = lu.getNextLexicalUnit();
	}

	if (setFontSize(lu)) {
	    lu = lu.getNextLexicalUnit();
	}
	// optional "/line-height" after the font size
	if (lu != null) {
	    // When the unit after the slash is not a line height, the method returns and no family
	    // from the shorthand is applied.
	    if (lu.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
		lu = lu.getNextLexicalUnit();
		if (setLineHeight(lu)) {
		    lu = lu.getNextLexicalUnit();
		}
		else {
		    return;
		}
	    }
	}
	setFontFamily(lu);
    }

    private void setFontFamily() {

	// font-family:'Arial, Times New Roman' or "font list (coma separated)"
	LexicalUnit lu = getLexicalUnit(CSS_font_family);
	setFontFamily(lu);
    }

    /**
     * Walks a comma-separated list of idents or strings and sets the first font that FontFactory
     * reports as registered. The walk stops at a unit of another type or at the end of the list.
     * It also stops where the next unit is not a comma, since skipComma then returns null. When no
     * font matches, the style's font name stays as it was.
     */
    private void setFontFamily(LexicalUnit lu) {
	String font;
	// use first font in the list that is registered
	if (lu != null) {

	    while (lu != null) {
		int iType = lu.getLexicalUnitType();
		if (iType == LexicalUnit.SAC_STRING_VALUE || iType == LexicalUnit.SAC_IDENT) {
		    font = lu.getStringValue();
		}
		else {
		    break;
		}
		if (FontFactory.isRegistered(font)) {
		    style.setPdfFontName(font);
		    return;
		}
		else {
		    lu = skipComma(lu.getNextLexicalUnit());
		}
	    }
	}
	if (style.getOwnPdfFontName() != null) {
	    return;
	}
    }

    private void setFontSize() {
	setFontSize(getLexicalUnit(CSS_font_size));
    }

    /**
     * Sets a JasperStyle font size from a value in pixels or points.
     * 
     * @param lu
     * @return true if a font size value was found
     */
    private boolean setFontSize(LexicalUnit lu) {
	// Pixels are converted to points by 0.75, so 16px gives 12.0 and size 12. Points are used as
	// given and then truncated, so 10.5pt gives 10.
	Double fontSize = null;
	Float size = getPixel(lu);
	if (size != null) {
	    // pixels to points
	    fontSize = new Double(size.doubleValue() * .75);
	}
	else {
	    size = getPoint(lu);
	    if (size != null) {
		fontSize = new Double(size.doubleValue());
	    }
	}
	// A value that truncates to 0, such as 1px (0.75), is not applied. The method still returns
	// true, so the font shorthand moves past that unit.
	if (fontSize != null && fontSize.intValue() > 0) {
	    style.setFontSize(fontSize.intValue());
	}
	return (fontSize != null);
    }

    private void setFontStyle() {
	setFontStyle(getLexicalUnit(CSS_font_style));
    }

    /**
     * 
     * @param lu
     * @return true if a style was set, false otherwise
     */
    private boolean setFontStyle(LexicalUnit lu) {
	// Only bare keywords count; getIdent yields null for a quoted or non-ident unit.
	Boolean isItalic = getFontStyle(getIdent(lu));
	if (isItalic != null) {
	    style.setItalic(isItalic);
	}
	return (isItalic != null);
    }

    private void setFontWeight() {
	setFontWeight(getLexicalUnit(CSS_font_weight));
    }

    /**
     * Imports FontWeight properties
     * 
     * @param lu
     * @return true if FontWeight was set
     */
    private boolean setFontWeight(LexicalUnit lu) {
	// normal lighter bold bolder 100-900
	Boolean isBold = getFontWeight(lu);
	if (isBold != null) {
	    style.setBold(isBold);
	}

	return (isBold != null);
    }

    /**
     * Sets the parent style of the current Jasper style
     */
    private void setParentStyle() {

	// if STYLE is absent no parent style is set
	LexicalUnit lu;
	// The parent name may be bare or quoted. A name not yet in the design's style map is ignored,
	// and no parent is set.
	lu = getLexicalUnit(CSS_style);
	String parentStyleName = getIdent(lu);
	if (parentStyleName == null) {
	    parentStyleName = getString(lu);
	}
	if (parentStyleName != null) {
	    JRDesignStyle parentStyle = (JRDesignStyle) jasperDesign.getStylesMap().get(parentStyleName);
	    if (parentStyle != null) {
		style.setParentStyle(parentStyle);
	    }
	}
    }

    private void setTextAlign() {
	String value;
	value = getIdent(CSS_text_align);
	// left, center, right and justify give bytes 1 to 4; other idents leave the alignment unset.
	if (value != null) {
	    Byte align = null;
	    if (value.equalsIgnoreCase("left")) {
		align = new Byte((byte) 1);
	    }
	    else {
		if (value.equalsIgnoreCase("center")) {
		    align = new Byte((byte) 2);
		}
		else {
		    if (value.equalsIgnoreCase("right")) {
			align = new Byte((byte) 3);
		    }
		    else {
			if (value.equalsIgnoreCase("justify")) {
			    align = new Byte((byte) 4);
			}
		    }
		}
	    }
	    if (align != null) {
		style.setHorizontalAlignment(align);
	    }
	}
    }

    /**
     * Each space-separated ident is applied in order, so 'underline line-through' sets both, and
     * 'none underline' clears both and then sets underline. Unknown idents are skipped, but a unit
     * that is not an ident ends the loop.
     */
    private void setTextDecoration() {
	// none, underline, line-through
	LexicalUnit lu;
	String value;
	lu = getLexicalUnit(CSS_text_decoration);
	while (lu != null) {
	    value = getIdent(lu);
	    if (value == null) {
		return;
	    }
	    if (value.equalsIgnoreCase("none")) {
		style.setUnderline(false);
		style.setStrikeThrough(false);
	    }
	    else {
		if (value.equalsIgnoreCase("underline")) {
		    style.setUnderline(true);
		}
		else {
		    if (value.equalsIgnoreCase("line-through")) {
			style.setStrikeThrough(true);
		    }
		}
	    }
	    lu = lu.getNextLexicalUnit();
	}

    }

    private void setTextRotation() {

	// none left right
	String value;
	value = getIdent(CSS_text_rotation);
	// none, left and right give rotation bytes 0, 1 and 2; other idents change nothing.
	if (value != null) {
	    Byte rotation = null;
	    if (value.equalsIgnoreCase("none")) {
		rotation = new Byte((byte) 0);
	    }
	    else {
		if (value.equalsIgnoreCase("left")) {
		    rotation = new Byte((byte) 1);
		}
		else {
		    if (value.equalsIgnoreCase("right")) {
			rotation = new Byte((byte) 2);
		    }
		}
	    }
	    if (rotation != null) {
		style.setRotation(rotation);
	    }
	}
    }

    private void setTransparencyMode() {
	String value;
	value = getIdent(CCS_transparency_mode);
	if (value != null) {
	    Byte mode = null;
	    if (value.equalsIgnoreCase("opaque")) {
		mode = new Byte((byte) 1);
	    }
	    else {
		if (value.equalsIgnoreCase("transparent")) {
		    mode = new Byte((byte) 2);
		}
	    }
	    if (mode != null) {
		style.setMode(mode);
	    }
	}
    }

    private void setVerticalAlign() {
	// top middle bottom
	String value;
	value = getIdent(CSS_vertical_align);
	// top, middle and bottom give bytes 1, 2 and 3; other idents change nothing.
	if (value != null) {
	    Byte align = null;
	    if (value.equalsIgnoreCase("top")) {
		align = new Byte((byte) 1);
	    }
	    else {
		if (value.equalsIgnoreCase("middle")) {
		    align = new Byte((byte) 2);
		}
		else {
		    if (value.equalsIgnoreCase("bottom")) {
			align = new Byte((byte) 3);
		    }
		}
	    }
	    if (align != null) {
		style.setVerticalAlignment(align);
	    }
	}
    }

    // returns the unit after a comma operator, or null if lu is not a comma
    private LexicalUnit skipComma(LexicalUnit lu) {
	if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA)
	    return lu.getNextLexicalUnit();

	return null;
    }

    /* --------- Helper classes -------- */
    class ByteBox extends Box {
	/**
	 * These getters cast the stored sides, so they assume the sides were set with Byte values, as
	 * the border setters do.
	 */
	Byte getTop() {
	    return (Byte) top;
	}

	Byte getRight() {
	    return (Byte) right;
	}

	Byte getLeft() {
	    return (Byte) left;
	}

	Byte getBottom() {
	    return (Byte) bottom;
	}

    }

    class ColorBox extends Box {
	/**
	 * The casts assume Color sides, which setBorderColor supplies from getColor.
	 */
	Color getTop() {
	    return (Color) top;
	}

	Color getRight() {
	    return (Color) right;
	}

	Color getLeft() {
	    return (Color) left;
	}

	Color getBottom() {
	    return (Color) bottom;
	}

    }

    class IntegerBox extends Box {

	Integer getTop() {
	    return (Integer) top;
	}

	Integer getRight() {
	    return (Integer) right;
	}

	Integer getLeft() {
	    return (Integer) left;
	}

	Integer getBottom() {
	    return (Integer) bottom;
	}

    }

    /**
     * Holds one value per side. The setters accept any Object, and null means the side was not
     * given.
     */
    class Box {
	Object top;
	Object right;
	Object bottom;
	Object left;

	void setTop(Object o) {
	    top = o;
	}

	void setRight(Object o) {
	    right = o;
	}

	void setLeft(Object o) {
	    left = o;
	}

	void setBottom(Object o) {
	    bottom = o;
	}

	boolean isOneSet() {
	    return (top != null || right != null || bottom != null || left != null);
	}

	boolean isAllSet() {
	    return (top != null && right != null && bottom != null && left != null);
	}

	/**
	 * All four sides must be present and equal, so a box with any null side is not the same even
	 * when the present sides match.
	 */
	boolean isSameSides() {
	    return (isAllSet() && top.equals(bottom) && right.equals(left) && top.equals(right));
	}

	/**
	 * Expands like a CSS shorthand, based on which sides are present in top, right, bottom, left
	 * order. Top alone fills all sides; top and right fill bottom from top and left from right;
	 * top, right and bottom fill left from right. With top null nothing is filled, as for a margin
	 * whose first value is not an integer.
	 */
	void initSides() {
	    if (top != null) {
		if (right != null) {
		    if (bottom != null) {
			if (left == null) {
			    setLeft(right);
			}
		    }
		    else {
			setBottom(top);
			setLeft(right);
		    }
		}
		else {
		    setRight(top);
		    setBottom(top);
		    setLeft(top);
		}
	    }
	}

    }

}
