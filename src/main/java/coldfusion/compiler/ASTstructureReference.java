package coldfusion.compiler;

/**
 * Keys looked up in turn in the value of the stem: a.b.c is the keys B and C on the stem a.
 */
public final class ASTstructureReference extends VariableReference {

    private final String[] keys;
    /** Set when the reference is (part of) the target of an assignment. */
    boolean isLHS;

    ASTstructureReference(String[] keys) {
        super(STRUCT_REFERENCE);
        this.keys = keys;
        setType(Object.class);
    }

    String[] getStructureKeys() {
        return keys;
    }

    /**
     * The dotted name the reference stands for, as validators see it: the stem's name and the
     * keys, e.g. "form.a.b" (keys in upper case). Null when the stem is not a plain name.
     */
    public String validatableName() {
        VariableReference stem = getStem();
        String base;
        if (stem instanceof ASTsimpleVariableReference) {
            base = ((ASTsimpleVariableReference) stem).getVariableName();
        } else if (stem instanceof ASTstructureReference) {
            base = ((ASTstructureReference) stem).validatableName();
        } else {
            return null;
        }
        if (base == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(base);
        for (int i = 0; i < keys.length; i++) {
            sb.append('.').append(keys[i]);
        }
        return sb.toString();
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        if (getStem() != null) {
            getStem().accept(visitor);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        for (int i = 0; i < keys.length; i++) {
            sb.append(i == 0 ? " " : ".").append(keys[i]);
        }
        return sb.toString();
    }
}
