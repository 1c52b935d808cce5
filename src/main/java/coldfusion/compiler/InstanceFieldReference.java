package coldfusion.compiler;

/**
 * Reads an instance field of the page class, such as the Variable a declared page variable is
 * bound to. The type defaults to Object; SemanticAnalyzer sets it to Variable.
 */
public class InstanceFieldReference extends VariableReference {
    String name;

    InstanceFieldReference(Node parent, String name) {
        this(parent, name, Object.class);
    }

    InstanceFieldReference(Node parent, String name, Class type) {
        super(FIELD_REFERENCE);
        this.name = name;
        if (parent != null) {
            jjtSetParent(parent);
        }
        setType(type == null ? Object.class : type);
    }

    public String getName() {
        return name;
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
    }

    public String toString() {
        return "InstanceFieldReference " + name;
    }
}
