package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.BaseTagNotFoundException;
import coldfusion.runtime.CFPage;
import coldfusion.tagext.GenericTag;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * ColdFusion to Java Compiler: CFASSOCIATE Class Implementation
 *
 */
public class AssociateTag extends GenericTag {
	// this attribute identifies the variable in BaseTag which will hold the associated data
	// defaults to "AssocAttribs"
	private String datacollection = "AssocAttribs";
	// this attribute identifies the name of the parent custom tag
	private String		  basetag;

	public void setBasetag(String basetag){
		this.basetag=basetag;
	}

	public void setDatacollection(String datacollection){
		this.datacollection=datacollection;
	}

	public static class CantFindAttributesException extends ApplicationException{}
	public static class InvalidAttributesException extends ApplicationException{}
	public static class InvalidBaseTagException extends ApplicationException{
		public String basetag;
		public InvalidBaseTagException(String basetag){
			super();
			this.basetag=basetag;
		}
	}
	public static class InvalidDatacollectionException extends ApplicationException{
		public String datacollection;
		public InvalidDatacollectionException(String datacollection){
			super();
			this.datacollection=datacollection;
		}
	}
	
	public int doStartTag() throws JspException {
	    Map attributes;
	    try{
		// These are the calling custom tag's attributes. A non-Map value raises
		// InvalidAttributesException, and an absent one raises CantFindAttributesException.
		attributes = (Map)pageContext.findAttribute("attributes"); 
	    }catch(ClassCastException ce){
		throw(new InvalidAttributesException());
	    }
	    if(attributes==null)throw(new CantFindAttributesException());
	    CFPage pg = (CFPage)pageContext.getPage();

	    // retrieve the enclosing tag's name (the name of the source template)
		String caller = pg._templateName(pg.parent);
	    // basetag must be set, because toUpperCase is called on it.
	    String baseTagName = basetag.toUpperCase();
	    // get the instance number based on whether the fully qualified path has been passed
	    // this will ensure that we get the right basetag data
	    int instNum = baseTagName.equalsIgnoreCase(caller)?2:1;
		Map baseTagData;
		try{
			baseTagData = pg.GetBaseTagData(basetag,instNum);
		} catch(BaseTagNotFoundException e) {
			throw(new InvalidBaseTagException(basetag));
		}

	    List attributesList;
	    boolean createNewList = false;
	    // The key is prefixed with "thistag.", so the default gives "thistag.AssocAttribs".
	    String collName = "thistag."+datacollection;
	    try{
			// An existing value that is not a List raises InvalidDatacollectionException.
			attributesList = (List)baseTagData.get(collName);
			// if attributesList is null we create a new one
			if(attributesList == null){
				attributesList=pg.ArrayNew(1);
				createNewList = true;
			}
		    // Each call appends one attributes map, so repeated child tags build up in the order
		    // they run.
		    attributesList.add(attributes);
		    // if this list was newly created, set it back to the baseTagData
		    if (createNewList)
		    	baseTagData.put(collName,attributesList);
	    }catch(ClassCastException e){
	    	throw(new InvalidDatacollectionException(collName));
	    }
	    return SKIP_BODY;
	}
	public void release(){
	    // A reused instance starts again from the default collection name. basetag is not reset.
	    this.datacollection="AssocAttribs";
		super.release();
	}
}
