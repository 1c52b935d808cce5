package coldfusion.compiler;

/**
 * name=value: a tag attribute, or a named argument of a function call. The value expression is
 * the only child; a valueless tag attribute has none.
 */
public class ASTtagAttribute extends ExprNode {

    private String name;

    public ASTtagAttribute(int id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ExprNode getValueNode() {
        return children == null || children.length == 0 ? null : (ExprNode) children[0];
    }

    void setValueNode(ExprNode value) {
        jjtAddChild(value, 0);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " " + name;
    }
}
