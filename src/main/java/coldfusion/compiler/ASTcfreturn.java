package coldfusion.compiler;

/**
 * cfreturn or a script return: leaves the function with the value of RVAL (an empty string when
 * none is given).
 */
public class ASTcfreturn extends StatementNode {

    public ASTcfreturn(int id) {
        super(id);
    }

    ExprNode getReturnValue() {
        return (ExprNode) getNamedAttribute("RVAL");
    }

    void setReturnValue(ExprNode value) {
        setNamedAttribute("RVAL", value);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        Node value = getNamedAttribute("RVAL");
        if (value != null) {
            value.accept(visitor);
        }
    }
}
