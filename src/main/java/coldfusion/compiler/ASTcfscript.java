package coldfusion.compiler;

/**
 * A list of statements run in order: the body of a cfscript block, a { } block of script, an
 * else branch.
 */
public class ASTcfscript extends StatementNode {

    public ASTcfscript(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
