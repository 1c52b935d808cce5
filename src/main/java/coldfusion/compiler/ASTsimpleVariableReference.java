package coldfusion.compiler;

/**
 * A plain name: a variable, a scope, or the first name of a dotted reference.
 */
public final class ASTsimpleVariableReference extends VariableReference {

    private final String name;

    ASTsimpleVariableReference(Token t) {
        super(VARIABLE_REFERENCE);
        name = t.image;
        setStartToken(t);
        setType(Object.class);
    }

    public String getVariableName() {
        return name;
    }

    /** The name code refers to the variable by: upper case, as the page and local scopes keep it. */
    String getCodegenVariableName() {
        return name.toUpperCase();
    }

    /**
     * Does the name need looking up at run time? Only the arguments and var-declared locals of the
     * enclosing function, and its ARGUMENTS and THIS, are held in locals of the function's code.
     */
    boolean referenceNeedsSymTabSupport() {
        ASTfunctionDefinition f = getFunctionDef();
        return f == null || !f.isLocalReference(getCodegenVariableName());
    }

    /** Notes name as a variable of the page, unless it is a local of a function. */
    void declareVariable(String varName) {
        NeoTranslationContext tc = getTranslationContext();
        if (tc != null && referenceNeedsSymTabSupport()) {
            tc.declarePageVariable(varName);
        }
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }

    public String toString() {
        return super.toString() + " " + name;
    }
}
