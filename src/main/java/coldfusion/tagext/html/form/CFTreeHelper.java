package coldfusion.tagext.html.form;

import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.ajax.AjaxTreeHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.xml.XmlConfigurationException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CFTreeHelper  {
	
    private static final String ATTRIBUTE_SEPARATOR = String.valueOf('\u0001');
    private static final String ITEM_SEPARATOR = String.valueOf('\u0002');
    private static final String NULLITEM = String.valueOf('\u0003');
	
    //		imgmap used for AJAX roots in cftree
	private Map imageMap = new HashMap();
        
	protected Vector tree;
	
	public CFTreeHelper() {
		tree = new Vector();
	}
	
    public CFTreeHelper(Vector children)
    {
     	TreeItemData thisChild, item;
		tree = new Vector();
		Map tempTree = new Struct();
		Map tempData = new Struct();
        
		//		duplicate values are kept under value_index keys so that
		//		every item stays in the hierarchy
		
		//		build up tree, then go back and link children to their parents
        for (int i = 0; i < children.size(); i++)
        {
			thisChild = (TreeItemData)children.get(i);
			if ( thisChild.query != null ) {
				thisChild = parseQueryTreeItem(thisChild);
                children.setElementAt(thisChild, i);
			}
			
			if (tempTree.containsKey(thisChild.value))
			{
				tempTree.put(thisChild.value+"_"+i, thisChild);

                if (null != thisChild.parent && tempData.size() > 0 && tempData.containsKey(thisChild.parent))
                {
                   ArrayList tempList = (ArrayList)tempData.get(thisChild.parent);
					// point to last parent found
	                thisChild.parentObject = (TreeItemData)tempList.get(tempList.size()-1);
                }                

                ArrayList parentNodeData = (ArrayList)tempData.get(thisChild.value);
                parentNodeData.add(thisChild);
                tempData.put(thisChild.value, parentNodeData);
			}
			else
			{
				tempTree.put(thisChild.value, thisChild);

                if (null != thisChild.parent && tempData.size() > 0 && tempData.containsKey(thisChild.parent))
                {
                   ArrayList tempList = (ArrayList)tempData.get(thisChild.parent);
					// point to last parent found
	                thisChild.parentObject = (TreeItemData)tempList.get(tempList.size()-1);
                }

                ArrayList parentNodeData = new ArrayList();
                parentNodeData.add(thisChild);
                tempData.put(thisChild.value, parentNodeData);
			}
		}
		
		int x;
		for (int i = 0; i < children.size(); i++)
		{
	        item = (TreeItemData)children.get(i);
	        String p = item.parent ;
			// has a known parent node, add to it
			if (p != null && tempTree.containsKey(p) 
                    && ( p != item.value || (null != item.parentObject) ))
			{
	        	if (item.query != null)
                {
	         		if (item.queryAsRoot)
                    {
						((TreeItemData)tempTree.get(p)).children.add(item);
                    }
                    else
					{
						Vector items = item.children;
						for (x = 0; x < items.size(); x++)
							((TreeItemData)tempTree.get(p)).children.add(items.get(x));
					}
                }
				else 
                {
                    if (null == item.parentObject)
                    {
						TreeItemData parent = (TreeItemData)tempTree.get(p);
						parent.children.add(item);
                    }
					else {
						TreeItemData parent = item.parentObject;
						// break a cycle where the parent object is also a child
						if ( item.children.contains(item.parentObject)) {
							item.children.remove(item.parentObject);
							item.parentObject.parent = null;
						}
						parent.children.add(item);
					}
				}				
			}
		}
		
		// discover roots, add query objects to list of children
		for (int i = 0; i < children.size(); i++)
		{
	        item = (TreeItemData)children.get(i);
			if (tempTree.containsValue(item) && (null == item.parent || !tempTree.containsKey(item.parent)
                    || (item.parent == item.value && null == item.parentObject)))
			{
				if (null == item.query || (null != item.query && item.queryAsRoot))
					tree.add(item);
				else
				{
					for (x = 0; x < item.children.size(); x++)
						tree.add(item.children.get(x));
				}
			}
		}		
	}
	
	public TreeItemData parseQueryTreeItem( TreeItemData item ) {
		
        List aValues  = CFPage.ListToArray(item.value);
        List aDisplay  = CFPage.ListToArray(item.display);
        List aImg   = CFPage.ListToArray(item.img);
        List aImgOpen = CFPage.ListToArray(item.imgOpen);
        List aHref   = CFPage.ListToArray(item.href);
        List aTarget   = CFPage.ListToArray(item.target);
        List aExpand   = CFPage.ListToArray(String.valueOf(item.expand));
        
        TreeItemData st = new TreeItemData();
		st.value = item.queryName;
        st.display = item.queryName;
		st.parent = item.parent;
        st.expand = aExpand.size() > 0 ? aExpand.get(0).toString():"true";
		st.img = aImg.size() > 0 ? aImg.get(0).toString():"";
        st.imgOpen = aImgOpen.size() > 0 ? aImgOpen.get(0).toString():"";
        st.href = aHref.size() > 0 ? aHref.get(0).toString():"";
        st.target = aTarget.size() > 0 ? aTarget.get(0).toString():"";
		st.queryName = item.queryName;
		st.query = item.query;
		st.queryAsRoot = item.queryAsRoot;
		st._parent = item._parent;
		st.children = item.children;
		st.stChildren = new Struct();
		st.delimiter = item.delimiter;
		
        // root is the query parent
        if (item.queryAsRoot) {
			if ( aImg.size() > 0 ) aImg.remove(0);
			if ( aImgOpen.size() > 0 ) aImgOpen.remove(0);
			if ( aExpand.size() > 1 ) aExpand.remove(0);
			if ( aHref.size() > 1 ) aHref.remove(0);
			if ( aTarget.size() > 1 ) aTarget.remove(0);
        }
        
        //        parse the query out and assemble the children
        st = parseQuery(st, item.query, item.queryName, (Array)aValues, (Array)aDisplay, (Array)aImg, (Array)aImgOpen, (Array)aHref, (Array)aTarget, (Array)aExpand);
        
		return st;
		
	}
	
    public static TreeItemData parseQuery(TreeItemData root, QueryTable query, String queryName, Array aValueCol, Array aDisplayCol, Array aImgCol, Array aImgOpenCol, Array aHrefCol, Array aTargetCol, Array aExpandCol)
    {   
    	query.beforeFirst();
    	
		while (query.next()) {
			TreeItemData node = root;
			
			for (int i = 0; i < aValueCol.size(); i++)
			{
				String colName = aValueCol.get(i).toString().trim();
				if ( query.findColumn(colName) == 0 )
		        	throw new IllegalQueryColumnException(queryName, "CFTREEITEM", "Value");
				
				Object colValue  = query.getObject(colName);
				
				if ( colValue == null )
					colValue = "null";
				
				//				insert unique nodes only
				if (!node.stChildren.containsKey(colValue.toString()))
				{
	                // parse tree and populate vector with path/value
	            	TreeItemData treeItem = new TreeItemData();
	                treeItem.value = colValue.toString();
	                Object objValue;
	
	            	if ( i > 0 ) {
					 	objValue = query.getObject(aValueCol.get(i-1).toString().trim());
	            	}
	            	else {
	            		objValue = root.queryAsRoot ? queryName : root.parent;
	            	}
					
					if ( objValue == null )
						objValue = "null";
	
						treeItem.parent = objValue.toString();	
						
			        if ( query.findColumn(aDisplayCol.get(i).toString().trim()) > 0 ) {
			            Object val = query.getObject(aDisplayCol.get(i).toString().trim());
			            treeItem.display = (val != null?val.toString():"null");
			        }
			        else {
			        	throw new IllegalQueryColumnException(queryName, "CFTREEITEM", "Display");
			        }
			        
					treeItem.expand = aExpandCol.size() > i ? (String) aExpandCol.get(i):aExpandCol.size() > 0 ? (String) aExpandCol.get(aExpandCol.size()-1):"false";
					treeItem.img = aImgCol.size() > i ? (String) aImgCol.get(i):"";
	
					treeItem.imgOpen = aImgOpenCol.size() > i ? (String) aImgOpenCol.get(i):"";
					
					String urlKey = "";
					if ( root._parent != null && root._parent.appendKey ) {
						if ( root._parent._parentFormTag.format.equalsIgnoreCase("flash") || 
								root._parent.format.equalsIgnoreCase("flash")) {
							urlKey = "?CFTREEITEMKEY=" + colValue.toString();
						}
					}

					if (aHrefCol.size() > i && aHrefCol.get(i).toString().trim().length() > 0 )
	                {
			            treeItem.href = aHrefCol.get(i).toString() + urlKey;
	                }
					else {
						treeItem.href = "";
					}
					
					treeItem.target = aTargetCol.size() > i ? (String) aTargetCol.get(i):"";
					treeItem.queryName = queryName;
					treeItem.query = null;
					treeItem.queryAsRoot = false;
					treeItem._parent = null;
					treeItem.children = new Vector();
					treeItem.stChildren = new Struct();
					
					treeItem.delimiter = root.delimiter;
					
			        node.stChildren.put(colValue.toString(),treeItem);
			        
		            node.children.add(treeItem);
		    	}
			    
			    node = (TreeItemData)node.stChildren.get(colValue);
			}
    	}
		
		return root;
    }
	
	String getObjectTagString(TreeTag tag, String enc)
		{
		StringBuffer sb=new StringBuffer();
		sb.append("<object \n");
		sb.append("    classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"\n");
		sb.append("    codebase=\""+tag._parentFormTag.codebase+"\"\n");
		
		if(tag.width!=null)
			sb.append("    width=\""+tag.width+"\"\n");
		if(tag.height!=null)
			sb.append("    height=\""+tag.height+"\"\n");
		if(tag.align!=null && tag.align.length() > 0)
			sb.append("    align=\""+tag.align+"\"\n");
		sb.append(">\n");
   		sb.append("    <param name=\"code\" value=\"coldfusion.applets.CFTreeApplet.class\" />\n");
		sb.append("    <param name=\"archive\" value=\""+tag._parentFormTag.archive+"\" />\n");
		sb.append("    <param name=\"mayscript\" value=\"true\" />\n");
		if(tag.lookAndFeel!=null)
			sb.append("    <param name=\"lookandfeel\" value=\""+tag.lookAndFeel+"\" />\n");
		if(tag.font!=null)
			sb.append("    <param name=\"font\" value=\""+tag.font+"\" />\n");
		if(tag.props.containsKey("FONTSIZE"))
			sb.append("    <param name=\"fontsize\" value=\""+tag.props.get("FONTSIZE")+"\" />\n");
		sb.append("    <param name=\"fontweight\" value=\""+tag.fontWeight+"\" />\n");
		sb.append("    <param name=\"appendKey\" value=\""+tag.appendKey+"\" />\n");			
		sb.append("    <param name=\"border\" value=\""+tag.border+"\" />\n");
		sb.append("    <param name=\"hScroll\" value=\""+tag.hScroll+"\" />\n");
		sb.append("    <param name=\"vScroll\" value=\""+tag.vScroll+"\" />\n");
		sb.append("    <param name=\"root\" value=\""+tag.completePath+"\" />\n");
		sb.append("    <param name=\"separator\" value=\""+tag.delimiter+"\" />\n");
		sb.append("    <param name=\"showlinks\" value=\""+tag.highlightHref+"\" />\n");
		sb.append("    <param name=\"treeitems\" value=\""+CFPage.URLEncodedFormat(toAppletString(),enc)+"\" />\n");
		sb.append("    <param name=\"cf_form_name\" value=\""+tag._parentFormTag.name+"\" />\n");
		sb.append("    <param name=\"cf_param_name\" value=\"__CFTREE__"+tag._parentFormTag.name+"__"+tag.name+"\" />\n");
		sb.append("    "+tag.notSupported+"\n");
		sb.append("</object>\n");
		String result = "<noscript>\n"+sb.toString()+"\n</noscript>\n"+
        		JavascriptHelper.wrapActiveContent(sb.toString(),tag._parentFormTag.scriptSrc);
		return(result);
		}
	
	String getEmbedTagString(TreeTag tag, String enc)
		{
		StringBuffer sb=new StringBuffer();
		sb.append("<embed \n");
		sb.append("    type=\"application/x-java-applet;version=1.3\"\n");
		sb.append("    pluginspage=\"http://java.sun.com/j2se/1.3/jre/index.html\"\n");
    	sb.append("    code=\"coldfusion.applets.CFTreeApplet.class\"\n");
		sb.append("    archive=\""+tag._parentFormTag.archive+"\"\n");
		sb.append("    mayscript=\"true\"\n");
		
		if(tag.width!=null)
			sb.append("    width=\""+tag.width+"\"\n");
		if(tag.height!=null)
			sb.append("    height=\""+tag.height+"\"\n");
		if(tag.align!=null)
			sb.append("    align=\""+tag.align+"\"\n");
		if(tag.lookAndFeel!=null)
			sb.append("    lookAndFeel=\""+tag.lookAndFeel+"\"\n");
		if(tag.font!=null)
			sb.append("    font=\""+tag.font+"\"\n");
        if(tag.props.containsKey("FONTSIZE"))
            sb.append("    fontsize=\""+tag.props.get("FONTSIZE")+"\"\n");
		sb.append("    appendKey=\""+tag.appendKey+"\"\n");			
		sb.append("    border=\""+tag.border+"\"\n");
		sb.append("    hScroll=\""+tag.hScroll+"\"\n");
		sb.append("    vScroll=\""+tag.vScroll+"\"\n");
		sb.append("    root=\""+tag.completePath+"\"\n");
		sb.append("    separator=\""+tag.delimiter+"\"\n");
		sb.append("    highlightHref=\""+tag.highlightHref+"\"\n");
		sb.append("    fontWeight=\""+tag.fontWeight+"\"\n");
		sb.append("    treeItems=\""+CFPage.URLEncodedFormat(toAppletString(),enc)+"\"\n");
		sb.append("    cf_form_name=\""+tag._parentFormTag.name+"\"\n");
		sb.append("    cf_param_name=\"__CFTREE__"+tag._parentFormTag.name+"__"+tag.name+"\">\n");
		sb.append("    <noembed>"+tag.notSupported+"</noembed>\n");
		sb.append("</embed>\n");
		return(sb.toString());
		}
	
	public String toAppletString()
		{
		StringBuffer buffer=new StringBuffer();
		int level=-1;
		return(toAppletString(tree,buffer,level));
		}
	
	private String toAppletString(Vector tree,StringBuffer buffer,int level)
		{
		int alen=tree.size();
		for (int i=0;i<alen;i++)
			{
			TreeItemData thisitem=(TreeItemData)tree.get(i);
			buffer.append(ITEM_SEPARATOR);
			buffer.append(level+ATTRIBUTE_SEPARATOR+thisitem.value);
			buffer.append(ATTRIBUTE_SEPARATOR+thisitem.display);
			
			if ( thisitem.img != null && thisitem.img.trim().length() > 0 )
				buffer.append(ATTRIBUTE_SEPARATOR+thisitem.img);
			else 
				buffer.append(ATTRIBUTE_SEPARATOR+"FOLDER");
				
			if (thisitem.imgOpen != null && thisitem.imgOpen.trim().length() > 0)
				buffer.append(ATTRIBUTE_SEPARATOR+thisitem.imgOpen);
			else
				buffer.append(ATTRIBUTE_SEPARATOR+"FOLDER");
			
			if (thisitem.href!=null && thisitem.href.trim().length() > 0 )
				buffer.append(ATTRIBUTE_SEPARATOR+thisitem.href);
			else
				buffer.append(ATTRIBUTE_SEPARATOR+NULLITEM);
			
			if (thisitem.target!=null && thisitem.target.trim().length() > 0 )
				buffer.append(ATTRIBUTE_SEPARATOR+thisitem.target);
			else
				buffer.append(ATTRIBUTE_SEPARATOR+NULLITEM);
			
			Boolean nodeBeExpanded = new Boolean(thisitem.expand);
			if (nodeBeExpanded.booleanValue() != true)
				buffer.append(ATTRIBUTE_SEPARATOR+"H");
			else
				buffer.append(ATTRIBUTE_SEPARATOR+NULLITEM);			
			
			if (thisitem.children.size()>0)
				toAppletString(thisitem.children,buffer,level+1);
			}
		return(buffer.toString());
		}    
    
    //		walk the tree and build up the map structure
	public Struct tree2map(Struct st) {
        
        for (int i = 0; i < tree.size(); i++) {
			((Vector)st.get("children")).add(tree2map(new StringBuffer(),st,(TreeItemData)tree.get(i)));
        }
        
		return st;
    }

	private Struct tree2map(StringBuffer path, Struct st, TreeItemData c) {
		TreeItemData item = c;
		Struct m = new Struct();
		m.put("value", item.value);
		m.put("display", item.display);
		m.put("parent", (null != item.parent ? item.parent : ""));
		m.put("expand", item.expand);
		m.put("img", item.img);
		m.put("imgOpen", item.imgOpen);
		m.put("target", item.target);
		m.put("href", item.href);
		m.put("queryAsRoot", new Boolean(item.queryAsRoot));
		m.put("children", new Vector());
		
		// add path
		path = (path.length() > 0 ? path.append(item.delimiter).append(item.value):path.append(item.value));

		m.put("path", path.toString());
		
		for (int i = 0; i < c.children.size(); i++) {
			((Vector)m.get("children")).add(tree2map(new StringBuffer(path.toString()),m,(TreeItemData)c.children.get(i)));
       }
		
		return m;
	}

	public Element getXML(Map tree) {
    	String CFNS = "http://www.macromedia.com/2004/cfform";
    	
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.getDOMImplementation().createDocument(CFNS , "cf:tree", null);
            Element root = doc.getDocumentElement();
            root.setAttribute("id", tree.get("name").toString());
            getXML(doc,root,tree);
            return root;
        }
        catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
	}
	
	public Element getXML(Document doc, Element parent, Map tree) {

		Element metadata = doc.createElement("metadata");
		parent.appendChild(metadata);

		// font is optional
		if (tree.containsKey("font")) {
			Element font   = doc.createElement("font");
			Text fontvalue = doc.createTextNode(tree.get("font").toString());
		    font.appendChild(fontvalue);
		    metadata.appendChild(font);
		}

		Element width   = doc.createElement("width");
		Text widthvalue = doc.createTextNode(tree.get("width").toString());
	    width.appendChild(widthvalue);
	    metadata.appendChild(width);

		Element height   = doc.createElement("height");
		Text heightvalue = doc.createTextNode(tree.get("height").toString());
	    height.appendChild(heightvalue);
	    metadata.appendChild(height);
	
		Element fontWeight   = doc.createElement("fontWeight");
		Text fontWeightvalue = doc.createTextNode(tree.get("fontWeight").toString());
	    fontWeight.appendChild(fontWeightvalue);
	    metadata.appendChild(fontWeight);

		Element align   = doc.createElement("align");
		Text alignvalue = doc.createTextNode(tree.get("align").toString());
	    align.appendChild(alignvalue);
	    metadata.appendChild(align);

		Element lookAndFeel   = doc.createElement("lookAndFeel");
		Text lookAndFeelvalue = doc.createTextNode(tree.get("lookAndFeel").toString());
	    lookAndFeel.appendChild(lookAndFeelvalue);
	    metadata.appendChild(lookAndFeel);

		Element delimiter   = doc.createElement("delimiter");
		Text delimitervalue = doc.createTextNode(tree.get("delimiter").toString());
	    delimiter.appendChild(delimitervalue);
	    metadata.appendChild(delimiter);
	
		Element completePath   = doc.createElement("completePath");
		Text completePathvalue = doc.createTextNode(tree.get("completePath").toString());
	    completePath.appendChild(completePathvalue);
	    metadata.appendChild(completePath);
	
		Element border   = doc.createElement("border");
		Text bordervalue = doc.createTextNode(tree.get("border").toString());
	    border.appendChild(bordervalue);
	    metadata.appendChild(border);
	
		Element hScroll   = doc.createElement("hScroll");
		Text hScrollvalue = doc.createTextNode(tree.get("hScroll").toString());
	    hScroll.appendChild(hScrollvalue);
	    metadata.appendChild(hScroll);
	
	
		Element vScroll   = doc.createElement("vScroll");
		Text vScrollvalue = doc.createTextNode(tree.get("vScroll").toString());
	    vScroll.appendChild(vScrollvalue);
	    metadata.appendChild(vScroll);
	
		Element appendKey   = doc.createElement("appendKey");
		Text appendKeyvalue = doc.createTextNode(tree.get("appendKey").toString());
	    appendKey.appendChild(appendKeyvalue);
	    metadata.appendChild(appendKey);

		Element highlightHref   = doc.createElement("highlightHref");
		Text highlightHrefvalue = doc.createTextNode(tree.get("highlightHref").toString());
	    highlightHref.appendChild(highlightHrefvalue);
	    metadata.appendChild(highlightHref);

		Element italic   = doc.createElement("italic");
		Text italicvalue = doc.createTextNode(tree.get("italic").toString());
	    italic.appendChild(italicvalue);
	    metadata.appendChild(italic);

		Element bold   = doc.createElement("bold");
		Text boldvalue = doc.createTextNode(tree.get("bold").toString());
	    bold.appendChild(boldvalue);
	    metadata.appendChild(bold);
		
		object2xml(doc, parent, (List)tree.get("children"));
	    return parent;
	}

	private void object2xml(Document doc, Element parent, List children) {
	
		for (int i = 0; i < children.size(); i++) {
	        Map item = (Map)children.get(i);
			Element node = doc.createElement("node");
			parent.appendChild(node);
			
			node.setAttribute("value", item.get("value").toString());
			node.setAttribute("display", item.get("display").toString());
			node.setAttribute("parent", (item.get("parent").toString() != null ? item.get("parent").toString():""));
            
			node.setAttribute("expand", item.get("expand").toString());
 			node.setAttribute("img", item.get("img").toString());
			node.setAttribute("imgOpen", item.get("imgOpen").toString());
			node.setAttribute("href", item.get("href").toString());
			node.setAttribute("queryAsRoot", item.get("queryAsRoot").toString());
			node.setAttribute("path", item.get("path").toString());

			object2xml(doc,node,(List)item.get("children"));
	    }
	}
	
	public String toString(Element node)
		{
		StringWriter sw = new StringWriter();
	
		OutputFormat format = new OutputFormat();
	    format.setOmitXMLDeclaration(true);
	    format.setPreserveEmptyAttributes(true);
	    format.setLineWidth(1000);
	    format.setIndenting(true);
	    format.setIndent(4);
	    XMLSerializer serializer = new XMLSerializer(sw, format);
	    try{
	        serializer.setNamespaces(true);
	        serializer.serialize(node);
	    }
	    catch(IOException ex){
	        // shouldn't be any io exceptions
	    }
	    
	    return(sw.toString());
		}
	
    public void setUpHTMLTree(final String name,
                                  final HtmlAssembler htmlAssembler,
                                  final PageContext pageContext, final TreeTagData treeTagData, 
                                  final String formName, final String fontSize) throws JspException {
		String importAjaxPath = htmlAssembler.getImportAjaxPath();

		this.imageMap.put("folder",importAjaxPath+"/resources/cf/images/FolderClose.gif");
		this.imageMap.put("cd",importAjaxPath+"/resources/cf/images/Cd.png");
		this.imageMap.put("computer",importAjaxPath+"/resources/cf/images/Computer.png");
		this.imageMap.put("document",importAjaxPath+"/resources/cf/images/Document.gif");
		this.imageMap.put("element",importAjaxPath+"/resources/cf/images/Elements.png");
		this.imageMap.put("floppy",importAjaxPath+"/resources/cf/images/Floppy.png");
		this.imageMap.put("fixed",importAjaxPath+"/resources/cf/images/HardDrive.png");
		this.imageMap.put("remote",importAjaxPath+"/resources/cf/images/NetworkDrive.png");        
        		
		AjaxTreeHelper.generateTree(name, htmlAssembler, pageContext, treeTagData, formName, fontSize, tree, imageMap);
        
	}	
}
