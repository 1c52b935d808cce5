package coldfusion.compiler;

/**
 * cfswitch, or switch in script. The switch expression is the named attribute EXPRESSION; the
 * children are the cases (with, in script, the statements between them). The case values are
 * collected at compile time in a lookup table of the page named lookupTableName.
 */
public class ASTcfswitch extends TagNode {

    String lookupTableName;
    boolean emittedDefault;
    private boolean script;

    public ASTcfswitch(int id) {
        super(id);
    }

    void setScript(boolean b) {
        script = b;
    }

    boolean isScript() {
        return script;
    }

    /** Creates the lookup table; done when the switch is parsed. */
    void createLookupTable() {
        NeoTranslationContext tc = getTranslationContext();
        if (tc != null && lookupTableName == null) {
            lookupTableName = tc.createLookupTable();
        }
    }

    String getLookupTableName() {
        createLookupTable();
        return lookupTableName;
    }

    ExprNode getSwitchexpression() {
        return getAttrNode("EXPRESSION");
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    /** A second default case in one switch. */
    public static class DuplicateDefaultCaseException extends ParseException {
        public DuplicateDefaultCaseException() {
            super();
        }
    }
}
