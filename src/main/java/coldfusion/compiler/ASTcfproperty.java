/*
 * Reads a cfproperty tag's name attribute into a token and registers the property with the
 * translation context; getCodeGenName returns that name upper-cased.
 */
package coldfusion.compiler;

class ASTcfproperty extends TagNode
{
	Token nameToken;

	ASTcfproperty(int i)
	{
		super(i);
	}

	public void accept(JJTreeVisitor jjtreevisitor)
	{
	}

	void setAttrList(ASTexprlist e)
	{
		super.setAttrList(e);
		ExprNode node = getAttrNode("name");
		nameToken = extractToken(node, "cfproperty", "name");
		getTranslationContext().registerProperty(this);
	}

	String getCodeGenName()
	{
		return nameToken.image.toUpperCase();
	}
}
