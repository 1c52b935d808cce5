package coldfusion.runtime;

import coldfusion.compiler.ASTexprlist;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ExprNode;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagAttributeNotFoundException;
import coldfusion.compiler.TagClassNotFoundException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.util.IteratorEnumeration;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 *  This class used batch compilation to unify DynamicTags and CustomTags
 *  this class now provides interface like TagNode
 *  to all useful methods to identify expression nodes to tag's 
 *  (un)named-attributes
 * 
 */
public class TagNodeWrapper extends TagNode {

	private Map /* <String,Object>*/ arguments;
	private String publicTagName;
	private int lineNo;
	private String pagePath;
	
	/**
	 * Token returned by getStartToken() and getEndToken(), created lazily
	 * so that the node can report the line number of the tag.
	 */ 
	private Token lineToken = null;
	
	/**
	 * @param args - this would be arguments to dynamic tag or custom tag.
	 * @param tagName - this is public tag name to match SourceMap tagName.
	 * @param lineNo - this is line number in tag to match SourceMap knowledge. 
	 * @param pagePath - this is actual template absolutePath. 
	 */
	public TagNodeWrapper(Map args, String tagName, int lineNo, String pagePath){
		// Node id -1, because this node does not come from the parser.
		super(-1);//type of node is not relevant
		this.arguments = args;
		this.publicTagName = tagName;
		this.lineNo = lineNo;
		this.pagePath = pagePath;
	}
	
	/** 
	 * Returns Enumeration with all attribute names having Strings as an element.
	 * @see TagNode.getAttrNames
	 * */
	public Enumeration /*<String>*/ getAttrNames()
	{
		// Names are the argument map's keys, in the map's own iteration order.
		return new IteratorEnumeration(this.arguments.keySet().iterator());
	}
	
	/** 
	 * For Attributes wrapped by this method 
	 * @see coldfusion.compiler.ASTliteral
	 * returns ASTliteral wrapping argValue
	 * 
	 *  @see TagNode.getAttrNode
	 * */
	public ExprNode getAttrNode(String name)
		throws ParseException
	{
		// A key mapped to null counts as absent. Each call returns a new literal node, so no node
		// is shared between calls.
		Object argValue = arguments.get(name);
		if (argValue == null){
			return null; //no named argument by that name
		}
		return new ASTliteral(argValue);
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getAttrNode
	 * */
	ExprNode getAttrNode(String attr, String defaultVal)
	throws ParseException
	{
		// Only the one-argument form is supported. Callers that need a default must check for null
		// themselves.
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  returns TAG-NAME
	 * 
	 *  @see TagNode.getTagName
	 * */
	public String getTagName(){
		return publicTagName;
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.accept
	 * */
	public void accept(JJTreeVisitor visitor)
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.containsArgumentsAttr
	 * */
	public boolean containsArgumentsAttr()
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.distributeAttributes
	 * */
	Map distributeAttributes()
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getAttributeClass
	 * */
	Class getAttributeClass(TagInfo tagInfo, String attrName, Class handlerClass)
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getAttributeInfo
	 * */
	TagAttributeInfo getAttributeInfo(TagInfo tagInfo, String attrName)
	throws TagAttributeNotFoundException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getNamedAttribute
	 * */
	public Node getNamedAttribute(String key)
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getPrefix
	 * */
	String getPrefix()
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getRequiredAttrNode
	 * */
	ExprNode getRequiredAttrNode(String attrName)
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getTagClass
	 * */
	Class getTagClass()
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getTagClass
	 * */
	Class getTagClass(TagInfo tagInfo)
	throws TagClassNotFoundException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.getTagVar
	 * */
	String getTagVar()
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.hasEndTag
	 * */
	boolean hasEndTag()
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.hasParent
	 * */
	public boolean hasParent(String parent)
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.initAttr
	 * */
	void initAttr()
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.isEmpty
	 * */
	public boolean isEmpty()
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.prepareRuntimeAttrValidation
	 * */
	public void prepareRuntimeAttrValidation( String switchAttrName )
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.putAttrNode
	 * */
	void putAttrNode(String name, ExprNode node)
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.removeAttrNode
	 * */
	public void removeAttrNode(String name)
	throws ParseException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setAttrList
	 * */
	void setAttrList(ASTexprlist e)
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setEmpty
	 * */
	void setEmpty()
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setNamedAttribute
	 * */
	public void setNamedAttribute(String key, Node value)
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setStartLocation
	 * */
	public ParseException setStartLocation(ParseException pe) 
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setTagName
	 * */
	void setTagName(String name)
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.setTagName
	 * */
	void setTagName(Token name)
	{
		throw new UnsupportedOperationException();
	}
	
	/** 
	 *  This method is NOT SUPPORTED.
	 * 
	 *  @see TagNode.validateArgsAttr
	 * */
	public void validateArgsAttr()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * returns start-token with beginColumn,beginLine,endColumn,endLine
	 * as 0,line,0 & line where line is TAG position in templates.
	 * 
	 * @see coldfusion.compiler.Token and @see TagNode.getStartToken
	 */
	public Token getStartToken(){
		// Built once and reused. Columns are 0 and the image is empty. With lineNo 12, both
		// beginLine and endLine are 12, so errors point at the tag's line.
		if (lineToken == null){
			// assume that start of the tag and end of the tag is sitting on same line.
			lineToken = new Token();
			lineToken.beginColumn = 0;
			lineToken.beginLine = lineNo;
			lineToken.endColumn = 0;
			lineToken.endLine = lineNo;
			lineToken.image = "";
		}
		return lineToken;
	}
	
	/**
	 * returns start-token with beginColumn,beginLine,endColumn,endLine
	 * as 0,line,0 & line where line is TAG position in templates.
	 * 
	 * @see coldfusion.compiler.Token and @see TagNode.getEndToken
	 */
	public Token getEndToken() {
		// Returns the very same Token as getStartToken, so a change to one shows in both.
		return getStartToken();
	}
	
	/**
	 * A new File is made on every call from the stored path. A null pagePath makes the File
	 * constructor throw NullPointerException.
	 */
	public File getPageFile(){
		return new File(this.pagePath);
	}
}
