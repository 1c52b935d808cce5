package coldfusion.compiler;

/**
 * Reads a local variable of the method being assembled, by name (for example "value", the value
 * being assigned, or "this"). The type defaults to Object.
 */
public class LocalVariableReference extends VariableReference {
    String name;

    LocalVariableReference(Node parent, String name) {
        this(parent, name, Object.class);
    }

    LocalVariableReference(Node parent, String name, Class type) {
        super(LOCAL_REFERENCE);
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
        return "LocalVariableReference " + name;
    }
}
