package coldfusion.compiler;

/**
 * cfbreak, or break in script: leaves the innermost enclosing loop (or, in script, switch).
 */
public class ASTcfbreak extends StatementNode {

    private boolean script;

    public ASTcfbreak(int id) {
        super(id);
    }

    void setScript(boolean script) {
        this.script = script;
    }

    boolean isScript() {
        return script;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }
}
