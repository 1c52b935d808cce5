package coldfusion.compiler;

import java.util.Map;

/**
 * The attribute list of a tag: its children are ASTtagAttribute nodes in source order.
 */
public class ASTexprlist extends ExprNode {

    public ASTexprlist(int id) {
        super(id);
    }

    /**
     * Puts every attribute into map, name to value expression; a valueless attribute maps to the
     * literal "true".
     */
    void populateMap(Map map) {
        for (int i = 0; children != null && i < children.length; i++) {
            ASTtagAttribute a = (ASTtagAttribute) children[i];
            ExprNode value = a.getValueNode();
            if (value == null) {
                value = new ASTliteral("true", a);
                value.setStartToken(a.getStartToken());
            }
            map.put(a.getName(), value);
        }
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
