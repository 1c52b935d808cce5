package coldfusion.compiler;

/**
 * Builders for the nodes the compiler adds to a tree after parsing.
 */
final class ASTtoolkit {

    private ASTtoolkit() {
    }

    /** A call of the built-in (page) function name with the given arguments, under parent. */
    static ASTruntimeCall builtin(Node parent, String name, Node[] args) {
        ASTruntimeCall call = new ASTruntimeCall(parent, name, args);
        try {
            // calls made after ExprVisitor ran (by the assemblers) are bound here
            call.getMethod(call.pageClass());
        } catch (MethodNotFoundException e) {
            // not a page method: left for the passes to report
        }
        return call;
    }

    /** A string constant under parent. */
    static ASTliteral literal(Node parent, String value) {
        return new ASTliteral(value, parent);
    }

    /**
     * A reference to a static field of the page class holding an instance of clazz, made once
     * for the page (a lock object, say).
     */
    static ExprNode staticObject(TagNode tag, Class clazz) {
        NeoTranslationContext tc = tag.getTranslationContext();
        String name = tc.createStaticObject(clazz);
        StaticFieldReference ref = new StaticFieldReference(tag, tc.getClassName(), name, clazz);
        ref.setParser(tag.parser);
        ref.setStartToken(tag.getStartToken());
        return ref;
    }

    /** The expression as a statement of its own, its value unused. */
    static StatementNode statementLevelExpr(ExprNode expr) {
        ASTcfscriptStatement stmt = new ASTcfscriptStatement(cfml40TreeConstants.JJTCFSCRIPTSTATEMENT,
                ASTcfscriptStatement.EXPRESSION);
        Node parent = expr.jjtGetParent();
        stmt.setParser(expr.parser);
        stmt.setStartToken(expr.getStartToken());
        stmt.setNamedAttribute("EXPR", expr);
        stmt.jjtSetParent(parent);
        return stmt;
    }

    /** The page object itself ("this" of the page's methods), under parent. */
    static ExprNode pageInstanceExpr(Node parent, TagNode tag) {
        NeoTranslationContext tc = tag.getTranslationContext();
        Class pageClass = tc != null && tc.getBaseClass() != null ? tc.getBaseClass()
            : EvaluateEngine.classForName("coldfusion.runtime.CFPage");
        LocalVariableReference ref = new LocalVariableReference(parent, "this", pageClass);
        ref.setParser(tag.parser);
        ref.setStartToken(tag.getStartToken());
        return ref;
    }
}
