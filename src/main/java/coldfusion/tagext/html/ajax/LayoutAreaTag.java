/*
 * Renders one area of a layout as a JSP body tag, such as a tab, a border region or a box cell,
 * and reports its settings to the enclosing layout tag. doStartTag walks up to the nearest
 * LayoutTag and caches its type code, type, padding and align. It then checks the attributes
 * allowed for that type, builds the inline style, opens a div through the HtmlAssembler from the
 * page context and writes it out. The body is captured as text unless a source URL replaces it.
 * doEndTag hands a LayoutMetaData snapshot to the parent, closes the div, adds a load-time bind
 * script for box areas with a source, writes the HTML and clears all per-use state.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Boolean attributes come in pairs: the value, and a *Present flag set by the setter. A default
 * false can't be told apart from an explicit false, and several layout types reject an attribute
 * merely for being given.
 */
public class LayoutAreaTag extends ChildTag implements BodyTag, AjaxContainer {
  private String name;
  private String title;
  private boolean selected;
  private String source;
  private String position;
  private boolean splitter;
  private String size;
  private int sizeNum;
  private int maxsize;
  private int minsize;
  private boolean show;
  private boolean inithide;
  private boolean closable;
  private boolean collapsible;
  private boolean disabled;
  private boolean initCollapsed;
  private String style;
  private String overflow;
  private String onBindError;
  private boolean refreshOnActivate;
  /**
   * Holds -1 until getTypeCode resolves it from the parent layout, and caches it after that;
   * release sets it back to -1.
   */
  private int typeCode;
  private String type;
  private String padding;
  private String align;
  /**
   * Only the border check uses this list; tab and box areas check overflow through AjaxUtils
   * instead.
   */
  private String[] validOverFlowValues = { "auto", "hidden" };
  private String content;
  /**
   * childId and childLayout are set only from outside through their setters, and are passed on
   * unchanged in the metadata; childLayout also decides whether this tag opens and closes its own
   * div.
   */
  private String childId;
  private boolean childLayout;
  private boolean selectedPresent;
  private boolean disabledPresent;
  private boolean closablePresent;
  private boolean initCollapsedPresent;
  private boolean inithidePresent;
  private boolean refreshOnActivatePresent;
  /**
   * Null until getTypeCode finds the enclosing LayoutTag; validateAttributes and appendMetaData
   * dereference it, so they must run after that lookup.
   */
  private LayoutTag layoutTag;

  private static final String TABCONTENTCLASS = "ytab";
  private static final String LAYOUT_INACTIVE_CONTENT = "x-layout-inactive-content";

  public static final String LAYOUTAREANAME_PREFIX = "cf_layoutarea";
  /**
   * The index of each position is its direction code (TOP 0 to RIGHT 4), and getDirectionCode
   * relies on that order; directions lists the compass names in the same index order.
   */
  public static final String[] positions = { "top", "bottom", "center", "left", "right" };
  public static final String[] directions = { "north", "south", "center", "west", "east" };

  public static final int TOP_DIRECTION_CODE = 0;
  public static final int BOTTOM_DIRECTION_CODE = 1;
  public static final int CENTER_DIRECTION_CODE = 2;
  public static final int LEFT_DIRECTION_CODE = 3;
  public static final int RIGHT_DIRECTION_CODE = 4;

  private static final int DEFAULT_TOP_BOTTOM_SIZE = 100;
  private static final int DEFAULT_LEFT_RIGHT_SIZE = 200;

  /**
   * These lists serve only to build error messages; the validation tests the fields directly, so
   * adding a name here changes what is reported, not what is accepted.
   */
  private static List tabAllowedAttributes;
  private static List tabNotAllowedAttributes;
  private static List boxAllowedAttributes;
  private static List boxNotAllowedAttributes;
  private boolean collapsiblePresent;
  private boolean showPresent;
  private boolean splitterPresent;
  private static List borderAllowedAttributes;
  private static List borderNotAllowedAttributes;
  private static List centerLayoutareaAllowedAttributes;
  private static List centerLayoutareaNotAllowedAttributes;
  /**
   * Obtained in doStartTag and kept after release(), so doEndTag can still call resetContainerId
   * after clearing the other fields.
   */
  HtmlAssembler htmlAssembler;

  static {
    tabAllowedAttributes = new ArrayList();
    tabNotAllowedAttributes = new ArrayList();
    tabAllowedAttributes.add("ALIGN");
    tabAllowedAttributes.add("CLOSABLE");
    tabAllowedAttributes.add("DISABLED");
    tabAllowedAttributes.add("INITHIDE");
    tabAllowedAttributes.add("NAME");
    tabAllowedAttributes.add("OVERFLOW");
    tabAllowedAttributes.add("SELECTED");
    tabAllowedAttributes.add("SOURCE");
    tabAllowedAttributes.add("STYLE");
    tabAllowedAttributes.add("TITLE");
    tabAllowedAttributes.add("ONBINDERROR");
    tabAllowedAttributes.add("REFRESHONACTIVATE");

    tabNotAllowedAttributes.add("COLLAPSIBLE");
    tabNotAllowedAttributes.add("POSITION");
    tabNotAllowedAttributes.add("INITCOLLAPSED");
    tabNotAllowedAttributes.add("SIZE");
    tabNotAllowedAttributes.add("MAXSIZE");
    tabNotAllowedAttributes.add("MINSIZE");
    tabNotAllowedAttributes.add("SHOW");
    tabNotAllowedAttributes.add("SPLITTER");

    boxAllowedAttributes = new ArrayList();
    boxNotAllowedAttributes = new ArrayList();
    boxAllowedAttributes.add("ALIGN");
    boxAllowedAttributes.add("NAME");
    boxAllowedAttributes.add("OVERFLOW");
    boxAllowedAttributes.add("SIZE");
    boxAllowedAttributes.add("SOURCE");
    boxAllowedAttributes.add("STYLE");
    boxAllowedAttributes.add("ONBINDERROR");
    boxNotAllowedAttributes.add("CLOSABLE");
    boxNotAllowedAttributes.add("COLLAPSIBLE");
    boxNotAllowedAttributes.add("POSITION");
    boxNotAllowedAttributes.add("DISABLED");
    boxNotAllowedAttributes.add("INITCOLLAPSED");
    boxNotAllowedAttributes.add("INITHIDE");
    boxNotAllowedAttributes.add("MAXSIZE");
    boxNotAllowedAttributes.add("MINSIZE");
    boxNotAllowedAttributes.add("REFRESHONACTIVATE");
    boxNotAllowedAttributes.add("SELECTED");
    boxNotAllowedAttributes.add("SPLITTER");
    boxNotAllowedAttributes.add("TITLE");

    borderAllowedAttributes = new ArrayList();
    borderNotAllowedAttributes = new ArrayList();

    borderNotAllowedAttributes.add("SELECTED");
    borderNotAllowedAttributes.add("DISABLED");
    borderNotAllowedAttributes.add("REFRESHONACTIVATE");

    borderAllowedAttributes.add("ALIGN");
    borderAllowedAttributes.add("COLLAPSIBLE");
    borderAllowedAttributes.add("CLOSABLE");
    borderAllowedAttributes.add("POSITION");
    borderAllowedAttributes.add("HIDE");
    borderAllowedAttributes.add("INITCOLLAPSED");
    borderAllowedAttributes.add("SIZE");
    borderAllowedAttributes.add("MAXSIZE");
    borderAllowedAttributes.add("MINSIZE");
    borderAllowedAttributes.add("NAME");
    borderAllowedAttributes.add("OVERFLOW");
    borderAllowedAttributes.add("SOURCE");
    borderAllowedAttributes.add("STYLE");
    borderAllowedAttributes.add("TITLE");
    borderAllowedAttributes.add("SHOW");
    borderAllowedAttributes.add("SPLITTER");
    borderAllowedAttributes.add("ONBINDERROR");

    centerLayoutareaAllowedAttributes = new ArrayList();
    centerLayoutareaNotAllowedAttributes = new ArrayList();

    centerLayoutareaNotAllowedAttributes.add("CLOSABLE");
    centerLayoutareaNotAllowedAttributes.add("COLLAPSIBLE");
    centerLayoutareaNotAllowedAttributes.add("INITCOLLAPSED");
    centerLayoutareaNotAllowedAttributes.add("INITHIDE");
    centerLayoutareaNotAllowedAttributes.add("SIZE");
    centerLayoutareaNotAllowedAttributes.add("MAXSIZE");
    centerLayoutareaNotAllowedAttributes.add("MINSIZE");
    centerLayoutareaNotAllowedAttributes.add("SPLITTER");
    centerLayoutareaNotAllowedAttributes.add("TITLE");
    centerLayoutareaNotAllowedAttributes.add("REFRESHONACTIVATE");

    centerLayoutareaAllowedAttributes.add("ALIGN");
    centerLayoutareaAllowedAttributes.add("NAME");
    centerLayoutareaAllowedAttributes.add("SOURCE");
    centerLayoutareaAllowedAttributes.add("STYLE");
    centerLayoutareaAllowedAttributes.add("ONBINDERROR");
    centerLayoutareaAllowedAttributes.add("OVERFLOW");
  }

  /**
   * The defaults set here match the ones release() restores, so a fresh tag and a reused one start
   * the same way; -1 on sizeNum, maxsize and minsize means not supplied.
   */
  public LayoutAreaTag() {
    super(LayoutTag.class);
    this.splitter = false;
    this.size = null;
    this.sizeNum = -1;
    this.maxsize = -1;
    this.minsize = -1;
    this.show = true;

    this.inithide = false;

    this.closable = false;
    this.collapsible = false;
    this.disabled = false;
    this.initCollapsed = false;

    // Overflow defaults to "auto", so tab and box styles always start with an overflow rule, and
    // border validation passes when the attribute is omitted.
    this.overflow = "auto";

    this.refreshOnActivate = false;

    this.typeCode = -1;

    this.content = null;
    this.childId = null;
    this.childLayout = false;

    this.selectedPresent = false;
    this.disabledPresent = false;
    this.closablePresent = false;
    this.initCollapsedPresent = false;
    this.inithidePresent = false;

    this.refreshOnActivatePresent = false;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setAlign(String align) {
    this.align = align;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
    this.selectedPresent = true;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setOnBindError(String onBindError) {
    this.onBindError = onBindError;
  }

  /**
   * Kept as text because its meaning depends on the layout type: border areas parse it as a whole
   * number of pixels into sizeNum, and box areas check it as a CSS length.
   */
  public void setSize(String size) {
    this.size = size;
  }

  /**
   * A non-negative value counts as supplied for tab and box areas; a center border area rejects
   * any value other than -1.
   */
  public void setMaxsize(int maxsize) {
    this.maxsize = maxsize;
  }

  public void setMinsize(int minsize) {
    this.minsize = minsize;
  }

  public void setSplitter(boolean splitter) {
    this.splitter = splitter;
    this.splitterPresent = true;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setClosable(boolean closable) {
    this.closable = closable;
    this.closablePresent = true;
  }

  public void setInithide(boolean inithide) {
    this.inithide = inithide;
    this.inithidePresent = true;
  }

  public void setShow(boolean show) {
    this.show = show;
    this.showPresent = true;
  }

  public void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
    this.collapsiblePresent = true;
  }

  public void setRefreshOnActivate(boolean refreshOnActivate) {
    this.refreshOnActivate = refreshOnActivate;
    this.refreshOnActivatePresent = true;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setInitCollapsed(boolean initCollapsed) {
    this.initCollapsed = initCollapsed;
    this.initCollapsedPresent = true;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
    this.disabledPresent = true;
  }

  public void setOverflow(String overflow) {
    this.overflow = overflow;
  }

  /**
   * Resolves the layout type once by walking up the parent chain to the first LayoutTag, and
   * throws if none is found. On success it also copies the parent's type, padding and align (align
   * only when this tag set none), and later calls return the cached code without walking again.
   */
  public int getTypeCode() {
    if (this.typeCode != -1) return this.typeCode;
    boolean valid = false;
    Tag t = getParent();
    for (; t != null; t = t.getParent()) {
      if ((t instanceof LayoutTag)) {
        valid = true;
        break;
      }
    }
    if (!valid) {
      throw new LayoutInvalidParentTagException(this, "CFLAYOUTAREA");
    }
    // The loop exits by break with t on the LayoutTag, so this cast can't fail.
    this.layoutTag = ((LayoutTag)t);
    this.typeCode = this.layoutTag.getTypeCode();
    this.type = this.layoutTag.getType();
    this.padding = this.layoutTag.getPadding();
    if (this.align == null) {
      this.align = this.layoutTag.getAlign();
    }
    return this.typeCode;
  }

  /**
   * Stops at the first LayoutTag going upward. Meeting a LayoutAreaTag before that means two areas
   * are nested with no layout between them, which throws; an area inside a layout that itself sits
   * inside an area is accepted.
   */
  private void validateParentTags() {
    Tag t = getParent();
    for (; t != null; t = t.getParent())
      if ((t instanceof LayoutTag)) break;
      else if ((t instanceof LayoutAreaTag))
        throw new InvalidLayoutAreaNestingException(this);
  }

  public int doStartTag()
    throws JspException
  {
    onTagStart();
    // Order matters: the assembler is needed for the generated name and the container id, and
    // validation needs getTypeCode to have set layoutTag, padding and the inherited align.
    this.htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
    validateParentTags();
    // Unnamed areas get the prefix plus an assembler id, so an id of 7 gives "cf_layoutarea7";
    // getBodyId and the bind target later depend on this name being set.
    if (this.name == null) {
      this.name = (LAYOUTAREANAME_PREFIX + this.htmlAssembler.getId());
    }
    this.htmlAssembler.setContainerId(this.name);
    this.typeCode = getTypeCode();
    validateAttributes();

    String classname = null;

    switch (this.typeCode) {
    case LayoutTag.TAB_CODE:
      classname = "ytab";

      StringBuffer tabStyle = new StringBuffer();

      // The tab style is overflow first, then whatever validateAttributes left in style, which may
      // already start with the parent's tab height. For example, overflow "auto", tab height
      // "300px" and style "color:red" become "overflow:auto;height:300px;color:red" before the
      // trailing semicolon is added.
      tabStyle.append("overflow:").append(this.overflow).append(';');

      this.style = (this.style == null ? tabStyle.toString() : new StringBuffer().append(tabStyle.toString()).append(this.style).toString());

      this.style = this.style.trim();

      // The prefix is never empty, so the trimmed string has at least one character and charAt is
      // in range.
      if (this.style.charAt(this.style.length() - 1) != ';') {
        this.style = (this.style + ';');
      }
      break;
    case LayoutTag.BORDER_CODE:
      // Border areas get only the inactive-content class here; their size and position reach the
      // layout through the metadata, and any user style is written unchanged.
      classname = "x-layout-inactive-content";
      break;
    case LayoutTag.HBOX_CODE:
      // Horizontal boxes float left, with size as width and the layout's padding as right padding.
      // For example, overflow "auto", size "200px", padding "5px" and no style give
      // "overflow:auto;float:left;width:200px;padding-right:5px;".
      StringBuffer styleBuffer = new StringBuffer();

      styleBuffer.append("overflow:").append(this.overflow).append(';');

      styleBuffer.append("float:left;");

      if (this.size != null) {
        styleBuffer.append("width:").append(this.size).append(";");
      }
      if (this.padding != null) {
        styleBuffer.append("padding-right:").append(this.padding).append(";");
      }
      this.style = (this.style == null ? styleBuffer.toString() : new StringBuffer().append(styleBuffer.toString()).append(this.style).append(";").toString());

      break;
    case LayoutTag.VBOX_CODE:
      // Vertical boxes use size as height and the layout's padding as bottom padding, then get the
      // same trailing-semicolon step as tabs.
      StringBuffer vboxStyle = new StringBuffer();

      vboxStyle.append("overflow:").append(this.overflow).append(';');

      if (this.size != null) {
        vboxStyle.append("height:").append(this.size).append(";");
      }
      if (this.padding != null) {
        vboxStyle.append("padding-bottom:").append(this.padding).append(";");
      }
      this.style = (this.style == null ? vboxStyle.toString() : new StringBuffer().append(vboxStyle.toString()).append(this.style).append(";").toString());

      this.style = this.style.trim();

      if (this.style.charAt(this.style.length() - 1) != ';') {
        this.style = (this.style + ';');
      }
      break;
    default:
      // Other type codes open the div with no class and with the style as given.
      break;
    }

    Map map = new HashMap();
    if (this.align != null)
      map.put("align", this.align);
    // A child layout area opens no div of its own and closes the assembler's current one instead;
    // doEndTag checks the same flag and skips its close.
    if (!this.childLayout)
      this.htmlAssembler.openDivTag(this.name, classname, this.style, map);
    else {
      this.htmlAssembler.closeDivTag();
    }

    this.htmlAssembler.newLine();

    JspWriter out = this.pageContext.getOut();

    try {
      // The opening markup is flushed now so it comes before any body output in the page.
      this.htmlAssembler.writeHtml(out);
    }
    catch (IOException e) {
      throw new OutputException(e);
    }

    // content loaded from a source replaces the tag body
    if (this.source != null) {
      // With a source, the body is skipped, so doAfterBody isn't called and content stays null;
      // EVAL_BODY_TAG buffers the body so doAfterBody can read it.
      return SKIP_BODY;
    }

    return EVAL_BODY_TAG;
  }

  /**
   * Rejects attributes the parent layout type doesn't allow, then normalises size and align and
   * adds the tab height to the style. It needs a LayoutTag ancestor, since getTypeCode throws
   * otherwise.
   */
  public void validateAttributes()
  {
    // A source that is blank after trimming is rejected for every layout type.
    if ((this.source != null) && (this.source.trim().equals(""))) {
      throw new MenuTag.AjaxTagInvalidAttributeException("SOURCE", "CFLAYOUTAREA");
    }
    switch (getTypeCode()) {
    case LayoutTag.TAB_CODE:
      if ((this.size != null) || (this.maxsize >= 0) || (this.minsize >= 0)) {
        throw new InvalidAttributeLayoutAreaException(this, "TAB", tabNotAllowedAttributes, tabAllowedAttributes);
      }
      if ((this.position != null) || (this.collapsiblePresent) || (this.showPresent) || (this.splitterPresent)) {
        throw new InvalidAttributeLayoutAreaException(this, "TAB", tabNotAllowedAttributes, tabAllowedAttributes);
      }
      // Tabs need a title; a tab with refreshOnActivate true also needs a source, while an
      // explicit false is accepted without one.
      if (this.title == null) {
        throw new LayoutAreaRequiredAttributesException(this, "title");
      }

      if ((this.refreshOnActivate) && (this.source == null)) {
        throw new InvalidRefreshOnActivateException(this);
      }

      AjaxUtils.validateOverFlowValues(this.overflow, "cflayoutarea");

      break;
    case LayoutTag.BORDER_CODE:
      // Border areas need a position, and reject selected, disabled and refreshOnActivate even
      // when they are set to false.
      if (this.position == null) {
        throw new RequiredAttributesException("CFLAYOUTAREA", "POSITION");
      }
      if (this.selectedPresent) {
        throw new InvalidAttributeLayoutAreaException(this, "BORDER", borderNotAllowedAttributes, borderAllowedAttributes);
      }

      if ((this.disabledPresent) || (this.refreshOnActivatePresent)) {
        throw new InvalidAttributeLayoutAreaException(this, "BORDER", borderNotAllowedAttributes, borderAllowedAttributes);
      }

      // The position must match one of the five names, ignoring case; "Left" passes and "north"
      // throws.
      if ((this.position.trim().equals("")) || ((!this.position.equalsIgnoreCase(positions[CENTER_DIRECTION_CODE])) && (!this.position.equalsIgnoreCase(positions[TOP_DIRECTION_CODE])) && (!this.position.equalsIgnoreCase(positions[BOTTOM_DIRECTION_CODE])) && (!this.position.equalsIgnoreCase(positions[LEFT_DIRECTION_CODE])) && (!this.position.equalsIgnoreCase(positions[RIGHT_DIRECTION_CODE]))) )
      {
        throw new InvalidPositionAttributeValueException(this);
      }if (this.position.equalsIgnoreCase(positions[CENTER_DIRECTION_CODE])) {
        if (this.title != null) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "TITLE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.closablePresent) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "CLOSABLE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.collapsiblePresent) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "COLLAPSIBLE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.size != null) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "SIZE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.maxsize != -1) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "MAXSIZE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.minsize != -1) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "MINSIZE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.splitterPresent) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "SPLITTER", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.inithidePresent) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "INITHIDE", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }
        if (this.initCollapsedPresent) {
          throw new CenterLayoutAreaAllowedAttributesException(this, "INITCOLLAPSED", centerLayoutareaNotAllowedAttributes, centerLayoutareaAllowedAttributes);
        }

      }

      // Border overflow is checked against this class's own list; a null overflow fails.
      validateBorderOverFlowValues();

      break;
    case LayoutTag.VBOX_CODE:
    case LayoutTag.HBOX_CODE:
      // Horizontal and vertical boxes share these rules; the parent's type name goes into the
      // error so the message names the right layout.
      if ((this.maxsize >= 0) || (this.minsize >= 0)) {
        throw new InvalidAttributeLayoutAreaException(this, this.type, boxNotAllowedAttributes, boxAllowedAttributes);
      }

      if ((this.position != null) || (this.collapsiblePresent) || (this.showPresent) || (this.splitterPresent) || (this.refreshOnActivatePresent)) 
      {
        throw new InvalidAttributeLayoutAreaException(this, this.type, boxNotAllowedAttributes, boxAllowedAttributes);
      }

      AjaxUtils.validateOverFlowValues(this.overflow, "cflayoutarea");

      break;
    default:
      break;
    }
    // Only border and box areas get here with a size, because tabs already threw. A border size
    // must trim and parse to a positive integer, so " 150 " gives sizeNum 150, while "150px" or
    // "0" throw.
    if (this.size != null) {
      this.size = this.size.trim();

      if (getTypeCode() == LayoutTag.BORDER_CODE)
      {
        try {
          this.sizeNum = Integer.parseInt(this.size);
        } catch (NumberFormatException nEx) {
          throw new InvalidBorderSizeAttributeException(this);
        }
        if (this.sizeNum <= 0) {
          throw new InvalidBorderSizeAttributeException(this);
        }

      }
      else
      {
        // For boxes, size is replaced by what AjaxUtils.checkValidCSSUnits returns, and a null
        // result means the value was rejected.
        String sizeWithCssUnits = AjaxUtils.checkValidCSSUnits(this.size);
        this.size = sizeWithCssUnits;
        if (sizeWithCssUnits == null)
          throw new InvalidBoxSizeAttributeException(this);
      }
    }
    // This may check the align inherited from the layout as well as this tag's own. It is
    // lowercased first, so "Center" becomes "center"; anything other than left, right, center or
    // justify throws.
    if (this.align != null) {
      this.align = this.align.toLowerCase();
      if (!this.align.equals("left"))
      {
        if ((!this.align.equals("right")) && (!this.align.equals("center")))
        {
          if (!this.align.equals("justify")) throw new InvalidBoxAlignAttributeException(this); 
        }
      }
    }
    // For tabs, the parent's tab height is put before the user style; doStartTag then puts
    // overflow in front of both.
    if (getTypeCode() == LayoutTag.TAB_CODE) {
      StringBuffer styleBuffer = new StringBuffer();
      String tabheight = this.layoutTag.getTabheight();
      if (tabheight != null) {
        styleBuffer.append("height:").append(tabheight).append(';');
        if (this.style != null)
          this.style = (styleBuffer.toString() + this.style);
        else
          this.style = styleBuffer.toString();
      }
    }
  }

  /**
   * Returns the index of the position in positions, ignoring case, so "LEFT" gives 3; null or an
   * unknown name gives -1, which is what tab and box areas pass on since they have no position.
   */
  public static int getDirectionCode(String position)
  {
    for (int i = 0; i < positions.length; i++) {
      if (positions[i].equalsIgnoreCase(position)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Case-insensitive, so "Hidden" passes; a null overflow stays invalid.
   */
  private void validateBorderOverFlowValues() {
    boolean valid = false;
    if (this.overflow != null) {
      for (int i = 0; i < this.validOverFlowValues.length; i++) {
        if (this.overflow.equalsIgnoreCase(this.validOverFlowValues[i])) {
          valid = true;
          break;
        }
      }
    }
    if (!valid)
      throw new LayoutAreaOverflowInvalidUsageException(this);
  }

  /**
   * Copies this tag's settings into a new LayoutMetaData and hands it to the parent layout. It
   * runs at the start of doEndTag, before release() clears the fields, and needs layoutTag from
   * getTypeCode.
   */
  public void appendMetaData()
  {
    LayoutMetaData metaData = new LayoutMetaData();

    metaData.name = this.name;
    // This is the final size, trimmed and, for boxes, replaced by the CSS-unit result; sizeNum is
    // positive only for border areas that gave a size.
    metaData.selected = this.selected;
    metaData.source = this.source;
    metaData.onBindError = this.onBindError;
    metaData.title = this.title;
    metaData.directionCode = getDirectionCode(this.position);
    metaData.size = this.size;
    metaData.sizeNum = this.sizeNum;
    metaData.maxsize = this.maxsize;
    metaData.minsize = this.minsize;
    metaData.splitter = this.splitter;
    metaData.collapsible = this.collapsible;
    metaData.closable = this.closable;
    metaData.show = this.show;

    // The inithide attribute is passed on as the hide flag, separate from show.
    metaData.hide = this.inithide;
    metaData.overflow = this.overflow;

    metaData.refreshOnActivate = this.refreshOnActivate;

    // A selected area is never reported as disabled, whatever the disabled attribute says.
    if (metaData.selected)
      metaData.disabled = false;
    else {
      metaData.disabled = this.disabled;
    }

    metaData.childId = this.childId;
    metaData.childLayout = this.childLayout;

    // initcollapsed is kept only for collapsible areas that aren't the center; for a center area
    // or one that can't collapse it is forced false.
    if ((metaData.directionCode == CENTER_DIRECTION_CODE) || (!metaData.collapsible))
      metaData.initcollapsed = false;
    else {
      metaData.initcollapsed = this.initCollapsed;
    }

    this.layoutTag.appendMetaData(metaData);
  }

  /**
   * Stores the buffered body text once and returns SKIP_BODY so the body isn't evaluated again;
   * when a source is set, content is left null.
   */
  public int doAfterBody() throws JspException {
    if (this.source == null) {
      this.content = this.bodyContent.getString();
    }
    return SKIP_BODY;
  }

  /**
   * The order is: metadata to the parent, body content, close the div, bind script, write, clear
   * fields. The container id is reset after release(), which is possible because release() leaves
   * htmlAssembler set.
   */
  public int doEndTag()
    throws JspException
  {
    appendMetaData();
    // Body text is written only when there is no source, and only if doAfterBody actually captured
    // it.
    if ((this.source == null) && (this.content != null)) {
      this.htmlAssembler.appendContent(this.content);
    }
    if (!this.childLayout) {
      this.htmlAssembler.closeDivTag();
    }
    // Only box areas get a load-time bind script here; tab and border areas pass their source to
    // the layout through the metadata instead.
    if ((this.source != null) && ((this.typeCode == LayoutTag.HBOX_CODE) || (this.typeCode == LayoutTag.VBOX_CODE)))
    {
      this.htmlAssembler.openScriptTag();

      // The generated function name is registered below as an onload handler, so the URL bind runs
      // when the page loads.
      String functionName = this.htmlAssembler.openFunction("layout", "init", true, true, null);

      BindProcessor bp = new BindProcessor();
      bp.setErrorHandler(this.onBindError);
      // Binds the source as a URL into the element named by this area, with onBindError as the
      // handler for failed loads.
      bp.processBind(this.name, null, null, this.source, true, this.htmlAssembler, BindProcessor.TYPE_URL, this.pageContext);

      this.htmlAssembler.closeFunction();

      this.htmlAssembler.setEventOnLoad(functionName);

      this.htmlAssembler.closeScriptTag();
    }

    JspWriter out = this.pageContext.getOut();

    try {
      this.htmlAssembler.writeHtml(out);
    }
    catch (IOException e) {
      throw new OutputException(e);
    }
    finally {
      // Clears the attributes even if writing fails, so a pooled tag instance doesn't carry values
      // into its next use.
      release();
    }

    this.htmlAssembler.resetContainerId();

    onTagEnd();

    return EVAL_PAGE;
  }

  /**
   * Restores every attribute, every presence flag, the cached type data and the parent reference
   * to the constructor defaults; htmlAssembler is the only field left as it was.
   */
  public void release() {
    this.name = null;
    this.title = null;
    this.selected = false;
    this.source = null;
    this.position = null;
    this.splitter = false;
    this.size = null;
    this.sizeNum = -1;
    this.maxsize = -1;
    this.minsize = -1;
    this.show = true;

    this.inithide = false;

    this.closable = false;
    this.collapsible = false;
    this.disabled = false;
    this.initCollapsed = false;

    this.style = null;
    this.overflow = "auto";

    this.onBindError = null;

    this.refreshOnActivate = false;

    this.typeCode = -1;
    this.type = null;

    this.padding = null;

    this.align = null;

    this.content = null;

    this.childId = null;
    this.childLayout = false;
    this.selectedPresent = false;
    this.disabledPresent = false;
    this.closablePresent = false;
    this.initCollapsedPresent = false;

    this.inithidePresent = false;
    this.refreshOnActivatePresent = false;
    this.collapsiblePresent = false;
    this.showPresent = false;
    this.splitterPresent = false;

    this.layoutTag = null;

    super.release();
  }

  protected void setAncestor(Tag ancestor)
  {
  }

  public void setChildId(String childId) {
    this.childId = childId;
  }

  /**
   * Read in both doStartTag and doEndTag, which together decide whether this tag opens and closes
   * its own div.
   */
  public void setChildLayout(boolean childLayout) {
    this.childLayout = childLayout;
  }

  /**
   * Once doStartTag has run this is never null, because an unnamed area gets a generated name.
   */
  public String getBodyId()
  {
    return this.name;
  }

  /**
   * Each exception below keeps the tag that raised it in owner; apart from the nesting error they
   * all extend TagValidationException.
   */
  public static class InvalidRefreshOnActivateException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    InvalidRefreshOnActivateException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class LayoutAreaOverflowInvalidUsageException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    LayoutAreaOverflowInvalidUsageException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class InvalidBoxAlignAttributeException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    public InvalidBoxAlignAttributeException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class InvalidBoxSizeAttributeException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    public InvalidBoxSizeAttributeException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class InvalidBorderSizeAttributeException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    public InvalidBorderSizeAttributeException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class InvalidAttributeLayoutAreaException extends TagValidationException
  {
    public String type;
    public String allowed;
    public String notAllowed;
    private final LayoutAreaTag owner;

    /**
     * The attribute lists are copied, joined with commas and uppercased, so a list of SELECTED and
     * DISABLED becomes "SELECTED,DISABLED".
     */
    public InvalidAttributeLayoutAreaException(LayoutAreaTag owner, String type, Collection notAllowed, Collection allowed)
    {
      this.owner = owner;
      this.type = type;

      this.notAllowed = Array.ArrayToList(new ArrayList(notAllowed), ",").toUpperCase();
      this.allowed = Array.ArrayToList(new ArrayList(allowed), ",").toUpperCase();
    }
  }

  public static class InvalidPositionAttributeValueException extends TagValidationException
  {
    private final LayoutAreaTag owner;

    InvalidPositionAttributeValueException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  public static class CenterLayoutAreaAllowedAttributesException extends TagValidationException
  {
    public String allowed;
    public String attribute;
    public String notAllowed;
    private final LayoutAreaTag owner;

    public CenterLayoutAreaAllowedAttributesException(LayoutAreaTag owner, String attribute, Collection notAllowed, Collection allowed)
    {
      this.owner = owner;
      // The rejected attribute is stored uppercased, next to the full allowed and not-allowed
      // lists for center areas.
      this.attribute = attribute.toUpperCase();

      this.notAllowed = Array.ArrayToList(new ArrayList(notAllowed), ",").toUpperCase();
      this.allowed = Array.ArrayToList(new ArrayList(allowed), ",").toUpperCase();
    }
  }

  public static class AttributeNotAllowedWithCenterException extends TagValidationException
  {
    public String attribute;
    private final LayoutAreaTag owner;

    public AttributeNotAllowedWithCenterException(LayoutAreaTag owner, String attribute)
    {
      this.owner = owner;
      this.attribute = attribute;
    }
  }

  public static class LayoutInvalidParentTagException extends TagValidationException
  {
    public String childtag;
    private final LayoutAreaTag owner;

    public LayoutInvalidParentTagException(LayoutAreaTag owner, String childtag)
    {
      this.owner = owner;
      this.childtag = childtag;
    }
  }

  public static class LayoutAreaRequiredAttributesException extends TagValidationException
  {
    public String attribute;
    private final LayoutAreaTag owner;

    public LayoutAreaRequiredAttributesException(LayoutAreaTag owner, String attribute)
    {
      this.owner = owner;
      this.attribute = attribute.toUpperCase();
    }
  }

  /**
   * Unlike the other errors this extends NeoException; validateParentTags throws it when one area
   * sits directly inside another.
   */
  public static class InvalidLayoutAreaNestingException extends NeoException
  {
    private final LayoutAreaTag owner;

    public InvalidLayoutAreaNestingException(LayoutAreaTag owner)
    {
      this.owner = owner;
    }
  }

  /**
   * Filled by appendMetaData, which writes the private fields directly as the enclosing class may;
   * the parent layout reads them only through the getters.
   */
  public class LayoutMetaData
  {
    private String source;
    private boolean selected = false;

    private String name;
    private String title;
    /**
     * A position index from getDirectionCode, or -1 when the area has no position.
     */
    private int directionCode;
    private boolean splitter;
    private String size;
    private int sizeNum;
    private int minsize;
    private int maxsize;
    private boolean collapsible;
    private boolean closable;
    private boolean show;
    /**
     * Set from inithide; show holds its own attribute, which defaults to true.
     */
    private boolean hide;
    private boolean disabled;
    private boolean childLayout;
    private String childId;
    private boolean initcollapsed;
    private String onBindError;
    private String overflow;
    private boolean refreshOnActivate;

    public LayoutMetaData()
    {
    }

    public String getSource()
    {
      return this.source;
    }

    public String getName()
    {
      return this.name;
    }

    public boolean isSelected()
    {
      return this.selected;
    }

    public String getTitle()
    {
      return this.title;
    }

    public int getDirectionCode()
    {
      return this.directionCode;
    }

    public String getSize()
    {
      return this.size;
    }

    public int getSizeNum()
    {
      return this.sizeNum;
    }

    public int getMaxsize()
    {
      return this.maxsize;
    }

    public int getMinsize()
    {
      return this.minsize;
    }

    public String getOverflow()
    {
      return this.overflow;
    }

    public boolean isSplitter()
    {
      return this.splitter;
    }

    public boolean isCollapsible()
    {
      return this.collapsible;
    }

    public boolean isClosable()
    {
      return this.closable;
    }

    public boolean isHide()
    {
      return this.hide;
    }

    public boolean isShow()
    {
      return this.show;
    }

    public boolean isDisabled()
    {
      return this.disabled;
    }

    public boolean isChildLayout()
    {
      return this.childLayout;
    }

    public String getChildId()
    {
      return this.childId;
    }

    public boolean isInitcollapsed()
    {
      return this.initcollapsed;
    }

    public String getOnBindError()
    {
      return this.onBindError;
    }

    public boolean isRefreshOnActivate()
    {
      return this.refreshOnActivate;
    }
  }
}
