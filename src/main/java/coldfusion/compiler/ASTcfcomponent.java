package coldfusion.compiler;

/**
 * The start tag of cfcomponent or cfinterface, whose attributes become those of the page
 * (ASTstart). It is taken off the tree once read.
 */
public class ASTcfcomponent extends TagNode {

    public ASTcfcomponent(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }
}
