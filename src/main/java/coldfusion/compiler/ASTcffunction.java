/*
 * Validates a cffunction tag's attributes at parse time and sets the function's name through the
 * parent definition, which registers the function. setAttrList fills attrMap from the attribute
 * list and requires a name. It then checks output, access, roles, returnType, returnFormat,
 * securejson and verifyclient in turn, removing each one from a key set; any keys left over are
 * only evaluated. Failures are rethrown as IllegalAttributeValueException naming the attribute
 * being checked, except NonConstantExpressionException, which passes through unchanged. When
 * output is true, a body tag is pushed here and popped in jjtClose.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.validation.AttributeValueNotFromListException;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.util.HashSet;
import java.util.Iterator;

public class ASTcffunction extends ASTfunctionDefinition {

	FastHashtable attrMap;
	boolean output;

	ASTcffunction(int i)
	{
		super(i);
	}

	final void setAttrList(Token cffunctionToken, ASTexprlist e)
	{
	        attrList = e;
	        e.jjtSetParent(this);
	        attrMap = new FastHashtable();
	        e.populateMap(attrMap);

		// keys is a copy, so removing from it leaves attrMap intact. Whatever remains after the
		// named checks is the set of other attributes.
		HashSet keys = new HashSet(attrMap.keySet());
                ExprNode node = (ExprNode) attrMap.get("name");
                if(node != null) {
                  super.setName(extractToken(node, cffunctionToken, "name"));
		  keys.remove("name");
		  // attrName is set before each check so that the catch blocks can name the attribute that
		  // failed.
		  String attrName                = "";
                  try {
                     attrName = "output";
                     if((node = (ExprNode) attrMap.get(attrName)) != null) {
		       String outputValue  = extractToken(node, cffunctionToken, attrName).image;
		       output = Cast._boolean(outputValue);
		       // handle the output case like the body of this tag
		       if(output)
			   parser.pushBodyTag(cffunctionToken);
		       keys.remove(attrName);
        	    }
		    attrName = "access";
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			String value = EvaluateEngine._String(node);
			// An empty access value skips the check. The value is upper-cased first, so "Public"
			// passes as PUBLIC; inside an interface PUBLIC is the only value accepted.
			if(!"".equals(value)) { 
			     String accessValue = Cast._String(extractToken(node, cffunctionToken, attrName).image).toUpperCase();
			     if(!(accessValue.equals("PRIVATE") || accessValue.equals("PACKAGE") || accessValue.equals("PUBLIC") || accessValue.equals("REMOTE")))
				throw new AttributeValueNotFromListException("CFFUNCTION", attrName, accessValue, "private, package, public, remote");
			    else if(parser.isInterface() && !accessValue.equals("PUBLIC"))
				InterfaceParseExceptions.throwInvalidInterfaceMethodAccess(accessValue);
			}
			keys.remove(attrName);
		    } 
                    /* The roles attribute is not allowed within an interface */
		    attrName = "roles";
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			// Inside an interface, any roles attribute fails, even an empty one, because this test
			// comes before the empty-value check.
			if(parser.isInterface()) 
			    InterfaceParseExceptions.throwInterfaceRolesAttibException();			
			String value = EvaluateEngine._String(node);
			if(!"".equals(value)) { 
			     Token t = extractToken(node, cffunctionToken, attrName);
			     if(t == null) throw new IllegalAttributeValueException("CFFUNCTION", attrName, "");
			     String rolesValue = Cast._String(t.image);
			}
			keys.remove(attrName);
		    }
		    attrName = "returnType";
		    // returnType stays null when it is absent or empty. It is read before returnFormat so
		    // that the PLAIN check below can see it.
		    String returnType = null;
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			String value = EvaluateEngine._String(node);
			if(!"".equals(value)) { 
				Token t = extractToken(node, cffunctionToken, attrName);
			        if(t == null) throw new IllegalAttributeValueException("CFFUNCTION", attrName, "");
				// The value is trimmed and upper-cased, so " string " becomes "STRING".
				returnType = Cast._String(t.image).trim().toUpperCase();
			}
			keys.remove(attrName);
	            }
		    attrName = "returnFormat";
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			String value = EvaluateEngine._String(node);
			if(!"".equals(value)) { 
			     String returnFormatValue = Cast._String(extractToken(node, cffunctionToken, attrName).image).toUpperCase();
			     // PLAIN is allowed only when returnType is absent or empty, or is one of the
			     // simple types listed. For example, returnType "array" with returnFormat "plain"
			     // throws, with the message looked up in the resource bundle.
			     if(!(returnFormatValue.equals("WDDX") || returnFormatValue.equals("JSON") || returnFormatValue.equals("PLAIN")))
				throw new AttributeValueNotFromListException("CFFUNCTION", attrName, returnFormatValue, "wddx, json, plain");
			    else if(returnFormatValue.equals("PLAIN") && returnType != null && !(returnType.equals("ANY") || returnType.equals("BOOLEAN") || returnType.equals("DATE") || returnType.equals("GUID") || returnType.equals("NUMERIC") || returnType.equals("STRING") || returnType.equals("UUID") || returnType.equals("VARIABLENAME") || returnType.equals("XML")))
				throw new IllegalAttributeValueException("CFFUNCTION", attrName,RB.getString(cffunctionClass != null ? cffunctionClass : (cffunctionClass = classForName("coldfusion.compiler.ASTcffunction")), "ASTcffunction.invalidReturnFormatType"));
			}
			keys.remove(attrName);
	            }
		    attrName = "securejson";
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			String value = EvaluateEngine._String(node);
			if(!"".equals(value)) { 
			     Token t = extractToken(node, cffunctionToken, attrName);
			     if( t == null ) throw new IllegalAttributeValueException("CFFUNCTION", attrName, "");
			     // A value that Cast._boolean cannot convert is reported as not being from the
			     // yes, no, true, false list, using the evaluated string. verifyclient below
			     // follows the same rule.
			     try { Cast._boolean(t.image);
			     } catch ( Exception ex) {
					throw new AttributeValueNotFromListException("CFFUNCTION", attrName, value, "yes, no, true, false");
			     }
			}
			keys.remove(attrName);
	            }
		    attrName = "verifyclient";
                    if((node = (ExprNode) attrMap.get(attrName)) != null) {
			String value = EvaluateEngine._String(node);
			if(!"".equals(value)) { 
			     Token t = extractToken(node, cffunctionToken, attrName);
			     if( t == null ) throw new IllegalAttributeValueException("CFFUNCTION", attrName, "");
			     try { Cast._boolean(t.image);
			     } catch ( Exception ex) {
					throw new AttributeValueNotFromListException("CFFUNCTION", attrName, value, "yes, no, true, false");
			     }
			}
			keys.remove(attrName);
	            }
		    // Attributes not handled above are only evaluated with EvaluateEngine; any exception
		    // this raises goes to the handlers below.
		    Iterator it = keys.iterator();
		    while(it.hasNext()) {
			attrName = it.next().toString();
			Object attrVal = attrMap.get(attrName);
			if(attrVal!=null && (attrVal instanceof ExprNode)) {
			    node = (ExprNode)attrVal;
			    EvaluateEngine._String(node);
			} 
		    }
                  } catch( coldfusion.runtime.ExpressionException ee){
			throw new IllegalAttributeValueException("CFFUNCTION", attrName, ee.getMessage());
                  } catch( NonConstantExpressionException nce){
			throw nce;
                  } catch( ParseException ex){
			String detail = ex.getDetail();
			// For interface errors the message is put in front of the detail, so the wrapped
			// exception carries both.
			if(ex instanceof InterfaceParseExceptions.InterfaceExceptionType) {
			    String message = ex.getMessage();
			    detail = message + " " + detail;
			}	
			throw new IllegalAttributeValueException("CFFUNCTION", attrName, detail);
		  }
                } else { throw new RequiredAttributesException("CFFUNCTION", "name"); }
	}

	void jjtClose()
	{
		if(output)
			parser.popBodyTag();
		super.jjtClose();
	}
	/**
	 * Caches the Class used as the resource-bundle key for the invalid return-format message.
	 */
	static Class cffunctionClass;

        static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch(ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
}
