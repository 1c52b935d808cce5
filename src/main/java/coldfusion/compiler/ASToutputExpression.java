package coldfusion.compiler;

/**
 * A #expression# in output text: its one child is written to the output.
 */
public class ASToutputExpression extends StatementNode {

    public ASToutputExpression(int id) {
        super(id);
    }

    ExprNode getExpression() {
        return (ExprNode) children[0];
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
