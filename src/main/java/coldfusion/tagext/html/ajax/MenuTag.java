package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.form.FormTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Implementation of the CFMENU tag.<br>
 * CFMENU implementation uses YUI javascript library.<br> 
 * CFMENU requires CFAJAX.js, CFMENU.js files to be imported.<br> 
 * It imports other YUI javascript library dependencies also.
 */

public class MenuTag extends GenericTag implements AjaxImport {

    public static final String IMPORT_TAGNAME = "CFMENU";

    public static final String DEFAULT_SELECTEDITEM_COLOR = "#AADEFF";

    private String name;

    private String type = HORIZONTAL;

    private String menustyle;

    private String childstyle;

    private String width;

    private String selectedItemColor = DEFAULT_SELECTEDITEM_COLOR;

    private String selectedFontColor;

    private String bgColor;

    private String font;

    private String fontColor;

    private String fontSize;

    private HtmlAssembler htmlAssembler = null;

    private Map attribStyle;

    private Set menuItemsNameSet = new HashSet();

    private boolean menuitemTagPresent = false;

    private static final String NEWMENU = "new YAHOO.widget.Menu(\"";

    private static final String NEWMENUBAR = "new YAHOO.widget.MenuBar(\"";

    private static final String DEFAULT_MENU_PROPERTEIES = "\", { position:\"static\", visible:true, showdelay:250, hidedelay:10, lazyload:true";

    private static final String DEFAULT_MENUBAR_PROPERTEIES = "\", { autosubmenudisplay:true, showdelay:250, hidedelay:10, lazyload:true";

    private static final String MENU = "menu";

    private static final String CFMENU = "cf_menu";

    private static final String MENUBAR = "menubar";

    private static final String OPEN_UL = "<ul ";

    private static final String CLOSE_UL = "</ul>";

    private static final String VERTICAL = "vertical";

    public static final String HORIZONTAL = "horizontal";

    private static final String JSMENUCLASS = "yuimenu";

    private static final String JSMENUBARCLASS = "yuimenubar";

    private static final String SELECTCOLOR_HORI_INIT_STYLE = ".yuimenubaritem a.selected {background-color:";

    private static final String SELECTCOLOR_HORI_END_STYLE = ";text-decoration:underline;color:#fff;}";

    private static final String SELECTCOLOR_VERT_INIT_STYLE = ".yuimenuitem a.selected {background-color:";

    private static final String SELECTCOLOR_VERT_END_STYLE = ";text-decoration:underline;color:#fff;}";

    /**
     * Set the name attribute of CFMENU tag<br>
     * The name attribute is added as id attribute for the menu or menubar div element. If not specifed, it
     * defaults to cf_menu appended with an unique number.
     * 
     * @param name
     *            Name of the menu or menubar
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the type of the CFMENU tag<br>
     * Used to specify the orientation of the menu. Can be either vertical or horizontal. If not specified, it
     * defaults to horizontal.
     * 
     * @param orientation
     *            Type of the menu. Can be either vertical or horizontal.
     */
    public void setType(String orientation) {
        this.type = orientation;
    }

    /**
     * Get the type of the CFMENU tag
     * 
     * @return type of CFMENU
     */
    public String getType() {
        return type;
    }

    /**
     * Set the width of the CFMENU tag. Can be specified in pixels or percentage.<br>
     * Width is applicable only in vertical menu type. Other menu type will throw an exception
     * 
     * @param width
     *            Width of the menu
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Set the background color of the selected menu item.
     * 
     * @param selectedItemColor
     *            background color of the selected item
     */
    public void setSelectedItemColor(String selectedItemColor) {
        this.selectedItemColor = selectedItemColor;
    }

    /**
     * Set the space separated list of child styles.
     * 
     * @param childstyle
     *            space separated list of child styles
     */
    public void setChildstyle(String childstyle) {
        this.childstyle = childstyle;
    }

    /**
     * Set the menustyles such as font-size etc
     * 
     * @param menustyle
     *            css styles
     */
    public void setMenustyle(String menustyle) {
        this.menustyle = menustyle;
    }

    /**
     * Set the font color of the selected item
     * 
     * @param selectedFontColor
     *            font color
     */
    public void setSelectedFontColor(String selectedFontColor) {
        this.selectedFontColor = selectedFontColor;
    }

    /**
     * Set the font of the CFMENU
     * 
     * @param font
     *            font name
     */
    public void setFont(String font) {
        this.font = font;
    }

    /**
     * Set the font color of the CFMENU
     * 
     * @param fontColor
     *            font color
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Set the fontsize of the CFMENU
     * 
     * @param fontSize
     *            font size
     */
    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Set the background color of the CFMENU
     * 
     * @param bgcolor
     *            color for the background color
     */
    public void setBgcolor(String bgcolor) {
        this.bgColor = bgcolor;
    }

    public void setMenuItemName(String menuitemname) {
        // Null or blank item names are not tracked, so any number of unnamed items is allowed.
        // Other names are compared exactly, without trimming or case folding.
        if (null == menuitemname || menuitemname.trim().equals(""))
            return;

        if (menuItemsNameSet.contains(menuitemname)) {
            // A second item with the same name in this menu fails tag validation.
            throw new DuplicateMenuItemNameException(this, menuitemname);
        } else
            menuItemsNameSet.add(menuitemname);
    }

    public void setMenuitemTagPresent(boolean menuitemTagPresent) {
        this.menuitemTagPresent = menuitemTagPresent;
    }

    public void validateAndCorrectInput() {
        Tag t = getParent();
        // Only the direct parent is checked for CFMENU or CFMENUITEM, while the loop below rejects
        // a CFFORM at any depth of ancestors.
        if (t instanceof MenuTag) {
            throw new InvalidTagUsageException(this, IMPORT_TAGNAME, IMPORT_TAGNAME);
        }
        if (t instanceof MenuItemTag) {
            throw new InvalidTagUsageException(this, IMPORT_TAGNAME, "CFMENUITEM");
        }
        while (t != null) {
            if (t instanceof FormTag)
                throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME, "CFFORM");
            t = t.getParent();
        }
        // Type is compared ignoring case everywhere, so "Vertical" is accepted and handled like
        // "vertical". Any other value stops here, so the later branches can assume one of the two.
        if (!(type.equalsIgnoreCase(VERTICAL) || type.equalsIgnoreCase(HORIZONTAL))) {
            throw new InvalidMenuTypeException();
        }
        // Width is allowed only on vertical menus, because only the vertical branch of doStartTag
        // wraps the menu in a sized div.
        if (width != null) {
            if (type.equalsIgnoreCase(HORIZONTAL)) {
                throw new WidthNotAllowedException(this);
            }
            // The trailing % is stripped only for the parse check; width itself keeps it. So "50%"
            // passes as 50 and stays "50%", while a value such as "50px" is rejected.
            try {
                String temp = width;
                if (width.charAt(width.length() - 1) == '%') {
                    // this could be % values
                    temp = width.substring(0, width.length() - 1);
                }

                Integer.parseInt(temp);
            } catch (NumberFormatException ex) {
                throw new InvalidAttributeValueException(this, IMPORT_TAGNAME, "WIDTH");
            }
        }

        // cfmenu fontsize value allowed is either based on pixel or percentage.
        // javascript menu assumes the fontsize value as pixel and multiples by 8
        // if it is percentage, there is no need to multiply by 8
        if (fontSize != null) {
            try {
                if (fontSize.charAt(fontSize.length() - 1) == '%') {
                    fontSize = fontSize.substring(0, fontSize.length() - 1);
                    Integer.parseInt(fontSize);
                } else {
                    int temp = Integer.parseInt(fontSize);
                    temp *= 8;
                    fontSize = new Integer(temp).toString();
                }
            } catch (NumberFormatException ex) {
                throw new InvalidAttributeValueException(this, IMPORT_TAGNAME, "FONTSIZE");
            }
        }
    }

    /**
     * Scripts are imported in dependency order: yahoo-dom-event first, container_core before menu,
     * and cfajax.js before cfmenu.js.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        // Import YUI css for menu items
        htmlAssembler.importStylesheet("/resources/yui/yui.css");
        // Import all YUI javascript dependencies to make use of menu using YUI
        htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
        htmlAssembler.importJS("/yui/calendar/calendar-min.js");
        htmlAssembler.importJS("/yui/container/container_core-min.js");
        htmlAssembler.importJS("/yui/menu/menu-min.js");
        // import CF javascript ajax package
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS("/package/cfmenu.js");
    }

    public int doStartTag() throws JspException {

        onTagStart();

        htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        // A missing name becomes cf_menu followed by the assembler id. A given name goes into the
        // div id, a CSS id selector and a double-quoted JavaScript string. So a blank name, or one
        // with a comma or space anywhere, is rejected.
        if (null == name) {
            name = (new StringBuffer()).append(CFMENU).append(htmlAssembler.getId()).toString();
        } else if (name.trim().equals("") || name.indexOf(",") >= 0 || name.indexOf(" ") >= 0) {
            throw new AjaxTagInvalidAttributeException("name", IMPORT_TAGNAME);
        }

        // This runs after the name is settled and before any output is assembled, so a rejected
        // attribute emits nothing. It also rewrites fontSize, which the style built below depends
        // on.
        validateAndCorrectInput();

        // Generate all javascript and style resources needed for the menu to work
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // Generate init function for menu
        htmlAssembler.openScriptTag();
        htmlAssembler.appendContent("var ");
        String functionName = htmlAssembler.openFunction(MENU, "init", true, true, null);

        // Generate new instance of menu or menubar
        htmlAssembler.appendContent("var ").appendContent("_cf_");
        if (type.equalsIgnoreCase(VERTICAL)) {
            htmlAssembler.appendContent(MENU).appendContent("=").appendContent(NEWMENU).appendContent(name)
                    .appendContent(DEFAULT_MENU_PROPERTEIES);
        } else if (type.equalsIgnoreCase(HORIZONTAL)) {
            htmlAssembler.appendContent(MENUBAR).appendContent("=").appendContent(NEWMENUBAR).appendContent(name)
                    .appendContent(DEFAULT_MENUBAR_PROPERTEIES);
        }
        // This closes the options object and the constructor call opened by the
        // DEFAULT_*_PROPERTEIES string. For a vertical menu named mymenu it gives var _cf_menu=new
        // YAHOO.widget.Menu("mymenu", { position:"static", ... lazyload:true});
        htmlAssembler.appendContent("}").appendContent(");");

        // Generate render of the menu
        if (type.equalsIgnoreCase(VERTICAL)) {
            htmlAssembler.newLine();
            htmlAssembler.appendContent("_cf_").appendContent(MENU).appendContent(".render();");
            htmlAssembler.newLine();
            htmlAssembler.appendContent("_cf_").appendContent(MENU).appendContent(".show();");
        } else if (type.equalsIgnoreCase(HORIZONTAL)) {
            htmlAssembler.newLine();
            htmlAssembler.appendContent("_cf_").appendContent(MENUBAR).appendContent(".render();");
            htmlAssembler.newLine();
            htmlAssembler.appendContent("_cf_").appendContent(MENUBAR).appendContent(".show();");
        }
        htmlAssembler.closeFunction();
        // Set the above generated menu init function to page loading to render the menu
        htmlAssembler.setEventOnLoad(functionName);
        htmlAssembler.closeScriptTag();
        // The selected-item rule is written only when the color differs, ignoring case, from the
        // default. It is scoped by the menu id. For a horizontal menu it reads #mymenu
        // .yuimenubaritem a.selected {background-color:red;text-decoration:underline;color:#fff;}
        if (!selectedItemColor.equalsIgnoreCase(DEFAULT_SELECTEDITEM_COLOR)) {
            StringBuffer styleContent = new StringBuffer();
            styleContent.append("#").append(name).append(" ");
            if (type.equalsIgnoreCase(HORIZONTAL)) {
                styleContent.append(SELECTCOLOR_HORI_INIT_STYLE).append(selectedItemColor).append(
                        SELECTCOLOR_HORI_END_STYLE);
            } else {
                styleContent.append(SELECTCOLOR_VERT_INIT_STYLE).append(selectedItemColor).append(
                        SELECTCOLOR_VERT_END_STYLE);
            }
            htmlAssembler.openStyle(styleContent.toString());
            htmlAssembler.closeStyle();
        }

        String style = null;
        // Each later part starts with a space, so with only menustyle set the result is "
        // color:red", and with nothing set it is empty.
        StringBuffer buf = new StringBuffer();
        if (bgColor != null) {
            buf.append("background-color").append(":").append(bgColor).append(";");
        }
        if (fontSize != null) {
            // The % suffix is always added, using the value rewritten in validateAndCorrectInput.
            buf.append(" ").append("font-size").append(":").append(fontSize).append("%").append(";");
        }
        if (menustyle != null) {
            buf.append(" ").append(menustyle);
        }
        style = buf.toString();

        if (type.equalsIgnoreCase(VERTICAL)) {
            // The optional width goes on an extra outer div, and doEndTag closes it under the same
            // condition, so the two checks must stay in step. A bare number gets px: "200" gives
            // width:200px; and "50%" gives width:50%;.
            if (width != null) {
                String widthStyle = (new StringBuffer()).append("width").append(':').append(width).toString();
                if ((width.charAt(width.length() - 1)) != '%') {
                    widthStyle = (new StringBuffer()).append(widthStyle).append("px").toString();
                }
                htmlAssembler.openDivTag(null, null, new StringBuffer().append(widthStyle).append(';').toString());
            }
            htmlAssembler.openDivTag(name, JSMENUCLASS, style);
        } else
            htmlAssembler.openDivTag(name, JSMENUBARCLASS + " " + JSMENUBARCLASS + "nav", style);

        // Start writing the menu items list content
        htmlAssembler.openDivTag(null, "bd", null);
        // Open ul list for the menu/menubar
        htmlAssembler.appendContent(OPEN_UL).appendContent(" class=\"").appendContent("first-of-type")
                .appendContent("\"").appendContent('>');

        // This is matched by decrementIndent in doEndTag; menu item output produced in between
        // lands inside this open ul.
        htmlAssembler.incrementIndent();
        htmlAssembler.newLine();
        return EVAL_PAGE;
    }

    private void validateForNoMenuItems() {
        if (!menuitemTagPresent) {
            throw new NoMenuItemException(this);
        }
    }

    public int doEndTag() throws JspException {

        // The check runs before any closing markup is added and fails unless a menu item marked
        // this menu through setMenuitemTagPresent.
        validateForNoMenuItems();

        htmlAssembler.decrementIndent();
        htmlAssembler.newLine();
        htmlAssembler.appendContent(CLOSE_UL);

        // The closing order mirrors doStartTag: the ul, then the bd div, then the menu div, then
        // the width wrapper if one was opened.
        htmlAssembler.closeDivTag();
        htmlAssembler.closeDivTag();

        if (type.equalsIgnoreCase(VERTICAL) && width != null) {
            // added another div for the width
            htmlAssembler.closeDivTag();
        }

        // Write the content to the output file/stream
        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        } finally {
            // Release runs even when writing fails, so a reused handler never keeps this menu's
            // name, width, item names or assembler.
            this.release();

        }

        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        type = HORIZONTAL;
        menustyle = null;
        childstyle = null;
        width = null;
        selectedItemColor = DEFAULT_SELECTEDITEM_COLOR;
        selectedFontColor = null;
        bgColor = null;
        font = null;
        fontColor = null;
        fontSize = null;
        htmlAssembler = null;
        attribStyle = null;
        // A fresh set is created for each use, so item names from a previous menu do not count as
        // duplicates.
        menuItemsNameSet = new HashSet();
        menuitemTagPresent = false;
        super.release();
    }

    public Map getAttribStyle() {
        // The map is built once and cached, so setter calls after the first read are not reflected
        // until release clears it. Only non-null attributes become keys, and fontsize holds the
        // value after any rewriting by validateAndCorrectInput.
        if (null == this.attribStyle) {
            formStyle();
        }
        return attribStyle;
    }

    public void formStyle() {
        this.attribStyle = new HashMap();

        if (null != this.bgColor) {
            this.attribStyle.put("bgcolor", bgColor);
        }
        if (null != this.fontSize) {
            this.attribStyle.put("fontsize", fontSize);
        }
        if (null != this.fontColor)
            this.attribStyle.put("fontcolor", fontColor);

        if (null != this.font) {
            this.attribStyle.put("font", font);
        }
        if (null != this.selectedItemColor) {
            // selectedItemColor starts at the default, so this key is present unless the color was
            // set to null.
            this.attribStyle.put("selecteditemcolor", selectedItemColor);
        }
        if (null != this.selectedFontColor) {
            this.attribStyle.put("selectedfontcolor", selectedFontColor);
        }

        if (null != this.childstyle) {
            this.attribStyle.put("childstyle", childstyle);
        }

    }

    public static class InvalidAttributeValueException extends NeoException {
        public String tagname;

        public String attribute;

        private final MenuTag menuTag;

        InvalidAttributeValueException(MenuTag menuTag, String tagname, String attribute) {
            this.menuTag = menuTag;
            this.tagname = tagname;
            this.attribute = attribute;
        }
    }

    public static class InvalidTagUsageException extends NeoException {
        public String childtag;

        public String parenttag;

        private final MenuTag menuTag;

        InvalidTagUsageException(MenuTag menuTag, String childtag, String parenttag) {
            this.menuTag = menuTag;
            this.childtag = childtag;
            this.parenttag = parenttag;
        }
    }

    public static class WidthNotAllowedException extends NeoException {
        private final MenuTag menuTag;

        public WidthNotAllowedException(MenuTag menuTag) {
            this.menuTag = menuTag;
        }
    }

    public static class DuplicateMenuItemNameException extends TagValidationException {
        public String menuitemname;

        private final MenuTag menuTag;

        public DuplicateMenuItemNameException(MenuTag menuTag, String menuitemname) {
            this.menuTag = menuTag;
            this.menuitemname = menuitemname;
        }
    }

    public static class NoMenuItemException extends TagValidationException {
        private final MenuTag menuTag;

        public NoMenuItemException(MenuTag menuTag) {
            this.menuTag = menuTag;
        }
    }

    public static class InvalidMenuTypeException extends TagValidationException {
    }

    public static class AjaxTagInvalidAttributeException extends TagValidationException {
        public String nameoftag;

        public String attribute;

        public AjaxTagInvalidAttributeException(String attribute, String nameoftag) {
            this.attribute = attribute;
            this.nameoftag = nameoftag;
        }
    }

}
