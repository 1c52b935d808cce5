package coldfusion.compiler;

import java.util.Vector;

/**
 * The parameters of a function: their names (upper case) in order, and for a cffunction the
 * cfargument tags declaring them, as children.
 */
public class ASTparameterDefinition extends StatementNode {

    Vector params = new Vector();

    public ASTparameterDefinition(int id) {
        super(id);
    }

    /** Adds the parameter named by t and returns its position. */
    int addParameter(Token t) {
        params.addElement(t.image.toUpperCase());
        return params.size() - 1;
    }

    boolean hasParameter(String name) {
        for (int i = 0; i < params.size(); i++) {
            if (((String) params.elementAt(i)).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " " + params;
    }
}
