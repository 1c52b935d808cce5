package coldfusion.compiler;

/**
 * A catch block of a try: the type it handles (its type attribute, "Any" when none) and the name
 * the exception is known by in the block (CFCATCH for the tag, the declared name in script).
 */
public class ASTcfcatch extends TagNode {

    private String scriptType;
    private String varname;

    public ASTcfcatch(int id) {
        super(id);
        setTagName("cfcatch");
    }

    void setScriptCatch(String type, String varname) {
        this.scriptType = type;
        this.varname = varname;
    }

    String getCatchType() {
        if (scriptType != null) {
            return scriptType;
        }
        ExprNode type = getAttrNode("type");
        if (type == null) {
            return "ANY";
        }
        String t = EvaluateEngine._String(type).trim();
        return t.length() == 0 ? "ANY" : t;
    }

    /** The name of the exception within the block, upper case. */
    String getVarname() {
        return varname == null ? "CFCATCH" : varname.toUpperCase();
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
