/*
 * Validates the attributes of a cfargument tag and registers the argument's name with the
 * enclosing parameter definition. setAttrList checks that a name is present and is a simple
 * identifier, that required converts to a boolean and that type converts to a string. Inside an
 * interface it also rejects a non-empty default. registerArgument records the upper-cased name and
 * the index returned by addParameter, and rejects a name that is already defined. accept does
 * nothing, so visitors pass over this node.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.FastHashtable;

class ASTcfargument extends TagNode
{
	int paramIndex;

	String paramName;

	ASTcfargument(int i)
	{
		super(i);
	}

	void registerArgument(ASTparameterDefinition paramDef)
	{
		ExprNode node = getAttrNode("name");
		Token nameToken = extractToken(node, "cfargument", "name");
		// Variables are saved in upper case.
		this.paramName = nameToken.image.toUpperCase();
		// The name is upper-cased before the lookup, so "id" followed by "ID" counts as a
		// redefinition and throws.
		if (paramDef.hasParameter(paramName)) {
			throw new IllegalArgumentRedefinitionException(nameToken);
		}
		// paramIndex keeps the position that addParameter assigned to this name.
		paramIndex = paramDef.addParameter(nameToken);
	}

	public void accept(JJTreeVisitor jjtreevisitor)
	{
	}

	final void setAttrList(ASTexprlist e)
	{
	        attrList = e;
	        e.jjtSetParent(this);
	        FastHashtable attrMap = new FastHashtable();
	        e.populateMap(attrMap);
	        Object attrValue=null;
	        if((attrValue=attrMap.get("name")) != null && attrValue instanceof ExprNode) {
		    ExprNode node = (ExprNode) attrValue;
                    String attrName = "";
		    String argumentName = null;
                    try {
			Token nameToken = extractToken(node, "CFARGUMENT", "name");
			argumentName = Cast._String(nameToken.image);
			if(!CFMLParserBase.isValidSimpleIdentifier(argumentName)) {
				throw new IllegalArgumentNameException(nameToken);
			}
			// attrName is updated before each check, so the catch block below can report which
			// attribute failed to convert.
			attrName = "required";
		    	if((attrValue=attrMap.get(attrName)) instanceof ExprNode) {
		    	     node = (ExprNode) attrValue;
			     Cast._boolean(extractToken(node).image);
			}
                    	attrName="type";
		    	if((attrValue=attrMap.get(attrName)) instanceof ExprNode) {
		    	     node = (ExprNode) attrValue;
			     Cast._String(extractToken(node).image);
		    	}

		    } catch(ExpressionException ee){
			throw new IllegalAttributeValueException("CFARGUMENT", attrName, ee.getMessage());
		    }
		    /* A non-empty default attribute is not allowed within an interface */
		    try  {
                    	attrName="default";
		    	// This runs only when the parser is in an interface and the default evaluates to a
		    	// non-empty string. Any IllegalAttributeValueException raised here becomes the
		    	// interface's invalid-default error in the catch below.
		    	if(parser.isInterface() && ((attrValue=attrMap.get(attrName)) instanceof ExprNode) && !EvaluateEngine._String(node = (ExprNode) attrValue).equals("") ) {
			     Cast._String(extractToken(node).image);
			}
		    } catch( IllegalAttributeValueException ae){
				InterfaceParseExceptions.throwInvalidDefaultArgumentAttribute( argumentName );
		    }
	        } else { throw new RequiredAttributesException("CFARGUMENT", "name"); }
	}

        public static final class IllegalArgumentNameException  extends AbstractParseException
        {
                String m_sName;
                IllegalArgumentNameException(Token name){
                        super(name);
                        m_sName = name.image;
                }
                public String getArgName() {
                        return m_sName;
                }
        }

        public static final class IllegalArgumentRedefinitionException  extends AbstractParseException
        {
                String m_sName;
                IllegalArgumentRedefinitionException(Token name){
                        super(name);
                        m_sName = name.image;
                }
                public String getArgName() {
                        return m_sName;
                }
        }


}
