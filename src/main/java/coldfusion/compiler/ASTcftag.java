package coldfusion.compiler;

/**
 * A tag compiled as a call of its tag handler: every tag with no construct of its own in the
 * grammar (cfoutput, cfquery, cfparam, custom and imported tags, ...). Its body, the nodes
 * between start and end tag, becomes its children when the end tag is met.
 */
public class ASTcftag extends TagNode {

    public ASTcftag(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
