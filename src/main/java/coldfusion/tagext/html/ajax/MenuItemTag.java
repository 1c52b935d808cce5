package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.ParentTagNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * <p>
 * The <B>cfmenuitem</B> tag creates an item in a menu that you define by
 * using the <B>cfmenu</B> tag. A menu item can have submenu items. For
 * example, in a vertical menu, a category name is a menu item; the submenu
 * items displayed when the application user clicks the menu item contain
 * information related to that category. You can further define the style of
 * the menu by using the <B>cfmenu</B> style attributes.
 * </p>
 * 
 * <p>
 * The format of a <B>cfmenuitem</B> contained by a <B>cfmenu</B> is:
 * <PRE><CODE>&lt;cfmenu&gt;
	&lt;cfmenuitem attributes&gt;[ submenuitems ]&lt;/cfmenuitem&gt;
&lt;/cfmenu&gt;</CODE></PRE>
 * </p>
 * 
 * <p>
 * The body of the <B>cfmenuitem</B> tag is the HTML to display when the menu
 * item is drawn.
 * </p>
 * 
 * @tag cfmenuitem
 */
public class MenuItemTag extends GenericTag{	

	private String name;

	private String display;

	private String href;

	private String image;

	private String target;
	
	private String style;
	
	private String menustyle;
	
	private String childstyle;
	
	private boolean divider = false;

	private HtmlAssembler htmlAssembler = null; 

	private boolean hasChild = false;

	private HashMap menuitemStyleMap;
	
	private boolean dividerPresent = false;

	private boolean htmlGenerated = false;

	private boolean firstlevelhorizontalmenuitem = false;

	private Tag parentTag;
	
	
	private static final String OPEN_UL = "<ul ";	

	private static final String CLOSE_UL = "</ul>";
	
	private static final String OPEN_LI = "<li ";	

	private static final String CLASS = " class=\"";
	
	private static final String STYLE = " style=";

	private static final String ABACKIMG_STYLE = "background-image:url(";

	private static final String AREMIMG_SYTLE = "); background-position:4px; background-repeat:no-repeat; ";

	private static final String ONMOUSEOVER_INIT = " onmouseover=\"ColdFusion.Menu.menuItemMouseOver(";

	private static final String ONMOUSEOUT_INIT = " onmouseout=\"ColdFusion.Menu.menuItemMouseOut(";

	private static final String DEFAULT_HREF = "javascript:ColdFusion.empty();";

	public static final String SPAN_OPEN = "<span ";

	public static final String SPAN_CLOSE = " </span>";

	public static final String CFMENUITEM = "cf_menuitem";
	
	public static final String YUIMENUBARNAVCLASS ="yuimenubarnav";
	
	private static final String YUIMENUITEMCLASS = "yuimenuitem";
	private static final String YUIMENUBARITEMCLASS = "yuimenubaritem";
	private static final String YUIMENUITEMLABELCLASS = "yuimenuitemlabel";
	private static final String YUIMENUBARITEMLABELCLASS = "yuimenubaritemlabel";
	
	/**
	 * <p>Name for the item</p>
	 */
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	/**
	 * <p>URL or JavaScript to execute when the user selects the item</p>
	 */
	
	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * <p>Image file to display as the menu item. The image appears at the
	 * left side of the label, if the label is specified. Specify the absolute
	 * path or a path relative to the file that contains the <B>cfmenu</B> tag.</p>
	 */
	
	public void setImage(String image) {
		this.image = image;
	}


	/**
	 * <p>Style to apply to submenu items selected. Defaults to the submenuitemstyle
	 * attribute of the parent tag.</p>
	 */
	
	public void setChildstyle(String childstyle) {
		this.childstyle = childstyle;
	}


	/**
	 * <p>Style to apply to the group of submenu items. Defaults to the submenustyle
	 * attribute of the parent tag.</p>
	 */
	
	public void setMenustyle(String menustyle) {
		this.menustyle = menustyle;
	}
	
	 /**
	  * 
	  * <p>Style to apply to the menu item when the item is not
		HIGHLIGHTED.</p>
	  * 
	  */
	 
	 public void setStyle(String style) {
			this.style = style;
	 }
	 
	 
	 /**
	  * 
	  * <p>If TRUE, splits items into separate sections, or
		groups.</p>
	  * 
	  */
	 

	public void setDivider(boolean divider) {
		this.divider = divider;
		dividerPresent = true;
	}

	 /**
	  * 
	  * <p>Window to load the items in href parameter</p>
	  * 
	  */

	public void setTarget(String target) {
		this.target = target;
	} 


	/**
	 * Each ancestor item is asked to emit its own markup first, so a parent's list item and
	 * submenu opening come before this child's. The htmlGenerated flag makes each item emit only
	 * once, even when several children and its own doEndTag call in.
	 */
	public void generateHTML(boolean callFromChild) {
		if (parentTag instanceof MenuItemTag) {
			((MenuItemTag) parentTag).generateHTML(true);			
		} else if (parentTag instanceof MenuTag) {
			((MenuTag) parentTag).setMenuitemTagPresent(true);
		} else {
			//same as validation rule
			throw new ParentTagNotFoundException("CFMENU or a CFMENUITEM", "CFMENUITEM");
		}

		if (htmlGenerated == false) {
			htmlGenerated = true;
			// A divider emits no list item: it closes the current list and opens a new one, so the
			// items on either side become separate groups. doEndTag skips the closing li for the
			// same reason.
			if (divider) {
				htmlAssembler.decrementIndent();
				htmlAssembler.newLine();
				htmlAssembler.appendContent(CLOSE_UL);		
				htmlAssembler.newLine();
				htmlAssembler.appendContent("<ul>");
				htmlAssembler.incrementIndent();
				
				//a divider with nested menu items is an error
				if (callFromChild) {
					throw new InvalidChildTagException(this);
				}
				
				return;
			}

			StringBuffer stl = new StringBuffer();

			Map temp = null;
			if (parentTag instanceof MenuItemTag) {
				temp = ((MenuItemTag) parentTag).getAttribStyle();
			} else if (parentTag instanceof MenuTag) {
				temp = ((MenuTag) parentTag).getAttribStyle();			
			}
			
			// temp is the parent's merged style map. Its lookup mirrors the parent check above,
			// which has already thrown for any other parent type.
			if (temp.get("fontcolor") != null) {
				stl.append(" color:").append(temp.get("fontcolor")).append(";");
			}
			if (temp.get("font") != null) {
				stl.append(" font-family:").append(temp.get("font")).append(";");
			}

			if ( this.image != null ) {
				stl.append(ABACKIMG_STYLE).append(image).append(AREMIMG_SYTLE);
			}

			String selectedColor = null;
			if (temp.get("selecteditemcolor") != null) {
				selectedColor = (String) temp.get("selecteditemcolor");
			}
			String selectedFontColor = null;
			if (temp.get("selectedfontcolor") != null) {
				selectedFontColor = (String) temp.get("selectedfontcolor");
			} else {
				// Because this defaults to black, appendListItem always receives a non-null font
				// colour from here, so the mouseover and mouseout handlers are always written.
				selectedFontColor = "black";
			}
			
			String listStyle = null;
			
			if (this.style != null) {
				listStyle = this.style;
			} else if (temp.get("childstyle") != null) {
				listStyle = (String) temp.get("childstyle");
			}
						
			String liclass = YUIMENUITEMCLASS;
			String aclass = YUIMENUITEMLABELCLASS;
			
			// Only items directly under a horizontal cfmenu use the menubar classes. Deeper items
			// keep the ordinary menu item classes.
			if(firstlevelhorizontalmenuitem){
				liclass = YUIMENUBARITEMCLASS;
				aclass = YUIMENUBARITEMLABELCLASS;
				
			}
			
			appendListItem(htmlAssembler, name, liclass, image, selectedColor, selectedFontColor, listStyle);

			if (href != null) {
				htmlAssembler.setAnchorTag(this.href, this.display, this.target, stl.toString(), aclass);
			} else {
				htmlAssembler.setAnchorTag(DEFAULT_HREF, this.display, this.target, stl.toString(), aclass);
			}

			// This path runs only when a child calls in, so hasChild tells doEndTag to close the
			// two divs and the list opened below.
			if (callFromChild) {
				hasChild = true;
				//generate submenu tags
				if (temp.get("bgcolor") != null) {
					// bgcolor is added after the anchor was written, so it colours only the
					// submenu div, not this item's label. The div's style also inherits the
					// label's colour, font and image entries already in stl.
					stl.append(" background-color:").append(temp.get("bgcolor")).append("; ");
				}
				mySTyle: {
					if (this.menustyle != null) {
						stl.append(this.menustyle);
					}
				}

				if (stl.length() > 0) {
					htmlAssembler.openDivTag(null, "yuimenu", stl.toString());
				} else {
					htmlAssembler.openDivTag(null, "yuimenu", null);
				}
				
				htmlAssembler.openDivTag(null, "bd", null);
				
				// now open the ul tag
				htmlAssembler.appendContent(OPEN_UL);
				htmlAssembler.appendContent(CLASS).appendContent("first-of-type").appendContent("\"");
				htmlAssembler.appendContent('>');
				
				htmlAssembler.incrementIndent();
				htmlAssembler.newLine();
			}
			

			// This newline is added only the first time an item emits its markup.
			htmlAssembler.newLine();
		}
	}

	private void wrapSpan(String display, String style) {
		htmlAssembler.appendContent(SPAN_OPEN);
        
        if(id != null) {
		    htmlAssembler.appendContent(" id=\"").appendContent(id).appendContent("\"");
        }
        
        if(style != null) {
		    htmlAssembler.appendContent(STYLE).appendContent(style).appendContent("\"");
	    }
	    
        htmlAssembler.appendContent('>');
        htmlAssembler.appendContent(display);

		htmlAssembler.appendContent(SPAN_CLOSE);
        
	    htmlAssembler.incrementIndent();
		htmlAssembler.newLine();
	}

	/**
	 * Returns this item's own map after copying the parent's merged entries into it on every call.
	 * A childstyle set here therefore applies only to this item's descendants, not to the
	 * parent's.
	 */
	public Map getAttribStyle() {
		Map toReturn;
		
		//return parent's attribstyle..
		//pushing parent's style down to child if it's not overriden
		//so if the child changes the parent's style, it doesn't trickle
		//further down
		if (parentTag instanceof MenuItemTag) {
			toReturn = ((MenuItemTag) parentTag).getAttribStyle();
		} else if (parentTag instanceof MenuTag) {
			toReturn = ((MenuTag) parentTag).getAttribStyle();
		} else {
			//same as valdation rule
			throw new ParentTagNotFoundException("CFMENU or a CFMENUITEM", "CFMENUITEM");
		}

		if (this.menuitemStyleMap == null) {
			this.menuitemStyleMap = new HashMap();
		}
		
		copyOverrideStyles(toReturn, this.menuitemStyleMap);
		return this.menuitemStyleMap;
	}	
	
	
	/**
	 * Source entries overwrite any existing keys in dest. The item's own childstyle is applied
	 * last, so it wins over an inherited one.
	 */
	public void copyOverrideStyles(Map source, Map dest) {		
		Iterator it = source.keySet().iterator();
		while(it.hasNext()) {
			Object key = it.next();
			dest.put(key, source.get(key));
		}

		if (this.childstyle != null) {
			dest.put("childstyle", childstyle);
		}
	}

	public int doStartTag() throws JspException {
		onTagStart();
		htmlAssembler = HtmlAssembler.getInstance(pageContext, true);

		if (name == null) {			
			// With no name given, a unique name comes from the page's assembler id, e.g.
			// "cf_menuitem" plus that id.
			name = CFMENUITEM + htmlAssembler.getId();
		} else {
			if (name.trim().equals("") || name.indexOf(",") >= 0 || name.indexOf(" ") >= 0) {
				throw new MenuTag.AjaxTagInvalidAttributeException("name", "CFMENUITEM");
			}
		}

		// validate must run before the horizontal check below because it sets parentTag, which
		// that check reads.
		validate();
		
		if(parentTag instanceof MenuTag && "horizontal".equalsIgnoreCase(((MenuTag)parentTag).getType()))
			firstlevelhorizontalmenuitem = true;
		return EVAL_PAGE;
	}

	private void validate() {
		// Parent Validation
		Tag t = this.getParent();

		// The nearest enclosing cfmenu or cfmenuitem counts as the parent, so other tags may sit
		// between them.
		Tag parentTag = null;
		while (t != null) {
			if (t instanceof MenuTag || t instanceof MenuItemTag) {
				parentTag = t;
				break;
			}
			t = t.getParent();
		}
		if(parentTag == null) {
			throw new MenuInvalidParentTagException(this, "CFMENUITEM");
		}
		this.parentTag = parentTag;
        
		if (this.divider && parentTag instanceof MenuTag && ((MenuTag) parentTag).getType().equalsIgnoreCase("horizontal")) {
			throw new DividerInHorizontalMenuException(this);
		}

		// An explicit divider="false" is rejected; the attribute is only accepted with a true
		// value.
		if (this.dividerPresent && !this.divider) {
			throw new DividerInvalidValueException(this);
		}
        
        // Walks up to the nearest enclosing cfmenu to record this item's name there.
        t = this.getParent();
        while (!(t instanceof MenuTag)) {
            t = t.getParent();
        }
        ((MenuTag)t).setMenuItemName(name);
        
	}
	
	public int doEndTag() throws JspException {
		// An item with no children has not emitted anything yet, so its markup is produced here.
		generateHTML(false);

		if ( this.hasChild ) {
			//closing submenu <div>, <ul>
			htmlAssembler.decrementIndent();
			htmlAssembler.newLine();
			// The closing tags mirror the openings in generateHTML in reverse order: the list,
			// then the "bd" div, then the "yuimenu" div.
			htmlAssembler.appendContent(CLOSE_UL); 
			
			htmlAssembler.closeDivTag();
			htmlAssembler.closeDivTag();	
		}
		
		htmlAssembler.newLine();
		//end list tag
		if (!this.divider) {
			htmlAssembler.appendContent("</li>");
		}

		
		// All per-use state is cleared so a reused handler starts from defaults, such as
		// dividerPresent and htmlGenerated being false.
		this.release();
		onTagEnd();
		return EVAL_PAGE;
	}
	
	
	public void release() {
		this.name = null;
		this.display = null;
		this.href = null;
		this.image = null;
		this.target = null;
		this.style = null;
		this.menustyle = null;
		this.childstyle = null;
		this.divider = false;
		this.htmlAssembler = null; 
		this.hasChild = false;
		this.menuitemStyleMap = null;
		this.dividerPresent = false;
		this.htmlGenerated = false;
		this.firstlevelhorizontalmenuitem = false;
		super.release();
	}	
	
	
	public void appendListItem(HtmlAssembler lHtmlAssembler, String id, String liclass, 
			String backgroundimgage, String selectColor,
			String selectedFontColor, String style) {
			
		// create the list item
		
		lHtmlAssembler.appendContent(OPEN_LI);
		
		if (id != null) {
			lHtmlAssembler.appendContent(" id=\"").appendContent(id).appendContent("\"");
		}
		if (liclass != null) {
			lHtmlAssembler.appendContent(CLASS).appendContent(liclass).appendContent("\"");
		}
		
		// The style attribute is always written, even when empty, so the markup keeps one shape.
		lHtmlAssembler.appendContent(STYLE).appendContent("\"");
		
		if (style != null && style.length() > 0) {
			// A missing trailing semicolon is added, e.g. "color:red" becomes "color:red;".
			if (style.charAt(style.length() - 1) != ';') {
				style = new StringBuffer().append(style).append(';').toString();
			}
			lHtmlAssembler.appendContent(style);
		}

		lHtmlAssembler.appendContent("\"");

		// selectColor only decides whether the handlers are written. The handlers themselves
		// identify the item by the name field, not by the id argument.
		if (selectColor != null || selectedFontColor != null) {
			lHtmlAssembler.appendContent(ONMOUSEOVER_INIT).        
				appendContent(HtmlAssembler.singleQuote(name)).appendContent(", ");
			           
			if (selectedFontColor != null) {
				lHtmlAssembler.appendContent(HtmlAssembler.singleQuote(selectedFontColor));
			}
			else {
				lHtmlAssembler.appendContent("null");
			}
			lHtmlAssembler.appendContent(");").appendContent("\"");

			lHtmlAssembler.appendContent(ONMOUSEOUT_INIT).        
		        appendContent(HtmlAssembler.singleQuote(name));

		    lHtmlAssembler.appendContent(");").appendContent("\"");
		}
		
		lHtmlAssembler.appendContent(">");
		// end the list item
	}		

    public static class InvalidChildTagException extends NeoException {
		private final MenuItemTag menuItem;
		public InvalidChildTagException (MenuItemTag menuItem) {
			this.menuItem = menuItem;
		}

    }

	public static class DividerInvalidValueException extends NeoException {
		private final MenuItemTag menuItem;
		public DividerInvalidValueException (MenuItemTag menuItem) {
			this.menuItem = menuItem;
		}

	}

	public static class DividerInHorizontalMenuException extends TagValidationException {
		private final MenuItemTag menuItem;
		public DividerInHorizontalMenuException (MenuItemTag menuItem) {
			this.menuItem = menuItem;
		}
	}

	public static class MenuInvalidParentTagException extends TagValidationException {
		private final MenuItemTag menuItem;
        public String childtag;
		public MenuInvalidParentTagException(MenuItemTag menuItem, String childtag) {
			this.menuItem = menuItem;
            this.childtag = childtag;
		}
	}
}
