package coldfusion.compiler;

/**
 * A run of statements moved into a method of their own (named callSite), so that no method of
 * a large page outgrows what a class file allows. The method takes the parent tag and the
 * writer; it returns null when the page is to end (an abort, a cfexit), the page otherwise.
 */
public class FactoredNodeAggregation extends StatementNode {

    static final int ID = 100;

    /** The name of the method the statements go into. */
    String callSite;

    FactoredNodeAggregation(String callSite, Node parent) {
        super(ID);
        this.callSite = callSite;
        jjtSetParent(parent);
        setParser(parent.parser);
    }

    /** The name the factored method gives its parent tag parameter. */
    String getParentVar() {
        return "parent";
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " " + callSite;
    }
}
