package coldfusion.compiler;

/**
 * cfloop. Index, condition, list, collection and array loops are compiled inline; query and
 * file loops are turned into plain tag calls by the semantic pass.
 */
public class ASTcfloop extends TagNode {

    public ASTcfloop(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
