package coldfusion.compiler;

/**
 * cfrethrow (or rethrow in script): throws again the exception the enclosing catch block is
 * handling.
 */
public class ASTcfrethrow extends StatementNode {

    public ASTcfrethrow(int id) {
        super(id);
    }

    /** The try statement of the innermost catch block around this node, or null. */
    ASTcftry getTryParent() {
        for (Node n = jjtGetParent(); n != null; n = n.jjtGetParent()) {
            if (n instanceof ASTcfcatch) {
                Node t = n.jjtGetParent();
                return t instanceof ASTcftry ? (ASTcftry) t : null;
            }
            if (n instanceof ASTfunctionDefinition) {
                return null;
            }
        }
        return null;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }
}
