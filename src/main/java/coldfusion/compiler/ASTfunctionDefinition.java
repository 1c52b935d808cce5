/*
 * Holds a user-defined function's name token, its parameter definition and its local variables,
 * and answers whether a name used inside the function refers to something local. setName rejects
 * names that match a method of the translation context's base class, or that are not simple
 * identifiers, and then registers the function. accept visits only the children.
 */
package coldfusion.compiler;

import coldfusion.util.FastHashtable;

public class ASTfunctionDefinition extends StatementNode {

	Token functionName;
	ASTparameterDefinition parameterDefinition;
	FastHashtable localVars;
	ASTexprlist attrList;

	ASTfunctionDefinition(int id)
	{
		super(id);
		parameterDefinition = null;
		localVars = new FastHashtable();
	}

	void setName(Token name)
	{
	        functionName = name;
		String sName = name.image;
		// The base-class clash is checked first, so such a name throws InvalidUDFNameException
		// even when it is a valid identifier. Registration happens only after both checks pass.
		if(ExprNode.getMethodMap(getTranslationContext().getBaseClass()).containsKey(sName))
		{
			throw new InvalidUDFNameException(name);
		} 
		else if (!CFMLParserBase.isValidSimpleIdentifier(sName))	{
			throw new IllegalUDFNameException(name);
		}
		getTranslationContext().registerUserDefinedFunction(this);
	}

	void setParameterdefinition(ASTparameterDefinition p)
	{
		parameterDefinition = p;
		p.jjtSetParent(this);
	}

	ASTparameterDefinition getParameterdefinition()
	{
		return parameterDefinition;
	}

	public String getCodeGenName()
	{
		return functionName.image.toUpperCase();
	}

	public String getUserName()
	{
		return functionName.image;
	}

	public Token getNameToken()
	{
		return functionName;
	}

	public boolean isLocalReference(String name)
	{
		// ARGUMENTS and THIS are treated as local regardless of letter case. Parameter and
		// local-variable lookups use the name exactly as given.
		return isParameter(name) || isLocalVariable(name) || name.equalsIgnoreCase("ARGUMENTS") || name.equalsIgnoreCase("THIS");
	}

	private boolean isParameter(String name)
	{
		// When no parameter definition has been set, no name counts as a parameter.
		if(getParameterdefinition() == null)
			return false;
		else
			return getParameterdefinition().hasParameter(name);
	}

	private boolean isLocalVariable(String name)
	{
		return localVars.containsKey(name);
	}

	void addLocalVariable(ASTvariableDefinition vardef)
	{
		// Entries are keyed by the variable's name, so a second definition with the same name
		// replaces the first.
		localVars.put(vardef.name, vardef);
	}

	public void accept(JJTreeVisitor cfml) throws ParseException
	{
		walkChildren(cfml);
	}

	public static final class InvalidUDFNameException extends AbstractParseException
	{

		private String m_sName;

		InvalidUDFNameException(Token name)
		{
			super(name);
			m_sName = name.image;
		}

		public String getUDFName()
		{
			return m_sName;
		}
	}

	public static final class IllegalUDFNameException extends AbstractParseException
	{

		private String m_sName;

		IllegalUDFNameException(Token name)
		{
			super(name);
			m_sName = name.image;
		}

		public String getUDFName()
		{
			return m_sName;
		}
	}

}
