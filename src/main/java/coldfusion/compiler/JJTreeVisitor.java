/*
 * Hands each syntax tree node to a handler picked by the node's class and then by each class above
 * it, so a checker can deal with a whole family of nodes in one place. A node's accept calls
 * visit(this), which picks the overload for the node's compile-time class.
 * FactoredNodeAggregation.accept, for example, then walks its children itself. Each overload casts
 * the node to its superclass and calls again, ending in the empty visit(Node). A subclass reports
 * a page error by throwing ParseException from its override, and the exception propagates out of
 * accept.
 */
package coldfusion.compiler;

/**
 * Visitor of the syntax tree, driven by Node.accept: each node shows itself through the visit
 * overload of its own class, then its subtrees. Every overload hands on to the one for the
 * node's superclass and visit(Node) does nothing, so a subclass overrides just the kinds it
 * cares about (all tags through visit(TagNode), say). Used plain, it checks nothing.
 */
public class JJTreeVisitor {

    /**
     * End of every chain. An override here receives every node whose chain was not cut off earlier
     * by a more specific override that does not call super.
     */
    public void visit(Node node) throws ParseException {
    }

    public void visit(StatementNode node) throws ParseException {
        // The cast is what moves the call up a level. Overloads are chosen by the argument's
        // static type, so an uncast visit(node) would pick this same method again and recurse
        // until the stack overflows.
        visit((Node) node);
    }

    public void visit(ExprNode node) throws ParseException {
        visit((Node) node);
    }

    public void visit(TagNode node) throws ParseException {
        // Tags are statements, so an override of visit(StatementNode) also sees every tag that
        // visit(TagNode) passes on.
        visit((StatementNode) node);
    }

    public void visit(ASTstart node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcftag node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfloop node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcftry node) throws ParseException {
        visit((TagNode) node);
    }

    /**
     * cfcatch goes to visit(TagNode), not to visit(ASTcftry), so its nesting inside cftry plays no
     * part in the dispatch.
     */
    public void visit(ASTcfcatch node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfswitch node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfcase node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfcomponent node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfimport node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfproperty node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTcfargument node) throws ParseException {
        visit((TagNode) node);
    }

    public void visit(ASTfunctionDefinition node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcffunction node) throws ParseException {
        // cffunction passes through visit(ASTfunctionDefinition) first, so one override there
        // covers this tag as well as any other function definition.
        visit((ASTfunctionDefinition) node);
    }

    public void visit(ASTparameterDefinition node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTvariableDefinition node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcfscript node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcfscriptStatement node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcfreturn node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcfbreak node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTcfrethrow node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTpcdata node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASToutputExpression node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(TagBodyNode node) throws ParseException {
        visit((StatementNode) node);
    }

    /**
     * Factored runs are handled as statements. Their own accept then walks the statements they
     * hold.
     */
    public void visit(FactoredNodeAggregation node) throws ParseException {
        visit((StatementNode) node);
    }

    public void visit(ASTliteral node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(ASToperator node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(VariableReference node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(ASTsimpleVariableReference node) throws ParseException {
        visit((VariableReference) node);
    }

    public void visit(ASTstructureReference node) throws ParseException {
        visit((VariableReference) node);
    }

    public void visit(ASTarrayReference node) throws ParseException {
        visit((VariableReference) node);
    }

    public void visit(ASTruntimeCall node) throws ParseException {
        // A runtime call is handled as a variable reference, so an override of
        // visit(VariableReference) receives calls as well.
        visit((VariableReference) node);
    }

    public void visit(ASTfuncparams node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(ASTexprlist node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(ASTtagAttribute node) throws ParseException {
        visit((ExprNode) node);
    }

    public void visit(ASTStructInitializer node) throws ParseException {
        // Struct and array initializers skip visit(ExprNode) and go straight to visit(Node), so an
        // override of visit(ExprNode) never receives them.
        visit((Node) node);
    }

    public void visit(ASTArrayInitializer node) throws ParseException {
        visit((Node) node);
    }

}
