package coldfusion.compiler;

/**
 * Reads a static field of a class, such as one of the static objects the page class holds (see
 * NeoTranslationContext.createStaticObject). The type is the field's type.
 */
public class StaticFieldReference extends VariableReference {
    String className;
    String name;

    StaticFieldReference(Node parent, String className, String name, Class type) {
        super(STATIC_REFERENCE);
        this.className = className;
        this.name = name;
        if (parent != null) {
            jjtSetParent(parent);
        }
        setType(type == null ? Object.class : type);
    }

    StaticFieldReference(String className, String name, Class type) {
        this(null, className, name, type);
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
    }

    public String toString() {
        return "StaticFieldReference " + className + "." + name;
    }
}
