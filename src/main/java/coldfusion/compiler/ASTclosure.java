package coldfusion.compiler;

/**
 * function (...) {...} written as a value in script. Its one child is the function, compiled
 * to a class of its own extending runtime/Closure; the expression makes a new instance of that
 * class, which captures the scopes where it is made.
 */
final class ASTclosure extends ExprNode {

    static final int CLOSURE = 10007;

    ASTclosure(ASTfunctionDefinition function) {
        super(CLOSURE);
        setParser(function.parser);
        setStartToken(function.getStartToken());
        jjtAddChild(function, 0);
        function.jjtSetParent(this);
        setType(Object.class);
    }

    ASTfunctionDefinition getFunction() {
        return (ASTfunctionDefinition) children[0];
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        walkChildren(visitor);
    }
}
