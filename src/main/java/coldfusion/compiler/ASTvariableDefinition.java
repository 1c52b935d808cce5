package coldfusion.compiler;

/**
 * var name [= value] in a function: declares a local of the function. A plain initial value is
 * the named attribute INITIALIZER; an implicit structure or array is assigned by a child
 * assignment statement instead.
 */
public class ASTvariableDefinition extends StatementNode {

    /** The local's name, upper case. */
    String name;
    ExprNode initializer;
    private Token nameToken;

    public ASTvariableDefinition(int id) {
        super(id);
    }

    void setName(Token t) {
        nameToken = t;
        name = t.image.toUpperCase();
    }

    Token getNameToken() {
        return nameToken;
    }

    void setInitializer(ExprNode value) {
        setNamedAttribute("INITIALIZER", value);
    }

    public void setNamedAttribute(String key, Node value) {
        super.setNamedAttribute(key, value);
        if ("INITIALIZER".equals(key)) {
            // an implicit structure or array is moved into an assignment by the parser
            initializer = value instanceof ExprNode ? (ExprNode) value : null;
        }
    }

    /**
     * Makes the name a local of the enclosing function. Outside a function, or when the function
     * already has a parameter or local of that name, it is an error.
     */
    void register() {
        ASTfunctionDefinition f = getFunctionDef();
        if (f == null) {
            throw new VarOutsideFunctionException(nameToken != null ? nameToken : getStartToken(), name);
        }
        if (f.isLocalReference(name)) {
            throw new CannotRedefineException(name);
        }
        f.addLocalVariable(this);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        if (initializer != null) {
            initializer.accept(visitor);
        }
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " " + name;
    }

    /** A var declaration of a name the function already has as a parameter or local. */
    public static class CannotRedefineException extends ParseException {
        public String variableName;

        public CannotRedefineException(String variableName) {
            super();
            this.variableName = variableName;
        }
    }

    /** A var declaration outside any function. */
    public static class VarOutsideFunctionException extends ParseException {
        public String variableName;

        public VarOutsideFunctionException(Token t, String variableName) {
            super(t);
            this.variableName = variableName;
        }
    }
}
