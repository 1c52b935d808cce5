/*
 * Carries one tree item's settings, copied from a TreeItemTag, together with the tree's delimiter
 * and the item's children. The no-argument constructor leaves every field unset, for callers that
 * fill the public fields directly.
 */
package coldfusion.tagext.html.form;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.util.Vector;

/**
 *CFTREEITEM Data handler
 */

public class TreeItemData
{
   public String value;
   public String bind;
   public String onBindError;
   public String display;
   String parent;
   TreeItemData parentObject;
   public String expand;
   public String img;
   public String imgOpen;
   public String href;
   public String target;
   String queryName;
   QueryTable query;
   boolean queryAsRoot;
   TreeTag _parent;
   public Vector children = new Vector();
   Struct stChildren;
   String delimiter;

   /**
    * Constructor for TreeItemData
    */
   public TreeItemData()
   {

   }
	
	public TreeItemData(TreeItemTag p)
	{
		value = p.value;
		display = p.display;
		parent = p.parent;
		expand = p.expand;
		img = p.img;
		imgOpen = p.imgOpen;
		String urlKey = "";
		// The key is appended only for non-query items with a non-empty href when the tree has
		// appendKey set and either the tree or its form uses the FLASH format; for example, href
		// "page.cfm" with value "7" becomes "page.cfm?CFTREEITEMKEY=7".
		if ( p.query == null && p.href.length() > 0 && p._parent.appendKey == true )
		{
			// Flash trees get the item key appended to the link
			if((p._parent.format.equalsIgnoreCase( "FLASH" )) ||(p._parent._parentFormTag.format.equalsIgnoreCase( "FLASH" )))
				urlKey = "?CFTREEITEMKEY="+p.value;
		}
		href = p.href + urlKey;
		
		target = p.target;
		queryName = p.queryName;
		query = p.query;
		queryAsRoot = p.queryAsRoot;
		_parent = p._parent;
		// The tag's children are copied into this object's own Vector, so later changes to the
		// tag's field do not reach it.
		children.addAll( p.children );
		delimiter = p._parent.delimiter;
		bind = p.bind;
		onBindError = p.onBindError;
	}
   
    
}
